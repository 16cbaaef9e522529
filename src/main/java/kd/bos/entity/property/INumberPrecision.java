package kd.bos.entity.property;

import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.format.FormatObject;

public interface INumberPrecision {

    NumberPrecision create(FormatObject arg0);

    int getDefaultPrecision();
}
