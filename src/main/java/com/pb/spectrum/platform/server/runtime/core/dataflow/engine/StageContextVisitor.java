/*
 * Visitor callback that receives a ServerStageContext and may throw any Exception.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface StageContextVisitor
{
    void visit(ServerStageContext visitor)
            throws Exception;
}
