package kd.bos.util;

/**
 * Called after an observed configuration key changed.
 */
public interface ConfigurationChangeListener {

    /**
     * ConfigurationUtil.observeChange never calls this, so implementations receive no events.
     */
    void onChange(Object key, Object newValue);
}
