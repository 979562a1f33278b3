package com.pb.spectrum.platform.server.runtime.core.job;

public interface JobDecorator {
    
    /**
     * Decorate a JobProcess instance
     * @param process
     */
    public void decorate(JobProcess process) throws Exception;
}
