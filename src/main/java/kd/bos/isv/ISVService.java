/*
 * Resolves, stores and checks the registered ISV record and the signatures tied to it. getISVInfo
 * looks in the entity cache first, then asks the IISVService implementation from ServiceFactory,
 * then falls back to the T_BAS_ISV table. A record loaded from the database is verified against a
 * signed registration before it is cached. save writes the single ISV row and its registration
 * signature in transactions that roll back when a second row appears, then clears the cache so the
 * next lookup reloads. Per-form signatures are fetched through getIsvSign and upserted into
 * T_BAS_METASIGN by insertSign; each path is gated by a system-property flag that is refreshed on
 * configuration change.
 */
package kd.bos.isv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.ISVSignInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.api.IISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class ISVService implements IISVService {

    private static final Log LOG = LogFactory.getLog(ISVService.class);

    private static final String META_SIGN_TABLE = "T_BAS_METASIGN";

    private static final String REBUILD_SYNC_METASIGN = "rebuild.sync.metasign";

    private static final String LICENSE_IS_NEED_SIGN = "license.isNeedSign";

    private static boolean syncMetaSign = true;

    private static boolean licenseIsNeedSign = true;

    /**
     * Both flags default to true when the system property is absent. Each listener ignores the
     * newValue it receives and re-reads the system property, so a change only takes effect once
     * System.getProperty returns the new value.
     */
    static
    {
        // 是否同步提交签名信息
        syncMetaSign = Boolean.parseBoolean(System.getProperty(REBUILD_SYNC_METASIGN, "true"));

        ConfigurationUtil.observeChange(REBUILD_SYNC_METASIGN, new ConfigurationChangeListener() {

            @Override
            public void onChange(Object key, Object newValue) {
                syncMetaSign = Boolean.parseBoolean(System.getProperty(REBUILD_SYNC_METASIGN, "true"));
            }
        });
        // 是否需要获取开发商签名
        licenseIsNeedSign = Boolean.parseBoolean(System.getProperty(LICENSE_IS_NEED_SIGN, "true"));

        ConfigurationUtil.observeChange(LICENSE_IS_NEED_SIGN, new ConfigurationChangeListener() {

            @Override
            public void onChange(Object key, Object newValue) {
                licenseIsNeedSign = Boolean.parseBoolean(System.getProperty(LICENSE_IS_NEED_SIGN, "true"));
            }
        });
    }

    public static ISVInfo getISVInfo() {
        IDataEntityType dt = OrmUtils.getDataEntityType(ISVInfo.class);
        DataEntityCacheManager cacheMgr = new DataEntityCacheManager(dt);
        QFilter[] filters = new QFilter[1];

        // The check flag picks which filter is built. The same filter array is used for the cache
        // read below and for the cache write at the end.
        boolean check = IsvParamCache.getIsvCheck();
        if (check) {
            filters[0] = new QFilter("id", "!=", "");
        } else {
            filters[0] = new QFilter("id", "is not null", "");
        }

        Object[] cacheObjects = cacheMgr.getCachePks(filters);
        ISVInfo isv = null;

        if (cacheObjects != null) {
            // Only the first cached entry is used.
            isv = (ISVInfo) cacheObjects[0];
        }

        // 缓存中没有数据则从数据库中查询。
        if (StringUtils.isBlank(isv)) {
            boolean checkIsv = true;
            IISVService service = (IISVService) ServiceFactory.getService(IISVService.class);
            // A non-null map from the service supplies the record and turns off the registration
            // check; otherwise the table is queried.
            Map<String, String> currentISVInfo = service.getCurrentISVInfo();
            if (currentISVInfo != null) {
                isv = new ISVInfo();
                isv.setId(currentISVInfo.get("id"));
                isv.setType(currentISVInfo.get("type"));
                isv.setName(currentISVInfo.get("name"));
                isv.setIsvId(currentISVInfo.get("isvid"));
                checkIsv = false;
            } else {
                // Only the first row is read. With no rows, an ISVInfo with unset fields is
                // returned rather than null. FISVID maps to id and FID to isvId, the same pairing
                // that save uses.
                isv = DB.query(DBRoute.meta, "select FISVID, FTYPE, FNAME, FID from T_BAS_ISV",
                        new ResultSetHandler<ISVInfo>() {
                    @Override
                    public ISVInfo handle(ResultSet rs) throws SQLException {
                        ISVInfo isv = new ISVInfo();
                        if (rs
                                .next()) {
                            isv.setId(rs.getString(1));
                            isv.setType(rs.getString(2));
                            isv.setName(rs.getString(3));
                            isv.setIsvId(rs.getString(4));
                        }

                        return isv;
                    }
                });
            }

            // 获取后的数据做缓存处理。
            if (StringUtils.isNotBlank(isv)) {
                // Verification runs only for a record loaded from the database while the check
                // flag is on. If it throws, nothing is cached and the next call queries again.
                isvVerify(isv, checkIsv && check);
                cacheMgr.putCachePks(filters, new ISVInfo[] { isv });
            }
        }
        return isv;
    }

    public static boolean save(ISVInfo isvInfo) {
        String sql = "insert into T_BAS_ISV (FISVID, FTYPE, FNAME, FID) values(?, ?, ?, ?)";
        SqlParameter[] params = new SqlParameter[4];
        params[0] = new SqlParameter("FISVID", 12, isvInfo.getId());
        params[1] = new SqlParameter("FTYPE", 12, isvInfo.getType());
        params[2] = new SqlParameter("FNAME", 12, isvInfo.getName());
        // Type codes follow java.sql.Types: 12 is VARCHAR and 1 is CHAR.
        params[3] = new SqlParameter("FID", 1, isvInfo.getIsvId());

        try (TXHandle h = TX.required()) {
            try {
                DB.execute(DBRoute.meta, sql, params);

                // Counting after the insert, inside the same transaction, keeps T_BAS_ISV to a
                // single row. A second registration sees a count of 2, is rolled back, and makes
                // save return false.
                Integer isvcount = DB.query(DBRoute.meta, "select count(1) from T_BAS_ISV",
                        new ResultSetHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws SQLException {
                        int isvcount = 0;
                        if (rs.next()) {
                            isvcount = rs.getInt(1);
                        }
                        return isvcount;
                    }
                });

                if (isvcount.intValue() > 1) {
                    h.markRollback();
                    return false;
                }
            } catch (Throwable e) {
                // Any failure marks the transaction for rollback before the exception propagates,
                // so a partial insert is not committed.
                h.markRollback();
                throw e;
            }
        }
        IDataEntityType dt = OrmUtils.getDataEntityType(ISVInfo.class);
        DataEntityCacheManager cacheMgr = new DataEntityCacheManager(dt);
        // Both cache views are dropped after the commit, so getISVInfo reloads and re-verifies the
        // new row instead of serving a stale entry.
        cacheMgr.removeByDt();
        cacheMgr.removeByFilterDt();

        // The registration signature is written after the ISV row's transaction block has closed,
        // on the basedata route.
        saveSign(isvInfo);
        return true;
    }

    /**
     * 保存开发商注册签名，出现重复记录时回滚
     */
    private static boolean saveSign(ISVInfo isvInfo) {
        // Stores the signature as a user-config row keyed bos_isv_register with user id 0 (-5 is
        // BIGINT in java.sql.Types). isvVerify later reads FSETTING from this key.
        String sql = "insert into T_BAS_USERCONFIG (FUSERCONFIGID ,FKEY,FUSERID,FSETTING) values(?, ?, ?, ?)";
        SqlParameter[] params = new SqlParameter[4];
        params[0] = new SqlParameter("FUSERCONFIGID", 12, DB.genStringId("T_BAS_USERCONFIG"));
        params[1] = new SqlParameter("FKEY", 12, "bos_isv_register");
        params[2] = new SqlParameter("FUSERID", -5, 0);
        params[3] = new SqlParameter("FSETTING", 12, isvInfo.getSign());

        try (TXHandle h = TX.required()) {
            try {
                DB.execute(DBRoute.basedata, sql, params);

                Integer isvcount = DB.query(DBRoute.basedata,
                        "select count(1) from T_BAS_USERCONFIG where fkey = 'bos_isv_register'",
                        new ResultSetHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws SQLException {
                        int isvcount = 0;
                        if (rs.next()) {
                            isvcount = rs.getInt(1);
                        }
                        return isvcount;
                    }
                });
                // More than one row under the key means a registration already existed, so this
                // insert is rolled back and false is returned; only the first stored signature is
                // kept.
                if (isvcount.intValue() > 1) {
                    h.markRollback();
                    return false;
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
            return true;
        }
    }

    public static Map<String, String> decode(String license) throws Exception {
        // The license is Base64 ciphertext made with the private key in 117-byte pieces. The
        // bundled public key decrypts it to JSON, which is parsed into a map; decryption or parse
        // failures propagate as exceptions.
        String isvLicenseStr = EncryptUtils.publicDecrypt(license, EncryptUtils.PUBLIC_KEY);

        return (Map) SerializationUtils.fromJsonString(isvLicenseStr, Map.class);
    }

    public static String getIsvSign(String metaNumber) {
        // When signing is switched off, or the current ISV is missing or is not the one hard-coded
        // id, an empty string is returned and the sign server is not asked.
        if (!licenseIsNeedSign) {
            return "";
        }
        ISVInfo info = getISVInfo();
        String isv = null;
        if (info != null)
            isv = info.getId();

        if (StringUtils.isBlank(isv) || !"kingdee".equals(isv)) {
            return "";
        }

        return ISVSignUtils.getSignFromSignServer(metaNumber, isv);
    }

    public static void insertSign(String formNumber, String signStr) {
        // Disabled sync makes this a no-op. Blank arguments are logged and skipped.
        if (!syncMetaSign) {
            return;
        }

        if (StringUtils.isBlank(formNumber) || StringUtils.isBlank(signStr)) {
            LOG.warn(String.format("formNumebr : '%s' 或 sign ： '%s'为空，退出同步签名", formNumber, signStr));
            return;
        }

        // 签名变更写库
        ISVSignInfo info = new ISVSignInfo(formNumber, signStr);

        IDataEntityType type = OrmUtils.getDataEntityType(ISVSignInfo.class);

        String sql = String.format("SELECT FID FROM %s WHERE FNUMBER = ?", META_SIGN_TABLE);
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter("FNUMBER", Types.VARCHAR, formNumber);

        // Returns the FID of the first row with this number, or an empty string when none exists,
        // which selects the insert branch below.
        String fid = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return "";
            }
        });

        if (StringUtils.isBlank(fid)) {
            // New rows get a global long id and are written through the ORM entity type. Existing
            // rows only have FSIGN updated, matched by FNUMBER.
            long id = DB.genGlobalLongId();
            info.setId(id);
            BusinessDataWriter.save(type, new Object[] { info });
        } else {
            String updSql = String.format("UPDATE %s SET FSIGN = ? WHERE FNUMBER = ?", META_SIGN_TABLE);
            Object[] updParams = new Object[2];
            updParams[0] = signStr;
            updParams[1] = formNumber;
            DB.execute(DBRoute.meta, updSql, updParams);
        }
    }

    private static void isvVerify(ISVInfo isv, boolean checkIsv) {
        if (!checkIsv) {
            return;
        }
        // Only the hard-coded ISV id is checked; any other id passes without a lookup. The
        // FSETTING of the first bos_isv_register row must be present, must decode with the bundled
        // public key, and its "isv" entry must equal the record's id.
        if ("kingdee".equals(isv.getId())) {
            String sign = DB.query(DBRoute.basedata,
                    "select FUSERCONFIGID ,FKEY,FUSERID,FSETTING from T_BAS_USERCONFIG where FKEY = 'bos_isv_register'",
                    new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws SQLException {
                    if (rs.next()) {
                        return rs.getString(4);
                    }
                    return "";
                }
            });

            String errMsg = ResManager.loadKDString("不合法的开发商标识", "ISVService_0", "bos-dao", new Object[0]);
            if (StringUtils.isBlank(sign)) {
                throw new KDException(new ErrorCode("bos.invalidisv", errMsg), new Object[] { errMsg });
            }

            Map<String, String> jsonObj = null;
            try {
                // A decode failure raises bos.invalidsign. A missing signature or a mismatched
                // "isv" entry raises bos.invalidisv.
                jsonObj = decode(sign);
            } catch (Exception e) {
                String invalidsign =
                        ResManager.loadKDString("不合法的开发商标识签名", "ISVService_1", "bos-dao", new Object[0]);
                throw new KDException(new ErrorCode("bos.invalidsign", invalidsign), new Object[] { invalidsign });
            }
            String signIsv = jsonObj.get("isv");
            if (!isv.getId().equals(signIsv))
                throw new KDException(new ErrorCode("bos.invalidisv", errMsg), new Object[] { errMsg });
        }
    }

    /**
     * Returns null, so a caller that gets this implementation from ServiceFactory receives no
     * service-supplied ISV record.
     */
    @Override
    public Map<String, String> getCurrentISVInfo() {
        return null;
    }
}
