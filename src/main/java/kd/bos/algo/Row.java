package kd.bos.algo;

public interface Row {

    Object get(String arg0);

    Object get(int arg0);

    Boolean getBoolean(String arg0);

    Long getLong(String arg0);

    String getString(String arg0);

    String getString(int arg0);
}
