/*
 * Plain holder for the columns of one saved filter scheme, read and written through getters and
 * setters; no method checks or derives any value. The per-locale texts live in a
 * LocaleFilterScheme that is created with the object and never replaced, so callers read and add
 * texts through getLocaleFilterScheme() rather than through a setter.
 */
package kd.bos.entity.filter;

import java.util.Date;

/**
 * A saved list filter scheme (a row of T_BAS_FILTERSCHEME) with its texts per locale.
 */
public class FilterScheme {

    private String id;
    private String formId;
    private String schemeName;
    /**
     * The owner's user id is a primitive long, so it reads 0 until set and is never null.
     */
    private long userId;
    /**
     * This field backs isDefault() and setDefault(); it cannot be named default because that is a
     * Java keyword.
     */
    private boolean defaultScheme;
    private String scheme;
    private boolean share;
    private boolean nextEntryScheme;
    /**
     * Order value; it reads 0 until set.
     */
    private int seq;
    private String entryEntity;
    private boolean fixed;
    private boolean f7;
    /**
     * Both dates are kept as given and are null until set; nothing here updates modifyTime when
     * other fields change.
     */
    private Date createTime;
    private Date modifyTime;
    private String description;
    /**
     * Created eagerly and never reassigned, since there is no setter, so getLocaleFilterScheme()
     * never returns null and every caller shares this one instance.
     */
    private LocaleFilterScheme localeFilterScheme = new LocaleFilterScheme();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isDefault() {
        return defaultScheme;
    }

    public void setDefault(boolean defaultScheme) {
        this.defaultScheme = defaultScheme;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isNextEntryScheme() {
        return nextEntryScheme;
    }

    public void setNextEntryScheme(boolean nextEntryScheme) {
        this.nextEntryScheme = nextEntryScheme;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isF7() {
        return f7;
    }

    public void setF7(boolean f7) {
        this.f7 = f7;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live object: setItem calls on it change this scheme's texts directly.
     */
    public LocaleFilterScheme getLocaleFilterScheme() {
        return localeFilterScheme;
    }
}
