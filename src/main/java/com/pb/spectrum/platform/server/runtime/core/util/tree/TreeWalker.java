package com.pb.spectrum.platform.server.runtime.core.util.tree;

/**
 * <p>
 * Traverses a tree data structure.
 * </p>
 * 
 */
public interface TreeWalker<E>
{
    void walk(TreeNode<E> tree);
}
