package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean arg0);
}
