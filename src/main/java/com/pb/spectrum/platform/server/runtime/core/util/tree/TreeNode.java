package com.pb.spectrum.platform.server.runtime.core.util.tree;

/**
 * <p>
 * Represents all entries in a tree.
 * </p>
 * 
 */
public interface TreeNode<E>
{
    public String getId();

    public E getData();
}
