/*
 * Static read, update and clear helpers for per-tenant base data control caches, all built on
 * BaseDataCtrlCacheMrg. A getter asks the manager for its tenant-scoped type name and reads one
 * key. An update writes either a value or the DATA_LOADED marker, and a clear removes keys. String
 * caches keyed by form ID, and use-range keys made of form ID plus org ID, are written without a
 * timeout argument. The share, individual-data and per-org use-range flags are written with
 * TIMEOUT and read back as a Boolean where null means nothing is cached.
 */
package kd.bos.basedata.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BaseDataCtrlCache {
	/**
	 * Passed as the timeout of each write here that sets one: the share flags, the individual-data
	 * flag, the per-org use-range flags and the create-org list; all other writes go through the
	 * overloads without a timeout.
	 */
	private static final int TIMEOUT = 30;
	
	
	private BaseDataCtrlCache() {
		// 全静态方法，禁用构造函数
	}
	
	
	/* 
	 * =============================================================
	 * 基础资料控制策略缓存
	 * =============================================================
	 */
	
	/**
	 * 基础资料控制策略缓存
	 * @param formID 表单ID
	 * @return String 基础资料控制策略
	 */
	public static String getCtrlStrgy(String formID){
		String ctrlStrgy = null;
		// Returns the raw cached string: null when the key was never written, and the DATA_LOADED
		// text when an update stored an empty strategy. Callers can separate the two with
		// BaseDataCtrlCacheMrg.isData.
		String type = BaseDataCtrlCacheMrg.getType4CtrlStrgy();
		ctrlStrgy = BaseDataCtrlCacheMrg.getCache(type, formID);
		
		return ctrlStrgy;
	}

	
	private static String loadCtrlStrgyCache(String formID){
		String ctrlStrgy = null;
		String type = BaseDataCtrlCacheMrg.getType4CtrlStrgy();
		ctrlStrgy = BaseDataCtrlCacheMrg.getCache(type, formID);
		// isLoaded rejects null and empty values and isData also rejects the marker, so both
		// "never loaded" and "loaded but empty" end in the null below.
		if (BaseDataCtrlCacheMrg.isLoaded(ctrlStrgy) && BaseDataCtrlCacheMrg.isData(ctrlStrgy))
		{ //缓存中为实际数据，而非已加载标记
			return ctrlStrgy;
		}
		
		return null;
	}
	
	public static void updateCrtlStrgyCache(String formID, String ctrlStrgy){
		String type = BaseDataCtrlCacheMrg.getType4CtrlStrgy();
		
		// An empty strategy is recorded as the DATA_LOADED marker instead of nothing, so a later
		// getCtrlStrgy returns that marker rather than null and the lookup counts as done.
		if (StringUtils.isEmpty(ctrlStrgy)){
			BaseDataCtrlCacheMrg.loaded(type, formID);
		}else{
			BaseDataCtrlCacheMrg.putCache(type, formID, ctrlStrgy);
		}
	}
	
	
	/* 
	 * =============================================================
	 * 主数据属性缓存
	 * =============================================================
	 */
	/**
	 * 主数据属性
	 * @param formID 表单ID
	 * @return String 主数据属性
	 */
	public static String getVerifyOrgProperty(String formID){
		String orgProperty = null;
		String type = BaseDataCtrlCacheMrg.getType4VerifyOrgProperty();
		orgProperty = BaseDataCtrlCacheMrg.getCache(type, formID);

		return orgProperty;
	}

	/** 更新主数据属性缓存
	 * @param formID 表单ID
	 * @param orgProperty 主数据属性
	 */
	public static void updateVerifyOrgPropertyCache(String formID, String orgProperty){
		String type = BaseDataCtrlCacheMrg.getType4VerifyOrgProperty();
		
		// Same marker rule as updateCrtlStrgyCache: empty input records DATA_LOADED under this
		// form ID.
		if (StringUtils.isEmpty(orgProperty)){
			BaseDataCtrlCacheMrg.loaded(type, formID);
		}else{
			BaseDataCtrlCacheMrg.putCache(type, formID, orgProperty);
		}
	}
	
	/* 
	 * =============================================================
	 * 基础资料控制插件缓存
	 * =============================================================
	 */
	
	/**
	 * 基础资料控制插件缓存
	 * @param formID 表单ID
	 * @return String 插件类全限定名
	 */
	public static String getBaseDataCtrlPlugin(String formID){
		String baseDataCtrlPluginStr = null;
		String type = BaseDataCtrlCacheMrg.getType4BaseDataCtrlPlugin();
		baseDataCtrlPluginStr = BaseDataCtrlCacheMrg.getCache(type, formID);

		return baseDataCtrlPluginStr;
	}

	/** 更新基础资料控制插件缓存
	 * @param formID 表单ID
	 * @param baseDataCtrlPluginStr 基础资料控制插件类全限定名
	 */
	public static void updateBaseDataCtrlPlugin(String formID, String baseDataCtrlPluginStr){
		String type = BaseDataCtrlCacheMrg.getType4BaseDataCtrlPlugin();
		
		// Same marker rule: an empty plugin name records DATA_LOADED.
		if (StringUtils.isEmpty(baseDataCtrlPluginStr)){
			BaseDataCtrlCacheMrg.loaded(type, formID);
		}else{
			BaseDataCtrlCacheMrg.putCache(type, formID, baseDataCtrlPluginStr);
		}
	}
	
	
	/* 
	 * =============================================================
	 * 基础资料过滤缓存
	 * =============================================================
	 */
	
	
	/**
	 * 基础资料过滤缓存
	 * @param formID 表单ID
	 * @return String 基础资料过滤条件
	 */
	public static String getBaseDataFilter(String formID){
		String baseDataFilterCache = null;
		String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		baseDataFilterCache = BaseDataCtrlCacheMrg.getCache(type, formID);
		
		return baseDataFilterCache;
	}

	/** 更新基础资料过滤缓存
	 * @param formID 表单ID
	 * @param baseDataIdsFilter 基础资料过滤条件
	 */
	public static void updateBaseDataFilter(String formID, String baseDataIdsFilter){
		String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		
		// Same marker rule: an empty filter records DATA_LOADED.
		if (StringUtils.isEmpty(baseDataIdsFilter)){
			BaseDataCtrlCacheMrg.loaded(type, formID);
		}else{
			BaseDataCtrlCacheMrg.putCache(type, formID, baseDataIdsFilter);
		}
	}
	
	
	/* 
	 * =============================================================
	 * 使用范围缓存
	 * =============================================================
	 */

	/**
	 * 包含基础资料使用范围缓存
	 * @param key 缓存Key
	 * @return boolean 是否存在基础资料使用范围
	 */
	public static boolean hasBaseDataUseRange(String key){
		boolean baseDataUseRangeCacheFlag = false;
		String type = BaseDataCtrlCacheMrg.getType4BaseDataUseRange();
		String baseDataUseRangeCacheFlagStr = BaseDataCtrlCacheMrg.getCache(type, key);
		// Any non-empty cached value counts as true here, the DATA_LOADED marker included, since
		// isLoaded only checks for null or empty; "true" and DATA_LOADED both give true, while an
		// absent key gives false.
		if ("true".equals(baseDataUseRangeCacheFlagStr) || BaseDataCtrlCacheMrg.isLoaded(baseDataUseRangeCacheFlagStr)){
			baseDataUseRangeCacheFlag = true;
		}else {
			baseDataUseRangeCacheFlag = false;
		}		
		
		return baseDataUseRangeCacheFlag;
	}
	
	
	/**
	 * Reads every entry of the tenant's use-range type and keeps those whose key contains entityID
	 * as a substring. Since keys are form ID plus org ID, for entityID "bd_x" the key "bd_x100" is
	 * kept and mapped with the same rule as hasBaseDataUseRange. When the type has no entries, an
	 * empty map is returned.
	 */
	public static Map<String, Boolean> hasBaseDataUseRangeBatch(String entityID){
		Boolean baseDataUseRangeCacheFlag = Boolean.FALSE;
		String type = BaseDataCtrlCacheMrg.getType4BaseDataUseRange();
		Map<String, String> cacheMap = BaseDataCtrlCacheMrg.getCache(type);
		if (!CollectionUtils.isEmpty(cacheMap)) {
			Map<String, Boolean> resultMap = new HashMap(cacheMap.size());
			Set<Map.Entry<String, String>> entrySet = cacheMap.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				String key = entry.getKey();
				if (key.contains(entityID)) {
					String baseDataUseRangeCacheFlagStr = entry.getValue();
					
					if ("true".equals(baseDataUseRangeCacheFlagStr) || BaseDataCtrlCacheMrg.isLoaded(baseDataUseRangeCacheFlagStr)) {
						baseDataUseRangeCacheFlag = Boolean.TRUE;
					} else {
						baseDataUseRangeCacheFlag = Boolean.FALSE;
					}
					resultMap.put(key, baseDataUseRangeCacheFlag);
				}
			}
			
			return resultMap;
		}
		
		return new HashMap(1);
	}

	
	/** 更新基础资料使用范围缓存
	 * @param key 缓存Key
	 * @param baseDataUseRangeCacheFlag 包含基础资料使用范围
	 */
	public static void updateBaseDataUseRange(String key, String baseDataUseRangeCacheFlag){
		String type = BaseDataCtrlCacheMrg.getType4BaseDataUseRange();
		if (StringUtils.isEmpty(baseDataUseRangeCacheFlag)){
			BaseDataCtrlCacheMrg.loaded(type, key);
		}else{
			BaseDataCtrlCacheMrg.putCache(type, key, baseDataUseRangeCacheFlag);
		}
	}
	
	
	/**
	 * Empty input returns before any write. Each empty flag becomes DATA_LOADED, as in
	 * updateBaseDataUseRange, and the whole map goes to the cache in one putCache call.
	 */
	public static void updateBaseDataUseRangeBatch(Map<String, String> paramMap){
		String type = BaseDataCtrlCacheMrg.getType4BaseDataUseRange();
		if(CollectionUtils.isEmpty(paramMap)){
			return;
		}
		Map<String, String> cacheMap = new HashMap(paramMap.size());
		Set<Map.Entry<String, String>> entrySet = paramMap.entrySet();
		for (Map.Entry<String, String> entry : entrySet){
			String key = entry.getKey();
			String baseDataUseRangeCacheFlag = entry.getValue();
			if (StringUtils.isEmpty(baseDataUseRangeCacheFlag)){
				baseDataUseRangeCacheFlag = BaseDataCtrlCacheMrg.DATA_LOADED;
			}
			cacheMap.put(key, baseDataUseRangeCacheFlag);
		}
		
		BaseDataCtrlCacheMrg.putCache(type, cacheMap);
	}
	
	
	/** 清理基础资料使用范围缓存
	 * @param formID 表单ID
	 * @param orgID 组织ID
	 */
	public static void clearBaseDataUseRange(String formID, Long orgID){
		// A null org clears nothing. Org 0 removes every use-range key that starts with formID,
		// which covers that form's entries for all orgs.
		if (orgID==null) return;
		if (orgID==0L) {
			//清理使用范围包含组织为0的情况
			clearWithPrefixBaseDataUseRange(formID);
			return;
		}
		
		// Key layout shared by all use-range methods: form "bd_x" and org 100 give "bd_x100".
		String key = formID + orgID;
		String type = BaseDataCtrlCacheMrg.getType4BaseDataUseRange();
		
		BaseDataCtrlCacheMrg.clearCache(type, key);
	}
	
	
	/** 清理基础资料使用范围缓存
	 * @param formID 表单ID
	 * @param clearOrgSet 清理的组织ID集
	 */
	public static void clearBaseDataUseRange(String formID, Set<Long> clearOrgSet){
		// clearOrgSet must not be null; an empty set builds no keys and the remove call is
		// skipped.
		Set<String> keySet = new HashSet(clearOrgSet.size());
		for (Long orgID : clearOrgSet){
			keySet.add(formID + orgID);
		}
		
		String type = BaseDataCtrlCacheMrg.getType4BaseDataUseRange();
		if (keySet.size() > 0){
			BaseDataCtrlCacheMrg.clearCache(type, keySet.toArray(new String[0]));
		}
	}
	
	
	/** 清理基础资料过滤缓存
	 * @param formID 表单ID
	 * @param clearOrgSet 清理的组织ID集
	 */
	public static void clearBaseDataFilter(String formID, Set<Long> clearOrgSet){
		// Uses the same formID-plus-org key layout as the use-range cache, but under the filter
		// type.
		Set<String> keySet = new HashSet(clearOrgSet.size());
		for (Long orgID : clearOrgSet){
			keySet.add(formID + orgID);
		}
		
		String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		if (keySet.size() > 0){
			BaseDataCtrlCacheMrg.clearCache(type, keySet.toArray(new String[0]));
		}	
		
		//清理数据实体缓存
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formID);
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
		cacheManager.removeByDt();
	}
	
	/** 清理基础资料使用范围缓存
	 * @param formID 表单ID
	 */
	public static void clearWithPrefixBaseDataUseRange(String formID){
		String type = BaseDataCtrlCacheMrg.getType4BaseDataUseRange();
		// Matches on key prefix, so every org entry of formID goes; clearBaseDataUseRange relies
		// on this for org 0.
		BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, formID);
	}
	
	private static DBRoute getDBRouteByEntityID(String entityID) {
		DBRoute dbRoute = null;
		
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityID);
		// The route comes from the entity metadata's route key, wrapped by DBRoute.of.
		String dbRouteKey = entityType.getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);

		return dbRoute;
	}	
	
	
	
	/**
	 * 是否单据有共享数据
	 * @param entityID 表单id
	 * @return Boolean 是否有共享数据
	 */
	public static Boolean hasGlobalShareData(String entityID) {
		Boolean hasGlobalShareData = null;
		
		String type = BaseDataCtrlCacheMrg.getType4HasGlobalShareData();
		// Null means not cached. Otherwise Boolean.valueOf maps "true" in any case to true and any
		// other text to false.
		String hasGlobalShareDataCache = BaseDataCtrlCacheMrg.getCache(type, entityID);
		if (null != hasGlobalShareDataCache) {
			hasGlobalShareData = Boolean.valueOf(hasGlobalShareDataCache);
		}
		
		return hasGlobalShareData;
	}
	
	public static void updateHasGlobalShareData(String entityID, Boolean value) {
		String type = BaseDataCtrlCacheMrg.getType4HasGlobalShareData();
		
		if (null != value) {
			// A null value writes nothing, so a later read for this entity stays null.
			BaseDataCtrlCacheMrg.putCache(type, entityID, String.valueOf(value), TIMEOUT);
		}
	}
	
	
	/**
	 * 清除全局共享标识
	 * @param entityID 表单id
	 */
	public static void cleanHasGlobalShareData(String entityID) {
		String type = BaseDataCtrlCacheMrg.getType4HasGlobalShareData();
		
		BaseDataCtrlCacheMrg.clearCache(type, entityID);
	}
	
	
	
	/**
	 * 是否单据有非共享数据
	 * @param entityID 表单id
	 * @return Boolean 是否有非共享数据
	 */
	public static Boolean hasNonGlobalShareData(String entityID) {
		Boolean hasNonGlobalShareData = null;
		
		String type = BaseDataCtrlCacheMrg.getType4HasNonGlobalShareData();
		// Same three-way read as hasGlobalShareData: null, true or false.
		String hasNonGlobalShareDataCache = BaseDataCtrlCacheMrg.getCache(type, entityID);
		if (null != hasNonGlobalShareDataCache) {
			hasNonGlobalShareData = Boolean.valueOf(hasNonGlobalShareDataCache);
		}
		
		return hasNonGlobalShareData;
	}
	
	public static void updateHasNonGlobalShareData(String entityID, Boolean value) {
		String type = BaseDataCtrlCacheMrg.getType4HasNonGlobalShareData();
		
		if (null != value) {
			// As with updateHasGlobalShareData, null writes nothing.
			BaseDataCtrlCacheMrg.putCache(type, entityID, String.valueOf(value), TIMEOUT);
		}
	}
	
	
	/**
	 * 清除非全局共享标识
	 * @param entityID 表单id
	 */
	public static void cleanHasNonGlobalShareData(String entityID) {
		String type = BaseDataCtrlCacheMrg.getType4HasNonGlobalShareData();
		
		BaseDataCtrlCacheMrg.clearCache(type, entityID);
	}
	
	
	
	/**
	 * 是否有基础资料使用范围
	 * @param entityID 表单id
	 * @param orgID 组织id
	 * @return Boolean 是否有基础资料使用范围
	 */
	public static Boolean isHasBaseDataUseRange(String entityID, Long orgID) {
		Boolean isHasBaseDataUseRange = null;
		
		// The entity ID goes into the type and the org ID text is the key, so each entity's org
		// flags form one type of their own. For example, entity "bd_x" with org 100 reads key
		// "100" under the type ending in "bd_x".
		String type = BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange() + entityID;
		String key = String.valueOf(orgID);
		String isHasBaseDataUseRangeCache = BaseDataCtrlCacheMrg.getCache(type, key);
		if (null != isHasBaseDataUseRangeCache) {
			isHasBaseDataUseRange = Boolean.valueOf(isHasBaseDataUseRangeCache);
		}
		
		
		return isHasBaseDataUseRange;
	}
	
	
	/**
	 * 批量查询单据是否包含基础资料使用范围 
	 * @param entityID 单据标识
	 * @param orgIds 组织ID
	 * @return Map<Long,Boolean>
	 */
	public static Map<Long, Boolean> isHasBaseDataUseRangeBatch(String entityID, List<Long> orgIds) {
		// A blank entity ID or empty org list returns an empty map without reading. Orgs with no
		// cached flag are left out of the result, so it holds only the cached subset.
		if (!(StringUtils.isEmpty(entityID)) && !CollectionUtils.isEmpty(orgIds)) {
			Map<Long, Boolean> orgBDUseRangeMap = new HashMap(orgIds.size());
			
			String type = BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange() + entityID;
			// One getAll for the entity's whole type replaces a lookup per org.
			Map<String, String> orgBDUseRangeCache = BaseDataCtrlCacheMrg.getCache(type);
			for (Long orgID : orgIds) {
				String isHasBaseDataUseRangeCache = orgBDUseRangeCache.get(String.valueOf(orgID));
				if (null != isHasBaseDataUseRangeCache) {
					Boolean isHasBaseDataUseRange = Boolean.valueOf(isHasBaseDataUseRangeCache);
					orgBDUseRangeMap.put(orgID, isHasBaseDataUseRange);
				}
			}
			
			return orgBDUseRangeMap;
		}
		
		return new HashMap(1);
	}
	
	
	
	public static void updateIsHasBaseDataUseRange(String entityID, Long orgID, Boolean value) {
		String type = BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange() + entityID;
		
		if (null != value) {
			String key = String.valueOf(orgID);
			// Key text matches the one isHasBaseDataUseRange builds from orgID.
			BaseDataCtrlCacheMrg.putCache(type, key, String.valueOf(value), TIMEOUT);
		}
	}
	
	
	/**
	 * 批量是否有基础资料使用范围
	 * @param entityID 单据标识
	 * @param paramMap orgID与是否有基础资料使用范围的Map
	 */
	public static void updateIsHasBaseDataUseRangeBatch(String entityID, Map<Long, Boolean> paramMap) {
		String type = BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange() + entityID;
		if(!CollectionUtils.isEmpty(paramMap)){
			Map<String, String> cacheMap = new HashMap(paramMap.size());
			Set<Map.Entry<Long, Boolean>> entrySet = paramMap.entrySet();
			for (Map.Entry<Long, Boolean> entry : entrySet){
				// String.valueOf turns a null flag into the text "null", which Boolean.valueOf
				// later reads as false.
				cacheMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
			// All entries carry TIMEOUT and are written in one putCache call.
			BaseDataCtrlCacheMrg.putCache(type, cacheMap, TIMEOUT);
		}
	}
	
	
	
	/**
	 * 清除基础资料使用范围的缓存
	 * @param entityID 单据标识
	 */
	public static void cleanIsHasBaseDataUseRange(String entityID) {
		String type = BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange() + entityID;
		// Removes the entity's whole type, so every org flag of that entity goes in one
		// removeType.
		BaseDataCtrlCacheMrg.clearCache(type);
	}
	
	
	
	public static void cleanIsHasBaseDataUseRange(String entityID, Collection<Long> orgIds) {
		if (CollectionUtils.isEmpty(orgIds)) {
			return;
		}
		String type = BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange() + entityID;
		// An empty collection returns before any work; duplicate org IDs are collapsed before the
		// batch remove.
		String[] keys = orgIds.stream().map(String::valueOf).distinct().toArray(String[]::new);
		BaseDataCtrlCacheMrg.clearCache(type, keys);
	}
	
	
	
	/**
	 * 查询单据的全局共享数据创建组织
	 * @param entityID 单据标识
	 * @return List<Long>
	 */
	public static List<Long> getGlobalShareDataCreateOrg(String entityID) {
		
		
		String type = BaseDataCtrlCacheMrg.getType4GlobalShareDataCreateOrg();
		// List values live under the single name type plus entityID, not under a type and key
		// pair.
		String[] orgArr =  BaseDataCtrlCacheMrg.getListCache(type, entityID);

		
		// A missing list gives an empty list; null elements are skipped and the rest are parsed
		// with Long.valueOf.
		return null != orgArr ? Stream.of(orgArr).filter(Objects::nonNull).map(Long::valueOf).collect(Collectors.toList()) : Collections.emptyList();
	}
	
	/**
	 * @param entityID 单据ID
	 * @param createOrgIds 创建组织IDs
	 */
	public static void updateGlobalShareDataCreateOrg(String entityID, List<Long> createOrgIds) {
		
		String type = BaseDataCtrlCacheMrg.getType4GlobalShareDataCreateOrg();
		
		// A null list is stored as an empty array, so a later read yields an empty list.
		String[] value = null != createOrgIds ? createOrgIds.stream()
				 											.map(String::valueOf)
				 											.toArray(String[]::new) 
											  : new String[0];
		
		BaseDataCtrlCacheMrg.putListCache(type, entityID, value, TIMEOUT);
	}
	
	
	
	
	/**
	 * 是否有个人私有数据
	 */
	public static Boolean isHasIndividualData(String entityID) {
		
		Boolean isHasIndividualData = null;
				
		String type = BaseDataCtrlCacheMrg.getType4isHasIndividualData();
		String isHasIndividualDataCache = BaseDataCtrlCacheMrg.getCache(type, entityID);
		// Same three-way read as hasGlobalShareData: null means not cached.
		if (null != isHasIndividualDataCache) {
			isHasIndividualData = Boolean.valueOf(isHasIndividualDataCache);
		}
		
		
		return isHasIndividualData;
	}
	
	
	public static void updateIsHasIndividualData(String entityID, Boolean value) {
		String type = BaseDataCtrlCacheMrg.getType4isHasIndividualData();
		
		if (null != value) {
			// A null value writes nothing.
			BaseDataCtrlCacheMrg.putCache(type, entityID, String.valueOf(value), TIMEOUT);
		}
	}
	
	
}
