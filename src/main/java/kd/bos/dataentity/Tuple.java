package kd.bos.dataentity;

public class Tuple<T1, T2> {

    public Tuple(T1 arg0, T2 arg1) {
    }

    public T1 item1;

    public T2 item2;
}
