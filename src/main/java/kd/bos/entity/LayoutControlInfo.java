package kd.bos.entity;

public class LayoutControlInfo {

    public static boolean isOutLog() {
        throw new UnsupportedOperationException("TODO");
    }
}
