/*
 * Runtime exception whose message says a stage name is already registered, quoting the name in
 * brackets.
 */
package com.pb.spectrum.platform.server.runtime.core.stage;

import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;

public class StageRegisteredException extends StageRuntimeException {

    public StageRegisteredException(String name) {
        super("Stage with name [" + name + "] is already registered.");
    }

}
