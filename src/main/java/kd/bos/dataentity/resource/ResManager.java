package kd.bos.dataentity.resource;

/**
 * Localized texts. No translations are shipped: the default text is returned, formatted with
 * String.format when arguments are given.
 */
public class ResManager {

    /**
     * @param defaultText text in the source language (may hold %s placeholders)
     * @param resourceId  id of the text in its project
     * @param project     project of the text
     * @param args        format arguments; none returns the text unchanged
     */
    public static String loadKDString(String defaultText, String resourceId, String project, Object... args) {
        // Without arguments the text is not formatted, so a literal % needs no escaping.
        if (args == null || args.length == 0 || defaultText == null) {
            return defaultText;
        }
        // With arguments a literal % must be written %%, and a missing argument throws
        // IllegalFormatException.
        return String.format(defaultText, args);
    }
}
