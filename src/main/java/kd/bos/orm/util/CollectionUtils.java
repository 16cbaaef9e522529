package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isEmpty(Map<?,?> arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
