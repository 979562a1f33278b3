/*
 * Adds a mutable, ordered child list to the id and data kept by the superclass; the one-argument
 * constructor leaves the data null.
 */
package com.pb.spectrum.platform.server.runtime.core.util.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Provides a tree node that holds child nodes.
 * </p>
 * 
 */
public class BranchNode<E>
    extends AbstractTreeNode<E>
{
    private List<TreeNode<E>> children = new ArrayList<TreeNode<E>>();

    public BranchNode(String id)
    {
        this(id, null);
    }

    public BranchNode(String id, E data)
    {
        super(id, data);
    }

    public List<TreeNode<E>> getChildren()
    {
        return children;
    }

    public void setChildren(List<TreeNode<E>> children)
    {
        // A null list becomes an empty one, so getChildren never returns null; a non-null list is
        // kept as given, not copied.
        this.children = children == null
            ? new ArrayList<TreeNode<E>>()
            : children;
    }
}
