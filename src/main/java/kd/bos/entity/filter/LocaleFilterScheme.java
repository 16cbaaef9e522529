package kd.bos.entity.filter;

public class LocaleFilterScheme {

    public LocaleFilterScheme() {
    }

    public void setItem(String arg0, FilterSchemeL arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
