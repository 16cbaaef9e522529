package kd.bos.entity.tree;

import java.util.List;

/**
 * A node of a tree of base data: id, parent id, text, long number and children.
 */
public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private String longNumber;
    private List<TreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Parent node id ("0" for a root when the tree has no parent field). */
    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /** The children, or null while none were added. */
    public List<TreeNode> getChildren() {
        return children;
    }

    /** Adds the given nodes as children; the first call installs the given list itself. */
    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            // The caller's list is kept, not copied: later changes through either reference show
            // in both, and a later addAll on an unmodifiable list throws.
            children = nodes;
        } else {
            // A null argument is fine on the first call but throws NullPointerException here.
            children.addAll(nodes);
        }
    }
}
