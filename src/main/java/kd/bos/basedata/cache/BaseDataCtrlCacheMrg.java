/*
 * Wraps one shared distributed cache region with tenant-scoped type names and thin get, put,
 * remove and list operations, which BaseDataCtrlCache uses for all its caches. Each type getter
 * appends the tenant ID from getAcctId, which throws when no tenant is set, so different tenants
 * never share a type. Values are strings. DATA_LOADED marks a key whose lookup found nothing, and
 * isLoaded and isData let readers tell null, the marker and real data apart. getLocalCtrlCache
 * hands out a separate per-tenant in-memory cache under the same region name.
 */
package kd.bos.basedata.cache;

import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BaseDataCtrlCacheMrg {
	
	private BaseDataCtrlCacheMrg(){
		//全静态方法，禁用构造方法
	}
		
	private static final String BD_CTRL_REGION = "BD_CTRL";
	/**
	 * Single static client created at class initialisation with an HA policy; every read, write
	 * and remove below goes through it.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BD_CTRL_REGION, new DistributeCacheHAPolicy());
	
	
	private final static String BD_CTRL = "BD_CTRL_";
	public final static String DATA_BD_CTRL_STRGY = "BD_CTRL_STRGY";
	public final static String DATA_BD_VERIFY_ORG_PROPERTY = "BD_CTRL_VERIFY_ORG_PROPERTY";
	public final static String DATA_BD_CTRL_PLUGIN = "BD_CTRL_PLUGIN";
	public final static String DATA_BD_FILTER = "BD_CTRL_FILTER";
	public final static String DATA_BD_USE_RANGE = "BD_CTRL_USE_RANGE";
	/**
	 * Written by loaded() and by empty updates. It differs from null, which means the key was
	 * never written.
	 */
	public final static String DATA_LOADED = "DATA_LOADED";
	
	
	private final static String HAS_GLOBALSHAREDATA = "BD_CTRL_HAS_GLOBALSHAREDATA";
	private final static String HAS_NONGLOBALSHAREDATA = "BD_CTRL_HAS_NONGLOBALSHAREDATA";
	private final static String IS_HAS_BASEDATAUSERANGE = "BD_CTRL_IS_HAS_BASEDATAUSERANGE";
	private final static String GLOBAL_SHARE_DATA_CREATE_ORG = "BD_CTRL_GLOBAL_SHARE_DATA_CREATE_ORG";
	private final static String IS_HAS_INDIVIDUAL_DATA = "BD_CTRL_IS_HAS_INDIVIDUAL_DATA";
	
	private static String getAcctId(){
		String acctId = CacheKeyUtil.getAcctId();
		// Every type name includes this value, so a missing tenant fails here rather than building
		// a type name without it.
		if(acctId == null || acctId.length() == 0){
			throw new KDBizException(ResManager.loadKDString("当前租户为空.", "BaseDataCtrlCacheMrg_0", "bos-business-dao", new Object[0]));
		}
		return acctId;
	}
	
	/**
	 * 获取当前租户的基础资料控制本地缓存
	 * @return LocalMemoryCache
	 */
	public static LocalMemoryCache getLocalCtrlCache(){
		CacheConfigInfo info = new CacheConfigInfo();
        // Timeout is 60 * 20 = 1200 and max memory size is 10000, both in CacheConfigInfo's units;
        // the cache is requested by tenant ID and region.
        info.setTimeout(60 * 20);
        info.setMaxMemSize(10000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(getAcctId(), BD_CTRL_REGION, info);
	}
	
	
	/** 获取基础资料控制策略缓存的类型 */
	public static String getType4CtrlStrgy(){
		// Type names follow prefix, kind, tenant, for example "BD_CTRL_STRGY_" followed by the
		// tenant ID.
		return BD_CTRL + "STRGY_" + getAcctId();
	}
	
	/** 清除基础资料控制策略缓存 */
	public static void clearAllCache(){
		// Only the control strategy type is removed; the other types keep their entries.
		cache.removeType(getType4CtrlStrgy());
	}
	
	/** 清除指定类型的缓存
	 * @param type 缓存类型
	 */
	public static void clearCache(String type){
		cache.removeType(type);
	}
	
	/** 清理指定类型和Key的缓存
	 * @param type 缓存类型
	 * @param key 缓存Key
	 */
	public static void clearCache(String type, String key){
		cacheRemove(type, key);
	}
	
	
	/** 批量清理指定类型和Key的缓存
	 * @param type 缓存类型
	 * @param keys 缓存Key
	 */
	public static void clearCache(String type, String[] keys){
		cache.remove(type, keys);
	}
	
	
	/**
	 * 清除指定类型下以指定前缀开头的Key的缓存
	 * @param type 缓存类型
	 * @param keyPrefix Key前缀
	 */
	public static void clearCacheWithPrefix(String type, String keyPrefix){
		// Looks up the matching keys first and skips the remove when none match.
		List<String> keyList = cache.getKeysWithPrefix(type, keyPrefix);
		if (keyList.size() > 0){
			cache.remove(type, keyList.toArray(new String[0]));
		}
	}
	
	
	/** 移除指定类型和Key的缓存
	 * @param type 缓存类型
	 * @param key 缓存Key
	 */
	private static void cacheRemove(String type, String key){
		cache.remove(type, key);
	}
	
	/** 获取指定类型和Key的缓存
	 * @param type 缓存类型
	 * @param key 缓存Key
	 * @return String
	 */
	public static String getCache(String type, String key){
		return (String)cache.get(type, key);
	}
	
	
	/** 写入指定类型和Key的缓存
	 * @param type 缓存类型
	 * @param key 缓存Key
	 * @param value String
	 */
	public static void putCache(String type, String key, String value){
		cache.put(type, key, value);
	}
	
	public static void putCache(String type, Map<String, String> values){
		cache.put(type, values);
	}
	
	public static Map<String, String> getCache(String type) {
		return cache.getAll(type);
	}
	
	
	public static void loaded(String type, String key){
		cache.put(type, key, BaseDataCtrlCacheMrg.DATA_LOADED);
	}
	
	public static void putCache(String type, String key, String value, int timeout){
		cache.put(type, key, value, timeout);
	}
	
	
	public static void putCache(String type, Map<String, String> values, int timeout){
		cache.put(type, values, timeout);
	}
	
	
	/**
	 * 根据类型和key获取List类型的值
	 * @param type 缓存类型
	 * @param key 缓存Key
	 * @return String[]
	 */
	public static String[] getListCache(String type,  String key) {
		// Type and key are joined into one list name, kept apart from the type and key entries
		// read by getCache.
		return cache.getList(type + key);
	}
	
	
	/**
	 * 缓存List类型的值
	 * @param type 缓存类型
	 * @param key 缓存Key
	 * @param value 缓存值
	 * @param timeout 超时时间
	 */
	public static void putListCache(String type, String key, String[] value, int timeout) {
		cache.addList(type + key, value, timeout);
	}
	
	
	/**
	 * 判断是原数据
	 * @param value
	 * @return boolean
	 */
	public static boolean isData(String value){
		// Null or "" gives false, "DATA_LOADED" gives false, and any other text gives true.
		if (value == null || value.length() == 0) {
			return false;
		}else{
			return !value.equals(BaseDataCtrlCacheMrg.DATA_LOADED);
		}
	}
	
	/**
	 * 判断缓存是否已经被加载
	 * @param value
	 * @return boolean
	 */
	public static boolean isLoaded(String value){
		// True for the marker and real data alike; pair it with isData to exclude the marker.
		return (value != null && value.length() != 0);
		
	}
	
	
	public static String getType4VerifyOrgProperty(){
		return BD_CTRL + "VERIFY_ORG_PROPERTY_" + getAcctId();
	}
	
	public static String getType4BaseDataCtrlPlugin(){
		return BD_CTRL + "PLUGIN_" + getAcctId();
	}
	
	public static String getType4BaseDataFilter(){
		return BD_CTRL + "FILTER_" + getAcctId();
	}
	
	public static String getType4BaseDataUseRange(){
		return BD_CTRL + "USE_RANGE_" + getAcctId();
	}
	
	
	public static String getType4HasGlobalShareData() {
		// These five types put an underscore before the tenant ID, for example
		// "BD_CTRL_HAS_GLOBALSHAREDATA_" followed by the tenant ID.
		return HAS_GLOBALSHAREDATA + "_" + getAcctId();
	}
	
	public static String getType4HasNonGlobalShareData() {
		return HAS_NONGLOBALSHAREDATA + "_" + getAcctId();
	}
	
	public static String getType4isHasBaseDataUseRange() {
		// BaseDataCtrlCache appends the entity ID to this type, so each entity gets a type of its
		// own.
		return IS_HAS_BASEDATAUSERANGE + "_" + getAcctId();
	}
	
	public static String getType4GlobalShareDataCreateOrg() {
		return GLOBAL_SHARE_DATA_CREATE_ORG + "_" + getAcctId();
	}
	
	public static String getType4isHasIndividualData() {
		return IS_HAS_INDIVIDUAL_DATA + "_" + getAcctId();
	}
}
