/*
 * Writes entities through the ORM data manager and keeps the entity cache in step. save and update
 * collect main-table primary keys from each entity's key snapshot (getUpdatePks), write through
 * IDataManager, then evict those keys, or the type's filter cache when there are none. For
 * base-data types inside a transaction they also register a listener that evicts again when the
 * transaction ends. Key-based delete runs in a required transaction that is marked for rollback on
 * failure, and filter-based delete first queries the matching keys and then deletes them.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BusinessDataWriter {
	private static final Log logger = LogFactory.getLog(BusinessDataWriter.class);

	/**
	 * 清除实体的缓存
	 *
	 * @param type 实体的类型
	 */
	public static void clearDataEntityCache(IDataEntityType type) {
		// Drops every cache entry for the type through removeByDt, not only entries for particular
		// keys.
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
		cacheManager.removeByDt();
	}

	/**
	 * Span type, method and tag names shared by the tracing in save, update and delete.
	 */
	private static final String SPAN_TYPE_WRITER = "datawriter";
	private static final String SPAN_METHOD_SAVE = "save";
	private static final String SPAN_METHOD_UPDATE = "update";
	private static final String SPAN_METHOD_DELETE = "delete";

	private static final String SPAN_PARAM_TYPENAME = "type.name";
	private static final String SPAN_PARAM_TYPE = "type";
	private static final String SPAN_PARAM_DATA = "data";
	private static final String SPAN_PARAM_DATA_SIZE = "data.size";
	private static final String SPAN_PARAM_OPTION = "option";

	/**
	 * 保存实体数组，如果是新数据则新增，已经存在则更新
	 * 
	 * @param type  实体的类型
	 * @param dataEntities 实体数组
	 * @param option 操作参数
	 * @return 传入的实体数组
	 */
	public static Object[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
		if (dataEntities == null)
			throw new IllegalArgumentException("dataEntities");
		// An empty array returns unchanged before any tracing, key assignment or database work.
		if (dataEntities.length == 0)
			return dataEntities;
		// A blank alias means the type has no main table name, so the save fails with the entity
		// name in the message.
		if (StringUtils.isBlank(type.getAlias())) {
			throw new KDBizException(new ErrorCode("BusinessDataWriter_0", ResManager.loadKDString("实体%s物理表名为空，无法保存数据。",
					"BusinessDataWriter_0", "bos-dao", new Object[0])), new Object[] { type.getName() });
		}

		// try-with-resources closes the span on every exit, including exceptions; tags are added
		// only when the span is realtime.
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_WRITER, SPAN_METHOD_SAVE)) {
			if (span.isRealtime()) {
				span.addTag(SPAN_PARAM_TYPENAME, type.getName());
				span.addLocaleTag(SPAN_PARAM_DATA_SIZE, dataEntities.length);
				span.addLocaleTag(SPAN_PARAM_OPTION, option);
				span.addLocaleTag(SPAN_PARAM_TYPE, type);
				span.addLocaleTag(SPAN_PARAM_DATA, dataEntities);
			}

			// One RefObject serves both lookups. Each flag defaults to true when the option is
			// null or lacks the variable, and Boolean.parseBoolean turns any value other than
			// "true" (case-insensitive) into false.
			RefObject<String> opValue = new RefObject<>();
			boolean commitPkSnapshot = true;
            boolean removeDataCache = true;
			if (option != null) {
				if (option.tryGetVariableValue("orm_commitPkSnapshot", opValue)) {
					commitPkSnapshot = Boolean.parseBoolean(opValue.getValue());
				}
                if (option.tryGetVariableValue("orm_removeDataCache", opValue)) {
                    removeDataCache = Boolean.parseBoolean(opValue.getValue());
                }
			}

			DBRoute rt = new DBRoute(type.getDBRouteKey());
			SequenceReader seqReader = new SequenceReader(rt);
			// Primary keys are assigned from the sequence reader on this type's DB route before
			// the data manager writes.
			seqReader.autoSetPrimaryKey(dataEntities, type);

			// Snapshots are read before the save call, so eviction targets the keys the entities
			// had when passed in.
			Object[] updatePks = getUpdatePks(type, dataEntities);

			IDataManager dataManager = DataManagerUtils.getDataManager(type);
			dataManager.setCurrentUserId(RequestContext.get().getUserId());
			dataManager.setOption(option);
			dataManager.save(dataEntities, commitPkSnapshot);

            DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
            if(removeDataCache) {
                // Example: saving three new rows that carry no main-table snapshot gives zero
                // keys, so the whole filter cache of the type is cleared instead.
                if (updatePks.length > 0) {
                    cacheManager.removeByPrimaryKey(updatePks);
                } else {
                    cacheManager.removeByFilterDt();
                }

                // When removeDataCache is false, neither the immediate eviction nor the
                // commit-time listener happens.
                addTXDataEntityCacheListener(type, updatePks);
            }
			return dataEntities;
		}
	}

	/**
	 * 保存实体数组，如果是新数据则新增，已经存在则更新
	 * 
	 * @param type  实体的类型
	 * @param dataEntities 实体数组
	 * @param commitPkSnapshot 是否更新主键快照
	 * @return 返回的数据行对象序列
	 */
	public static Object[] save(IDataEntityType type, Object[] dataEntities, boolean commitPkSnapshot) {
		// Converts the flags into string variables that the option-based save parses back;
		// removeDataCache is always "true" here.
		OperateOption option = OperateOption.create();
		option.setVariableValue("orm_commitPkSnapshot", String.valueOf(commitPkSnapshot));
        option.setVariableValue("orm_removeDataCache", String.valueOf(true));
		return save(type, dataEntities, option);
	} 

	/**
	 * 保存实体数组，如果是新数据则新增，已经存在则更新
	 * 
	 * @return 返回的数据行对象序列
	 */
	public static Object[] save(IDataEntityType type, Object[] dataEntities) {
		return save(type, dataEntities, true);
	}

	/**
	 * 更新数据
	 */
	public static void update(IDataEntityType type, Object[] dataEntities) {
		// An empty option leaves both behaviours to the data manager's defaults.
		OperateOption option = OperateOption.create();
		update(type, dataEntities, option);
	}

	/**
	 * 更新数据
	 */
	public static void update(IDataEntityType type, Object[] dataEntities, OperateOption option) {
		// Unlike save, this method has no alias check and no removeDataCache switch, and it reads
		// keys after the write.
		if (dataEntities == null)
			throw new IllegalArgumentException("dataEntities");
		if (dataEntities.length == 0)
			return;

		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_WRITER, SPAN_METHOD_UPDATE)) {
			if (span.isRealtime()) {
				span.addTag(SPAN_PARAM_TYPENAME, type.getName());
				span.addLocaleTag(SPAN_PARAM_DATA_SIZE, dataEntities.length);
				span.addLocaleTag(SPAN_PARAM_OPTION, option);
				span.addLocaleTag(SPAN_PARAM_TYPE, type);
				span.addLocaleTag(SPAN_PARAM_DATA, dataEntities);
			}

			IDataManager dataManager = DataManagerUtils.getDataManager(type);

			dataManager.setCurrentUserId(RequestContext.get().getUserId());
			dataManager.setOption(option);

			dataManager.update(dataEntities);

			Object[] updatePks = getUpdatePks(type, dataEntities);

			DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
			if (updatePks.length > 0) {
				cacheManager.removeByPrimaryKey(updatePks);
			} else {
				cacheManager.removeByFilterDt();
			}

			addTXDataEntityCacheListener(type, updatePks);
		}

	}

	/**
	 * For each entity, takes the key list of the first snapshot whose table name equals the type's
	 * alias (ignoring case). Entities without a snapshot are skipped and duplicates are kept; for
	 * example, two entities holding one main-table id each give two keys.
	 */
	private static Object[] getUpdatePks(IDataEntityType dt, Object[] dataEntities) {
		List<Object> pks = new ArrayList<>();

		for (int rowIndex = 0; rowIndex < dataEntities.length; rowIndex++) {
			PkSnapshotSet snapshotSetTemp = dt.getPkSnapshot(dataEntities[rowIndex]);

			if (snapshotSetTemp == null) {
				continue;
			}

			// 只取主表的主键快照
			for (PkSnapshot item : snapshotSetTemp.Snapshots) {
				if (item.TableName.equalsIgnoreCase(dt.getAlias())) {
					if (item.Oids != null) {
						for (Object id : item.Oids) {
							pks.add(id);
						}
					}
					break;
				}
			}
		}

		return pks.toArray();
	}

	/**
	 * 删除指定主键的数据对象
	 * 
	 * @param type  实体的类型
	 * @param pks 要删除数据的主键值数组
	 * @param removeCache 是否清除该实体相关的缓存数据
	 */
	public static void delete(IDataEntityType type, Object[] pks, boolean removeCache) {

		IDataManager dataManager = DataManagerUtils.getDataManager(type);
		// Joins the current transaction or starts one. Any Throwable from the delete marks it for
		// rollback and is rethrown, and the handle is closed in every case.
		TXHandle h = TX.beginRequired();
		try {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_WRITER, SPAN_METHOD_DELETE)) {
				if (span.isRealtime()) {
					span.addTag(SPAN_PARAM_TYPENAME, type.getName());
					span.addLocaleTag("pks", pks);
					span.addLocaleTag(SPAN_PARAM_TYPE, type);
				}
				try {
					dataManager.delete(pks);
				} catch (Throwable e) {
					h.markRollback();
					throw e;
				}
			}
		} finally {
			h.close();
		}

		// Eviction runs only after the transaction handle closes without an exception, since a
		// rethrown error skips it.
		if (removeCache) {
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
			cacheManager.removeByPrimaryKey(pks);
		}
	}

	/**
	 * 删除指定主键的数据对象，并清除缓存
	 * 
	 * @param type  实体的类型
	 * @param pks 要删除数据的主键值数组
	 */
	public static void delete(IDataEntityType type, Object[] pks) {
		delete(type, pks, true);
	}

	/**
	 * 根据实体名称和过滤条件删除相关的内容
	 * 
	 * @return 删除的对象个数
	 */
	public static int delete(String entityName, QFilter[] qFilters) {
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_WRITER, SPAN_METHOD_DELETE)) {
			if (span.isRealtime()) {
				span.addTag(SPAN_PARAM_TYPENAME, entityName);
				span.addLocaleTag("filter", qFilters);
			}

			IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);

			// Only the primary-key column is selected, which is why each row's value is read at
			// index 0 below.
			String pkProperty = dt.getPrimaryKey().getName();

			int size = 0;
			ORM orm = ORM.create();
			try (DataSet ds = orm.queryDataSet("DeleteServiceHelper." + entityName, entityName, pkProperty,
					qFilters, null)) {
				List<Object> pks = new ArrayList<>();
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					pks.add(iter.next().get(0));
					// The count is the number of rows the query found; it is not a count reported
					// by the data manager's delete.
					size++;
				}
				// Goes through the key-based delete, so the rows are removed in a required
				// transaction and their cache entries are evicted. With no matches it runs with an
				// empty array.
				delete(dt, pks.toArray());
			}
			return size;
		}
	}

	/**
	 * 该缓存添加监听器的实体只有基础资料BasedataEntityType才有缓存添加
	 */
	private static void addTXDataEntityCacheListener(IDataEntityType type, Object[] updatePks) {
		// Only base-data types inside an active transaction get the listener; otherwise only the
		// immediate eviction done by the caller applies.
		if (TX.inTX() && type instanceof BasedataEntityType) {
			try {
				DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
				// 事务结束时再清除一次缓存
				TX.addCommitListener(new CommitListener() {
					@Override
					public void onEnded(boolean rollbacked) {
						try {
							if (updatePks.length > 0) {
								cacheManager.removeByPrimaryKey(updatePks);
							} else {
								cacheManager.removeByFilterDt();
							}
						} catch (Throwable ex) {
							// Eviction errors at transaction end are logged and not rethrown, so
							// they cannot disturb the transaction's completion.
							logger.error(String.format(
									"TXDataEntityCacheListener remove cache error,dbroute is %s,table is %s ,errormsg is %s",
									type.getDBRouteKey(), type.getAlias(), ex.getMessage()), ex);
						}
					}
				});
			} catch (Throwable e) {
				// A failure to register the listener is logged only, and the write that called
				// this method still succeeds.
				logger.error(String.format("add TXDataEntityCacheListener error,dbroute is %s,table is %s ,errormsg is %s",
						type.getDBRouteKey(),type.getAlias(), e.getMessage()),e);
			}

		}
	}
}
