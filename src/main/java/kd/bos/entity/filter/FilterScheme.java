package kd.bos.entity.filter;

import java.util.Date;

public class FilterScheme {

    public FilterScheme() {
    }

    public LocaleFilterScheme getLocaleFilterScheme() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setCreateTime(Date arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setDefault(boolean arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setDescription(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setEntryEntity(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setF7(boolean arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setFixed(boolean arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setFormId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setModifyTime(Date arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setNextEntryScheme(boolean arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setScheme(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setSchemeName(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setSeq(int arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setShare(boolean arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setUserId(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
