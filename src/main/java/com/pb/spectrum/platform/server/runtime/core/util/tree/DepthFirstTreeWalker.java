package com.pb.spectrum.platform.server.runtime.core.util.tree;

import java.util.List;

/**
 * <p>
 * Performs a depth-first search of a tree, calling the nodes as it goes.
 * </p>
 * 
 */
public class DepthFirstTreeWalker
    implements TreeWalker
{
    /*========================================
     * INSTANCE VARIABLES
     *======================================*/
    private TreeNodeVisitor visitor;

    /*========================================
     * CONSTRUCTOR
     *======================================*/
    public DepthFirstTreeWalker(TreeNodeVisitor visitor)
    {
        super();
        this.visitor = visitor;
    }

    /*========================================
     * METHODS
     *======================================*/
    /**
     * Walk the tree starting at the given node.
     *
     * @param tree
     */
    public void walk(TreeNode tree)
    {
        walkChildren(tree);

        visitor.visit(tree.getData());
    }

    /*------------------------------------------
     | P R I V A T E   M E T H O D S
     |-----------------------------------------*/

    /**
     * Walks all the children of a node.
     *
     * @param parentNode
     */
    private void walkChildren(TreeNode parentNode)
    {
        if (parentNode instanceof BranchNode)
        {
            @SuppressWarnings("unchecked")
            List<TreeNode> children = ((BranchNode) parentNode).getChildren();
            for (TreeNode child : children)
            {
                walk(child);
            }
        }
    }
}
