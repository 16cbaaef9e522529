package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
}
