package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import kd.bos.entity.format.FormatObject;

/**
 * A number with its decimal places, formatted with the user's number format.
 */
public class NumberPrecision {

    private final FormatObject format;
    private BigDecimal result;
    private int precision = -1;

    /** (the user's number format; null for the default one) */
    public NumberPrecision(FormatObject format) {
        // A null format is replaced here, so getFmtString never checks for null.
        this.format = format == null ? new FormatObject() : format;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    /** Decimal places; -1 (the default) keeps the scale of the value. */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /** The value rounded half-up to the precision, with group separators; "" for no value. */
    public String getFmtString() {
        if (result == null) {
            return "";
        }
        // E.g. 1234.565 with precision 2 becomes 1234.57. Precision -1 keeps 1234.565 as it is.
        BigDecimal value = precision >= 0 ? result.setScale(precision, RoundingMode.HALF_UP) : result;
        // A negative scale (e.g. 1E+3) counts as 0 decimal places.
        int scale = Math.max(value.scale(), 0);
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0) {
            pattern.append('.');
            // Exactly scale zeros, so trailing zeros stay: 1.50 prints as "1.50".
            for (int i = 0; i < scale; i++) {
                pattern.append('0');
            }
        }
        // Default-locale symbols, with the separators taken from the user format.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(format.getDecimalPoint());
        symbols.setGroupingSeparator(format.getGroupSeparator());
        // The minus sign is fixed to '-' whatever the locale.
        symbols.setMinusSign('-');
        DecimalFormat df = new DecimalFormat(pattern.toString(), symbols);
        // The pattern already fits the scale, so this rounding matches setScale. For example,
        // 1234567.891 with precision 2, '.' and ',' prints "1,234,567.89".
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }
}
