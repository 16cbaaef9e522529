package kd.bos.algo.util;

public class ArrayKey {

    public ArrayKey(Object[] arg0) {
    }
}
