/*
 * Stores strings one character per level, with a flag marking where an inserted string ends.
 */
package kd.bos.algo.util.trie;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of strings kept as a character trie; search is an exact match.
 */
public class TrieTree {

    private final Node root = new Node();

    public TrieTree() {
    }

    public void insert(String key) {
        Node n = root;
        for (int i = 0; i < key.length(); i++) {
            n = n.children.computeIfAbsent(key.charAt(i), c -> new Node());
        }
        n.end = true;
    }

    public boolean search(String key) {
        Node n = root;
        for (int i = 0; i < key.length() && n != null; i++) {
            n = n.children.get(key.charAt(i));
        }
        // A walk that ends on an unmarked node fails: after inserting "abc", searching "ab"
        // returns false; an empty string matches only if one was inserted.
        return n != null && n.end;
    }

    private static final class Node {
        private final Map<Character, Node> children = new HashMap<>();
        private boolean end;
    }
}
