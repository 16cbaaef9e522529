/*
 * Reads filter schemes and their sharing records from the basedata database route and turns the
 * rows into FilterScheme, LocaleFilterScheme, ShareFilterScheme and SchemeShareUser objects. Each
 * reader builds an SQL string and binds the form or scheme id as a SqlParameter; user ids and id
 * lists are written into the text. It then passes DB.query a ResultSetHandler that maps the rows.
 * Scheme queries left-join the per-locale table, so one scheme arrives as several rows, which the
 * handlers fold into one object keyed by scheme id with one locale entry per row. Several public
 * methods share the private getFilterSchemes, getF7SharedScheme and getSchemeList helpers. An
 * SQLException inside a handler becomes a KDException, and most methods wrap any failure again in
 * a KDException.
 */
package kd.bos.list.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterSchemeL;
import kd.bos.entity.filter.LocaleFilterScheme;
import kd.bos.entity.filter.SchemeShareUser;
import kd.bos.entity.filter.ShareFilterScheme;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;

/**
 * Holds no instance fields, only static final SQL fragments, so one instance can serve any number
 * of calls; isSchemeShared is the one static reader.
 */
public class SchemeQuery {
    /**
     * SQL1, SQL2, SQL4 and SQL5 concatenate into a 20-column select that handlers read by
     * position: 1-11 scheme fields, 12-17 locale fields from T2, 18-20 create time, modify time
     * and F7 flag.
     */
    private static final String SCHEMEQUERY_SQL1 = "SELECT T1.FSCHEMEID,T1.FFORMID,T1.FSCHEMENAME,";
    private static final String SCHEMEQUERY_SQL2 = "T1.FUSERID,T1.FISDEFAULT,T1.FSCHEME,T1.FISSHARE,";
    private static final String SCHEMEQUERY_SQL3 = "FROM T_BAS_FILTERSCHEME ";
    private static final String SCHEMEQUERY_SQL4 = "T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID"
    		+ ",T1.FCREATETIME,T1.FMODIFYTIME,T1.FISF7  ";
    /**
     * LEFT JOIN keeps schemes that have no locale row; their T2 columns come back null, which
     * every handler detects through column 12 before building a locale entry.
     */
    private static final String SCHEMEQUERY_SQL5 = "FROM T_BAS_FILTERSCHEME T1 LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID ";
    /**
     * Opens the 17-column select used by getDefaultScheme and getPreScheme; those queries stop at
     * T2.FSCHEMEID, so their handlers never read columns 18-20.
     */
    private static final String SCHEMEQUERY_SQL6 = "SELECT T1.FSCHEMEID,T1.FFORMID,T1.FSCHEMENAME,T1.FUSERID,T1.FISDEFAULT,";
    /**
     * ERROR formats the message raised inside a handler; ERROR_AND_SQL is used by the outer catch
     * blocks to add the failing SQL text.
     */
    private static final String ERROR = "Error:%s";
    private static final String ERROR_AND_SQL = "error:%s;  sql:%s";
    
    /**
     * Names handed to SqlParameter; the SQL text itself uses ? markers, and each params array
     * lists its values in the order of those markers.
     */
    private static final String FFORMID=":FFORMID";
    private static final String FUSERID=":FUSERID";
    /**
     * Both fragments end with spaces so they can be placed straight before the next piece of SQL.
     */
    private static final String FROM_SHAREFILTERSCHEME = "FROM T_BAS_SHAREFILTERSCHEME ";
    private static final String WHERE_FID = "WHERE FID=?  ";

    /**
     * Loads every scheme of every form with no filter; rows are folded by scheme id into a
     * HashMap, so the returned list has no defined order and holds one FilterScheme per id.
     */
    @Deprecated
    public List<FilterScheme> getSchemeList() {
    	String sql = "SELECT T1.FSCHEMEID,T1.FFORMID,T1.FSCHEMENAME,T1.FUSERID,T1.FISDEFAULT,T1.FSCHEME,T1.FISSHARE,T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID"
				+ " FROM T_BAS_FILTERSCHEME T1 LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID ";
		
		// This empty map is only a starting value: it is replaced by the handler's map, or the
		// method throws.
		Map<String, FilterScheme> schemeMap = new HashMap<>();
		try {
			schemeMap = DB.query(DBRoute.basedata, sql, null, new ResultSetHandler<Map<String, FilterScheme>>() {

				@Override
				public Map<String, FilterScheme> handle(ResultSet rs) throws Exception {
					Map<String, FilterScheme> map = new HashMap<>();
					try {
						while (rs.next()) {
							// Folding example: scheme S1 with zh_CN and en_US locale rows gives
							// two rows; the first creates S1 with a zh_CN entry in the else
							// branch, the second lands here and adds en_US to the same object.
							if (map.containsKey(rs.getString(1))) {
								FilterScheme filterScheme = map.get(rs.getString(1));
								// Column 12 is T2.FLOCALEID; null means the join found no locale
								// row, so nothing is attached and the scheme keeps an empty locale
								// set.
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));
									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
							} else {
								FilterScheme filterScheme = new FilterScheme();
								filterScheme.setId(rs.getString(1));
								filterScheme.setFormId(rs.getString(2));
								filterScheme.setSchemeName(rs.getString(3));
								// JDBC getters return 0 or false for SQL NULL, so a missing user
								// id reads as 0 and missing flags as false.
								filterScheme.setUserId(rs.getLong(4));
								filterScheme.setDefault(rs.getBoolean(5));
								filterScheme.setScheme(rs.getString(6));
								filterScheme.setShare(rs.getBoolean(7));
								filterScheme.setNextEntryScheme(rs.getBoolean(8));
								filterScheme.setSeq(rs.getInt(9));
								filterScheme.setEntryEntity(rs.getString(10));
								filterScheme.setFixed(rs.getBoolean(11));
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));

									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
								// Keyed by column 1 so any later row with the same scheme id takes
								// the branch above instead of creating a second object.
								map.put(rs.getString(1), filterScheme);
							}

						}
						return map;
					} catch (SQLException e) {
						// This KDException is also caught by the outer catch below, so the caller
						// sees it wrapped a second time together with the SQL.
						throw new KDException(e,BosErrorCode.sQL,new Object[]{String.format(ERROR, e.getMessage())});
					}
				}

			});
		} catch (Exception e) {
			// Every failure, including a KDException raised in the handler, is rewrapped here with
			// the SQL text in the message arguments.
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e,BosErrorCode.sQL,new Object[]{msg});
		}
		
		 
		return new ArrayList<FilterScheme>(schemeMap.values());
    }
    /**
     * Loads the form's schemes whose FISF7 is '0', fixed and personal, for all users, folded the
     * same way as the no-argument overload; list order comes from the HashMap, not from the table.
     */
    public List<FilterScheme> getSchemeList(String formId)
    {
			String sql="SELECT T1.FSCHEMEID,T1.FFORMID,T1.FSCHEMENAME,T1.FUSERID,T1.FISDEFAULT,"
						+"T1.FSCHEME,T1.FISSHARE,T1.FNEXTENTRYSCHEME,T1.FSEQ,"
						+"T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID"
						+" FROM T_BAS_FILTERSCHEME T1 LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID"
						+" WHERE T1.FFORMID = ? AND T1.FISF7 = '0'";		
			
			// One value for the single ? marker in the WHERE clause.
			SqlParameter sqlfilter = new SqlParameter(FFORMID, java.sql.Types.VARCHAR, formId);
			Map<String, FilterScheme> schemeMap=new HashMap<String,FilterScheme>();
			try{
				schemeMap=DB.query(DBRoute.basedata, sql, new SqlParameter[]{sqlfilter}, new ResultSetHandler<Map<String, FilterScheme>>() {
					
					@Override
			    	public Map<String, FilterScheme> handle(ResultSet rs) throws Exception 
			    	{
						Map<String, FilterScheme> map=new HashMap<String,FilterScheme>();
			    		try
			    		{
			    			while(rs.next()){
			    			  if(map.containsKey(rs.getString(1))){
			    				  FilterScheme filterScheme=map.get(rs.getString(1));
			    				  if(rs.getString(12)!=null)
			    				  {
			    					FilterSchemeL filterSchemeL=new FilterSchemeL();
			    					filterSchemeL.setDescription(rs.getString(14));
			    					filterSchemeL.setId(rs.getString(15));
			    					filterSchemeL.setLocaleId(rs.getString(12));
			    					filterSchemeL.setName(rs.getString(13));
			    					filterSchemeL.setPkId(rs.getString(16));
			    					filterSchemeL.setSchemeId(rs.getString(17));
			    					filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
			    				  }
			    			  }else{
			    				FilterScheme filterScheme=new FilterScheme();
			    				filterScheme.setId(rs.getString(1));
			    				filterScheme.setFormId(rs.getString(2));
			    				filterScheme.setSchemeName(rs.getString(3));
			    				filterScheme.setUserId(rs.getLong(4));
			    				filterScheme.setDefault(rs.getBoolean(5));
			    				filterScheme.setScheme(rs.getString(6));
			    				filterScheme.setShare(rs.getBoolean(7));
			    				filterScheme.setNextEntryScheme(rs.getBoolean(8));
			    				filterScheme.setSeq(rs.getInt(9));
			    				filterScheme.setEntryEntity(rs.getString(10));
			    				filterScheme.setFixed(rs.getBoolean(11));
			    				if(rs.getString(12)!=null)
				    			{
			    					FilterSchemeL filterSchemeL=new FilterSchemeL();
			    					filterSchemeL.setDescription(rs.getString(14));
			    					filterSchemeL.setId(rs.getString(15));
			    					filterSchemeL.setLocaleId(rs.getString(12));
			    					filterSchemeL.setName(rs.getString(13));
			    					filterSchemeL.setPkId(rs.getString(16));
			    					filterSchemeL.setSchemeId(rs.getString(17));
			    					filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
				    			}
			    				map.put(rs.getString(1),filterScheme);
			    			  }
			    			  
			    			}
			    		}catch (SQLException e) 
			    		{
			    			throw new KDException(e,BosErrorCode.sQL,new Object[]{String.format(ERROR, e.getMessage())});
			    		}
			    	    return map;
			     }
				});
				
			}catch (Exception e) 
			{
				String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
				
				throw new KDException(e,BosErrorCode.sQL,new Object[]{msg});
			}
			 
			// A new list over the map values; with no matching rows it is empty, never null.
			return new ArrayList<FilterScheme>(schemeMap.values());
    }
    
    /**
     * Returns the form's fixed schemes together with the user's own non-fixed, non-F7 schemes,
     * read in one UNION ALL query.
     */
    public List<FilterScheme> getScheme(String formId,String userId)
    {    	
    	return getFilterSchemes(formId, userId, false);
    }
    
    /**
     * F7 variant: only the user's own non-fixed schemes with the F7 flag set; the fixed-scheme
     * half of the union is left out.
     */
    public List<FilterScheme> getF7Scheme(String formId,String userId)
    {    	
    	return getFilterSchemes(formId, userId, true);
    }
    
    /**
     * Chooses the parameter array and SQL for the F7 or non-F7 case, then hands both to the shared
     * 20-column reader.
     */
    private List<FilterScheme> getFilterSchemes(String formId, String userId, boolean isF7)
    {
    	SqlParameter[] params;
    	// The non-F7 SQL has four ? markers (one in the fixed-scheme select, three in the personal
    	// one) and the F7 SQL three, so the array sizes must stay in step with the SQL built
    	// below.
    	if(!isF7)
    	{
    		params= new SqlParameter[4];
    		params[0] = new SqlParameter(FFORMID, java.sql.Types.VARCHAR, formId);
    		params[1] = new SqlParameter(FFORMID, java.sql.Types.VARCHAR, formId);
    		// Long.parseLong runs outside any try block, so a null or non-numeric userId escapes
    		// as NumberFormatException, not KDException.
    		params[2] = new SqlParameter(FUSERID, java.sql.Types.BIGINT, Long.parseLong(userId));
    		params[3] = new SqlParameter("fisf7",java.sql.Types.CHAR, isF7);
    	}
    	else
    	{
    		params= new SqlParameter[3];
    		params[0] = new SqlParameter(FFORMID, java.sql.Types.VARCHAR, formId);
    		params[1] = new SqlParameter(FUSERID, java.sql.Types.BIGINT, Long.parseLong(userId));
    		params[2] = new SqlParameter("fisf7",java.sql.Types.CHAR, isF7);
    	}
		
		// Selects the same 20 columns in the same order as the second select, which UNION ALL
		// requires; it takes fixed schemes of every user and does not filter on the F7 flag.
		String personScheme = "SELECT T1.FSCHEMEID,T1.FFORMID,T1.FSCHEMENAME,T1.FUSERID,T1.FISDEFAULT,T1.FSCHEME,T1.FISSHARE,"
				+ "T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,"
				+ "T2.FID,T2.FPKID,T2.FSCHEMEID,T1.FCREATETIME,T1.FMODIFYTIME,T1.FISF7  "
				+ "FROM T_BAS_FILTERSCHEME T1 LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID "
				+ "WHERE T1.FFORMID=? AND T1.FISFIXED='1' UNION ALL ";
		// In SQL an ORDER BY after UNION ALL sorts the combined rows, so fixed and personal
		// schemes are interleaved by creation time, newest first.
		String sql = (isF7?"":personScheme) + SCHEMEQUERY_SQL1
				+ SCHEMEQUERY_SQL2 + SCHEMEQUERY_SQL4 + SCHEMEQUERY_SQL5
				+ "WHERE T1.FFORMID=? AND T1.FISFIXED='0' AND T1.FUSERID=? AND T1.FISF7=? ORDER BY FCREATETIME DESC";
		return getSchemeList(params, sql);
    }
	/**
	 * Runs a 20-column scheme query and returns schemes in the order each scheme id first appears,
	 * which keeps the SQL ORDER BY; used by the personal, F7 and shared-scheme readers.
	 */
	private List<FilterScheme> getSchemeList(SqlParameter[] params, String sql)
    {
		List<FilterScheme> schemeList = new ArrayList<>();
		try {
			schemeList = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<FilterScheme>>() {

				@Override
				public List<FilterScheme> handle(ResultSet rs) throws Exception {
					// The list keeps first-seen order and the map only finds the object already
					// built for a repeated id; both hold the same FilterScheme instances.
					List<FilterScheme> list = new ArrayList<FilterScheme>();
					Map<String, FilterScheme> map = new HashMap<>();
					try {
						while (rs.next()) {
							if (map.containsKey(rs.getString(1))) {
								FilterScheme filterScheme = map.get(rs.getString(1));
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));
									/* 国际化显示特殊处理 begin */
									if (filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString())) {
										filterScheme.setDescription(filterSchemeL.getDescription());
									}
									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
									/* 国际化显示特殊处理 end */
								}

							} else {
								FilterScheme filterScheme = new FilterScheme();
								filterScheme.setId(rs.getString(1));
								filterScheme.setFormId(rs.getString(2));
								filterScheme.setSchemeName(rs.getString(3));
								filterScheme.setUserId(rs.getLong(4));
								filterScheme.setDefault(rs.getBoolean(5));
								filterScheme.setScheme(rs.getString(6));
								filterScheme.setShare(rs.getBoolean(7));
								filterScheme.setNextEntryScheme(rs.getBoolean(8));
								filterScheme.setSeq(rs.getInt(9));
								filterScheme.setEntryEntity(rs.getString(10));
								filterScheme.setFixed(rs.getBoolean(11));
								// Columns 18-20 exist only in the 20-column select, so any SQL
								// passed to this helper must include SQL4 or these reads fail.
								filterScheme.setCreateTime(rs.getDate(18));
								filterScheme.setModifyTime(rs.getDate(19));
								filterScheme.setF7(rs.getBoolean(20));

								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));
									/* 国际化显示特殊处理 begin */
									if (filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString())) {
										filterScheme.setDescription(filterSchemeL.getDescription());
									}
									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
									/* 国际化显示特殊处理 end */
								}
								map.put(rs.getString(1), filterScheme);
								// Added only on a scheme's first row, so each scheme appears once
								// in the list.
								list.add(filterScheme);
							}
						}
						return list;
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL,
								new Object[] { String.format(ERROR, e.getMessage()) });
					}
				}

			});
			// The handler's list is returned; the empty list created above is only a starting
			// value.
			return schemeList;
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, new Object[] { msg });
		}
    }
    
    /**
     * Lists non-F7 schemes on the form that are shared with this user, meaning the user appears as
     * FBASEDATAID in a share-user row.
     */
    public List<FilterScheme> getSharedScheme(String formId,String userId)
    {    	
    	return getF7SharedScheme(formId, userId, false);
    }
    
    /**
     * F7 variant of the shared-scheme lookup.
     */
    public List<FilterScheme> getF7SharedScheme(String formId,String userId)
    {    	
    	return getF7SharedScheme(formId, userId, true);
    }
    
    /**
     * Joins the share header T3 and its user rows T4, keeping shared, non-fixed schemes, newest
     * share first. Because the helper folds rows by scheme id, a scheme reached through several
     * share rows still yields one object.
     */
    private List<FilterScheme> getF7SharedScheme(String formId,String userId, boolean isF7)
    {
    	SqlParameter[] params= new SqlParameter[3];
		params[0] = new SqlParameter(FFORMID, java.sql.Types.VARCHAR,formId);
		// As in getFilterSchemes, parsing happens before any try, so a bad userId is not wrapped
		// in KDException.
		params[1] = new SqlParameter(FUSERID, java.sql.Types.BIGINT, Long.parseLong(userId));
		params[2] = new SqlParameter("fisf7",java.sql.Types.CHAR, isF7);
		
    	String sql=SCHEMEQUERY_SQL1+SCHEMEQUERY_SQL2
				+ SCHEMEQUERY_SQL4 + SCHEMEQUERY_SQL5
				+ "INNER JOIN T_BAS_SHAREFILTERSCHEME T3 ON T1.FSCHEMEID=T3.FSCHEMEID "
				+"INNER JOIN T_BAS_SCHEMESHAREUSERS T4 ON T3.FID=T4.FID "
				+"WHERE T1.FFORMID=? AND T4.FBASEDATAID=? AND T1.FISSHARE='1' AND T1.FISFIXED<>'1' AND T1.FISF7=?"
				+"ORDER BY T3.FSHARETIME DESC";
		return getSchemeList(params, sql);
    }
    
    
    /**
     * Looks for the user's default scheme of the form. If no row matches, it returns null.
     */
    public FilterScheme getDefaultScheme(String formId,String userId)
    {
    	
    	// Two markers in order: form id, then user id.
    	SqlParameter[] params= new SqlParameter[2];
    	params[0] = new SqlParameter(FFORMID, java.sql.Types.VARCHAR,formId);
    	params[1] = new SqlParameter(FUSERID, java.sql.Types.BIGINT, Long.parseLong(userId));
		// 17-column select with no ORDER BY, so which default scheme's rows arrive first is left
		// to the database.
		String sql=SCHEMEQUERY_SQL6
				+ "T1.FSCHEME,T1.FISSHARE,T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID  "
				+ SCHEMEQUERY_SQL5+ "WHERE T1.FFORMID=? AND T1.FUSERID=? AND T1.FISDEFAULT='1' ";
		Map<String, FilterScheme> defSchemeMap=new HashMap<String,FilterScheme>();
		
		try{
			defSchemeMap=DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Map<String, FilterScheme>>() {
		    	public Map<String, FilterScheme> handle(ResultSet rs) throws Exception 
		    	{
		    		Map<String, FilterScheme> map=new HashMap<String,FilterScheme>(); 
		    		try
		    		{
		    			while(rs.next()){
		    			  // A row of the scheme already collected only adds its locale entry.
		    			  if(map.containsKey(rs.getString(1))){
		    				  FilterScheme filterScheme=map.get(rs.getString(1));
		    				  if(rs.getString(12)!=null)
			    				  {
			    					FilterSchemeL filterSchemeL=new FilterSchemeL();
			    					filterSchemeL.setDescription(rs.getString(14));
			    					filterSchemeL.setId(rs.getString(15));
			    					filterSchemeL.setLocaleId(rs.getString(12));
			    					filterSchemeL.setName(rs.getString(13));
			    					filterSchemeL.setSchemeId(rs.getString(17));
			    					filterSchemeL.setPkId(rs.getString(16));
			    					filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
			    				  }
		    			  }else{
		    				  // Reading stops when a row for a second scheme arrives: only the
		    				  // first default scheme is collected.
		    				  if(map.size()>0)
		    				  {
		    					  break;
		    				  }
		    				  
		    				FilterScheme defScheme=new FilterScheme();
		    				defScheme.setId(rs.getString(1));
		    				defScheme.setFormId(rs.getString(2));
		    				defScheme.setSchemeName(rs.getString(3));
		    				defScheme.setUserId(rs.getLong(4));
		    				defScheme.setDefault(rs.getBoolean(5));
		    				defScheme.setScheme(rs.getString(6));
		    				defScheme.setShare(rs.getBoolean(7));
		    				defScheme.setNextEntryScheme(rs.getBoolean(8));
		    				defScheme.setSeq(rs.getInt(9));
		    				defScheme.setEntryEntity(rs.getString(10));
		    				defScheme.setFixed(rs.getBoolean(11));
		    				if(rs.getString(12)!=null)
			    			{
		    					FilterSchemeL filterSchemeL=new FilterSchemeL();
		    					filterSchemeL.setDescription(rs.getString(14));
		    					filterSchemeL.setId(rs.getString(15));
		    					filterSchemeL.setLocaleId(rs.getString(12));
		    					filterSchemeL.setName(rs.getString(13));
		    					filterSchemeL.setSchemeId(rs.getString(17));
		    					filterSchemeL.setPkId(rs.getString(16));
		    					defScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
			    			}
		    				// After this put the map holds exactly one scheme, which triggers the
		    				// break on the next new id.
		    				map.put(rs.getString(1),defScheme);
		    			  }
		    			  
		    			}
		    			return map;
		    		}catch (SQLException e) 
		    		{
		    			throw new KDException(e,BosErrorCode.sQL,new Object[]{String.format(ERROR, e.getMessage())});
		    		}
			    	
			     }
		});
		}catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
	        throw new KDException(e,BosErrorCode.sQL,new Object[]{msg});
		}
		
		// The break keeps the map at no more than one entry, so get(0) is that scheme.
		return defSchemeMap.isEmpty() ? null : new ArrayList<FilterScheme>(defSchemeMap.values()).get(0);
    }
    
    /**
     * Returns the form's fixed schemes of every user, regardless of the F7 flag. The 17-column
     * query leaves create time, modify time, the F7 flag and the current-locale description unset.
     */
    public List<FilterScheme> getPreScheme(String formId)
    {
    	SqlParameter[] params= new SqlParameter[1];
    	// One marker for the form id.
    	params[0] = new SqlParameter(FFORMID, java.sql.Types.VARCHAR,formId);
    	String sql=SCHEMEQUERY_SQL6
    			+ "T1.FSCHEME,T1.FISSHARE,T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID  "
    			+ SCHEMEQUERY_SQL5+ "WHERE  T1.FFORMID=? AND T1.FISFIXED='1'";
    	Map<String, FilterScheme> schemeMap=new HashMap<String,FilterScheme>();
    
    	try{
    		schemeMap=DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Map<String, FilterScheme>>() {
		    
    		public Map<String, FilterScheme> handle(ResultSet rs) throws Exception 
		    	{
		    		Map<String, FilterScheme> map=new HashMap<String,FilterScheme>(); 
		    		try
		    		{
		    			while(rs.next()){
		    			  if(map.containsKey(rs.getString(1))){
		    				  FilterScheme filterScheme=map.get(rs.getString(1));
		    				  if(rs.getString(12)!=null)
			    				  {
			    					FilterSchemeL filterSchemeL=new FilterSchemeL();
			    					filterSchemeL.setDescription(rs.getString(14));
			    					filterSchemeL.setId(rs.getString(15));
			    					filterSchemeL.setLocaleId(rs.getString(12));
			    					filterSchemeL.setName(rs.getString(13));
			    					filterSchemeL.setPkId(rs.getString(16));
			    					filterSchemeL.setSchemeId(rs.getString(17));
			    					filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
			    				  }
		    			  }else{
		    				FilterScheme filterScheme=new FilterScheme();
		    				filterScheme.setId(rs.getString(1));
		    				filterScheme.setFormId(rs.getString(2));
		    				filterScheme.setSchemeName(rs.getString(3));
		    				filterScheme.setUserId(rs.getLong(4));
		    				filterScheme.setDefault(rs.getBoolean(5));
		    				filterScheme.setScheme(rs.getString(6));
		    				filterScheme.setShare(rs.getBoolean(7));
		    				filterScheme.setNextEntryScheme(rs.getBoolean(8));
		    				filterScheme.setSeq(rs.getInt(9));
		    				filterScheme.setEntryEntity(rs.getString(10));
		    				filterScheme.setFixed(rs.getBoolean(11));
		    				if(rs.getString(12)!=null)
			    			{
		    					FilterSchemeL filterSchemeL=new FilterSchemeL();
		    					filterSchemeL.setDescription(rs.getString(14));
		    					filterSchemeL.setId(rs.getString(15));
		    					filterSchemeL.setLocaleId(rs.getString(12));
		    					filterSchemeL.setName(rs.getString(13));
		    					filterSchemeL.setSchemeId(rs.getString(17));
		    					filterSchemeL.setPkId(rs.getString(16));
		    					filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);  
			    			}
		    				map.put(rs.getString(1),filterScheme);
		    			  }
		    			  
		    			}
		    		}catch (SQLException e) 
		    		{
		    			
		    			throw new KDException(e,BosErrorCode.sQL,new Object[]{String.format(ERROR, e.getMessage())});
		    			
		    		}
		    	    return map;
		     }
		});
    	}catch (Exception e) {
    		String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
	        throw new KDException(e,BosErrorCode.sQL,new Object[]{msg});
		}
		 
		// Order follows the HashMap, not the table.
		return new ArrayList<FilterScheme>(schemeMap.values());
  		
    }
    
    /**
     * Loads one scheme by id with all 20 columns and the current-locale description, or null when
     * no row matches.
     */
    public FilterScheme getScheme(String fSchemeId)
    {
    	SqlParameter[] params= new SqlParameter[1];
    	params[0] = new SqlParameter(":FSCHEMEID", java.sql.Types.VARCHAR,fSchemeId);
    	// Every row shares the one FSCHEMEID in the WHERE clause, so the map below ends with at
    	// most one entry.
    	String sql=SCHEMEQUERY_SQL1+SCHEMEQUERY_SQL2+SCHEMEQUERY_SQL4+SCHEMEQUERY_SQL5+ "WHERE T1.FSCHEMEID=?";
    	Map<String, FilterScheme> schemeMap=new HashMap<String,FilterScheme>();
    	
    	try{
    		schemeMap=DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Map<String, FilterScheme>>() {
		    
		    	public Map<String, FilterScheme> handle(ResultSet rs) throws Exception 
		    	{
		    		Map<String, FilterScheme> map=new HashMap<String,FilterScheme>(); 
		    		try
		    		{
		    			while(rs.next()){
		    			  if(map.containsKey(rs.getString(1))){
		    				  FilterScheme filterScheme=map.get(rs.getString(1));
		    				  if(rs.getString(12)!=null)
			    				  {
			    					FilterSchemeL filterSchemeL=new FilterSchemeL();
			    					filterSchemeL.setDescription(rs.getString(14));
			    					filterSchemeL.setId(rs.getString(15));
			    					filterSchemeL.setLocaleId(rs.getString(12));
			    					filterSchemeL.setName(rs.getString(13));
			    					filterSchemeL.setPkId(rs.getString(16));
			    					filterSchemeL.setSchemeId(rs.getString(17));
									/* 国际化显示特殊处理 begin */
			    					if(filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString()))
			    					{
			    						// Picks the description of the locale row matching Lang's
			    						// current locale, as in the shared list reader.
			    						filterScheme.setDescription(filterSchemeL.getDescription());
			    					}
									/* 国际化显示特殊处理 end */
									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
			    				  }
		    			  }else{
		    				FilterScheme filterScheme=new FilterScheme();
		    				filterScheme.setId(rs.getString(1));
		    				filterScheme.setFormId(rs.getString(2));
		    				filterScheme.setSchemeName(rs.getString(3));
		    				filterScheme.setUserId(rs.getLong(4));
		    				filterScheme.setDefault(rs.getBoolean(5));
		    				filterScheme.setScheme(rs.getString(6));
		    				filterScheme.setShare(rs.getBoolean(7));
		    				filterScheme.setNextEntryScheme(rs.getBoolean(8));
		    				filterScheme.setSeq(rs.getInt(9));
		    				filterScheme.setEntryEntity(rs.getString(10));
		    				filterScheme.setFixed(rs.getBoolean(11));
		    				filterScheme.setCreateTime(rs.getDate(18));
		    				filterScheme.setModifyTime(rs.getDate(19));
		    				filterScheme.setF7(rs.getBoolean(20));
		    				if(rs.getString(12)!=null)
			    			{
		    					FilterSchemeL filterSchemeL=new FilterSchemeL();
		    					filterSchemeL.setDescription(rs.getString(14));
		    					filterSchemeL.setId(rs.getString(15));
		    					filterSchemeL.setLocaleId(rs.getString(12));
		    					filterSchemeL.setName(rs.getString(13));
		    					filterSchemeL.setPkId(rs.getString(16));
		    					filterSchemeL.setSchemeId(rs.getString(17));
								/* 国际化显示特殊处理 begin */
		    					if(filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString()))
		    					{
		    						filterScheme.setDescription(filterSchemeL.getDescription());
		    					}
		    					/* 国际化显示特殊处理 end */
								filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
			    			}
		    				map.put(rs.getString(1),filterScheme);
		    			  }
		    			  
		    			}
		    		}catch (SQLException e) 
		    		{
		    			throw new KDException(e,BosErrorCode.sQL,new Object[]{String.format(ERROR, e.getMessage())});
		    		}
		    	    return map;
		     }
		});
    	 
    	}catch (Exception e) 
    	{
    		String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
	        throw new KDException(e,BosErrorCode.sQL,new Object[]{msg});
  	    }
    	if(schemeMap.values().isEmpty())
    	{
    		return null;
    	}else
    	{
    		// The single entry, if any, is the requested scheme.
    		return new ArrayList<FilterScheme>(schemeMap.values()).get(0);
    	}
    }
    
    /**
     * Reads all locale rows of one scheme straight from the locale table; the argument is matched
     * against FID, the column the scheme queries join to T1.FSCHEMEID. An unknown id gives an
     * empty LocaleFilterScheme, not null.
     */
    public LocaleFilterScheme getSchemeL(String fSchemeId)
    {
    	SqlParameter[] params= new SqlParameter[1];
    	params[0] = new SqlParameter(":FPKID", java.sql.Types.VARCHAR,fSchemeId);
    	String sql="SELECT FLOCALEID,FNAME,FDESCRIPTION,FID,FPKID,FSCHEMEID "
    			+" FROM   T_BAS_FILTERSCHEME_L "
    			+" WHERE FID=?";
    	LocaleFilterScheme schemeMap=new LocaleFilterScheme();
    
    	try{
    		schemeMap=DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<LocaleFilterScheme>() {
		    	public LocaleFilterScheme handle(ResultSet rs) throws Exception 
		    	{
		    		LocaleFilterScheme map=new LocaleFilterScheme(); 
		    		try
		    		{
		    			while(rs.next()){
			    				FilterSchemeL filterSchemeL=new FilterSchemeL();
			    				filterSchemeL.setLocaleId(rs.getString(1));
			    				filterSchemeL.setName(rs.getString(2));
			    				filterSchemeL.setDescription(rs.getString(3));
			    				filterSchemeL.setId(rs.getString(4));
			    				filterSchemeL.setPkId(rs.getString(5));
			    				filterSchemeL.setSchemeId(rs.getString(6));
			    				// Each row becomes one entry keyed by its locale id.
			    				map.setItem(rs.getString(1), filterSchemeL);
		    			}
		    			
		    		}catch (SQLException e) 
		    		{
		    			throw new KDException(e,BosErrorCode.sQL,new Object[]{String.format(ERROR, e.getMessage())});
		    		}
		    	    return map;
		     }
		});
    	}catch (Exception e) {
    		String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
	        throw new KDException(e,BosErrorCode.sQL,new Object[]{msg});
		}
		
		return schemeMap;
    	
    }
    
    /**
     * Returns FPKID of every share-user row that gives the current request user access to a share
     * of any scheme on the form; empty when there is none. Failures are wrapped with no message
     * arguments, so the SQL text is not attached.
     */
    public List<Long> getShareUserFpkid(String formId) {
    	List<Long> fPkidList = new ArrayList<>(10);
    	String sql = "select u.fpkid from t_bas_filterscheme f, t_bas_sharefilterscheme s, " +
				 	" t_bas_schemeshareusers u where f.fformid = ? and s.fschemeid = f.fschemeid and " +
			 	 	"s.fid = u.fid and u.fbasedataid = " + RequestContext.get().getCurrUserId();
    	SqlParameter[] params = new SqlParameter[] { new SqlParameter(FFORMID, java.sql.Types.VARCHAR, formId) };
    	try {
    		fPkidList = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<Long>>() {
    			public List<Long> handle(ResultSet rs) throws KDException {
    		    	List<Long> list = new ArrayList<>(10);
    		    	try {
	    				while(rs.next()) {
	    					list.add(rs.getLong(1));
	    				}
    		    	}catch(SQLException e) {
    		    		throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format(ERROR, e.getMessage()) });
    		    	}
    				return list;
    			}
    		});
    		return fPkidList;
    	} catch (Exception e) {
    		throw new KDException(e, BosErrorCode.sQL, new Object[] { });
    	}
    }
    
    /**
     * Returns FPKID of the share-user row linking the user to a share of the scheme, or 0 when no
     * row matches; with several matches only the first row the database returns is read.
     */
    public Long getSchemeshareusersPkid(String schemeId, Long userId) {
    	long pkid = 0;
    	String sql = "select u.fpkid from t_bas_sharefilterscheme s, " +
				 	 "t_bas_schemeshareusers u where s.fschemeid = ? and " +
			 	 	 "s.fid = u.fid and u.fbasedataid = " + userId;
    	SqlParameter[] params = new SqlParameter[] { new SqlParameter(":FSCHEMEID", java.sql.Types.VARCHAR, schemeId) };
    	try {
    		pkid = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Long>() {
    			public Long handle(ResultSet rs) throws KDException {
    		    	// Stays 0 when the result set is empty, which is the value callers receive for
    		    	// no match.
    		    	Long result = 0L;
    		    	try {
	    				if(rs.next()) {
	    					result = rs.getLong(1);
	    				}
	    				return result;
    		    	}catch(SQLException e) {
    		    		throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format(ERROR, e.getMessage()) });
    		    	}
    			}
    		});
    	} catch (Exception e) {
    		throw new KDException(e, BosErrorCode.sQL, new Object[] { });
    	}
		// The handler's Long is unboxed into pkid on assignment and boxed again here.
		return pkid;
    }
	
	// Builds a quoted, comma-separated list for an SQL IN clause; single quotes are doubled
	private String stringListToString(List<String> list) {
		// Precondition: the list is non-empty. For an empty list sb.length() - 1 is -1 and
		// substring throws; both callers return early on an empty list.
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			// Example: ["A1", "O'B"] gives 'A1','O''B'; a null element becomes 'null' through
			// String.valueOf.
			sb.append("'").append(String.valueOf(s).replace("'", "''")).append("'").append(",");
		}
		// Cuts the trailing comma left by the last element.
		return sb.substring(0,sb.length() - 1);
	}

    
    /**
     * Finds the share header of a scheme, reading only the first matching row. The handler always
     * builds a new object, so with no match the caller gets a ShareFilterScheme with unset fields
     * rather than null.
     */
    public ShareFilterScheme getSharedScheme(String schemeId)
    {
    	SqlParameter[] params= new SqlParameter[1];
    	params[0] = new SqlParameter(":FSCHEMEID", java.sql.Types.VARCHAR,schemeId);
    	String sql="SELECT FID,FSCHEMEID "+FROM_SHAREFILTERSCHEME+"WHERE FSCHEMEID=?  ";
    	ShareFilterScheme shareFilterScheme=null;

    	try{
    		shareFilterScheme=DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<ShareFilterScheme>() {
		    	public ShareFilterScheme handle(ResultSet rs) throws Exception 
		    	{
		    		ShareFilterScheme shareFilterScheme=new ShareFilterScheme(); 
		    		try
		    		{
		    			if(rs.next()){
		    				  shareFilterScheme.setId(rs.getLong(1));
		    				  shareFilterScheme.setSchemeId(rs.getString(2));
		    			  }
		    			
		    		}catch (SQLException e) 
		    		{
		    			
		    			throw new KDException(e,BosErrorCode.sQL,new Object[]{String.format(ERROR, e.getMessage())});
		    		}
		    	    return shareFilterScheme;
		     }
		});
    	}catch (Exception e) {
    		String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
	        throw new KDException(e,BosErrorCode.sQL,new Object[]{msg});
		}
		return shareFilterScheme;
    }
    
    /**
     * Same as the scheme-id lookup, but keyed by the share record's own FID; no match again gives
     * an object with unset fields.
     */
    public ShareFilterScheme getSharedScheme(long id)
    {
    	SqlParameter[] params= new SqlParameter[1];
    	params[0] = new SqlParameter(":FID", java.sql.Types.BIGINT,id);
    	String sql="SELECT FID,FSCHEMEID "+FROM_SHAREFILTERSCHEME+WHERE_FID;
    	ShareFilterScheme shareFilterScheme=null;

    	try{
    		shareFilterScheme=DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<ShareFilterScheme>() {
		    	public ShareFilterScheme handle(ResultSet rs) throws Exception 
		    	{
		    		ShareFilterScheme shareFilterScheme=new ShareFilterScheme(); 
		    		try
		    		{
		    			if(rs.next()){
		    				  shareFilterScheme.setId(rs.getLong(1));
		    				  shareFilterScheme.setSchemeId(rs.getString(2));
		    			  }
		    			
		    		}catch (SQLException e) 
		    		{
		    			
		    			throw new KDException(e,BosErrorCode.sQL,new Object[]{String.format(ERROR, e.getMessage())});
		    		}
		    	    return shareFilterScheme;
		     }
		});
    	}catch (Exception e) {
    		String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
	        throw new KDException(e,BosErrorCode.sQL,new Object[]{msg});
		}
		return shareFilterScheme;
    }
    
    /**
     * Lists the share-user rows of one share record; empty when none.
     */
    public List<SchemeShareUser> getSchemeShareUsers(long id)
    {
    	SqlParameter[] params= new SqlParameter[1];
    	params[0] = new SqlParameter(":FID", java.sql.Types.BIGINT,id);
    	String sql="SELECT FPKID,FID,FBASEDATAID "
    			+"FROM T_BAS_SCHEMESHAREUSERS "
    			+"WHERE FID=?  ";
    	List<SchemeShareUser> schemeShareUsers=new ArrayList<SchemeShareUser>();
    	
    	try{
    		// The handler's return value is unused: rows are appended to the outer list that the
    		// anonymous class captures, and that list is what the method returns.
    		DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Void>() {
		   	 public Void handle(ResultSet rs) throws Exception 
		   	 {
		   		 try
		   		 {
		   			 while(rs.next()){
		   				 SchemeShareUser schemeShareUser=new SchemeShareUser();
		 				  schemeShareUser.setPkId(rs.getLong(1));
		 				  schemeShareUser.setId(rs.getLong(2));
		 				  schemeShareUser.setUserId(rs.getLong(3));
		 				  schemeShareUsers.add(schemeShareUser);
		 			  }
		   		 }catch (SQLException e) 
		   		 {
		   			throw new KDException(e,BosErrorCode.sQL,new Object[]{String.format(ERROR, e.getMessage())});
		   		 }
		   		 return null;
		    }
    	});
    	}catch (Exception e) {
    		String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
	        throw new KDException(e,BosErrorCode.sQL,new Object[]{msg});
		}
		return schemeShareUsers;
    
    }
    /**
     * Static check that a share record with this FID exists: true when COUNT(*) is above 0. There
     * is no try block, so any failure from DB.query reaches the caller unwrapped.
     */
    public static boolean isSchemeShared(long shareSchemeId)
    {
    	SqlParameter[] params= new SqlParameter[1];
    	params[0] = new SqlParameter(":FID", java.sql.Types.BIGINT,shareSchemeId);
    	String sql="SELECT COUNT(*) "
    			+FROM_SHAREFILTERSCHEME
    			+WHERE_FID;

		int shareCount=DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Integer>(){
			public Integer handle(ResultSet rs) throws Exception {
				int shareCount = 0;
				if(rs.next()){
					shareCount=rs.getInt(1);
				}
				return shareCount;
			}
			});
		if(shareCount>0){
			return true;
		}	
		else{
			return false;
		}
    		
    }
    
	/**
	 * Maps each listed scheme id shared with the user to the FISDEFAULT value of that user's share
	 * row, read as a string; ids not shared are absent. If one scheme id matches several rows, the
	 * last row read wins.
	 */
	public Map<String, String> getShareSchemeByIdList(List<String> schemeIdList, Long userId) {
		Map<String, String> resMap = new HashMap<>(16);
		// Returns before stringListToString, which cannot handle an empty list.
		if (schemeIdList.isEmpty()) {
			return resMap;
		}
		// Ids are quoted and inlined into the IN list, and userId is appended as text, so this
		// DB.query call takes no parameter array.
		String ids = stringListToString(schemeIdList);
    	String sql = "select s.fschemeid, u.fisdefault from t_bas_sharefilterscheme s, " +
    				"t_bas_schemeshareusers u where s.fschemeid in(" + ids + ") and " +
				 	"s.fid = u.fid and u.fbasedataid = " + userId;
    	try { resMap = DB.query(DBRoute.basedata, sql, new ResultSetHandler<Map<String, String>>() {

			@Override
			public Map<String, String> handle(ResultSet rs) throws KDException {
				Map<String, String> result = new HashMap<>(16);
				try {
					while (rs.next()) {
						result.put(rs.getString(1), rs.getString(2));
					}
					return result;
				} catch (SQLException e) {
					throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format(ERROR, e.getMessage()) });
				}
			}
    	});
    	return resMap;
		
	} catch(Exception e) {
		throw new KDException(e, BosErrorCode.sQL, new Object[] { });}
    }
	//返回的Map， 其值整数为 0， 没被设置成默认， 是其它数值的话， 表示设置成默认
	public Map<String, Integer> getShareSchemeMap(long userId, List<String> schemeIdList) {
		// Same join as getShareSchemeByIdList with the arguments in the other order. FISDEFAULT is
		// read with getInt, so a NULL value reads as 0.
		Map<String,Integer> resMap = new HashMap<>();
		if (schemeIdList.isEmpty()) {
			return resMap;
		}
		String ids = stringListToString(schemeIdList);
		String sql = "select s.fschemeid , u.fisdefault "
				+ " from t_bas_sharefilterscheme s, t_bas_schemeshareusers u where "
				+ " s.fschemeid in (" + ids + ") and s.fid = u.fid and u.fbasedataid = " + userId;
		try {
			// The handler is declared with a raw Map, but it only ever puts String keys and
			// Integer values, which matches resMap's type.
			resMap = DB.query(DBRoute.basedata, sql, new ResultSetHandler<Map>() {
				@Override
				public Map handle(ResultSet rs) throws KDException {
					Map<String,Integer> map = new HashMap<>();
					try {
						while(rs.next()) {
							map.put(rs.getString(1),rs.getInt(2));
						}
						return map;
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format(ERROR, e.getMessage()) });
					}
				};
			});
			return resMap;
		} catch (Exception e) {
	    		// Like the other share lookups, the failure is wrapped with no message arguments
	    		// and without the SQL text.
	    		throw new KDException(e, BosErrorCode.sQL, new Object[] { });
		}
	 }
}
