/*
 * Identifies one reference from a referencing entity's table column to a single base data record,
 * for use as a value in hash-based collections. The static factory fills the base-record side from
 * a BasedataEntityType, and the referencing side is filled through setters. Equality and hashing
 * leave out both route keys, the load SQL and the deprecated counter, so keys that differ only in
 * those count as one. BaseDataRefrenceTable reads the base route, table, PK column and PK type to
 * find and write the matching status row.
 */
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料引用关键信息
 * <p>
 * 用来标识一条基础资料引用值，当一条基础资料被两个不同业务对象后者相同业务对象引用多次时，这些引用可以看做同一个对象，
 * 此类用于标识这种引用
 */
@SdkPublic
public class BaseDataRefenceKey {

    /**
     * Route of the database that holds the base data table; BaseDataRefrenceTable builds its
     * DBRoute from this.
     */
    private String baseDBRouteKey;

    private String baseEntityKey;
    private String baseTableName;
    private String basePKFieldName;
    // 1 long 0 string
    private int basePKFieldType;

    /**
     * Compared with equals, so a numeric id held as Integer does not match the same id held as
     * Long.
     */
    private Object basePKValue;

    private String refDBRouteKey;

    private String refEntityKey;
    private String refMainTable;
    private String refTable;
    private String refCol;

    private String sqlLoadIdByTime;

    private boolean refFlexProperty;
    private String refFlexField;

    /**
     * Starts at 1 and plays no part in equals or hashCode.
     */
    private long value = 1;

    /**
     * The PK type becomes 0 when the primary key property is a VarcharProp and 1 for any other
     * property. pkValue may be null when only the table and column details are needed, as in
     * existsRefStatus.
     */
    public static BaseDataRefenceKey create(BasedataEntityType baseEntityType, Object pkValue) {
        BaseDataRefenceKey refKey = new BaseDataRefenceKey();
        refKey.setBaseDBRouteKey(baseEntityType.getDBRouteKey());
        refKey.setBaseEntityKey(baseEntityType.getName());
        refKey.setBaseTableName(baseEntityType.getAlias());
        refKey.setBasePKFieldName(baseEntityType.getPrimaryKey().getAlias());
        refKey.setBasePKFieldType(baseEntityType.getPrimaryKey() instanceof VarcharProp ? 0 : 1);
        refKey.setBasePKValue(pkValue);
        return refKey;
    }

    /**
     * 获取被引用基础资料所在数据库的数据库路由
     * @return 返回数据库路由
     */
    public String getBaseDBRouteKey() {
        return baseDBRouteKey;
    }

    /**
     * 获取被引用的基础资料的表单标识
     * @return 表单标识
     */
    public String getBaseEntityKey() {
        return baseEntityKey;
    }

    public void setBaseDBRouteKey(String baseDBRouteKey) {
        this.baseDBRouteKey = baseDBRouteKey;
    }

    public void setBaseEntityKey(String baseEntityKey) {
        // Stored lowercased, so a null argument throws NullPointerException, and keys whose names
        // differ only in case compare equal.
        this.baseEntityKey = baseEntityKey.toLowerCase();
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public void setBaseTableName(String baseTableName) {
        this.baseTableName = baseTableName;
    }

    public String getBasePKFieldName() {
        return basePKFieldName;
    }

    public void setBasePKFieldName(String basePKFieldName) {
        this.basePKFieldName = basePKFieldName;
    }

    public int getBasePKFieldType() {
        return basePKFieldType;
    }

    public void setBasePKFieldType(int basePKFieldType) {
        this.basePKFieldType = basePKFieldType;
    }

    /**
     * 获取被引用的基础资料的主键值
     * @return 基础资料的主键值
     */
    public Object getBasePKValue() {
        return basePKValue;
    }

    public void setBasePKValue(Object basePKValue) {
        this.basePKValue = basePKValue;
    }

    public String getRefDBRouteKey() {
        return refDBRouteKey;
    }

    public void setRefDBRouteKey(String refDBRouteKey) {
        this.refDBRouteKey = refDBRouteKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public void setRefEntityKey(String refEntityKey) {
        // Lowercased like the base entity key, so null is not accepted.
        this.refEntityKey = refEntityKey.toLowerCase();
    }

    public String getRefMainTable() {
        return refMainTable;
    }

    public void setRefMainTable(String refMainTable) {
        this.refMainTable = refMainTable;
    }

    public String getRefTable() {
        return refTable;
    }

    public void setRefTable(String refTable) {
        // Lowercased, so table names that differ only in case give equal keys; null is not
        // accepted.
        this.refTable = refTable.toLowerCase();
    }

    public String getRefCol() {
        return refCol;
    }

    public void setRefCol(String refCol) {
        // Lowercased as well, so null is not accepted.
        this.refCol = refCol.toLowerCase();
    }

    public String getSqlLoadIdByTime() {
        return sqlLoadIdByTime;
    }

    public void setSqlLoadIdByTime(String sqlLoadIdByTime) {
        this.sqlLoadIdByTime = sqlLoadIdByTime;
    }

    public boolean isRefFlexProperty() {
        return refFlexProperty;
    }

    public void setRefFlexProperty(boolean refFlexProperty) {
        this.refFlexProperty = refFlexProperty;
    }

    public String getRefFlexField() {
        return refFlexField;
    }

    public void setRefFlexField(String refFlexField) {
        this.refFlexField = refFlexField;
    }

    @SdkInternal
    @Deprecated
    public long getValue() {
        return value;
    }

    @SdkInternal
    @Deprecated
    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Each step computes 31 * code + fieldHash, because (code << 5) - code equals 31 * code.
        // For example, a baseEntityKey hash of 7 makes the first step 31 * 1 + 7 = 38. Overflow
        // wraps silently in int arithmetic.
        int code = 1;
        code = (code << 5) - code + (baseEntityKey == null ? 0 : baseEntityKey.hashCode());
        code = (code << 5) - code + (baseTableName == null ? 0 : baseTableName.hashCode());
        code = (code << 5) - code + (basePKFieldName == null ? 0 : basePKFieldName.hashCode());
        // The PK type, 0 or 1, is added directly rather than hashed.
        code = (code << 5) - code + basePKFieldType;
        code = (code << 5) - code + (basePKValue == null ? 0 : basePKValue.hashCode());
        code = (code << 5) - code + (refEntityKey == null ? 0 : refEntityKey.hashCode());
        code = (code << 5) - code + (refMainTable == null ? 0 : refMainTable.hashCode());
        code = (code << 5) - code + (refTable == null ? 0 : refTable.hashCode());
        code = (code << 5) - code + (refCol == null ? 0 : refCol.hashCode());
        code = (code << 5) - code + (refFlexProperty ? 1 : 0);
        code = (code << 5) - code + (refFlexField == null ? 0 : refFlexField.hashCode());
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument also returns false, because instanceof rejects null.
        if (!(obj instanceof BaseDataRefenceKey)) {
            return false;
        }
        BaseDataRefenceKey other = (BaseDataRefenceKey) obj;
        // Checks the same eleven fields that hashCode mixes, so equal keys always have equal hash
        // codes. The route keys, sqlLoadIdByTime and value are ignored.
        return equaleObject(this.getBaseEntityKey(), other.getBaseEntityKey())
                && equaleObject(this.getBaseTableName(), other.getBaseTableName())
                && equaleObject(this.getBasePKFieldName(), other.getBasePKFieldName())
                && this.getBasePKFieldType() == other.getBasePKFieldType()
                && equaleObject(this.getBasePKValue(), other.getBasePKValue())

                && equaleObject(this.getRefEntityKey(), other.getRefEntityKey())
                && equaleObject(this.getRefMainTable(), other.getRefMainTable())
                && equaleObject(this.getRefTable(), other.getRefTable())
                && equaleObject(this.getRefCol(), other.getRefCol())

                && this.isRefFlexProperty() == other.isRefFlexProperty()
                && equaleObject(this.getRefFlexField(), other.getRefFlexField());
    }

    /**
     * Two nulls match and a single null does not; otherwise the result is o1.equals(o2).
     */
    private static boolean equaleObject(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    @Override
    public String toString() {
        // Gives refEntityKey,refTable,refCol:baseEntityKey,basePKValue, and prints null for fields
        // that are unset.
        return String.format("%s,%s,%s:%s,%s",
                refEntityKey, refTable, refCol, baseEntityKey, basePKValue);
    }
}
