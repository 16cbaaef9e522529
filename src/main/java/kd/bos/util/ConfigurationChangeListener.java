package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object arg0, Object arg1);
}
