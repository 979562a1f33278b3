package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.config.api.license.License;

/**
 * Checks that the actual number of CPU's on the local host does not exceed
 * the CPU limit specified in the license.  If the limit is -1, no CPU limit
 * will be enforced.
 *
 */
public class CPUPolicy extends AbstractPolicy implements LicensePolicy {
    
    /**
     * Constructor
     */
    CPUPolicy() {
        super(LICENSE);
    }

    /**
     * Checks the CPU limit specified in the license with the
     * actual number of CPU's available to the JVM on the local machine.
     *
     * @param license The license object where the CPU limit is specified
     * @throws PolicyException if the CPU limit specified in the license is less
     *          than the number of CPU's available to the JVM.
     */
    public void complies(License license) throws PolicyException {
        
        int cpuLimit = license.getCpuLimit();
        
        if(log.isDebugEnabled()) {
            log.debug("CPUPolicy:licensed CPU limit: " + cpuLimit);
        }
        
        /**
         * If the CPU limit is unlimited, then just return
         */
        if ( cpuLimit == -1 ) {
            return;
        }
        
        try   {
            if ( cpuLimit <= 0 ) {
                throw new PolicyException("CPU license violation. Licensed CPU limit must be greater than zero (0): " + cpuLimit );
            }
            
            /**
             * Obtain the number of CPU's available to the JVM on the local machine  
             */
            int actualCPUCount = Runtime.getRuntime().availableProcessors();
            
            if(log.isDebugEnabled()) {
                log.debug("CPUPolicy:actual CPU count: " + actualCPUCount);
            }
            
            /**
             * Check that the actual number of CPU's does not exceed the CPU limit in the license  
             */
            if( actualCPUCount > cpuLimit )    {
                throw new PolicyException("CPU license violation. Actual CPU count (" + actualCPUCount + ") exceeds licensed CPU limit (" + cpuLimit + ")." );
            }
        }
        catch(NumberFormatException ne) {
            throw new PolicyException("CPU license violation. Licensed CPU limit is not an integer: " + cpuLimit );
        }
    }
}
