package kd.bos.entity.property;

import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.format.FormatObject;

/**
 * A numeric property with a default number of decimal places. Implementers only give
 * getDefaultPrecision(); create() builds the NumberPrecision from it.
 */
public interface INumberPrecision {

    int getDefaultPrecision();

    default NumberPrecision create(FormatObject format) {
        NumberPrecision numberPrecision = new NumberPrecision(format);
        // The format comes from the argument; only the decimal places, e.g. 2, come from the
        // implementer.
        numberPrecision.setPrecision(getDefaultPrecision());
        return numberPrecision;
    }
}
