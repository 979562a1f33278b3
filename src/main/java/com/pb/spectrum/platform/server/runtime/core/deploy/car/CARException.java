package com.pb.spectrum.platform.server.runtime.core.deploy.car;

/**
 * Thrown by the car deployer.
 */
public class CARException extends Exception {

    /**
     * Parent constructor.
     */
    CARException() {
        super();
    }

    /**
     * Parent constructor.
     *
     * @param msg {@link String}
     */
    CARException(String msg) {
        super(msg);
    }

    /**
     * Parent constructor.
     *
     * @param cause {@link Throwable}
     */
    CARException(Throwable cause) {
        super(cause);
    }

    /**
     * Parent constructor.
     *
     * @param msg   {@link String}
     * @param cause {@link Throwable}
     */
    CARException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
