package kd.bos.entity.flex;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Reads flex types from the t_bas_flex table (route basedata).
 */
public class FlexEntityMetaUtils {

    private static final String SQL_FLEX_TYPE = "select fformid from t_bas_flex where fid = ?";

    /**
     * The flex type of the given id; a KDException (nullError) when no such type exists.
     */
    public static FlexType getFlexType(int id) {
        // The int id is widened to long for the parameter. Only the first row is read.
        FlexType type = DB.query(DBRoute.basedata, SQL_FLEX_TYPE, new Object[]{(long) id},
                rs -> rs.next() ? new FlexType(rs.getString(1)) : null);
        // Only a missing row throws. A row whose fformid is null gives a FlexType with a null form
        // number.
        if (type == null) {
            throw new KDException(BosErrorCode.nullError, new Object[]{String.format("flex type %s does not exist", id)});
        }
        return type;
    }
}
