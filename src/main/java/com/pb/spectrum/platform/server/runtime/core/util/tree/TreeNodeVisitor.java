package com.pb.spectrum.platform.server.runtime.core.util.tree;

/**
 * <p>
 * Represents the processing used when iterating over a tree data structure.
 * </p>
 * 
 * <F> = type of node data being visited
 * <E> = type object returned from the visitor
 */
public interface TreeNodeVisitor<F, E>
{
    void visit(F nodeData);

    E getData();
}
