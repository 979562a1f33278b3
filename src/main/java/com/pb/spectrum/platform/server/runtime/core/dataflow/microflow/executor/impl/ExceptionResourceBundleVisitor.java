package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.g1.dcg.stage.ResourceBundle;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.g1.dcg.stage.ResourceBundlesNotSupportedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/**
 * StageContextVisitor that replaces the stage resource bundle factory with one that always throws
 * an exception. This allows exceptions to be thrown for stages in a distributed environment that
 * attempt to use the resource bundle factory.
 */
public class ExceptionResourceBundleVisitor implements StageContextVisitor
{
    private ResourceBundleFactory factory = new ExceptionResourceBundleFactory();

    @Override
    public void visit(ServerStageContext context) throws Exception
    {
        context.replaceInterface(ResourceBundleFactory.class, factory);
    }

    class ExceptionResourceBundleFactory implements ResourceBundleFactory
    {
        @Override
        public ResourceBundle create(String type, String name) throws ResourceBundlesNotSupportedException
        {
            throw new ResourceBundlesNotSupportedException("Not supported in distributed mode");
        }
    }
}
