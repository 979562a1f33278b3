/*
 * Applies runtime options from a name-to-value map by walking the dataflow node tree once per
 * option. Nodes without data are searched as branches. Stage nodes set the option on each of their
 * runners. A subflow node with converters renames a matching option and sends it only to the child
 * stages the converter lists. A subflow node without converters passes the option unchanged only
 * when it is the node the walk started from.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.util.tree.BranchNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.TreeNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.TreeWalker;

import java.util.Map;

public class DynamicOptionSetter implements TreeWalker<DataflowNode> {

    private Map<String,String> values;
    
    DynamicOptionSetter(Map<String,String> options) {
        this.values = options;
    }
    
    @Override
    public void walk(TreeNode<DataflowNode> node) {
        // A null options map makes the walk do nothing.
        if (values != null) {
            for(String key : values.keySet()) {
                walk(node, key, values.get(key), true);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void walk(TreeNode<DataflowNode> node, 
        String key, String value, boolean rootNode) {
        
        DataflowNode data = node.getData();
        // Null data is taken to mean a BranchNode, and all of its children are searched with the
        // same key and value.
        if (data == null) {
            BranchNode<DataflowNode> branchNode = 
                (BranchNode<DataflowNode>)node;
            for(TreeNode<DataflowNode> child : branchNode.getChildren()) {
                walk(child, key, value, false);
            }
        }
        else if (data instanceof StageDataflowNode) {
            StageDataflowNode stageNode = (StageDataflowNode)data;
            for(StageRunner runner : stageNode.getStages()) {
                runner.getContext().setRuntimeOption(key, value);
            }
        }
        else if (data instanceof SubflowDataflowNode) {
            SubflowDataflowNode subflowNode = (SubflowDataflowNode)data;
            BranchNode<DataflowNode> branchNode = 
                (BranchNode<DataflowNode>)node;
            if (subflowNode.getOptionConverters() != null &&
                subflowNode.getOptionConverters().size() > 0) {
                for(OptionConverter converter : 
                    subflowNode.getOptionConverters()) {
                    // Only converters whose source name equals the key apply. For example, key
                    // timeout with a converter timeout to limit for stage A sets limit on A only.
                    if (converter.getSourceName().equals(key)) {
                        for(TreeNode<DataflowNode> child : 
                            branchNode.getChildren()) {
                            if (converter.getStageIds().contains(child.getId()))
                            {
                                walk(child, converter.getDestName(), value, 
                                    false);
                            }
                        }
                    }
                }
            }
            else {
                // Without converters, a subflow passes options down only when it is the walk's
                // starting node; nested subflows pass nothing.
                if (rootNode) {
                    for(TreeNode<DataflowNode> child : 
                        branchNode.getChildren()) {
                        walk(child, key, value, false);
                    }
                }
            }
        }
    }
}
