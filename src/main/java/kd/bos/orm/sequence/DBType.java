/*
 * Lists the database kinds; Postgres is the only constant.
 */
package kd.bos.orm.sequence;

public enum DBType {
    Postgres
}
