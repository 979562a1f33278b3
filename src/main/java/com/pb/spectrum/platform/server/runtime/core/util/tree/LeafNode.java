package com.pb.spectrum.platform.server.runtime.core.util.tree;

/**
 * <p>
 * Provides a tree leaf node implementation.
 * </p>
 * 
 */
public class LeafNode<E>
    extends AbstractTreeNode<E>
{
    public LeafNode(String id, E data)
    {
        super(id, data);
    }
}
