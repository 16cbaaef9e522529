package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The context of the current request, one per thread: user, account (tenant) and language.
 * The calling platform sets it; {@link #get()} creates an empty one on first use.
 */
public class RequestContext {

    /**
     * initialValue makes get() return a context even on a thread where set() was never called.
     */
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private String userId;
    private String accountId;
    private Lang lang;

    /** The context of the current thread; never null. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes the given context the current thread's one (null installs an empty one). */
    public static void set(RequestContext ctx) {
        // Null is replaced so that get() keeps its never-null rule.
        CURRENT.set(ctx == null ? new RequestContext() : ctx);
    }

    /** Installs a copy of the given context into the current thread and returns the copy. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        // A new object: later setters on either context leave the other alone, though the Lang
        // object is shared.
        RequestContext copy = new RequestContext();
        if (ctx != null) {
            copy.userId = ctx.userId;
            copy.accountId = ctx.accountId;
            copy.lang = ctx.lang;
        }
        CURRENT.set(copy);
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The user id as a number; 0 when there is none. */
    public long getCurrUserId() {
        // Null or blank gives 0; surrounding spaces are trimmed, so " 42 " gives 42, and
        // non-numeric text throws NumberFormatException.
        return userId == null || userId.trim().isEmpty() ? 0L : Long.parseLong(userId.trim());
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /** The language of the request, or null when none was set (see Lang.get()). */
    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
