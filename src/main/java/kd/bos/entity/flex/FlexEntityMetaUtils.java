package kd.bos.entity.flex;

public class FlexEntityMetaUtils {

    public static FlexType getFlexType(int arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
