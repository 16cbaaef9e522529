package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {

    public TreeNode() {
    }

    public void addChildren(List<TreeNode> arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public List<TreeNode> getChildren() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getId() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getParentid() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setLongNumber(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setParentid(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setText(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
