/*
 * A Spring BeansException, and so unchecked, carrying a message and optionally a cause; both
 * constructors pass straight to the superclass.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import org.springframework.beans.BeansException;

public class StageRegistrationException extends BeansException {
	
    public StageRegistrationException(String msg) {
        super(msg);
    }

    public StageRegistrationException(String msg, Throwable cause) {
        super(msg, cause);
    }


}
