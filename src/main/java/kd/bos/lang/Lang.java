package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

/**
 * A language of the platform, identified by its Locale (e.g. zh_CN).
 */
public class Lang {

    /** Language used when the request context names none. */
    public static final Lang DEFAULT = new Lang(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    public Lang(Locale locale) {
        this.locale = locale;
    }

    /** The language of the current request. */
    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        // A request that names no language gets DEFAULT, so this never returns null on that path.
        return lang == null ? DEFAULT : lang;
    }

    public Locale getLocale() {
        return locale;
    }
}
