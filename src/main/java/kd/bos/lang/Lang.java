package kd.bos.lang;

import java.util.Locale;

public class Lang {

    public static Lang get() {
        throw new UnsupportedOperationException("TODO");
    }

    public Locale getLocale() {
        throw new UnsupportedOperationException("TODO");
    }
}
