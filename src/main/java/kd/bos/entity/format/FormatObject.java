package kd.bos.entity.format;

public class FormatObject {
}
