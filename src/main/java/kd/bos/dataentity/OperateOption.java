package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Named string variables that tune an operation (e.g. "orm_removeDataCache" = "false").
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        // Setting a name again replaces its value.
        variables.put(name, value);
    }

    /** Fills the holder and returns true when the variable is set; false otherwise. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        // A variable set to null still counts as set: the holder gets null and true is returned.
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue(variables.get(name));
        return true;
    }
}
