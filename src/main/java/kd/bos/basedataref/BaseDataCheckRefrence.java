/*
 * Decides whether base-data records are referenced by other entities, so callers can block changes
 * to records that are in use. getAllRefKeys reads the reference definitions from metadata for
 * every entity that shares the base entity's physical table and primary key: plain object-type
 * references and flex (stretched) field references. The sets of ignored and checked entities and
 * assistant types filter those definitions. The core checkRef keeps only ids that have a
 * reference-status row, queries each referencing table for them, resolves flex references
 * recursively through the flex entity, and handles self references (the same main table, such as
 * parent links) last with an upward tree walk. The configuration setters must be called before
 * checking, and the instance caches database routes and accumulates ignored entity numbers across
 * calls.
 */
package kd.bos.basedataref;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BaseDataCheckRefrence {
	private static final Log log = LogFactory.getLog(BaseDataCheckRefrence.class); 

	/**
	 * Entity holding the ignore-reference-check settings; loadIgnoreRefCheckSetting reads only
	 * rows with enable = 1.
	 */
	private static final String ENTITY_BD_IGNORE_REF_CHECK = "bd_ignorerefcheck";

	/**
	 * Arguments are the referencing column, the table, the same column again and the joined
	 * placeholders, so result column 1 is the referenced id.
	 */
	private static final String SQL_EXISTED_BILL = "select %s from %s where %s in (%s) ";
	
	/**
	 * Result column 1 is the stored value (a base-data id) and column 2 is the fid of the flex
	 * record holding it; the flex field name is inserted as a quoted literal.
	 */
	private static final String SQL_EXISTED_FLEX = "select %s, fid from %s where fflexfield = '%s' and fvalue in (%s) ";
	
	
	/**
	 * Both bound values are passed lower-cased by loadSameTableObjectTypes; every returned fid is
	 * an entity number sharing the base entity's table and primary key.
	 */
	private static final String SQL_READSAMETABLEOBJECTTYPES = "select fid from t_meta_mainentityinfo where ftablename = ? and fpkfieldname = ?  ";
	
	
	/**
	 * The join to the biz app supplies the database route, and the join to main entity info
	 * supplies the referencing entity's main table, which isSelfRefKey compares.
	 * loadObjectTypeRefs appends the where clause.
	 */
	private final static String SQL_READOBJECTTYPEREF =
			"select t1.FObjectTypeId, t1.FTableName, t1.FFieldName, t3.FDBRoute, t4.ftablename as fmaintable, t1.fassttypeid, t1.FSqlLoadIdByTime  from t_meta_objecttyperef t1 "
			+ "inner join t_meta_entitydesign t2 on (t1.FObjectTypeId = t2.FNumber) "
			+ "left join t_meta_bizapp t3 on (t2.fbizappid = t3.fid) "
			+ "left join t_meta_mainentityinfo t4 on (t1.FObjectTypeId = t4.fid) ";

	/**
	 * The %s is replaced by one placeholder per entity number; this runs on the basedata route,
	 * not the meta route.
	 */
	private final static String SQL_READFLEXTYPEREF =
			"select t0.fformid, t1.fflexfield, t1.fassistanttype from t_bas_flex t0 "
					+ "inner join t_bas_flex_property t1 on (t0.fid = t1.fid) "
					+ "where t1.fvaluesource in (%s) ";

	/**
	 * Lazily filled by getDbRouteByEntityKey, keyed by referencing entity number, and never
	 * cleared for the life of the instance.
	 */
	Map<String,DBRoute> dbRouteMap = new HashMap<>();
	
	/**
	 * Referencing entity numbers that are never queried; getAllRefKeys adds the enabled settings
	 * on every call, so the set only grows.
	 */
	Set<String> ignoreRefEntityIds = new HashSet<>();
	/**
	 * When non-empty, readExistRefIds queries only referencing entities in this set.
	 */
	Set<String> checkRefEntityIds = new HashSet<>();
	/**
	 * When true, existsRefStatus returns every id, so draft records are checked as well.
	 */
	private boolean draftValidReference = false;
	/**
	 * When non-empty, a reference definition that has an assistant type outside this set is
	 * dropped; definitions without a type are kept.
	 */
	private Set<String> asstTypeIds = new HashSet<>(1);
	
	private Date bdCreateTime = null;
	
	
	/**
	 * 创建引用关系表
	 * @param dbRoute
	 * @param refKey
	 */
	public void createRefTable(DBRoute dbRoute, BaseDataRefenceKey refKey) {
		BaseDataRefrenceTable.createRefTable(dbRoute, refKey);
	}
	
	/**
	 * 保存或者更新引用关系状态
	 * @param refKeys
	 */
	public void createOrUpdateRefStatus(Collection<BaseDataRefenceKey> refKeys) {
		BaseDataRefrenceTable.createOrUpdateRefStatus(refKeys);
	}
	
	/**
	 * 删除表单对应数据和状态
	 * @param refKeys
	 */
	public void deleteRefStatus(Collection<BaseDataRefenceKey> refKeys) {
		BaseDataRefrenceTable.deleteRefStatus(refKeys);
	}

	/**
     * 获取全局参数BD用，获取被忽略的单据类型，即不用检查的单据类型
     * @return
     */
    public Set<String> getIgnoreRefEntityIds() {
		return ignoreRefEntityIds;
	}

    /**
     * 获取作用单据类型，即只检查此参数的单据
     * @return
     */
    public Set<String> getCheckRefEntityIds() {
		return checkRefEntityIds;
	}

	/**
     * true：  不判断引用状态表，暂存或已保存的数据都检查引用关系。
     * false： 根据引用状态表排除没有引用状态的数据。
     * @return
     */
    public boolean isDraftValidReference() {
        return draftValidReference;
    }

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }
    
    /**
     * 取辅助资料类型，不为空时只检查这些类型（或未设置类型）的引用关系。
     *
     * @return
     */
    public Set<String> getAsstTypeIds() {
        return asstTypeIds;
    }

	public Date getBdCreateTime() {
		return bdCreateTime;
	}
	
    public void setBdCreateTime(Date bdCreateTime) {
		this.bdCreateTime = bdCreateTime;
	}
	
	/**
	 * 取得可以引用该资料的所有的引用关系
	 * @param baseEntityType
	 * @param objId
	 * @return
	 */
	public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType baseEntityType, Object objId) {
		List<BaseDataRefenceKey> list = new ArrayList<BaseDataRefenceKey>();
		
		List<BaseDataRefenceKey> refKeys = getAllRefKeys(baseEntityType);
		if (refKeys != null && !refKeys.isEmpty()) {
			Set<Object> idSet = new HashSet<>();
			idSet.add(objId);
			for (BaseDataRefenceKey refKey : refKeys) {
				Map<Object, BaseDataCheckRefrenceResult> result = checkRef(baseEntityType, refKey, idSet);
				for (Entry<Object, BaseDataCheckRefrenceResult> entry : result.entrySet()) {
					if (entry.getValue().isRefence()) {
						list.add(refKey);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * 判断是否被引用
	 * @param baseEntityType
	 * @param objId
	 * @return
	 */
	public boolean isRefrenced(BasedataEntityType baseEntityType, Object objId) {
		BaseDataCheckRefrenceResult result = checkRef(baseEntityType, objId);
		if (result.isRefence()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否被引用
	 * @param baseEntityType
	 * @param objId
	 * @return
	 */
	public BaseDataCheckRefrenceResult checkRef(BasedataEntityType baseEntityType, Object objId) {
		Map<Object, BaseDataCheckRefrenceResult> result = checkRef(baseEntityType, new Object[] {objId});
		BaseDataCheckRefrenceResult baseDataCheckRefrenceResult = result.get(objId);
		if (baseDataCheckRefrenceResult != null) {
			return baseDataCheckRefrenceResult;
		} else {
			return new BaseDataCheckRefrenceResult();
		}
	}
	
	/**
	 * 判断是否被引用
	 * @param baseEntityType
	 * @param objIds
	 * @return
	 */
	public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType baseEntityType, Object[] objIds) {
		return checkRef(baseEntityType,objIds,false);
	}
	
	/**
	 * 判断是否被引用
	 * @param baseEntityType
	 * @param objIds
	 * @param isFlexRef
	 * @return
	 */
	private Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType baseEntityType, Object[] objIds,boolean isFlexRef) {
		try (TraceSpan span = Tracer.create("BaseDataCheckRefrence", "isRefrenced")) {
			span.addTag("baseEntity", baseEntityType.getName());
			span.addTag("baseEntityTable", baseEntityType.getAlias());
			Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>(objIds.length);
			// 判断是否存在引用状态表，如果不存在则说明是单据暂存状态，直接返回没有被引用
			Set<Object> existRefStatusIds = existsRefStatus(baseEntityType, objIds);
			Set<Object> draftIdSet = new HashSet<>(objIds.length);
			Set<Object> currCheckIdSet = new HashSet<>(existRefStatusIds.size());
			for (Object id : objIds) {
				if (existRefStatusIds.contains(id)) {
					currCheckIdSet.add(id);
				} else {
					draftIdSet.add(id);
				}
			}
			// If no id has a status row, nothing is queried at all, not even self references.
			if (currCheckIdSet.isEmpty()) {
				return result;
			}
			
			// 取得可以引用该资料的所有的引用关系
			List<BaseDataRefenceKey> refKeys = getAllRefKeys(baseEntityType);
			if (refKeys != null && !refKeys.isEmpty()) {
				List<BaseDataRefenceKey> refSelfs = new ArrayList<>(1);
				for (BaseDataRefenceKey refKey : refKeys) {
					// All ids have already been resolved, so the remaining keys need no query.
					if (currCheckIdSet.isEmpty()) {
						break;
					}
					// Self keys are deferred because readSelfRefIds must know which ids are still
					// unresolved.
					if (isSelfRefKey(baseEntityType,refKey)) {
						refSelfs.add(refKey);
						continue;
					}
					
					// In the recursive flex call, skips keys on this flex entity's own alias_bd or
					// alias_txt tables, matching the filter applied in the flex branch of the
					// per-key checkRef.
					if (isFlexRef && isFlexVertialTableRef(baseEntityType,refKey)) {
						continue;
					}
					
					Map<Object, BaseDataCheckRefrenceResult> currResult = checkRef(baseEntityType, refKey, currCheckIdSet);
					for (Entry<Object, BaseDataCheckRefrenceResult> entry : currResult.entrySet()) {
						if (entry.getValue().isRefence()) {
							
							// The first referencing key wins; removing the id keeps later keys
							// from querying it again.
							result.put(entry.getKey(), entry.getValue());
							currCheckIdSet.remove(entry.getKey());
						}
					}
				}
				for (BaseDataRefenceKey refKey : refSelfs) {
					if (currCheckIdSet.isEmpty()) {
						break;
					}
					// Draft ids are added so that a child inside the batch marks its parent only
					// when that child is itself referenced from outside the batch. A draft id
					// found here is also returned as referenced.
					Set<Object> checkSelfRefIds = new HashSet<>(draftIdSet);
					checkSelfRefIds.addAll(currCheckIdSet);
					Set<Object> existSelfRefIds = readSelfRefIds(baseEntityType,refKey,checkSelfRefIds.toArray());
					for (Object existSelfRefId : existSelfRefIds) {
						BaseDataCheckRefrenceResult checkRefResult = new BaseDataCheckRefrenceResult();
						checkRefResult.setRefenceKey(refKey);
						result.put(existSelfRefId, checkRefResult);
						draftIdSet.remove(existSelfRefId);
						currCheckIdSet.remove(existSelfRefId);
					}
				}
				return result;
			} 
			return result;
		}
	}
	
	/**
	 * 判断是否是拉伸字段对应的纵表（_bd 或 _txt 表）
	 * @param baseEntityType
	 * @param refKey
	 * @return
	 */
	private boolean isFlexVertialTableRef(MainEntityType baseEntityType,BaseDataRefenceKey refKey) {
		if (refKey.getRefTable().equals(baseEntityType.getAlias() + "_bd")) {
			return true;
		}
		if (refKey.getRefTable().equals(baseEntityType.getAlias() + "_txt")) {
			return true;
		}
		return false;
	}
	
	/**
	 * For a plain key, each found id gets a result carrying refKey. For a flex key, the found base
	 * ids map to flex record fids, and those fids are checked recursively as records of the flex
	 * entity. A base id counts as referenced only if one of its flex records is referenced from a
	 * table other than that entity's _bd or _txt table, and it carries the deeper result.
	 */
	private Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType baseEntityType, BaseDataRefenceKey refKey, Set<Object> objIdSet) {
		
		// 判断是否被引用
		Map<Object, Set<Object>> existedIds = readExistRefIds(baseEntityType,refKey, objIdSet);
		Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>(16);	
		if(!existedIds.isEmpty() && refKey.isRefFlexProperty())
		{
			BasedataEntityType bet = (BasedataEntityType)EntityMetadataCache.getDataEntityType(refKey.getRefEntityKey());
			String refTabNamebd = refKey.getRefTable();
			// Relies on loadFlexTypeRefs having set the table to <main>_bd: t_x_bd loses its last
			// three characters, becoming t_x, and then gains _txt, giving t_x_txt.
			String refTabNametxt = refKey.getRefTable().substring(0, refKey.getRefTable().length() - 3) + "_txt";
			Set<Object> flexIds = new HashSet<>();
			Map<Object, Object> flexIdTobdIds = new HashMap<Object, Object>();
			for(Entry<Object, Set<Object>> s : existedIds.entrySet())
			{
				flexIds.addAll(s.getValue());
				for(Object flexId : s.getValue())
				{
					// Translates flex record ids back to the base id stored in them, so recursive
					// results can be keyed by base id.
					flexIdTobdIds.put(flexId, s.getKey());
				}
			}
			Map<Object, BaseDataCheckRefrenceResult> refFlexIdResult = checkRef(bet, flexIds.toArray(),refKey.isRefFlexProperty());
			for(Entry<Object, BaseDataCheckRefrenceResult> es : refFlexIdResult.entrySet())
			{
				if(es.getValue().isRefence()) 
				{
					Object flexId = es.getKey();
					Object bdId = flexIdTobdIds.get(flexId);
					if(bdId != null)
					{
						String refTabName = es.getValue().getRefenceKey().getRefTable();
						if(!refTabName.equals(refTabNamebd) && !refTabName.equals(refTabNametxt))
						{
							result.put(bdId, es.getValue());
						}
					}
				}
				
			}
			return result;
		}
		else
		{
			for(Object objId : existedIds.keySet())
			{
				BaseDataCheckRefrenceResult refCheckResult = new BaseDataCheckRefrenceResult();
				refCheckResult.setRefenceKey(refKey);
				result.put(objId, refCheckResult);
			}
		}
		return result;
	}
	
	/**
	 * Two ids give either "select fcol from t where fcol in (?,?)" or, for flex, "select FValue,
	 * fid from t_x_bd where fflexfield = 'f1' and fvalue in (?,?)".
	 */
	private String getCheckSql(BaseDataRefenceKey refKey, List<String> paramNames) {
		return refKey.isRefFlexProperty() ? String.format(SQL_EXISTED_FLEX, refKey.getRefCol(), refKey.getRefTable(),
				refKey.getRefFlexField(), StringUtils.join(paramNames.toArray(), ",")) :
					String.format(SQL_EXISTED_BILL, refKey.getRefCol(), refKey.getRefTable(),
							refKey.getRefCol(), StringUtils.join(paramNames.toArray(), ","));
	}
	
	/**
	 * 取得可用的引用数据
	 * @param refKey
	 * @return
	 */
	private Map<Object,Set<Object>> readExistRefIds(BasedataEntityType baseEntityType,BaseDataRefenceKey refKey, Set<Object> objIdSet) {
		Map<Object,Set<Object>> existedIds = new HashMap<Object,Set<Object>>(objIdSet.size());
		// 排除掉isv占的位置
		if (StringUtils.equals("t_isv_xxx", refKey.getRefTable())) {
			return existedIds;
		}
		
		//构造查询参数
		List<SqlParameter> sqlParams = new ArrayList<>(16);
		List<String> paramNames = new ArrayList<>(16);
		int i = 0;
		for (Object objId : objIdSet) {
			// Type 0 binds the id as a string; otherwise it is parsed as a long from toString, so
			// a non-numeric id throws NumberFormatException.
			if (refKey.getBasePKFieldType() == 0) {
				sqlParams.add(new SqlParameter("fobjectid" + String.valueOf(i), Types.VARCHAR, String.valueOf(objId)));
			} else {
				sqlParams.add(new SqlParameter("fobjectid" + String.valueOf(i), Types.BIGINT, Long.valueOf(objId.toString())));
			}
			paramNames.add("?");
			i++;
		}
		if (paramNames.isEmpty()) {
			return existedIds;
		}
		
		// 全局参数中设置为忽略的单据不检查
		if (ignoreRefEntityIds.contains(refKey.getRefEntityKey())) {
			return existedIds;
		}
		if (!checkRefEntityIds.isEmpty() && !checkRefEntityIds.contains(refKey.getRefEntityKey())) {
			return existedIds;
		}
		
		//如果是唯一检查，则只返回存在的id即可
		boolean onlyOne = objIdSet.size() == 1;
		String sql = getCheckSql(refKey,paramNames);
		DBRoute dbRouteKey = getDbRouteByEntityKey(refKey);
		// The probe runs in its own new transaction, which is marked for rollback on failure so
		// the caller's transaction is unaffected. Its result is ignored; only whether it throws
		// matters.
		try (TXHandle txHandle = TX.requiresNew("readExistRefIds")){
			try {
				//先判断表是否存在，表不存在抛异常
				String exist = String.format("select top 1 %s from %s ;", refKey.getRefCol(), refKey.getRefTable());
				DB.query(dbRouteKey, exist, null, new ResultSetHandler<Boolean>(){

					@Override
					public Boolean handle(ResultSet rs) throws Exception {
						return true;
					}});
			}catch(Exception exp) {
				txHandle.markRollback();
				log.warn(String.format("readExistRefIds.table not exist：refTable:%s, refCol:%s",refKey.getRefTable(),refKey.getRefCol()));
				return existedIds;
			}
		} 
		// The real query runs after the probe transaction has closed, on the referencing entity's
		// route.
		existedIds = DB.query(dbRouteKey, sql, sqlParams.toArray(new SqlParameter[sqlParams.size()]), new ResultSetHandler<Map<Object,Set<Object>>>() {
			@Override
			public Map<Object,Set<Object>> handle(ResultSet rs) throws SQLException {
				Map<Object,Set<Object>> idSet = new HashMap<Object,Set<Object>>(16);
				while (rs.next()) {
					Object id = null;
					// Keys come back as String or Long, the same types used for binding. Callers
					// must pass ids of those types, or the lookups in objIdSet and the later
					// removals from the unresolved set will not match.
					if (refKey.getBasePKFieldType() == 0) {
						id = rs.getString(1);
					} else {
						id = rs.getLong(1);
					}
					Set<Object> list = idSet.get(id);
					if(list == null)
					{
						list = new HashSet<Object>();
					}
					Object value = id;
					if(refKey.isRefFlexProperty())
					{
						value = rs.getLong(2);
					}
					list.add(value);
					idSet.put(id,list);
					// Flex keys never stop early, because the recursive check needs every fid
					// holding the id.
					if (onlyOne && !refKey.isRefFlexProperty()) { // 判断是否已经被引用，如果只有一個就做唯一检查
						if (objIdSet.contains(id)) {
							break; // 找到引用即可
						}
					}
				}
				return idSet;
			}
		});
		return existedIds;
	}
	
	/**
	 * A flex key is never a self reference. Otherwise the key is a self reference when the
	 * referencing entity's main table equals the base alias, ignoring case, for example a parent
	 * field pointing into the same table.
	 */
	private boolean isSelfRefKey(BasedataEntityType baseEntityType, BaseDataRefenceKey refKey)
	{
		if(refKey.isRefFlexProperty())
		{
			return false;
		}
		else
		{
			return StringUtils.equalsIgnoreCase(baseEntityType.getAlias(), refKey.getRefMainTable());
		}
	}
	
	/**
	 * Returns the subset of checkIds referenced from a row outside checkIds, directly or through a
	 * chain of children inside checkIds. Self references through a flex key, another main table,
	 * an unresolved field or the id field itself return an empty set.
	 */
	private Set<Object> readSelfRefIds(BasedataEntityType baseEntityType, BaseDataRefenceKey refKey, Object[] checkIds)
	{
		Set<Object> existRefIds = new HashSet<>(checkIds.length);
		if(checkIds.length == 0)
		{
			return existRefIds;
		}
		//拉伸字段暂时不处理递归判断
		if(refKey.isRefFlexProperty())
		{
			return existRefIds;
		}
		MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refKey.getRefEntityKey());
		if(!StringUtils.equalsIgnoreCase(baseEntityType.getAlias(), refMainType.getAlias()))
		{
			return existRefIds;
		}
		
		String refFieldKey = null;
		// The field whose column alias matches the reference column becomes an ORM key: a header
		// field gives its name, and an entry field gives "entry.field".
		for(Entry<String, IDataEntityProperty> entry : refMainType.getAllFields().entrySet())
		{
			IDataEntityProperty prop = entry.getValue();
			if(StringUtils.equalsIgnoreCase(refKey.getRefCol(),prop.getAlias()))
			{
				if(prop.getParent().getAlias().equals(refMainType.getAlias()))
				{
					refFieldKey = prop.getName();
				}
				else
				{
					refFieldKey = String.format("%s.%s", prop.getParent().getName(), prop.getName());
				}
				break;
			}
		}
		// 找不到引用字段或引用字段就是id时不做自引用判断
		if(StringUtils.isBlank(refFieldKey) || StringUtils.equals("id", refFieldKey))
		{
			return existRefIds;
		}
		
		Map<Object,Set<Object>> childIds = new HashMap<>(checkIds.length);  //父节点：子节点
		// A batch of one has no other member to link, so the parent-to-child map query is skipped.
		if(checkIds.length > 1)
		{
			QFilter[] filterChildren = new QFilter[2];
			filterChildren[0] = new QFilter("id", "in", checkIds);
			filterChildren[1] = new QFilter(refFieldKey, "in", checkIds);
			try(DataSet dSet = ORM.create().queryDataSet("BaseDataCheckRefrence.readSelfRefIds(1)", refMainType.getName(), "id," + refFieldKey, filterChildren))
			{
				while(dSet.hasNext())
				{
					Row row = dSet.next();
					Object childId = row.get("id");
					Object parentId = row.get(refFieldKey);
					if (parentId != null) {
						if (!childIds.containsKey(parentId)) {
							childIds.put(parentId, new HashSet<>(1));
						}
						childIds.get(parentId).add(childId);
					}
				}
			}
		}
		// Children outside the batch mark their parents in the batch as directly referenced.
		QFilter[] filterOthers = new QFilter[2];
		filterOthers[0] = new QFilter("id", "not in", checkIds);
		filterOthers[1] = new QFilter(refFieldKey, "in", checkIds);
		try(DataSet dSet = ORM.create().queryDataSet("BaseDataCheckRefrence.readSelfRefIds(2)", refMainType.getName(), refFieldKey, filterOthers))
		{
			while(dSet.hasNext())
			{
				Row row = dSet.next();
				Object parentId = row.get(refFieldKey);
				existRefIds.add(parentId);
			}	
		}
		// 逐层向上传递：子节点被引用则父节点也视为被引用
		boolean existRef = !existRefIds.isEmpty();
		int count = 0;
		while(existRef && count < checkIds.length)
		{
			existRef = false;
			count++;
			for(Object parentId : checkIds)
			{
				Set<Object> parentSet = childIds.get(parentId);
				if(existRefIds.contains(parentId) || parentSet == null)
				{
					continue;
				}
				for(Object childId : parentSet)
				{
					if(existRefIds.contains(childId))
					{
						existRef = true;
						existRefIds.add(parentId);
						break;
					}
				}
			}
		}
		return existRefIds;
	}
	
	/**
	 * A route key from the biz app is preferred; otherwise the route comes from the referencing
	 * entity's metadata. Either way it is cached per entity number.
	 */
	private DBRoute getDbRouteByEntityKey(BaseDataRefenceKey refKey) {
		DBRoute dbRoute =  dbRouteMap.get(refKey.getRefEntityKey());
		if(dbRoute == null) {
			if (StringUtils.isNotBlank(refKey.getRefDBRouteKey())) {
				dbRoute =  new DBRoute(refKey.getRefDBRouteKey());
			} else {
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(refKey.getRefEntityKey());
				dbRoute =  new DBRoute(entityType.getDBRouteKey());
			}
			dbRouteMap.put(refKey.getRefEntityKey(), dbRoute);
		}
		return dbRoute;
	}
	
	/**
	 * Reads metadata afresh on every call. Ignore settings are loaded first so that
	 * loadObjectTypeRefs can skip ignored entities. Returns empty when no entity shares the table,
	 * which also makes loadObjectTypeRefs and loadFlexTypeRefs run only with a non-empty name
	 * list.
	 */
	private List<BaseDataRefenceKey> getAllRefKeys(BasedataEntityType baseEntityType) {
		List<BaseDataRefenceKey> list = new ArrayList<>();
		// 通过主表名加主键字段名查询出同一物理表下共用相同 物理表+主键的单据编码
		List<String> bdEntityNumbers = loadSameTableObjectTypes(baseEntityType);
		if(bdEntityNumbers.isEmpty()) {
		    return list;
		}
        // 在全局参数里面设置了不用检查的单据类型
		Set<String> ignoreRefs = loadIgnoreRefCheckSetting(baseEntityType, new HashSet<>(bdEntityNumbers));
		if (ignoreRefEntityIds == null) {
			ignoreRefEntityIds = new HashSet<>();
		}
		ignoreRefEntityIds.addAll(ignoreRefs);
		
        // 普通引用，对象关系设计的引用
		 List<BaseDataRefenceKey> listObjectTypeRef = loadObjectTypeRefs(baseEntityType, bdEntityNumbers);
		 list.addAll(listObjectTypeRef);

        // 拉伸类型
		List<BaseDataRefenceKey> listFlexTypeRef = loadFlexTypeRefs(baseEntityType, bdEntityNumbers);
		list.addAll(listFlexTypeRef);
		
		return list;
		
	}
	
	/**
	 * 通过主表名加主键字段名查询出同一物理表下共用相同 物理表+主键的单据编码
	 * @param baseEntityType
	 * @return
	 */
	private List<String> loadSameTableObjectTypes(BasedataEntityType baseEntityType) {
		// Returns empty without querying when the table alias or the primary key alias is blank.
		if (StringUtils.isBlank(baseEntityType.getAlias()) 
				|| baseEntityType.getPrimaryKey() == null
				|| StringUtils.isBlank(baseEntityType.getPrimaryKey().getAlias())) {
			return new ArrayList<>();
		}
		SqlParameter[] selectParams = new SqlParameter[] { new SqlParameter("FTableName", Types.VARCHAR, String.valueOf(baseEntityType.getAlias().toLowerCase())),
				new SqlParameter("FPkFieldName", Types.VARCHAR, String.valueOf(baseEntityType.getPrimaryKey().getAlias().toLowerCase())) };
		return DB.query(DBRoute.meta, SQL_READSAMETABLEOBJECTTYPES, selectParams, new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> entityNumbers = new ArrayList<>(16);
				while (rs.next()) {
					entityNumbers.add(rs.getString("FId"));
				}
				return entityNumbers;
			}
		});
	}

	/**
	 * 取得对象关系设计的引用设置
	 * @param baseEntityType
	 * @param refBDTypeNames
	 * @return
	 */
	
	private List<BaseDataRefenceKey> loadObjectTypeRefs(BasedataEntityType baseEntityType, List<String> refBDTypeNames) {
		List<String> strParams = new ArrayList<>(16);
		SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
		for (int i = 0; i < refBDTypeNames.size(); i++) {
			selectParams[i] = new SqlParameter("FRefObjectTypeId" + String.valueOf(i), Types.VARCHAR, refBDTypeNames.get(i));
			strParams.add("?");
		}
		
		String sql = SQL_READOBJECTTYPEREF;
		if (strParams.size() == 1) {
			sql += "where t1.FRefObjectTypeId = ? ";
		} else {
			sql += "where t1.FRefObjectTypeId in (%s)";
			sql = String.format(sql, StringUtils.join(strParams.toArray(), ","));
		}
		
		return DB.query(DBRoute.meta, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>() {

			@Override
			public List<BaseDataRefenceKey> handle(ResultSet rs) throws SQLException {
				List<BaseDataRefenceKey> refs = new ArrayList<BaseDataRefenceKey>();
				while (rs.next()) {
					String tableName = rs.getString("FTableName");
					String refAsstType = rs.getString("FAsstTypeId");
					if(!getAsstTypeIds().isEmpty() && StringUtils.isNotBlank(refAsstType) && 
							!getAsstTypeIds().contains(refAsstType)) {
						continue;
					}
					String objectTypeId = rs.getString("FObjectTypeId"); // 需要排除掉在忽略集合里面的单据
					if (getIgnoreRefEntityIds().contains(objectTypeId)) {
						continue;
					}
					if (StringUtils.isNotBlank(tableName)) {
						BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
						ref.setRefDBRouteKey(rs.getString("FDBRoute"));
						ref.setRefEntityKey(rs.getString("FObjectTypeId"));
						ref.setRefMainTable(rs.getString("FMainTable"));
						ref.setRefTable(tableName);
						ref.setRefCol(rs.getString("FFieldName"));
						ref.setSqlLoadIdByTime(rs.getString("FSqlLoadIdByTime"));
						refs.add(ref);
					}
				}
				return refs;
			}
		});

	}
	
	/**
	 * 判断是否存在不检查的设置
	 * @param baseEntityType
	 * @param refBDTypeNames
	 * @return
	 */
	private Set<String> loadIgnoreRefCheckSetting(BasedataEntityType baseEntityType, Set<String> refBDTypeNames) {
	    Set<String> ignoreRefs = new HashSet<>(0);
	    QFilter[] qFilters = new QFilter[1];
	    qFilters[0] = new QFilter("enable", "=", "1");
	    ORM orm = ORM.create();
	    try (DataSet dataSet = orm.queryDataSet(getClass().getSimpleName() + ".loadIgnoreRefCheckSetting", ENTITY_BD_IGNORE_REF_CHECK,
                "id, entitynumber, ignoreall, baseentitynumber", qFilters)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String refEntity = row.getString("entitynumber");
                Boolean ignoreall = row.getBoolean("ignoreall");
                String baseEntity = row.getString("baseentitynumber");
                // ignoreall is a Boolean unboxed here.
                if (ignoreall) { // 整单都不检查（表示当前单据的数据都不用检查被引用的问题）
                    ignoreRefs.add(refEntity);
                } else if (refBDTypeNames.contains(baseEntity)) {
                    ignoreRefs.add(refEntity);
                }
            }
        } catch (Throwable exp) {
            log.error(exp);
        }
	    return ignoreRefs;
    }

	/**
	 * 取得拉伸过滤引用关系
	 * @param baseEntityType
	 * @param refBDTypeNames
	 * @return
	 */
	private List<BaseDataRefenceKey> loadFlexTypeRefs(BasedataEntityType baseEntityType, List<String> refBDTypeNames) {
		List<String> strParams = new ArrayList<>(16);
		SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
		for (int i = 0; i < refBDTypeNames.size(); i++) {
			selectParams[i] = new SqlParameter("FValueSource" + String.valueOf(i), Types.VARCHAR, refBDTypeNames.get(i));
			strParams.add("?");
		}
		
		String sql = String.format(SQL_READFLEXTYPEREF, StringUtils.join(strParams.toArray(), ","));
		List<BaseDataRefenceKey> bdrList = DB.query(DBRoute.basedata, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>() {
			@Override
			public List<BaseDataRefenceKey> handle(ResultSet rs) throws SQLException {
				List<BaseDataRefenceKey> refs = new ArrayList<BaseDataRefenceKey>();
				while (rs.next()) {
					String refAsstType = rs.getString("fassistanttype");
					if(!getAsstTypeIds().isEmpty() && StringUtils.isNotBlank(refAsstType) && 
							!getAsstTypeIds().contains(refAsstType)) {
						continue;
					}
					BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
					ref.setRefEntityKey(rs.getString("fformid"));
					ref.setRefCol("FValue");
					ref.setRefFlexProperty(true);
					ref.setRefFlexField(rs.getString("FFlexField"));
					if (StringUtils.isNotBlank(ref.getRefFlexField())) {
						refs.add(ref);
					}
				}
				return refs;
			}
		});
		
		String[] ids = new String[bdrList.size()];
		int i = 0;
		for (BaseDataRefenceKey baseDataRefenceKey : bdrList) {
			ids[i++] = baseDataRefenceKey.getRefEntityKey();
		}
		// Ids a and b become the text fid in ('a','b').
		String inStr = StringUtils.join(ids, "','");
		String sql1 = String.format("select fid, ftablename from t_meta_mainentityinfo where fid in ('%s')", inStr);
		Map<String, String> refs = DB.query(DBRoute.meta, sql1, new ResultSetHandler<Map<String, String>>(){
			@Override
			public Map<String, String> handle(ResultSet rs) throws SQLException {
				Map<String, String> refs = new HashMap<>(16);
				while (rs.next()) {
					refs.put(rs.getString(1), rs.getString(2));
				}
				return refs;
			}
		});
		for (BaseDataRefenceKey ref : bdrList) {
			String tab = refs.get(ref.getRefEntityKey());
			ref.setRefTable(tab + "_bd");
		}
		return bdrList;
	}
	
	

	
	/**
	 * 判断是否存在引用状态表
	 * @param baseEntityType
	 * @param ids
	 * @return
	 */
	private Set<Object> existsRefStatus(BasedataEntityType baseEntityType, Object[] ids) {
		Set<Object> idSet = new HashSet<>(16);
		idSet.addAll(Arrays.asList(ids)); 
		
		// 设置成true，取消对引用状态表的判断，暂存或已保存状态的都检查引用关系
		if(isDraftValidReference())
		{
			return idSet;
		}
		// 得到一些状态相关属性元数据, 然后根据配置确定一下参数，是否暂存状态id
		Operations ops = EntityMetadataCache.getDataEntityOperations(baseEntityType.getName());
		if (ops == null || StringUtils.isBlank(ops.getAudit())) {
			return idSet;
		}
		Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(baseEntityType.getName(), ops.getAudit());
		if (opMeta == null || !opMeta.containsKey("parameter")) {
			return idSet;
		}
		// The audit operation's parameter map is expected to name the status field (statusProp)
		// and the status it sets (value).
		Map<String, Object> opParam = (Map<String, Object>)opMeta.get("parameter");
		if (opParam == null || !opParam.containsKey("statusProp") || !opParam.containsKey("value")) {
			return idSet;
		}
		String statusFieldKey = (String)opParam.get("statusProp");
		BillStatusProp statusProperty = null;
		if(!StringUtils.isBlank(statusFieldKey)) {
			statusProperty = (BillStatusProp)baseEntityType.getProperty(statusFieldKey);
		}
		if (statusProperty == null) {
			// 找不到状态字段时，全部按可能被引用处理
			return idSet;
		}
		String val = (String)opParam.get("value");

		if (StringUtils.isBlank(statusProperty.getAlias()) 
				|| StringUtils.equalsIgnoreCase(val, (String)statusProperty.getDefValue())
				|| BillStatus.C.getValue().equalsIgnoreCase((String)statusProperty.getDefValue())) {
			return idSet;
		} 
		// 通过检查引用关系状态来判断要哪些数据是状态表里面没有数据即不被引用的
		return BaseDataRefrenceTable.existsRefStatus(baseEntityType,idSet); 
	}
}
