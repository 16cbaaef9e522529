/*
 * SumQuery holds static helpers that total list columns. Each requested field becomes a
 * "sum(fullFieldName)" expression. Without a groupBy, one aggregate row is turned into one
 * SummaryResult per field. With a groupBy, each group row yields GroupBySummaryResults whose group
 * value is read as a currency id, and one batch bd_currency lookup then sets precision,
 * abbreviation and the formatted value. Both paths run under the builder's timeout, and a timeout
 * error becomes a KDBizException with a user message.
 */
package kd.bos.list.query.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.AmountGroupInfo;
import kd.bos.entity.list.GroupBySummaryResult;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.INumberPrecision;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.xdb.QueryTimeout;

import org.jetbrains.annotations.NotNull;

public class SumQuery {

	/**
	 * Static helpers only; no instances.
	 */
	private SumQuery() {
	}

	public static List<SummaryResult> getSummaryResults(QueryBuilder queryBuilder) {
		if (queryBuilder.getEntityType() != null) {
			ORM orm = ORM.create();
			List<String> sumFields = queryBuilder.getQuerySumFields();
            int size = sumFields.size();
            // Indexes match sumFields. A field that FilterField cannot resolve leaves a null at
            // that index.
            String[] ormSumFields = new String[size];
			for (int i = 0; i < size; i++) {
				FilterField filterField =
						FilterField.create((MainEntityType) queryBuilder.getEntityType(), sumFields.get(i));
				if (filterField != null) {
					ormSumFields[i] = "sum(" + filterField.getFullFieldName() + ")";
				}
			}
			if (size > 0) {
				orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
				// 分组求和
				if (queryBuilder.getGroupBy() != null) {
					return getGroupBySummaryResults(queryBuilder, orm, sumFields, ormSumFields,
							queryBuilder.getGroupBy());
				}
				// 单个或者多个字段求和
				return getSummaryResults(queryBuilder, orm, sumFields, ormSumFields);
			}
		}
		// Reached when there is no entity type or no sum fields.
		return new ArrayList<>(0);
	}

	private static List<SummaryResult> getGroupBySummaryResults(QueryBuilder queryBuilder, ORM orm,
                                                                List<String> sumFields, String[] ormSumFields, String groupBy) {
		try (QueryTimeout timeout = DB.timeout(queryBuilder.getTimeOutSecends())) {
			try (DataSet aggregate = orm.aggregate(queryBuilder.getEntityType().getDBRouteKey(),
					queryBuilder.getEntityType().getName(), ormSumFields, queryBuilder.getFilters(), new String[] {groupBy})) {
				List<SummaryResult> summaryResults = new ArrayList<>(10);
				// Used to read the group value only when each row has exactly size+1 fields; for
				// example, 2 sums plus a group give 3 fields, so row.get(2) is the group value.
				int fieldlength = aggregate.getRowMeta().getFields().length;
                int size = sumFields.size();
				for (Row row : aggregate) {
					for (int i = 0; i < size; i++) {
						// 返回结果非null
						if (row.get(i) != null) {
                            BigDecimal result = new BigDecimal(row.get(i).toString());
							FilterField filterField =
									FilterField.create((MainEntityType) queryBuilder.getEntityType(), sumFields.get(i));
							NumberPrecision numberPrecision;
							FormatObject formatObject = FormatFactory.getFormat(RequestContext.get().getCurrUserId());
							if (filterField != null) {
								// The field's own INumberPrecision supplies the precision object
								// when it has one; otherwise a default NumberPrecision from the
								// user's format is used.
								if (filterField.getFieldProp() instanceof INumberPrecision) {
									numberPrecision = ((INumberPrecision) filterField.getFieldProp()).create(formatObject);
								} else {
									numberPrecision = new NumberPrecision(formatObject);
								}
							} else {
								numberPrecision = new NumberPrecision(formatObject);
							}
							numberPrecision.setResult(result);
							// 前端字段是"_"
							GroupBySummaryResult summaryResult =
									new GroupBySummaryResult(sumFields.get(i).replace('.', '_'),
											numberPrecision, 1,
											new AmountGroupInfo(size + 1 == fieldlength ? row.get(size) : null));
							summaryResults.add(summaryResult);
						}
					}
				}
				// Currency ids are collected so bd_currency is loaded in one cache call rather
				// than once per result; ids may repeat.
				List<Object> pkIdList = new ArrayList<>(size);
				// 批量赋值所有AmountGroupInfo的币别number和precision
				for (SummaryResult summaryResult : summaryResults) {
					Object currencyId = ((GroupBySummaryResult) summaryResult).getAmountGroupInfo().getCurrencyId();
					if (currencyId != null)
						pkIdList.add(currencyId);
				}
				if (!pkIdList.isEmpty()) {
					Collection<String> properties = new ArrayList<>(3);
					properties.add("id");
					properties.add("number");
					properties.add("amtprecision");
					Map<Object, DynamicObject> bdcurrencyMap = BusinessDataReader.loadFromCache(pkIdList.toArray(),
							EntityMetadataCache.getSubDataEntityType("bd_currency", properties));
					for (SummaryResult summaryResult : summaryResults) {
						// 批量赋值
						AmountGroupInfo amountGroupInfo = ((GroupBySummaryResult) summaryResult).getAmountGroupInfo();
						DynamicObject dynamicObject = bdcurrencyMap.get(amountGroupInfo.getCurrencyId());
						if (dynamicObject != null) {
							// A matched currency supplies the precision and abbreviation;
							// otherwise the field's default precision is used, if its property has
							// one.
							summaryResult.getNumberPrecision().setPrecision(dynamicObject.getInt("amtprecision"));
							amountGroupInfo.setAbbreviation(dynamicObject.getString("number"));
						} else {
							FilterField filterField = FilterField.create((MainEntityType) queryBuilder.getEntityType(),
									summaryResult.getFieldName());
							if (filterField != null && filterField.getFieldProp() instanceof INumberPrecision) {
								summaryResult.getNumberPrecision().setPrecision(
										((INumberPrecision) filterField.getFieldProp()).getDefaultPrecision());
							}
						}
						// The value is formatted after the precision is set. This step runs only
						// when at least one result had a currency id.
						amountGroupInfo.setValue(summaryResult.getNumberPrecision().getFmtString());
					}
				}
				return summaryResults;
			}
		} catch (KDException e) {
			// This throws when the error is a timeout; otherwise the original exception is
			// rethrown on the next line.
			throwTimeOutException(e);
			throw e;
		}
	}

	private static void throwTimeOutException(KDException e) {
		// Only sQLRWTimeOut is converted; every other error code returns without throwing.
		if (e.getErrorCode() == BosErrorCode.sQLRWTimeOut) {
			throw new KDBizException(e.getErrorCode(),
							ResManager.loadKDString("合计计算超时，请尝试缩小查询范围。", "SumQuery_0", "bos-business-dao", new Object[] {}));
		}
	}

	@NotNull
	private static List<SummaryResult> getSummaryResults(QueryBuilder queryBuilder, ORM orm, List<String> sumFields,
                                                         String[] ormSumFields) {
		try (QueryTimeout timeout = DB.timeout(queryBuilder.getTimeOutSecends())) {
			// The ungrouped aggregate returns one value per sum expression, in the same order.
			Object[] sums = orm.aggregate(queryBuilder.getEntityType().getDBRouteKey(),
					queryBuilder.getEntityType().getName(), ormSumFields, queryBuilder.getFilters());
			if (sums != null && 0 != sums.length)
				return buildSummaryResults(sumFields, sums);
		} catch (KDException e) {
			throwTimeOutException(e);
			throw e;
		}
		return new ArrayList<>();
	}

	/**
	 * Assumes sums holds at least one value per field. A blank sum gives a null value, and any
	 * other value becomes a BigDecimal from its string, for example 12.50 stays 12.50.
	 */
	private static List<SummaryResult> buildSummaryResults(List<String> sumFields, Object[] sums) {
		List<SummaryResult> summaryResults = new ArrayList<>(16);
        int size = sumFields.size();
		for (int i = 0; i < size; i++) {
			SummaryResult summaryResult =
					new SummaryResult(sumFields.get(i).replace('.', '_'),
							StringUtils.isBlank(sums[i]) ? null : new BigDecimal(sums[i].toString()), 1);
			summaryResults.add(summaryResult);
		}
		return summaryResults;
	}

}
