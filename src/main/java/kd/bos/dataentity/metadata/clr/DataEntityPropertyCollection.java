package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Ordered list of the direct properties of a type.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    /**
     * Properties keep the order they were added in.
     */
    private static final long serialVersionUID = 1L;
}
