/*
 * Extends TypeManager with registering, unregistering and looking up type definitions by name, and
 * with returning a set of class loaders; every operation can throw TypeRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.type;

import com.g1.dcg.stage.type.TypeManager;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;

import java.util.Set;

/**
 * Interface for interacting with the defined types.
 */
public interface TypeRuntimeManager extends TypeManager {
   
   void register(TypeDefinition typeDefinition) throws TypeRuntimeException;
   void unregister(String typeName) throws TypeRuntimeException;
   
   TypeDefinition getTypeDefinition(String typeName) throws TypeRuntimeException;
   
   Set<ClassLoader> getClassLoaders() throws TypeRuntimeException;

}
