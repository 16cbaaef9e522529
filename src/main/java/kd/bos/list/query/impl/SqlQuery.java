/*
 * Loads one page of list rows for a QueryBuilder and turns them into a DynamicObjectCollection
 * with sums and sequence numbers. When the first order-by term is the header primary key and entry
 * fields are also sorted, getData reads a window of rows ordered by header fields only and
 * re-sorts it in memory. It re-reads by id any header cut at the window or page edges, then hands
 * the window to a background SqlRunner that stores it as a cached data set, tracked by a map in
 * the distributed page cache; later pages come from that cache when its index range covers them.
 * Otherwise it runs one ORM query, or, when order-by fields must be added to the select, pages
 * over distinct id combinations through recursive addRows calls. The queryBuilder field is set at
 * the start of each getData call and read by every other method, including the background runner.
 */
package kd.bos.list.query.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.util.trie.TrieTree;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.query.Mapper;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.list.query.QueryUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.optimize.PrepareJoinDB;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.sequence.DBType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;

public class SqlQuery extends IdQuery {
	
	/**
	 * Set by each getData call before any other method runs; every helper and the background
	 * SqlRunner read the query from here.
	 */
	private QueryBuilder queryBuilder;
	/**
	 * System property name; subquery conversion stays off unless the property parses as true, and
	 * even then applies only to PostgreSQL routes whose filters touch entry properties.
	 */
	private static final String convertToSubquery = "billlist.convertToSubquery.enable";
	/**
	 * 子查询转换来源自同一库时是否启用子查询转换功能。
	 *  隐含配置依赖是convertToSubquery.enable = true 
	 */
	private static final String convertToSubqueryFormSameDB = "billlist.convertToSubquery.samedb.enable";
	
	/**
	 * 是否先查出主键，再以主键in条件进行查询（用于跨库的情况）。
	 * 隐含配置依赖是convertToSubquery.enable = true
	 */
	private static final String convertToSubqueryFormCrossDB = "billlist.convertToSubquery.crossdb.enable";
	
	/**
	 * 是否启用内存二次排序，默认开启。
	 * 该功能要求第一排序字段为单据头的主键字段。
	 */
	private static final String entrySecondSortEnable = "billlist.memorySecondSort.enable";
	/**
	 * Default for entrySecondSortEnable; only the literal value "false" turns the in-memory second
	 * sort off, any other value leaves it on.
	 */
	private static final String defaultEntrySecondSortValue = "true";
	
	/**
	 * Middle part of every key in the page-cache map, placed between the control-key prefix and
	 * the entry name, as in prefix + MIDDLE + "BILLLIST_cacheState".
	 */
	private static final String MIDDLE = "BILLLIST_sqlQuery_";
	
	/**
	 * 查询字段需要重新select时，是否按实体id去重后分批装配结果数据，默认开启
	 */
	private static final String packageDataModel = "billlist.packageData.enable";
	
	/**
	 * 默认false；为true时，若排序字段不含主键，则自动追加主键降序排序
	 */
	private static final String autoAddOrder = "billlist.autoaddorder.enable";
	
	/**
	 * Order-by terms, kept with their direction, that sort on header fields, filled by
	 * parseOrderBy; as a TreeSet it iterates alphabetically, not in order-by order.
	 */
	private TreeSet<String> headerOrderFields = new TreeSet<String>();
	/**
	 * Order-by terms whose dotted path reaches an EntryProp; a non-empty set is one condition for
	 * the in-memory second sort.
	 */
	private TreeSet<String> entryOrderFields = new TreeSet<String>();
	
	     
	private static Log logger = LogFactory.getLog(SqlQuery.class);
		
	@Override
	public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
		
		// The timeout handle is closed by try-with-resources whether this method returns or
		// throws.
		try (QueryTimeout qTimeout = DB.timeout(queryBuilder.getTimeOutSecends())){
			this.queryBuilder = queryBuilder;
			// A maxReturnData of -1 always takes the default path, whatever the order-by.
			if (queryBuilder.getMaxReturnData() != -1 && isMemorySecondSort()) {
				return memorySecondSortGetData();
			}
			return defaultGetData();
		} catch (KDException e) {
		    if(e.getErrorCode() == BosErrorCode.sQLRWTimeOut) {
		        throw new KDBizException(e.getErrorCode(), ResManager.loadKDString("查询超时，请尝试缩小查询范围。", "SqlQuery_0", "bos-dao", new Object[0]));
			}
			if (e.getErrorCode() == XDBErrorCode.exceedShardingTableQueryLimit) {
				throw new KDBizException(e.getErrorCode(),
						ResManager.loadKDString("查询数据范围过大，请尝试缩小查询范围。", "SqlQuery_1", "bos-dao", new Object[0]));
			} else if(e.getErrorCode() == ORMException.excessiveInParameters) {
				throw new KDBizException(e.getErrorCode(),ResManager.loadKDString("查询数据范围过大，请尝试缩小查询范围。", "LimitInSize_0", "bos-dao", new Object[0]));
			} else if(e.getErrorCode() == BosErrorCode.tableNotDefined) {
				throw new KDBizException(e.getErrorCode(), ResManager.loadKDString("没有维护实体属性中的表名，不能预览。", "SqlQuery_2", "bos-dao", new Object[0]));
			}else {
				throw e;
			}
		}
	}	
	
	private boolean isMemorySecondSort() {
		// Query entities and an explicit "false" property take the default path; parseOrderBy only
		// runs past this check because it casts the entity type to MainEntityType.
		if (queryBuilder.getEntityType() instanceof QueryEntityType
				|| "false".equals(System.getProperty(entrySecondSortEnable, defaultEntrySecondSortValue))) {
			return false;
		} else {
			parseOrderBy();
			// headerOrderFields.first() is the alphabetically smallest header term, and
			// getDataSetOrderByHeader joins the set in that same order, so this check makes the
			// primary key lead the header-only ORDER BY. Example: "id desc,entry.seq asc", with
			// entry an EntryProp, gives header {"id desc"} and entry {"entry.seq asc"} and returns
			// true.
			return !headerOrderFields.isEmpty() && !entryOrderFields.isEmpty()
					&& getHeadPkField().equalsIgnoreCase(headerOrderFields.first().split(" ")[0]);
		}
	}
	
	
	private DynamicObjectCollection memorySecondSortGetData() {
	 	// cacheInfo mirrors the page-cache map for this page and control; queryInfo turns it into
	 	// the window of absolute row indexes to read.
	 	CacheInfo cacheInfo = getCacheInfo();
		QueryInfo queryInfo = getQueryInfo(cacheInfo);       
	 	
		// A cache built for another page size no longer lines up with the page boundaries, so the
		// page row cache is cleared and both records are read again before use.
		if (cacheInfo.pageSize != 0 && cacheInfo.pageSize != queryBuilder.getLimit()) {
			if (StringUtils.isNotEmpty(cacheInfo.dataCacheId)) {
				PageRowCacheUtils.clearPageRowcache(PageRowCacheUtils.getPageId());
			}
			cacheInfo = getCacheInfo();
			queryInfo = getQueryInfo(cacheInfo);	
		}
		
		if (queryInfo.isCacheContainAll) {
			return getResultAllInCache(cacheInfo, queryInfo);
		} else {
			// Records the current page size so the SqlRunner started on the chosen path stores it
			// with the new cache.
			cacheInfo.pageSize = queryBuilder.getLimit();
			// cacheContainRange is set only when the page partly overlaps the cached range.
			if (queryInfo.cacheContainRange != null){
				return getResultCacheContain(cacheInfo, queryInfo);
			} else {
				return getResultNoCache(cacheInfo, queryInfo);
			}
		}   
	}
	
	private DynamicObjectCollection defaultGetData() {
		ORM orm = ORM.create();
		orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
		
		DataSet ds = null;
		try {
			// selectFields adds the order-by fields to the requested ones; needSelect is true when
			// that added any field, so the result must be projected back to the requested columns.
			String selectFields = getSelectFields();
			
			String[] oldFields = queryBuilder.getSelectFields().split(",");
			String[] newFields = selectFields.split(",");
			boolean needSelect = needSelect(oldFields, newFields);
			
			// Query entities build their own data set from the builder and skip all the field
			// handling below.
			if (queryBuilder.getEntityType() instanceof QueryEntityType) {
				QueryEntityType qet = (QueryEntityType) queryBuilder.getEntityType();
				ds = qet.getQueryDataSet(queryBuilder, queryBuilder.getSelectFields(), true);
			} else if (
					needSelect && Boolean.parseBoolean(System.getProperty(packageDataModel, "true"))
					) {
				// With extra order fields and packaging enabled (the default), rows are collected
				// so each combination of the requested id columns appears once, and paging counts
				// those combinations instead of raw rows.
				String orderBys = queryBuilder.getOrderBys();
				// An empty order-by becomes "<pk> desc"; a non-empty one without the primary key
				// gets ",<pk> desc" appended only when autoAddOrder is enabled. The check is a
				// plain substring test on the whole order-by string.
				if (StringUtils.isEmpty(orderBys)) {
					orderBys = queryBuilder.getEntityType().getPrimaryKey().getName() + " desc";
				}
				else if(
						!orderBys.contains(queryBuilder.getEntityType().getPrimaryKey().getName()) 
						&& 
						Boolean.parseBoolean(System.getProperty(autoAddOrder, "false"))
						) {
					orderBys += ("," + queryBuilder.getEntityType().getPrimaryKey().getName() + " desc");
				}
				
				List<Object[]> rows = new ArrayList<>();
				// trieTree holds id keys skipped before the page start and resultTrieTree the keys
				// already added to rows; a key is the concatenated values of the id columns.
				TrieTree trieTree = new TrieTree();
				List<String> entityIds = new ArrayList<>();
				
				getEntityIds(queryBuilder.getSelectFields(), entityIds);
				
				TrieTree resultTrieTree = new TrieTree();
				
				int start = queryBuilder.getStart();
				// A negative start is logged and then treated as 0.
				if (start < 0) {
					logger.warn(
							"SqlQuery start:" + start + ",limit:" + queryBuilder.getLimit() 
							+ "maxReturnData:" + queryBuilder.getMaxReturnData());
					start = 0;
				}
				
				// Number of distinct id combinations to collect, capped by maxReturnData as
				// getQueryLimit shows.
				int queryLimit = getQueryLimit(start, queryBuilder.getLimit(),queryBuilder.getMaxReturnData());
				// addRows starts at database offset 0, must first skip start distinct keys
				// (distance), and keeps the original skip count (origin) to size later windows.
				ds = addRows(orderBys, true, trieTree, resultTrieTree, selectFields, 
						oldFields, rows, 0, start, start, queryLimit, 0, entityIds);
				
				// The collected rows are rebuilt with the reselected row meta, which matches
				// oldFields; the first batch is closed once its meta is taken.
				DataSet firstBatch = ds;
				ds = Algo.create("SqlQuery").createDataSet(rows.iterator(), firstBatch.getRowMeta());
				firstBatch.close();
			} else {
				// Plain path: one ORM page query, with the order-by passed as empty when
				// isNeedResum() is true.
				ds = orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), selectFields, queryBuilder.getFilters(),
						queryBuilder.isNeedResum() ? "" : queryBuilder.getOrderBys(), queryBuilder.getStart(), queryBuilder.getLimit(),
						WithEntityEntryDistinctable.get());
				
				if (needSelect) {
				    // Distinct applies only when every added field sits under an entry, subentry
				    // or multi-basedata type; otherwise the projection keeps duplicate rows.
				    boolean distinct = needDistinct(queryBuilder.getEntityName(), oldFields, newFields);
					ds = ds.select(distinct, oldFields);
				}
			}
			
			// The row meta is taken before getRowsResult closes ds.
			RowMeta rowMeta = ds.getRowMeta();
			
		 	RowsResult rowsResult = getRowsResult(ds);

			DynamicObjectCollection collection =  
					getDynamicCollection(rowsResult.getDealRows(), null, rowMeta, queryBuilder);

			setQueryResult(collection, 0, 0, queryBuilder, rowsResult.getSummaryResults());
		 	return collection;
		 	
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}
	
	
	/**
	 * Collects requested fields named id or ending in .id; addRows concatenates their values into
	 * its de-duplication key.
	 */
	private void getEntityIds(String selectFields,List<String> entityIds) {
		for(String s : selectFields.split(",")) {
			if ("id".equals(s) || s.endsWith(".id")) {
				entityIds.add(s);
			}
		}
	}
	
	
	/**
	 * Reads windows from the database, recursing until count new id keys are collected after first
	 * skipping distance distinct keys. start is this window's database offset and depth counts
	 * nested calls.
	 */
	private DataSet addRows(String orderBys,boolean reSelect,TrieTree trieTree,TrieTree resultTrieTree,
			String selectFields,String[] oldFields, List<Object[]> rows,
			long start,int distance,int origin,int count,int depth,List<String> entityIds){
		
		// Every call, the first included, raises depth, so the 21st nested call throws a
		// timeout-style KDBizException.
		if (++depth > 20) {
			throw new KDBizException(ResManager.loadKDString("查询超时，请尝试缩小查询范围.", "SqlQuery_3", "bos-dao", new Object[0]));
		}
		
		long limit;
		// The window grows with how sparse distinct keys have been. Collecting: with 10 of count
		// 50 rows gathered, limit = 50 * (50/10 + 1) = 300. Skipping: with origin 100 and distance
		// 60 left (40 skipped), limit = 100 * (100/40) = 200, by integer division.
		if (distance == 0) {
			//最开始只分页了count条
			limit = rows.size() == 0 ? count : 
						(long)count * (count / rows.size() + 1);
		} else {
			//最开始只分页了origin条
			limit = origin - distance == 0 ? origin : (long)origin * (origin / (origin - distance));
		}
		
		// Capped so the int casts below stay in range; a capped window also ends the recursion.
		if (limit >= Integer.MAX_VALUE) {
			limit = Integer.MAX_VALUE;
		}
		
		// When queryDataSet turns the filters into an id IN list, the id prefetch applies this
		// start and limit and the page query reads all matching rows.
		DataSet ds = queryDataSet(selectFields, queryBuilder.getFilters(),
			queryBuilder.isNeedResum() ? "" : orderBys, (int)start, (int)limit);
		
		// Projecting to the requested columns makes rows that differ only in order-by fields share
		// one id key.
		if (reSelect) {
			ds = ds.select(false,oldFields);
		}
		
		int readCount = 0;
		
		while (ds.hasNext()) {
			readCount ++;
			Row row = ds.next();
			// While skipping, each unseen key counts toward the page start; rows of keys already
			// seen pass without counting.
			if (distance != 0) {
				StringBuilder sb = new StringBuilder();
				entityIds.forEach(s -> sb.append(row.get(s)));	
				if (!trieTree.search(sb.toString())) {
					trieTree.insert(sb.toString());
					--distance;
				}
			} else  {
				// Stops once count rows are gathered; the rest of this window is left unread.
				if (count == rows.size()) {
					break;
				}
				
				StringBuilder sb = new StringBuilder();
				entityIds.forEach(s -> sb.append(row.get(s)));	
				
				// A key is added at most once, and never if it was a skipped key, so rows holds
				// distinct id combinations in database order.
				if (!trieTree.search(sb.toString()) && !resultTrieTree.search(sb.toString())) {
					Object[] r = ((AbstractRow)row).persist().values();
					rows.add(r);
					resultTrieTree.insert(sb.toString());
				}
			} 
		}
		
		
		// Recursion stops when the window was empty, was already Integer.MAX_VALUE rows long, or
		// the next offset would leave the int range.
		if (readCount == 0 || limit == Integer.MAX_VALUE || start + limit > Integer.MAX_VALUE) {
			return ds;
		}
		
		// Still skipping: read the next window right after this one. Nested data sets are closed
		// at once; only the rows and trie entries they add are kept.
		if (distance > 0) {
			addRows(orderBys, reSelect, trieTree, resultTrieTree, selectFields, oldFields, rows, start + limit, distance, origin, count, depth,entityIds).close();
		}
		
		// Checked after the skipping call, against the rows that call added, so it only recurses
		// when the page is still short.
		if (count - rows.size() > 0) {
			 addRows(orderBys, reSelect, trieTree, resultTrieTree, selectFields, oldFields, rows, start + limit, distance, origin, count, depth,entityIds).close();
		}
		
		return ds;
	}
	
	/**
	 * Reports whether any stored row equals row on its first columnCount columns, comparing with
	 * equals and treating two nulls as equal; an empty list returns false at once. Cost grows with
	 * rows.size() times columnCount.
	 */
	public boolean contains(List<Object[]> rows,Row row,int columnCount) {
		if (rows.size() == 0) {
			return false;
		}
		boolean contains = false;
		for (Object[] obj : rows) {
			boolean matches = true;
			for(int i = 0;i < columnCount;i++) {
				if (obj[i] == null) {
					if (row.get(i) != null) {
						matches = false;
						break;
					}
				} else if (!obj[i].equals(row.get(i))) {
					matches =false;
					break;
				}
			}
			if (matches) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	/**
	 * When distinct is set and an order-by exists, sorts ds by only the order terms whose field
	 * survives in oldFields; otherwise ds is returned as is. Example: order "a desc,b" with fields
	 * [a] sorts by "a desc".
	 */
	private DataSet sortDataSet(String[] oldFields, boolean distinct, DataSet ds) {
		String orderBys = queryBuilder.getOrderBys();
		List<String> fields = Arrays.asList(oldFields);
		List<String> newOrderBy = new ArrayList<>();
		if (distinct && orderBys != null && orderBys.length() > 0) {
			String[] split = orderBys.split(",");
			for (String order : split) {
				String[] s = order.split(" ");
				if (fields.contains(s[0])) {
					newOrderBy.add(order);
				}
			}
			if(newOrderBy != null && newOrderBy.size() > 0) {
				ds = ds.orderBy(newOrderBy.toArray(new String[newOrderBy.size()]));
			}
		}
		return ds;
	}
	
	/**
	 * 判断按这些字段distinct之后是否不影响分录数据
	 */
	private boolean needDistinct(String entityName, String[] oldFields, String[] newFields) {
		// Added fields are the new fields minus the requested ones; with none added, distinct is
		// allowed at once.
		List<String> oldFieldsList = toList(oldFields);
		List<String> newFieldsList = toList(newFields);
		newFieldsList.removeAll(oldFieldsList);
		if (CollectionUtils.isEmpty(newFieldsList)) {
			return true;
		} else {
			for (String field : newFieldsList) {
				// One added field outside any entry, subentry or multi-basedata type is enough to
				// refuse distinct.
				if (! isEntryOrSubEntry(entityName, field)) {
					return false;
				}
			}			
			return true;			
		}

	}
		
	private List<String> toList(String[] fields) {
        List<String> list =  new ArrayList<>(fields.length);
        for (String field : fields) {
			list.add(field);
		}
		return list;
	}

	/**
	 * Walks up the dotted path one segment at a time and returns true at the first parent whose
	 * type is a subentry, entry or multi-basedata. Example: "bill.entry.qty" checks "bill.entry",
	 * then "bill", then returns false when no dot is left.
	 */
	private boolean isEntryOrSubEntry(String entityName, String fieldName) {
		// Names without the entity prefix get it, so the walk always ends at the root entity.
		if(! fieldName.startsWith(entityName + ".")) {
			fieldName = entityName + "." + fieldName;
		}
		while(true) {
		    int i = fieldName.lastIndexOf(".");
		    if(i < 0) {
		        return false;
        	}
		    String fullObjectName = fieldName.substring(0, i);
			IDataEntityType iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, new HashMap<>());
			if(ORMConfiguration.isSubEntityType(iDataEntityType) || ORMConfiguration.isEntryEntityType(iDataEntityType) || ORMConfiguration.isMulBasedata(iDataEntityType)) {
				return true;
			}
			fieldName = fullObjectName;
    	}
	}

	/**
	 * 判断新字段是否需要重新Select
	 */
	private boolean needSelect(String[] oldSelectFields, String[] newSelectFidlds) {
		// True as soon as one new field is missing from the old ones; field order and duplicates
		// make no difference.
		Set<String> oldFieldSet = new HashSet<>(oldSelectFields.length);
		for(String field : oldSelectFields) {
			oldFieldSet.add(field);
		}
		
		for (String field : newSelectFidlds) {
			if(! oldFieldSet.contains(field)) {
			    return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Closes ds even when result building throws; ds must not be read afterwards.
	 */
	private RowsResult getRowsResult(DataSet ds) {
		try {
			return getRowsResult(ds, queryBuilder);
		} finally {
			ds.close();
		}
	}

	private String getSelectFields() {
		// Union of requested fields and order-by field names; order-by names are trimmed, cut at
		// the first space (dropping the direction) and lower-cased, while requested names stay as
		// given. Example: select "id,billno" and order "BillNo desc" give {id, billno}. A HashSet
		// gives no fixed column order.
		Set<String> selectFieldSet = new HashSet<>(16);
		for (String field : queryBuilder.getSelectFields().split(",")) {
			selectFieldSet.add(field);
		}
		String orderByStr = queryBuilder.getOrderBys();
		if(!StringUtil.isEmpty(orderByStr)){
			String[] tempStrs = orderByStr.trim().split(",");
			for(String temp : tempStrs){
				selectFieldSet.add(temp.trim().split(" ")[0].toLowerCase());
			}
		}
		return Joiner.on(',').join(selectFieldSet);
	}
	
	private DynamicObjectCollection getResultNoCache(CacheInfo cacheInfo, QueryInfo queryInfo) {
		// Reads the window in header order; the copy is used to build the page, leaving the
		// original for asynCacheData.
		DataSet dataSet = getDataSetOrderByHeader(queryInfo.queryStartIndex, queryInfo.queryLimit);
		
		DataSet dataSetCopy = dataSet.copy();
		RowMeta rowMeta = dataSetCopy.getRowMeta();
		
		int pageStartIndex = queryBuilder.getStart();
		int pageLimit = queryBuilder.getLimit();
		// Inclusive absolute index of the page's last row.
		int pageEndIndex = pageStartIndex + pageLimit -1;
		String headPkField = getHeadPkField();
		Object firstId = null;
		Object lastId = null;
		
		// The first header is refetched only if it is proven to be shared with earlier rows; the
		// last one is refetched unless a different header is seen after it.
		boolean firstIdNeedQuery = false;
		boolean lastIdNeedQuery = true;
		
		List<Row> pageRows = new ArrayList<> (pageLimit);
		int windowIndex = 0;
		
		// In-memory sort by the full order-by; since the header primary key leads both orders,
		// headers keep their window order and only rows within a header move.
		dataSetCopy = dataSetCopy.orderBy(queryBuilder.getOrderBys().split(","));
		while(dataSetCopy.hasNext()) {
			Row row =	RowUtil.persist(dataSetCopy.next());
			
			if (windowIndex == 0) {
				// Header of the window's first row, which may have started before the window.
				firstId = row.get(headPkField);
			}
			
			// Absolute position of the row. A window starting at 1000 with windowIndex 5 gives 1005.
			int rowQueryIndex= queryInfo.queryStartIndex + windowIndex;
			
			// Rows outside [pageStartIndex, pageEndIndex] are skipped; the loop ends at the page's
			// last row.
			if (rowQueryIndex < pageStartIndex || rowQueryIndex > pageEndIndex) {
				windowIndex++;
				continue;
			}
			
			pageRows.add(row);
			// The page starts inside the window's first header, whose earlier rows may lie before
			// the window.
			if (rowQueryIndex == pageStartIndex) {
				if (firstId != null && firstId.equals(row.get(headPkField))) {
					firstIdNeedQuery = true;
				}
			}
			if (rowQueryIndex == pageEndIndex) {
				lastId = row.get(headPkField);
				// Scans on past the page; meeting a different id proves the last header ends
				// inside the window.
				while (dataSetCopy.hasNext()) {
					Row r = RowUtil.persist(dataSetCopy.next());
					if (!lastId.equals(r.get(headPkField))) {
						lastIdNeedQuery = false;
						break;
					}
				}	
				break;
			}
			windowIndex++;
		}
		
		// With a window starting at 0 the first header is complete, so no refetch is needed.
		if (firstIdNeedQuery && queryInfo.queryStartIndex > 0) {
			int pageFirstIdSize = 0;
			Iterator<Row> itr = pageRows.iterator();
			while (itr.hasNext()) {
				Row row = itr.next();
				if (firstId != null && firstId.equals(row.get(headPkField))) {
					itr.remove();
					pageFirstIdSize++;
				}
			}
			
			// Keeps the last pageFirstIdSize rows of the refetched, sorted header, since the
			// header's earlier rows come before the page start. Example: a header of 8 rows with 3
			// on the page keeps rows 6 to 8.
			EvictingQueue<Row> queue = EvictingQueue.create(pageFirstIdSize);
			
			DataSet firstIdDs = null;
			try {
				firstIdDs = getDataSetByIDs(new Object[] {firstId});
				firstIdDs = firstIdDs.orderBy(queryBuilder.getOrderBys().split(","));
				
				for (Row row : firstIdDs) {
					queue.add(RowUtil.persist(row));
				}
				
			} finally {
				if (firstIdDs != null) {
					firstIdDs.close();
				}
			}
			 
			List<Row> pageFirstIdList = new ArrayList< > (pageFirstIdSize);
			Iterator<Row> queueItr = queue.iterator();
			while (queueItr.hasNext()) {
				Row row = queueItr.next();
				pageFirstIdList.add(row);
			}
			// The first header's rows go before the rest of the page.
			pageFirstIdList.addAll(pageRows);
			pageRows = pageFirstIdList;
		} 
		
		// The page ends inside this header, so its rows are replaced by its first pageLastIdSize
		// rows in full sort order.
		if (lastId != null && lastIdNeedQuery) {
			int pageLastIdSize = 0;
			Iterator<Row> itr = pageRows.iterator();
			while (itr.hasNext()) {
				Row row = itr.next();
				if (lastId.equals(row.get(headPkField))) {
					itr.remove();
					pageLastIdSize++;
				}
			}
			
			DataSet lastIdDs = null;
			try {
				lastIdDs = getDataSetByIDs(new Object[] {lastId});
				lastIdDs = lastIdDs.orderBy(queryBuilder.getOrderBys().split(","));
				
				// If the refetched header has fewer rows than were removed, the page gets shorter.
				for (int i = 0; i < pageLastIdSize; i++) {
					if (lastIdDs.hasNext()) {
						pageRows.add(RowUtil.persist(lastIdDs.next()));
					}
				}
			} finally {
				if (lastIdDs != null) {
					lastIdDs.close();
				}
			}
		} 		
		
	    // While a runner is still caching (state "run"), no second one is started.
	    if (!"run".equals(cacheInfo.cacheState)) {
	    	asynCacheData(cacheInfo, queryInfo, dataSet);
	    }
	    dataSetCopy.close();
	    dataSet.close();
	    
	    // pageRows is already in display order; getRowsResult adds sums and sequence numbers.
	    RowsResult rowsResult = getRowsResult(pageRows, rowMeta);

		DynamicObjectCollection collection =  
				getDynamicCollection(rowsResult.getDealRows(), null, rowMeta, queryBuilder);

	    setQueryResult(collection, 0, 0, queryBuilder, rowsResult.getSummaryResults());
	    return collection;
	}
	
	/**
	 * Drains the rest of the header-ordered window into memory on this thread, so the caller can
	 * close the data set right after, then runs a SqlRunner on the executor es with the current
	 * request context.
	 */
	private void asynCacheData(CacheInfo cacheInfo, QueryInfo queryInfo, DataSet dataSet) {
		RowMeta rowMeta = dataSet.getRowMeta();
		List<Row> rows = new ArrayList< > (8);
		while (dataSet.hasNext()) {
			 Row perRow = RowUtil.persist(dataSet.next());
			 rows.add(perRow);
		}
		
		es.execute(ThreadLifeCycleManager.wrapRunnable(
				new SqlRunner(RequestContext.get(), queryBuilder, cacheInfo, queryInfo, rowMeta, rows)));
	}
	
	private DynamicObjectCollection getResultCacheContain(CacheInfo cacheInfo, QueryInfo queryInfo) {
		// Serves a page that partly overlaps the cache: cached rows cover [startContainIndex,
		// endContainIndex] and the window from getQueryInfo supplies the rest.
		DataSet dataSet = getDataSetOrderByHeader(queryInfo.queryStartIndex, queryInfo.queryLimit);
		RowMeta rowMeta = dataSet.getRowMeta();
		DataSet dataSetCopy = dataSet.copy();
		
		dataSetCopy = dataSetCopy.orderBy(queryBuilder.getOrderBys().split(","));
			
		int pageStartIndex = queryBuilder.getStart();
		int pageLimit = queryBuilder.getLimit();
		String headPkField = getHeadPkField();
		
		int startContainIndex = queryInfo.cacheContainRange.lowerEndpoint();
		int endContainIndex = queryInfo.cacheContainRange.upperEndpoint();
		// Example: an overlap of 1000..1019 gives containLimit 20; with a page of 50, pageLimit
		// becomes the 30 rows taken from the window.
		int containLimit = endContainIndex - startContainIndex + 1;
		
		pageLimit = pageLimit - containLimit;
		
		List<Row> pageRows = new ArrayList<>(queryBuilder.getLimit());
		
		CachedDataSet cds = Algo.getCacheDataSet(cacheInfo.dataCacheId);
		// Cached row positions are relative to cacheInfo.startIndex, the absolute index of the
		// cache's first row.
		List<Row> rows = cds.getList(startContainIndex - cacheInfo.startIndex, containLimit);
		
		// The page begins in the cache, so the rest comes from the window after it; the last
		// header is then refetched as in getResultNoCache.
		if (startContainIndex == pageStartIndex) {
			pageRows.addAll(rows);
			pageStartIndex = endContainIndex + 1;
			boolean pageLastIdNeedQuery = true;
			Object pageLastId = null;
			
			for (int i = 0; i < pageLimit; i++) {
				if(dataSetCopy.hasNext()) {
					Row row = RowUtil.persist(dataSetCopy.next());
					pageRows.add(row);
					if (i == pageLimit - 1) {
						pageLastId = row.get(headPkField);
						
						while (dataSetCopy.hasNext()) {
							Row nextRow = RowUtil.persist(dataSetCopy.next());
							if (!pageLastId.equals(nextRow.get(headPkField))) {
								pageLastIdNeedQuery = false;
								break;
							}
						}						
					}
				}
			}
			
			if (pageLastId != null && pageLastIdNeedQuery) {
				Iterator<Row> itr = pageRows.iterator();
				int pageLastIdSize = 0;
				while (itr.hasNext()) {
					Row row = itr.next();
					if (pageLastId.equals(row.get(headPkField))) {
						itr.remove();
						pageLastIdSize++;
					}
				}
				
				DataSet lastIdDs = null;
				try {
					lastIdDs = getDataSetByIDs(new Object[] {pageLastId});
					lastIdDs = lastIdDs.orderBy(queryBuilder.getOrderBys().split(","));
					
					for (int i = 0; i < pageLastIdSize; i++) {
						if (lastIdDs.hasNext()) {
							pageRows.add(RowUtil.persist(lastIdDs.next()));
						}
					}
				} finally {
					if (lastIdDs != null) {
						lastIdDs.close();
					}
				}
			}
		} else {
			// The page begins before the cache. A window from 0 ends just before the cache, so its
			// last pageLimit rows open the page; example: queryLimit 1000 and pageLimit 30 take
			// window rows 970 to 999.
			if (queryInfo.queryStartIndex == 0) {
				dataSetCopy = dataSetCopy.limit(queryInfo.queryLimit - pageLimit, pageLimit);
				for (Row row : dataSetCopy) {
					pageRows.add(RowUtil.persist(row));
				}
			} else  {
				// Otherwise rows from pageStartIndex on are taken, except those of the window's
				// first header, which may have started earlier and are only counted for a refetch.
				boolean pageFirstIdQuery = false;
				Object pageFirstId = null;
				int pageFirstIdSize = 0; 
				
				int i = 0;
				while (dataSetCopy.hasNext()) {
					Row row = RowUtil.persist(dataSetCopy.next());
					if (i == 0) {
						pageFirstId = row.get(headPkField);
					}
					
					if (queryInfo.queryStartIndex + i >= pageStartIndex) {
						if (pageFirstId != null && pageFirstId.equals(row.get(headPkField))) {
							pageFirstIdSize++;  
							pageFirstIdQuery = true;
						} else {
							pageRows.add(row);
						}
					} 
					
					i++;
				}
				
				if (pageFirstId != null && pageFirstIdQuery) {
					DataSet firstIdDs = null;
					try {
						firstIdDs = getDataSetByIDs(new Object[] {pageFirstId});
						firstIdDs = firstIdDs.orderBy(queryBuilder.getOrderBys().split(","));
						
						// Keeps the last pageFirstIdSize rows of that header in full sort order
						// and puts them before the other page rows.
						EvictingQueue<Row> queue = EvictingQueue.create(pageFirstIdSize);
						for (Row row : firstIdDs) {
							queue.add(RowUtil.persist(row));
						}
						
						List<Row> pageFirstIdRows = new ArrayList<> (pageLimit);
						Iterator<Row> itr = queue.iterator();
						while (itr.hasNext()) {
							Row row = itr.next();
							pageFirstIdRows.add(row);
						}
						pageFirstIdRows.addAll(pageRows);
						pageRows = pageFirstIdRows;
					} finally {
						if (firstIdDs != null) {
							firstIdDs.close();
						}
					}
				}
			}

			// In this branch the cached rows come after the rows that precede the cache.
			pageRows.addAll(rows);
		}
		
		// Caching runs here without checking the cache state, and the runner replaces the cache
		// with this window.
		asynCacheData(cacheInfo, queryInfo, dataSet);
		dataSetCopy.close();
		dataSet.close();
		
		RowsResult rowsResult = getRowsResult(pageRows, rowMeta);
		
		DynamicObjectCollection collection =  
				getDynamicCollection(rowsResult.getDealRows(), null, rowMeta, queryBuilder);
		
		setQueryResult(collection, 0, 0, queryBuilder, rowsResult.getSummaryResults());
	    return collection;
	}
	
	/**
	 * The whole page is in the cache. Example: a cache starting at index 900 and a page at 1000
	 * with limit 50 read 50 rows from cache offset 100.
	 */
	private DynamicObjectCollection getResultAllInCache(CacheInfo cacheInfo, QueryInfo queryInfo) {
		CachedDataSet cds = Algo.getCacheDataSet(cacheInfo.dataCacheId);
		RowMeta rowMeta = cds.getRowMeta();
		List<Row> rows = cds.getList(queryInfo.queryStartIndex - cacheInfo.startIndex, queryInfo.queryLimit);
	 	RowsResult rowsResult = getRowsResult(rows, rowMeta);
		DynamicObjectCollection collection =  
				getDynamicCollection(rowsResult.getDealRows(), null, rowMeta, queryBuilder);
	 	setQueryResult(collection, 0, 0, queryBuilder, rowsResult.getSummaryResults());
	 	return collection;
	}
	
	private String getHeadPkField() {
		return queryBuilder.getEntityType().getPrimaryKey().getName() ;
	}
	
	/**
	 * Reads every row of the given header ids with the same select fields as the window and no
	 * order-by, so callers sort the result themselves.
	 */
	private DataSet getDataSetByIDs(Object[] ids) {
		String headPkField = getHeadPkField();
		QFilter filter = new QFilter(headPkField, "in", ids);
		
		ORM orm = ORM.create();
		orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
		
		String selectFields = getSelectFields();
		return orm.queryDataSet(
				this.getClass().getName(), queryBuilder.getEntityName(), selectFields,
				new QFilter[] { filter }, null, -1,
				WithEntityEntryDistinctable.get());
	}
	
	private QueryInfo getQueryInfo(CacheInfo cacheInfo) {
		// Works out, from the cache state, the window of absolute row indexes to query around the
		// page and whether its edge headers may be cut.
		QueryInfo queryInfo = new QueryInfo();
		int queryStartIndex = queryBuilder.getStart();
		int queryLimit = queryBuilder.getLimit();
		
		int batchQuerySize = getBatchQuerySize();
		
		if ("end".equals(cacheInfo.cacheState)) {
			// Inclusive page end, pulled back to the last row maxReturnData allows but never below
			// the page start.
			int queryEndIndex = queryStartIndex + queryLimit - 1;
			
			if (queryBuilder.getMaxReturnData() > 0 && queryEndIndex + 1 > queryBuilder.getMaxReturnData()) {
				queryEndIndex =  queryBuilder.getMaxReturnData() - 1;
				if (queryEndIndex < queryStartIndex) {
					queryEndIndex = queryStartIndex;
				}
			}
			
			Range<Integer> cacheRange = Range.closed(cacheInfo.startIndex, cacheInfo.endIndex);
			// Either the cache holds every row or its range covers the whole page, so the page is
			// served from cache alone.
			if (cacheInfo.cacheContainAllPage
					|| cacheRange.encloses(Range.closed(queryStartIndex, queryEndIndex))) {
				queryInfo.isCacheContainAll = true;
			} else {
				List<Integer> containIndexs = new ArrayList<>();
				// 只取实际查询范围内的索引
				for (int i = queryStartIndex; i <= queryEndIndex; i++) {
					if (cacheRange.contains(i)) {
						containIndexs.add(i);
					}
				}

				if (!containIndexs.isEmpty()) {
					// 当前页与缓存范围部分重叠
					int startContainIndex = containIndexs.get(0);
					int endContainIndex = containIndexs.get(containIndexs.size() - 1);

					// The overlap begins at the cache start, so the page starts before the cache:
					// query up to batchQuerySize rows before it, ending just before the overlap.
					// Example: cache 1000..2999, page 980..1029, batch 1000 give a window starting
					// at 0 with 1000 rows.
					if (startContainIndex == cacheInfo.startIndex) {
						queryStartIndex = queryStartIndex - batchQuerySize;
						if (queryStartIndex <= 0) {
							queryStartIndex = 0;
						} else {
							queryInfo.firstIdNeedQuery = true;
						}
						queryLimit = startContainIndex - queryStartIndex;
					} else {
						// Otherwise the cache ends inside the page: query batchQuerySize rows
						// right after the overlap.
						queryStartIndex = endContainIndex + 1;
						queryLimit = batchQuerySize;
						queryInfo.lastIdNeedQuery = true;
					}

					queryInfo.cacheContainRange = Range.closed(startContainIndex, endContainIndex);

				} else {
					// 可能是向前翻
					if (queryEndIndex < cacheInfo.startIndex) {
						// The page lies wholly before the cache: batchQuerySize rows each side of
						// it; the last header is refetched only if the window ends at or before
						// the cache start.
						queryStartIndex = queryStartIndex - batchQuerySize;
						if (queryStartIndex <= 0) {
							queryStartIndex = 0;
						} else {
							queryInfo.firstIdNeedQuery = true;
						}
						queryLimit = 2 * batchQuerySize + queryLimit;
						if (queryLimit - 1 + queryStartIndex <= cacheInfo.startIndex) {
							queryInfo.lastIdNeedQuery = true;
						}
					} else {
						// The page lies after the cache: the window starts batchQuerySize rows
						// before the page but not inside the cache, and firstIdNeedQuery is set
						// only when it starts past the cache end.
						queryStartIndex = queryStartIndex - batchQuerySize;
						if (queryStartIndex <= cacheInfo.endIndex) {
							queryStartIndex = cacheInfo.endIndex + 1;
						} else {
							queryInfo.firstIdNeedQuery = true;
						}
						queryLimit = 2 * batchQuerySize + queryLimit;
						queryInfo.lastIdNeedQuery = true;
					}
				}
			}
		} else if ("run".equals(cacheInfo.cacheState)) {
			// A runner is still caching, so a smaller window is used, one page on each side.
			// Example: start 100, limit 50 give start 50, limit 150.
			queryStartIndex = queryStartIndex - queryLimit;
			if (queryStartIndex <= 0) {
				queryStartIndex = 0;
			} else {
				queryInfo.firstIdNeedQuery = true;
			}
			queryLimit = 3 * queryLimit;
			queryInfo.lastIdNeedQuery = true;
		} else {
			// No usable state, including "nocache" and a missing state: batchQuerySize rows each
			// side. Example: start 2000, limit 50, batch 1000 give start 1000, limit 2050.
			queryStartIndex = queryStartIndex - batchQuerySize;
			if (queryStartIndex <= 0) {
				queryStartIndex = 0;
			} else {
				queryInfo.firstIdNeedQuery = true;
			}
			queryLimit = 2 * batchQuerySize + queryLimit;
			queryInfo.lastIdNeedQuery = true;
		}

		// maxReturnData caps the window: a cap below its length replaces that length, and a page
		// running past the cap shortens the window to end at the cap.
		if (queryBuilder.getMaxReturnData() > 0 && queryBuilder.getMaxReturnData() < queryLimit) {
			queryInfo.queryLimit = queryBuilder.getMaxReturnData();
		} else if (queryBuilder.getMaxReturnData() > 0
				&& queryBuilder.getStart() + queryBuilder.getLimit() > queryBuilder.getMaxReturnData()) {
			queryInfo.queryLimit = queryBuilder.getMaxReturnData() - queryStartIndex;
		} else {
			queryInfo.queryLimit = queryLimit;
		}
		queryInfo.queryStartIndex = queryStartIndex;
		return queryInfo;
	}

	/**
	 * Example sizes: limit 50 gives 1000, 200 gives 1000, 2000 gives 4000, 8000 gives 8000.
	 */
	private int getBatchQuerySize() {
		int pageSize = queryBuilder.getLimit();
		int querySize;
		if (pageSize <= 100) {
			querySize = 1000;
		} else if (pageSize <= 1000) {
			querySize = pageSize * 5;
		} else if (pageSize <= 5000) {
			querySize = pageSize * 2;
		} else {
			querySize = pageSize;
		}
		return querySize;
	}
	
	private CacheInfo getCacheInfo() {
		// Entries for this control are keyed controlKey + MIDDLE + name. Only the "end" state
		// loads range, cache id, page size and the contain-all flag; other states keep the
		// defaults of indexes 0 and pageSize 0.
		String cacheKey = PageRowCacheUtils.getCacheKey();
		Map<String,String> allCachemap = getCacheMap(cacheKey);
		
		String controlKey = PageRowCacheUtils.getControlKey();
		String cacheMapKeyPrefix = StringUtil.isEmpty(controlKey) ? "" : controlKey;
		CacheInfo cacheInfo = new CacheInfo();
		cacheInfo.cacheKey = cacheKey;
		cacheInfo.mapPrefix = cacheMapKeyPrefix;
		
		if (allCachemap == null || allCachemap.isEmpty()) {
			cacheInfo.cacheState = "nocache";
		} else {
			// A non-empty map without a state entry leaves cacheState null, which getQueryInfo
			// treats like "nocache".
			String cacheState = allCachemap.get(cacheMapKeyPrefix + MIDDLE + 
					"BILLLIST_cacheState");
			cacheInfo.cacheState = cacheState;
			
			if ("end".equals(cacheState)) {
				String cacheIdString = allCachemap.get(cacheMapKeyPrefix + MIDDLE + 
						"BILLLIST_cacheId");
				if (!StringUtil.isEmpty(cacheIdString)) {
					cacheInfo.dataCacheId = cacheIdString;
				}
				String startIndexString = allCachemap.get(cacheMapKeyPrefix + MIDDLE + 
						"BILLLIST_startIndex");
				if (!StringUtil.isEmpty(startIndexString)) {
					// Integer.parseInt throws NumberFormatException on a non-numeric entry.
					cacheInfo.startIndex = Integer.parseInt(startIndexString);
				}
				
				String endIndexString = allCachemap.get(cacheMapKeyPrefix + MIDDLE + 
						"BILLLIST_endIndex");
				if (!StringUtil.isEmpty(endIndexString)) {
					cacheInfo.endIndex = Integer.parseInt(endIndexString);
				}
				
				String cacheContainAllPage = allCachemap.get(cacheMapKeyPrefix + MIDDLE + 
						"BILLLIST_cacheCotainAllPage");
				if ("true".equals(cacheContainAllPage)) {
					cacheInfo.cacheContainAllPage = true;
				}
				
				String pageSizeString = allCachemap.get(cacheMapKeyPrefix + MIDDLE + 
						"BILLLIST_pageSize");
				if (!StringUtil.isEmpty(pageSizeString)) {
					cacheInfo.pageSize = Integer.parseInt(pageSizeString);
				}
			} 
		}
		return cacheInfo;
	}
	
	/**
	 * Window query ordered by header fields only; with the primary key leading, each header's rows
	 * come out together and entry order is applied later in memory.
	 */
	private DataSet getDataSetOrderByHeader(int start, int limit) {
		ORM orm = ORM.create();
		orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());

		String selectFields = getSelectFields();
		String headerOrderBys = Joiner.on(',').join(headerOrderFields);
				
		return orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), selectFields,
				queryBuilder.getFilters(), headerOrderBys, start, limit, WithEntityEntryDistinctable.get());
	}
	
	private void parseOrderBy() {
		// Splits the order-by into header and entry terms; if the first term is not the header
		// primary key, nothing is added and the second sort is not used. A term counts as an entry
		// term when any part of its dotted path is an EntryProp of the main entity, and terms are
		// stored as written, with direction.
		String orderByStr = queryBuilder.getOrderBys();
		MainEntityType mainEntityType = (MainEntityType)queryBuilder.getEntityType();
		if(!StringUtil.isEmpty(orderByStr)){
			String[] tempStrs = orderByStr.trim().split(",");
			int index = 0;
			for(String orderField : tempStrs){
				boolean isEntryProp = false;
				String tempField = orderField.trim().split(" ")[0].toLowerCase();
				if(index == 0 && !getHeadPkField().equalsIgnoreCase(tempField)) {
					return;
				}
				index++;
				String[] tempFields = tempField.split("\\.");
				for(String part: tempFields){
					DynamicProperty dp = mainEntityType.getProperty(part);
					if(dp instanceof EntryProp){
						isEntryProp = true;
						break;
					}
				}
				if(isEntryProp){
					if(!entryOrderFields.contains(orderField)) {
						entryOrderFields.add(orderField); 
					}
				} else {
					//非EntryProp属性. 如单头的属性.
					if(!headerOrderFields.contains(orderField)) {
						headerOrderFields.add(orderField);
					}
				}
			}
		}
		return;
	}
	@SuppressWarnings("unchecked")
	private Map<String,String> getCacheMap(String cacheKey) {
		  // Sessionless distributed cache region "form-pagecache"; getCacheInfo treats a null and
		  // an empty result alike.
		  DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache",new DistributeCacheHAPolicy(true, true));
		  return cache.getAll(cacheKey);
	}
	
	private RowsResult getRowsResult(List<Row> rows, RowMeta rowMeta) {
		// Builds final rows from an in-memory page: each row is added into the sum results when
		// sum fields exist, and, when a sequence field is named, gets an extra integer column
		// numbered from start + 1. Example: start 40 numbers the rows 41, 42 and so on.
		Map<String, SummaryResult> sumResultsMap = getSumResultsMap(queryBuilder);
		
		List<Row> dealRows = new ArrayList<>(10);
		
		QueryUtils queryUtils = new QueryUtils(queryBuilder);
		int fieldCount = rowMeta.getFieldCount();
		Map<String, Mapper> mappers = getMappers(queryBuilder, rowMeta, fieldCount); 
		
		String seqFieldStr = queryBuilder.getSeqField();
		// seqIsEntity is true when no sequence field is set; rows then pass through unchanged.
		boolean seqIsEntity = StringUtil.isEmpty(seqFieldStr);
		
		RowMeta seqRowMeta = null; 
		int seqIndex = queryBuilder.getStart() + 1;
		if (!seqIsEntity) {
			seqRowMeta =  rowMetaAddField(rowMeta, seqFieldStr, DataType.IntegerType);
		}
		
		for (Row row : rows) {
			// 算合计
			if (!queryBuilder.getSumFields().isEmpty()) {
				queryUtils.addRowSummaryResult(row, mappers, sumResultsMap);
			}
			
			// 算序号
			Row seqRow = null;
			if (!seqIsEntity) {
				seqRow = rowAddField(row, seqRowMeta, seqIndex);
				++seqIndex;
			} else {
				seqRow = row;
			}
			
			dealRows.add(seqRow);
		}
		
		List<SummaryResult> summaryResults =new ArrayList<>();
		summaryResults.addAll(sumResultsMap.values());
		
		return new RowsResult(dealRows, 0, summaryResults);
	}
	
	@SuppressWarnings("unchecked")
	private void cacheMap(String cacheKey,Map<String,String> map) {
		  DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache",new DistributeCacheHAPolicy(true, true));
		  // The map is stored under cacheKey with the page-cache timeout, in seconds.
		  int timeout = CacheKeyUtil.getPageCacheKeyTimeout();
		  cache.put(cacheKey, map, timeout, TimeUnit.SECONDS);
	}
	
	/**
	 * Copies ds into a cached data set paged by bos.billlist.pagesize (default 1000) with the
	 * page-cache timeout; the returned id is what getCacheInfo later reads back as dataCacheId.
	 */
	private String cacheDataSet(DataSet ds) {
		int timeout = CacheKeyUtil.getPageCacheKeyTimeout();
		CacheHint cacheHint = new CacheHint();
		cacheHint.setPageSize(ConfigurationUtil.getInteger("bos.billlist.pagesize", 1000));
		cacheHint.setTimeout(timeout, TimeUnit.SECONDS);
		
		CachedDataSetBuilder cacheBuilder =  new CachedDataSetBuilder(ds.getRowMeta(), cacheHint, this.getClass().getSimpleName() + ".cacheData.dataset");
		cacheBuilder.append(ds.iterator());
		CachedDataSet cds = cacheBuilder.build();
		return cds.getCacheId();
	}
	
	/**
	 * Closes the cached data set for cacheId; failures are only logged, so caching goes on.
	 */
	private void removeCacheData(String cacheId) {
		try {
			CachedDataSet cds = Algo.getCacheDataSet(cacheId);
			cds.close();
		} catch (Exception e) {
			log.error("PageRowCacheUtils clearPageRowCache" + e.getMessage());
		}
		
	}
	
	/**
	 * Values read from the page-cache map by getCacheInfo.
	 */
	class CacheInfo {
		String cacheKey;
		String mapPrefix;
		/**
		 * Set when a cached window started at 0 and ended before filling, so the cache holds the
		 * whole result.
		 */
		boolean cacheContainAllPage = false;
		String cacheState;  //nocache,run,end
		/**
		 * Inclusive absolute row indexes held by the cached data set.
		 */
		int startIndex = 0;
		int endIndex = 0;
		String dataCacheId;
		/**
		 * Page size the cache was built for; 0 when unknown or when there is no cache.
		 */
		int pageSize = 0;
	}
	
	/**
	 * Window to query and how it relates to the cache, produced by getQueryInfo.
	 */
	static class QueryInfo {
		boolean isCacheContainAll = false;
		/**
		 * Inclusive overlap of page and cache; null when there is none or the page is fully
		 * cached.
		 */
		Range<Integer> cacheContainRange;
		int queryStartIndex = 0;
		int queryLimit = 0;
		/**
		 * firstIdNeedQuery: the window starts past index 0, so its first header may have earlier
		 * rows; lastIdNeedQuery: its last header may continue after it.
		 */
		boolean firstIdNeedQuery = false;
		boolean lastIdNeedQuery = false;
	}
	
	
	/**
	 * Background task that turns one window into a cached data set and records it in the
	 * page-cache map; as an inner class it reads queryBuilder and the helpers of the enclosing
	 * SqlQuery.
	 */
	class SqlRunner implements Runnable {
		
		RequestContext rc;
		private CacheInfo cacheInfo;
		private QueryInfo queryInfo;
		private RowMeta rowMeta;
		private List<Row> rows;
		
		public SqlRunner(RequestContext rc,QueryBuilder runnerQueryBuider, CacheInfo cacheInfo, QueryInfo queryInfo, RowMeta rowMeta, List<Row> rows) {
			this.rc= rc;
			this.cacheInfo = cacheInfo;
			this.queryInfo = queryInfo;
			this.rowMeta = rowMeta;
			this.rows = rows;
		}
		
		@Override
		public void run() {
			// Installs the captured request context on the worker thread before any ORM or cache
			// call.
			RequestContext.copyAndSet(rc);
			cacheData();			
		}
		
		private void cacheData() {
			Map<String,String> map = new HashMap<>();
			// The state becomes "run" first, so requests meanwhile use the small window and
			// getResultNoCache starts no further runner.
			map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_cacheState", "run");
			cacheMap(cacheInfo.cacheKey, map);
			
			String headPKField = getHeadPkField();
			DataSetBuilder cacheDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
			
			Object firstId = null;
			List<Row> firstIDRows = new ArrayList<>(10);
			Object lastId = null;
			List<Row> lastIDRows = new ArrayList< >(10);
			int dataCount = 0;
			//默认已排好序
			Iterator<Row> iterator = rows.iterator();
			// Rows arrive grouped by header id. The window's first header stays in firstIDRows and
			// the current header in lastIDRows; when a new id appears the previous group is
			// appended, so only the first and last headers are held back after the loop.
			while (iterator.hasNext()) {
				Row row = iterator.next();
				
				Object id = row.get(headPKField);
				if (dataCount == 0) {
					firstId = id;
				}
				
				if (firstId != null && firstId.equals(id)) {
					firstIDRows.add(row);
				} else if (lastId != null && lastId.equals(id)) {
					lastIDRows.add(row);
				} else {
					for (Row lastRow : lastIDRows) {
						cacheDsBuilder.append(lastRow);
					}
					lastId = id;
					lastIDRows.clear();
					lastIDRows.add(row);
				}
				
				dataCount ++;
			}
			
			int cacheStartIndex = queryInfo.queryStartIndex;
			int cacheEndIndex = queryInfo.queryStartIndex + dataCount - 1;
			
			// An empty window writes the previous state back and keeps the old cache.
			if (dataCount == 0) {
				map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_cacheState", cacheInfo.cacheState);
				cacheMap(cacheInfo.cacheKey, map);
				return ;
			} 
			
			// The old cached data set is released before the new one is built.
			if (StringUtils.isNotEmpty(cacheInfo.dataCacheId)) {
				removeCacheData(cacheInfo.dataCacheId);			
			}
			
			// The first header may begin before the window whenever firstIdNeedQuery is set, so it is
			// re-read whole. Only a full window may have cut the last header: a shorter one reached
			// the end of the data.
			if (firstId != null && queryInfo.firstIdNeedQuery) {
				
				DataSet firstIdDs = getDataSetByIDs(new Object[] {firstId});
				try {
					int firstIdCount = 0;
					for (Row row: firstIdDs) {
						cacheDsBuilder.append(RowUtil.persist(row));
						firstIdCount++;
					}
					// Moves the cache start back by the header rows that lay before the window.
					// Example: 3 rows in the window out of 8 moves it back 5.
					cacheStartIndex = cacheStartIndex - (firstIdCount-firstIDRows.size());
				} finally {
					if (firstIdDs != null) {
						firstIdDs.close();
					}
				}
			} else {
				for (Row row : firstIDRows) {
					cacheDsBuilder.append(row);
				}
			}
			if (dataCount == queryInfo.queryLimit) {
				if (lastId != null && queryInfo.lastIdNeedQuery) {										  	
					
					DataSet lastIdDs = getDataSetByIDs(new Object[] {lastId});
					try {
					    int lastIdCount = 0;
					    for (Row row: lastIdDs) {
				            cacheDsBuilder.append( RowUtil.persist(row));
				            lastIdCount++;
					    }
					    // Extends the cache end by the rows past the window. Example: window
					    // 1000..3049 with 2 of 6 last-header rows inside gives end 3053.
					    cacheEndIndex = cacheEndIndex + (lastIdCount-lastIDRows.size());
					} finally {
						if (lastIdDs != null) {
							lastIdDs.close();
						}
					}
				} else {
					for (Row row : lastIDRows) {
						cacheDsBuilder.append(row);
					}
				}	
			} else {
				for (Row row : lastIDRows) {
					cacheDsBuilder.append(row);
				}
				// A short window from index 0 holds every row, so later pages of any range are
				// served from cache.
				if (queryInfo.queryStartIndex == 0) {
					map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_cacheCotainAllPage", "true");
				}
			}				
			
			DataSet cacheDataSet = cacheDsBuilder.build();
			// The first header was appended after the middle ones, so rows are sorted by the full
			// order-by before caching.
			cacheDataSet = cacheDataSet.orderBy(queryBuilder.getOrderBys().split(","));
			String cacheID = cacheDataSet(cacheDataSet);
			cacheDataSet.close();
			// State, cache id, range and page size go into one map, the one getCacheInfo reads.
			map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_cacheState", "end");
			map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_cacheId", cacheID);
			map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_startIndex", String.valueOf(cacheStartIndex));
			map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_endIndex", String.valueOf(cacheEndIndex));
			map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_pageSize", String.valueOf(cacheInfo.pageSize));
			cacheMap(cacheInfo.cacheKey, map);
		}
	
	}
	
	/**
	 * Filters for the page query, plus what queryDataSet must do because of a conversion.
	 */
	static class SubqueryInfo {
		
		QFilter[] qFilters;
		
		/**
		 * Released by a data set listener just before the page data set closes.
		 */
		AutoRelease autoRelease;
		
		/**
		 * 由于跨库查询而得到了ids，需要作为in 条件去查询，此时不需要分页
		 */
		boolean hasConvertToInId;
		
	}
	
	private DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBys, int from, int length) {
		
		// The id prefetch in the conversion uses the builder's own order-by, while the page query
		// below uses the orderBys argument.
		SubqueryInfo subqueryInfo = convertToSubquery(selectFields, filters, queryBuilder.getOrderBys(), from, length);
		
		ORM orm = ORM.create();
		orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
		
		// The id list already reflects from and length, so the page query reads every matching
		// row.
		if (subqueryInfo.hasConvertToInId) {
			from = 0;
			length = -1;
		}
		
		DataSet ds  = orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), selectFields, 
				subqueryInfo.qFilters, orderBys, from, length,
				 WithEntityEntryDistinctable.get());
		
		if (subqueryInfo.autoRelease != null) {
			// autoRelease stays open while the data set reads from the subquery and is closed just
			// before the data set closes.
			ds.addListener(new DataSet.Listener() {
				
				@Override
				public void beforeClosed() {
					subqueryInfo.autoRelease.close(); 
				}
			});
		}
		
		return ds;
	}

	private SubqueryInfo convertToSubquery(String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
		
		// When isNeedConvertToSubquery allows, replaces the filters with one primary key IN
		// filter: as a SQL subquery when the same-DB option is on and everything joins into one
		// query, else as ids fetched now when the cross-DB option is on (its default); if neither
		// applies the filters stay as they are.
		SubqueryInfo subqueryInfo = new SubqueryInfo();
		
		if(! isNeedConvertToSubquery(subqueryInfo, selectFields, filters, orderBys) ) {
			subqueryInfo.qFilters = filters;
			return subqueryInfo;
		}

		String selectPKName = "id";
		if (Boolean.parseBoolean(System.getProperty(convertToSubqueryFormSameDB, "false"))) {
			String rootEntityName = queryBuilder.getEntityName();
			MultiQuery multiQuery = ORM.create().$createMultiQuery(rootEntityName, selectPKName, filters);

			QueryTreeNode root = QueryTreeNode.create(multiQuery.getQueries());
			PrepareJoinDB.prepare(root);
			kd.bos.orm.query.multi.QueryUtils.joinInSameDatabase(root);
			// A leaf root means all parts of the query were joined into one SQL statement in one
			// database.
			if (root.isLeaf()) {
				AutoRelease autoRelease = root.getQuery().optInFilter();
				root.getQuery().removeInnerField(true, true);
				Object[] params = root.getQuery().getQueryParameter().getParams();
				String sql = root.getQuery().getSql();
				QParameter qParameter = new QParameter(sql, params);
				QFilter qFilter = new QFilter(selectPKName, "in", qParameter);
				subqueryInfo.qFilters = qFilter.toArray();
				subqueryInfo.autoRelease = autoRelease;
				return subqueryInfo;
			}
		} 
		
		if (Boolean.parseBoolean(System.getProperty(convertToSubqueryFormCrossDB, "true"))) {
			// Selects the primary key with the order-by fields so the id query can be sorted and
			// paged like the page query.
			Set<String> selectFieldSet = orderByToSet(orderBys);
			selectFieldSet.add(selectPKName);
			
			String selectFieldStr = Joiner.on(',').join(selectFieldSet);
			
			DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), 
					selectFieldStr, filters, orderBys, start, limit, WithEntityEntryDistinctable.get());
			List<Long> ids = new ArrayList<>(100);
			int count = 0;
			while (ds.hasNext()) {
				Row row = ds.next();
				ids.add(row.getLong(selectPKName));
				count++;
				// More ids than HugeInConfig.inMaxSize() abort with the sharding-limit error,
				// which getData turns into a localized message.
				if (count > HugeInConfig.inMaxSize()) {
					ds.close();
					throw new KDBizException(XDBErrorCode.exceedShardingTableQueryLimit,
							ResManager.loadKDString("查询数据范围过大，请尝试缩小查询范围。", "SqlQuery_1", "bos-dao", new Object[0]));
				}
			}
			ds.close();
			
			QFilter qFilter = new QFilter(selectPKName, "in", ids);
			subqueryInfo.qFilters = qFilter.toArray();
			subqueryInfo.hasConvertToInId = true;
			return subqueryInfo;
		}
		
		subqueryInfo.qFilters = filters;
		return subqueryInfo;
 	}

	private boolean isNeedConvertToSubquery(SubqueryInfo subqueryInfo, String selectFields, QFilter[] filters, String orderBys) {
		// Conversion applies only when the property is on, the entity routes to PostgreSQL, no
		// selected field is a dotted path, and some filter, nested ones included, names a property
		// under an entry.
		if(! Boolean.parseBoolean( System.getProperty(convertToSubquery, "false"))) {
			return false;
		}
		
		// 只对PostgreSQL启用子查询转换
		String dbRoute = queryBuilder.getEntityType().getDBRouteKey();
		DBType dbType = ORMUtil.getDBType(dbRoute);
		if (dbType != DBType.Postgres) {
			return false;
		}
		
		String rootEntityName = queryBuilder.getEntityName();
		MainEntityType mainEntityType =(MainEntityType) queryBuilder.getEntityType();
		
		Set<String> selectFieldSet = selectFieldsToSet(selectFields);
		for (String field : selectFieldSet) {
			// Any dotted select field, not only entry ones, has parent names and stops the
			// conversion.
			List<String> allParentObjectNames = getAllParentObjectNames(field);
			if(! allParentObjectNames.isEmpty()) {
				// 如果select的字段在子分录下就直接在这里处理掉了
				return false;
			}
		}

		List<QFilter> allFilters = new ArrayList<>(16);

		for(QFilter filter : filters) {
			if(filter != null) {
				allFilters.add(filter);
				// getNests(true) supplies nested filters so entry properties inside them are seen
				// too.
				List<QFilter.QFilterNest> nests = filter.getNests(true);
				if(nests != null) {
					for(QFilter.QFilterNest nest : nests) {
						QFilter nestFilter = nest.getFilter();
						if(nestFilter != null) {
							allFilters.add(nestFilter);
						}
					}
				}
			}
		}
		
		// 判断filters中属性归属实体是否包含分录
		Set<String> allEntityNameSet = new HashSet<>(8);
		for(QFilter filter : allFilters) {
			for(String field : filter.getProperties()) {
				allEntityNameSet.addAll(getAllParentObjectNames(field));
			}
		}
		
		for (String entityName : allEntityNameSet) {
			// Each parent path is looked up on the main entity; one EntryProp is enough.
			if (mainEntityType.findProperty(entityName) instanceof EntryProp) {
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * Lists every parent path of a field after removing the root entity prefix, longest first.
	 * Example: "bill.entry.sub.qty" with root "bill" gives ["entry.sub", "entry"]; "qty" gives an
	 * empty list.
	 */
	private List<String> getAllParentObjectNames(String field) {
		String rootEntityName = queryBuilder.getEntityName();
		if (field.startsWith(rootEntityName + ".")) {
			field = field.substring((rootEntityName + ".").length());
		}
		
		List<String> list = new ArrayList<>(1);
		while (field.contains(".")) {
			int index = field.lastIndexOf(".");
			field = field.substring(0, index);
			list.add(field);
		}
		return list;
	}

	/**
	 * Rows still allowed under maxReturnData, where 0 or less means no cap. Example: start 90,
	 * limit 20, max 100 give 10; a max of 15, below the limit, gives 15 whatever the start.
	 */
	private int getQueryLimit(int start,int limit,int maxReturnData) {
		if (maxReturnData > 0) {
			if (maxReturnData < limit) {
				return maxReturnData;
			} 
			
			if (start + limit > maxReturnData) {
				return maxReturnData - start;
			}
		}
		
		return limit;
	}
}
