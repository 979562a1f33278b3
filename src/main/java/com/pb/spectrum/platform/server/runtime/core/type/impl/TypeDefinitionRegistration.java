/*
 * Holds a single TypeDefinition, used as the value the type registry stores for each registered
 * type name.
 */
package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;

public class TypeDefinitionRegistration {

    private TypeDefinition typeDefinition;

    public TypeDefinition getTypeDefinition() {
        return typeDefinition;
    }

    public void setTypeDefinition(TypeDefinition typeDefinition) {
        this.typeDefinition = typeDefinition;
    }


}
