package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.common.api.SpectrumApplicationException;

/**
 * Thrown to indicate an unauthorized attempt has been made to access
 * a particular service.
 *
 */
public class UnauthorizedAccessException extends SpectrumApplicationException {

    public UnauthorizedAccessException() {
        super("Access to service is denied");
    }
}
