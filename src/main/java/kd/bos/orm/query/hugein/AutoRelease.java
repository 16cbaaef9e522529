package kd.bos.orm.query.hugein;

public interface AutoRelease {

    void close();
}
