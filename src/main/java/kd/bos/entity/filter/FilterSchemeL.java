/*
 * Holds one locale's name and description for a filter scheme as plain fields.
 * LocaleFilterScheme.setItem takes its map key as a separate argument, so nothing ties that key to
 * the localeId field here.
 */
package kd.bos.entity.filter;

/**
 * The texts of a filter scheme in one locale (a row of T_BAS_FILTERSCHEME_L).
 */
public class FilterSchemeL {

    private String pkId;
    private String id;
    /**
     * The String id of the scheme these texts belong to, the same type as FilterScheme's id.
     */
    private String schemeId;
    private String localeId;
    private String name;
    private String description;

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
