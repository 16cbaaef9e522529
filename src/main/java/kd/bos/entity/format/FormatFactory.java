package kd.bos.entity.format;

public class FormatFactory {

    public static FormatObject getFormat(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
