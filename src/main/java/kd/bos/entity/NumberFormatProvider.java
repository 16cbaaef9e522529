package kd.bos.entity;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.INumberPrecision;

/**
 * Number formats of the decimal columns of a list result, under the current user's format.
 */
public class NumberFormatProvider {

    private final List<FmtField> fmtFields;
    private final DynamicObjectCollection collection;

    public NumberFormatProvider(List<FmtField> fmtFields, DynamicObjectCollection collection) {
        this.fmtFields = fmtFields;
        this.collection = collection;
    }

    public List<FmtField> getFmtFields() {
        return fmtFields;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    /**
     * A new NumberPrecision for the column key (dots written as "_"): the default precision of
     * its property when that is numeric, else the value's own scale. Never null. The row is not
     * read: without a row the controlling currency is unknown, and callers pass none.
     */
    public NumberPrecision getFormatPrecision(String fieldKey, DynamicObject row) {
        // Read for each call for the current user, so a RequestContext must be present.
        FormatObject format = FormatFactory.getFormat(RequestContext.get().getCurrUserId());
        for (FmtField field : fmtFields) {
            // The key must match exactly. The first matching field wins.
            if (field.getFieldKey().equals(fieldKey) && field.getFieldProp() instanceof INumberPrecision) {
                return ((INumberPrecision) field.getFieldProp()).create(format);
            }
        }
        // A non-numeric or unknown column gets precision -1, so the value keeps its own scale.
        return new NumberPrecision(format);
    }
}
