package com.pb.spectrum.platform.server.runtime.core.util.tree;

/**
 * <p>
 * Provides the id and data common to all tree nodes.
 * </p>
 * 
 */
public abstract class AbstractTreeNode<E>
    implements TreeNode<E>
{
    private String id;
    private E data;

    protected AbstractTreeNode(String id, E data)
    {
        super();
        this.id = id;
        this.data = data;
    }

    public String getId()
    {
        return id;
    }

    public E getData()
    {
        return data;
    }
}
