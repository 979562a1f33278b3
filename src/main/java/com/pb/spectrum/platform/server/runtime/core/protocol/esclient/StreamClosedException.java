/*
 * An IOException subtype that carries only a message and no cause.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import java.io.IOException;

public class StreamClosedException extends IOException {
    
    public StreamClosedException(String message){
        super(message);
    }
    
}
