package kd.bos.algo.util.trie;

public class TrieTree {

    public TrieTree() {
    }

    public void insert(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean search(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
