/*
 * A persisted record, keyed by a stream id, that stores the cluster node and a reference count for
 * one writer and one reader. close lowers the count and reports when both sides have closed.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;

import java.io.Serializable;

@NodeEntity(name = "ESClientEntry")
public class ESClientEntry implements Serializable {
    
    @Id
    private String id;
    
    @Property
    private ClusterNode clusterNode;

    @Property
    private int references = 2; // 1 writer 1 reader... start with 2 so we dont have to set when created

    public ESClientEntry() {
    }

    /**
     * Sets the id and node; the count keeps its starting value of 2.
     */
    public ESClientEntry(String key, ClusterNode clusterNode) {
        setId(key);
        setClusterNode(clusterNode);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ClusterNode getClusterNode() {
        return clusterNode;
    }

    public void setClusterNode(ClusterNode clusterNode) {
        this.clusterNode = clusterNode;
    }
    
    /**
     * Decrements and returns true only when the count reaches zero. From 2, the first close gives
     * 1 and false, the second gives 0 and true, and a third would give -1 and false.
     */
    public boolean close(){ 

        return --references == 0;
        

    } 
    

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ESClientEntry [id=");
        builder.append(id);
        builder.append(", clusterNode=");
        builder.append(clusterNode);
        builder.append(", references=");
        builder.append(references);
        builder.append("]");
        return builder.toString();
    }
    
}
