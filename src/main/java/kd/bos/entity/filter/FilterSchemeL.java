package kd.bos.entity.filter;

public class FilterSchemeL {

    public FilterSchemeL() {
    }

    public String getDescription() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getLocaleId() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setDescription(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setLocaleId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setPkId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setSchemeId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
