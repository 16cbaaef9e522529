package kd.bos.logging;

public interface Log {

    void error(String arg0);

    void error(String arg0, Object... arg1);

    void error(String arg0, Throwable arg1);

    void error(Throwable arg0);

    void info(String arg0);

    boolean isErrorEnabled();

    void warn(String arg0);
}
