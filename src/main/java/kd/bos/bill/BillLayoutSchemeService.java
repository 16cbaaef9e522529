/*
 * Resolves which layout a bill form should open with for a given organization, organization
 * function and bill type. getLayoutFormNumber calls getLayoutScheme, which rejects a request whose
 * org and bill type are both 0. Otherwise it loads every enabled assignment for the form through
 * getLayoutSchemeAssignEntityFromCache, which reads the entity cache by a formnumber filter and,
 * on a miss, queries the scheme tables and stores the result. getLayoutSchemeAssignEntity then
 * picks one assignment by priority: an exact org and bill type match, then an org-only match, then
 * superior orgs from IOrgService when an org function is given, then a bill-type-only match. Trace
 * text is built and logged only while LayoutControlInfo.isOutLog() is on.
 */
package kd.bos.bill;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.LayoutControlInfo;
import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;

public class BillLayoutSchemeService {

    private static final Log log = LogFactory.getLog(BillLayoutSchemeService.class);
    
    /**
     * Label fragments appended to the trace messages built in getLayoutSchemeAssignEntity; each
     * starts with a comma so it can follow a value already written.
     */
    private static final String LAYOUTSCHEMEID = ", layoutschemeid:";
    
    private static final String BILLTYPE = ", billtype:";
    
    private static final String SCEMEID = ", scemeid:";
    
    /**
     * 从布局方案里取出单据的布局编码
     * @param entityNumber 表单编码
     * @param blp 布局参数（组织、组织职能、单据类型）
     * @return 布局编码，没有匹配的方案时返回null
     */
    public static String getLayoutFormNumber(String entityNumber, BillLayoutParameter blp) {
        // Returns null both when no assignment matches and when the matched assignment's layout
        // number is blank or only whitespace.
        BillLayoutSchemeAssignEntity blsae = getLayoutScheme(entityNumber, blp);
        if(blsae != null) {
            String layout = blsae.getLayoutNumber();
            if(StringUtils.isNotBlank(layout))
                return layout;
        }
        return null;
    }
    
    /**
     * 根据组织和单据类型，取布局方案的配置
     * @param entityNumber 表单编码
     * @param blp 布局参数（组织、组织职能、单据类型）
     * @return 匹配的布局方案分配，组织和单据类型都为0或没有匹配时返回null
     */
    public static BillLayoutSchemeAssignEntity getLayoutScheme(String entityNumber, BillLayoutParameter blp) {
        String orgFunction = blp.getOrgFunc();
        long mainOrgId = blp.getOrgId();
        long billType = blp.getBillTypeId();
        // Exits before any cache or database access, because no assignment can be chosen for an
        // all-zero request.
        if(mainOrgId == 0L && billType == 0L)
            return null;
        
        BillLayoutSchemeAssignEntity[] billAssigns = getLayoutSchemeAssignEntityFromCache(entityNumber);
        return getLayoutSchemeAssignEntity(orgFunction, mainOrgId, billType, billAssigns);
    }
    
    /**
     * 获取所有的布局方案
     * @param entityNumber 表单编码
     * @return 若缓存中没有数据，则进行一次查询
     */
    public static BillLayoutSchemeAssignEntity[] getLayoutSchemeAssignEntityFromCache(String entityNumber){
        IDataEntityType type = OrmUtils.getDataEntityType(BillLayoutSchemeAssignEntity.class);
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        // The cache key is a single formnumber filter, and the put below must use the same filter
        // or later lookups for this form will miss.
        BillLayoutSchemeAssignEntity[] billAssigns =  (BillLayoutSchemeAssignEntity[]) cacheManager.getCachePks(new QFilter[] {new QFilter("formnumber", "=", entityNumber)});
        
        // The builder only receives text when logging is on, and on a cache hit it is dropped
        // without being logged.
        StringBuilder sb = new StringBuilder();
        if (LayoutControlInfo.isOutLog()){
            sb.append("layoutlog - BillLayoutSchemeService.getLayoutScheme  ");
        }
        
        //缓存中没有时查询并放入缓存
        if(billAssigns == null) {
            // 实体的所有布局方案分配，以便按优先级匹配 
            billAssigns = queryLayoutSchemeAssign(entityNumber);
            // Stores the array just queried under the same formnumber key, so later calls for this
            // form read it from the cache.
            cacheManager.putCachePks(new QFilter[] {new QFilter("formnumber", "=", entityNumber)}, billAssigns);
            if (LayoutControlInfo.isOutLog()){
                sb.append(" query layout by ").append(entityNumber).append(':');
                for(BillLayoutSchemeAssignEntity blsa : billAssigns){
                    sb.append(blsa.getId()).append(',');
                }
                sb.append(System.lineSeparator());
                
                log.info(sb.toString());
            }
        }
        return billAssigns;
    }
    
    /**
     * 通过组织和单据类型计算布局方案，按优先级计算，优先级如下
     * 1. 组织和单据类型都相同
     * 2. 组织包含
     * 3. 单据类型相同，组织为0
     */
    private static BillLayoutSchemeAssignEntity getLayoutSchemeAssignEntity(String orgFunction, long mainOrgId,
            long billType, BillLayoutSchemeAssignEntity[] billAssigns){
        StringBuilder sb = new StringBuilder();
        if (LayoutControlInfo.isOutLog()){
            sb.append("layoutlog - BillLayoutSchemeService.getLayoutScheme  ");
        }
        //组织和单据类型都为0，返回空
        if(mainOrgId == 0L && billType == 0L){
            if (LayoutControlInfo.isOutLog()){
                sb.append(" return  null, orgid=0, billtype=0");
                
                log.info(sb.toString());
            }
            return null;
        }
        
        // Exactly one mode flag ends up true: both ids non-zero gives byorgbilltype, bill type 0
        // gives byorg, and the remaining case (org 0, bill type non-zero) gives bybilltype.
        boolean byorg = false;
        boolean bybilltype = false;
        boolean byorgbilltype = false;
        if(mainOrgId != 0L && billType != 0L){
            //组织和单据都不空
            byorgbilltype = true;
        } else if(billType == 0L) {
            // 单据为空，按组织匹配
            byorg = true;
        } else {
            if(mainOrgId == 0L){
                //单据不为空，按单据匹配
                bybilltype = true;
            } 
        }
        
        //组织和单据类型都不为0的方案，按组织分组
        Map<Long, List<BillLayoutSchemeAssignEntity>> orgBilltypeLayoutMapping = new HashMap<Long, List<BillLayoutSchemeAssignEntity>>();
        //单据类型为0的方案，按组织分组
        Map<Long , List<BillLayoutSchemeAssignEntity>> orgLayoutMapping = new HashMap<Long, List<BillLayoutSchemeAssignEntity>>();
        //组织为0且单据类型匹配的
        BillLayoutSchemeAssignEntity billtypeLayoutScheme = null;
        //单据类型为0且组织匹配的
        BillLayoutSchemeAssignEntity orgtypeLayoutScheme = null;
      
        // Makes one pass that sorts assignments into buckets and can return early. For a request
        // of org 100 and bill type 7, (100,7) returns at once, (200,7) is grouped under 200,
        // (100,0) becomes orgtypeLayoutScheme and (0,7) becomes billtypeLayoutScheme.
        for(BillLayoutSchemeAssignEntity bls: billAssigns) {
            if(bls.getOrg() != 0 && bls.getBillType() != 0 ){//组织和单据类型都不为0的
                //单据类型和组织都不空，直接返回和orgid、billtype匹配上的，没有匹配上就放到orgBilltypeLayoutMapping中
                if(byorgbilltype && bls.getOrg() == mainOrgId 
                        && bls.getBillType() == billType) {
                    if (LayoutControlInfo.isOutLog()){
                        sb.append(" return matched. org : ").append(mainOrgId).append("  billType :").append(billType)
                                .append(LAYOUTSCHEMEID).append(bls.getId());
                        log.info(sb.toString());
                    }
                    return bls;
                }

                // Grouped by org so the superior-org search can fetch each ancestor's assignments
                // by its id.
                List<BillLayoutSchemeAssignEntity> list = orgBilltypeLayoutMapping.get(bls.getOrg());
                if(list == null) {
                    list = new ArrayList<BillLayoutSchemeAssignEntity>();
                    orgBilltypeLayoutMapping.put(bls.getOrg(), list);
                }
                list.add(bls);
            } else if(bls.getBillType() == 0) {//单据类型为0的
                //组织匹配，按组织匹配时直接返回
                if(mainOrgId == bls.getOrg()){
                    // In byorgbilltype mode, if several assignments qualify, the last one in array
                    // order is kept. With a request org of 0, an assignment with org 0 and bill
                    // type 0 also lands here.
                    orgtypeLayoutScheme = bls;

                    if(byorg) {
                        if (LayoutControlInfo.isOutLog()){
                            sb.append(" return orgid match, billtype not matched requestbilltype=0, orgid:").append(bls.getOrg())
                                    .append(BILLTYPE).append(billType).append(SCEMEID).append(bls.getId());
                            log.info(sb.toString());
                        }
                        return bls;
                    } 
                }
                // The assignment is grouped even when it matched the request org, so it stays
                // visible to the superior-org search.
                List<BillLayoutSchemeAssignEntity> list = orgLayoutMapping.get(bls.getOrg());
                if(list == null) {
                    list = new ArrayList<BillLayoutSchemeAssignEntity>();
                    orgLayoutMapping.put(bls.getOrg(), list);
                }
                list.add(bls);
                
            } else if(bls.getOrg() == 0) {//单据类型不为0且orgid为0的
                if(bybilltype && billType == bls.getBillType()) {
                    if (LayoutControlInfo.isOutLog()){
                        sb.append(" return orgid=0, billtype matched, billtype:").append(billType)
                                .append(SCEMEID).append(bls.getId());
                        
                        log.info(sb.toString());
                    }
                    return bls;
                }
                
                // This line is reached only in byorgbilltype mode. In byorg mode the request bill
                // type is 0 and never equals a non-zero one, and in bybilltype mode an equal match
                // already returned above.
                if(billType == bls.getBillType()){
                    billtypeLayoutScheme = bls;
                }
            }
        }
        //未指定组织职能时不查上级组织：优先返回组织匹配的方案，否则返回单据类型匹配的方案
        if(StringUtils.isBlank(orgFunction)) {
            if(orgtypeLayoutScheme != null){
                if (LayoutControlInfo.isOutLog()){
                    sb.append("  return orgfunc null ---- ").append(" org matched,billtype not matched")
                            .append("requestbilltype=").append(billType).append(LAYOUTSCHEMEID).append(orgtypeLayoutScheme.getId());
                    log.info(sb.toString());
                }
                return orgtypeLayoutScheme;
            } else {
                if (LayoutControlInfo.isOutLog()){
                    sb.append("  return orgfunc null ---- ").append(" org not matched,").append("requestbilltype=").append(billType)
                            .append(billtypeLayoutScheme == null ? "billtype not matched" : "billtype match , scemeid:" + billtypeLayoutScheme.getId());
                    log.info(sb.toString());
                }
                return billtypeLayoutScheme;//可能为空
            }
        }
        
        // The list is walked from its last element backwards, so a scheme on a later-listed org is
        // chosen before one on an earlier-listed org.
        List<Long> orgs = ServiceFactory.getService(IOrgService.class).getAllSuperiorOrgs(orgFunction, mainOrgId);
        //组织和单据类型都不为0：在上级组织中查找包含下级组织且单据类型匹配的方案
        if(byorgbilltype) {
            if(orgs != null){
                for(int i = orgs.size() -1; i >=0; i--){
                    Long orgid = orgs.get(i);
                    //组织对应的layoutscheme
                    if(orgBilltypeLayoutMapping.get(orgid) != null){
                        for(BillLayoutSchemeAssignEntity bls : orgBilltypeLayoutMapping.get(orgid)){
                            if(bls.isIncludeSubOrg() && billType == bls.getBillType() ) {
                               if (LayoutControlInfo.isOutLog()){
                                    sb.append("  return superorg billtype match, orgid :").append(orgid).append(BILLTYPE).append(billType)
                                            .append(LAYOUTSCHEMEID).append(bls.getId());
                                    log.info(sb.toString());
                                }
                                return bls;
                            }
                        }
                    }
                }
            }

            // Reached only when no ancestor supplied a matching bill-type scheme.
            if(orgtypeLayoutScheme != null){
                if (LayoutControlInfo.isOutLog()){
                    sb.append("  return org match schemebilltype=0, orgid :").append(mainOrgId).append(BILLTYPE).append(billType)
                            .append(LAYOUTSCHEMEID).append(orgtypeLayoutScheme.getId());
                    log.info(sb.toString());
                }
                return orgtypeLayoutScheme;
            }
            
        }
        
        // Returns the first ancestor scheme with bill type 0 that includes sub-orgs; schemes that
        // do not include sub-orgs are skipped.
        if(orgs != null){
            for(int i = orgs.size() -1; i >=0; i--){
                Long orgid = orgs.get(i);
                if(orgLayoutMapping.get(orgid) != null){
                    for(BillLayoutSchemeAssignEntity bls : orgLayoutMapping.get(orgid)){
                        //上级组织中单据类型为0且包含下级组织的方案
                        if(!bls.isIncludeSubOrg()){
                            continue;
                        }
                        if (LayoutControlInfo.isOutLog()){
                            sb.append("  return superorg match billtype no match  schemebilltype=0, orgid :").append(bls.getOrg()).append(BILLTYPE).append(billType)
                                    .append(LAYOUTSCHEMEID).append(bls.getId());
                            log.info(sb.toString());
                        }
                        return bls;
                    }
                }
            }
        }
        
        // Final fallback. Following the reasoning at the bill-type branch, it is non-null only in
        // byorgbilltype mode.
        return billtypeLayoutScheme;
    }
    
    /**
     * 从数据库中获取表单对应的已启用布局方案分配
     */
    private static BillLayoutSchemeAssignEntity[] queryLayoutSchemeAssign(String entityNumber){
        // Each joined row is one assignment of an enabled scheme ('1'). The id is the scheme's
        // fid, so several assignments of one scheme share an id.
        String sql =  "select a.fid, a.flayoutnumber, b.forgid, b.fbilltypeid, b.ftype, a.fformnumber, b.fincludesuborg "
                + "from t_cts_layoutscheme a inner join t_cts_layoutschemeassign b on a.fid = b.flayoutschemeid "
                + "where a.fformnumber = ? and a.fenable = '1' ";
        Object[] paras = new Object[] {entityNumber};
        return DB.query(DBRoute.basedata, sql, paras, new ResultSetHandler<BillLayoutSchemeAssignEntity[]>() {

            @Override
            public BillLayoutSchemeAssignEntity[] handle(ResultSet rs) throws Exception {
                // Rows are kept in the order the query returns them, and that order decides which
                // assignment wins when several match equally.
                List<BillLayoutSchemeAssignEntity> orgAssignList = new ArrayList<BillLayoutSchemeAssignEntity>(16);
                while (rs.next()) {
                    BillLayoutSchemeAssignEntity lsa = new BillLayoutSchemeAssignEntity();
                    lsa.setId(rs.getLong(1));
                    lsa.setLayoutNumber(rs.getString(2));
                    lsa.setOrg(rs.getLong(3));
                    lsa.setBillType(rs.getLong(4));
                    lsa.setFormNumber(rs.getString(6));
                    lsa.setIncludeSubOrg(rs.getBoolean(7));
                    orgAssignList.add(lsa);
                }
                return orgAssignList.toArray(new BillLayoutSchemeAssignEntity[0]);
            }

        });

    }
    
}
