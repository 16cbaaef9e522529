/*
 * Mutable pair of separator characters that starts as '.' and ','. FormatFactory returns a new
 * instance on each call, so setters change only that instance.
 */
package kd.bos.entity.format;

/**
 * A user's number format: decimal point and group separator.
 */
public class FormatObject {

    private char decimalPoint = '.';
    private char groupSeparator = ',';

    public char getDecimalPoint() {
        return decimalPoint;
    }

    public void setDecimalPoint(char decimalPoint) {
        this.decimalPoint = decimalPoint;
    }

    public char getGroupSeparator() {
        return groupSeparator;
    }

    public void setGroupSeparator(char groupSeparator) {
        this.groupSeparator = groupSeparator;
    }
}
