package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents an inheritance hierarchy of {@link TypeDefinition} objects. Clients interface with this
 * structure by adding or removing type definitions, but modifications to the hierarchy are transparent.
 */
public class TypeHierarchy {

    //This collection is the representation of the class hierarchy
    private List<TypeDefinition> typeDefinitions = new ArrayList<TypeDefinition>();

    //This map provides quick access to type definitions by name
    private Map<String, TypeDefinition> typeDefinitionMap = new HashMap<String, TypeDefinition>();

    public TypeHierarchy() {
    }

    /**
     * Add a type definition to the inheritance tree.
     *
     * @param typeDefinition the type definition
     */
    public synchronized void add(TypeDefinition typeDefinition) {
        TypeDefinition parentDefinition = findParentDefinition(typeDefinition);
        if (parentDefinition != null) {
            insert(typeDefinition, parentDefinition);
        } else {
            typeDefinitions.add(typeDefinition);
            List<TypeDefinition> childDefinitions = new ArrayList<TypeDefinition>();
            for (TypeDefinition definition : typeDefinitions) {
                TypeDefinition newParent = findParentDefinition(definition);
                if (newParent != null && newParent.equals(typeDefinition)) {
                    childDefinitions.add(definition);
                }
            }
            for (TypeDefinition definition : childDefinitions) {
                typeDefinitions.remove(definition);
                insert(definition, typeDefinition);
            }
        }
        typeDefinitionMap.put(typeDefinition.getName(), typeDefinition);
    }

    /**
     * Remove a type definition from the inheritance tree.
     *
     * @param typeDefinitionName the type definition name
     */
    public void remove(String typeDefinitionName) {
        TypeDefinition definition = get(typeDefinitionName);
        if (definition != null) {
            remove(definition);
        }
    }

    /**
     * Remove the specified type from the inheritance tree.
     *
     * @param typeDefinition the type definition to remove
     */
    public synchronized void remove(TypeDefinition typeDefinition) {
        TypeDefinition parentDefinition = typeDefinition.getParent();
        if (parentDefinition != null) {
            parentDefinition.removeChild(typeDefinition);
        }
        typeDefinitions.remove(typeDefinition);
        List<TypeDefinition> childDefinitions = new ArrayList<TypeDefinition>(typeDefinition.getChildDefinitions());
        for (TypeDefinition childDefinition : childDefinitions) {
            add(childDefinition);
        }
        typeDefinitionMap.remove(typeDefinition.getName());
    }

    /**
     * Retrieve a type definition by name.
     *
     * @param name the type definition name
     * @return type definition
     */
    public synchronized TypeDefinition get(String name) {
        return typeDefinitionMap.get(name);
    }

    /**
     * Retrieve all top-level type definitions.
     *
     * @return type definitions
     */
    public List<TypeDefinition> getTypeDefinitions() {
        return Collections.unmodifiableList(typeDefinitions);
    }

    /**
     * Retrieve the names of all type definitions.
     *
     * @return type definition names
     */
    public Set<String> getTypeNames() {
        return Collections.unmodifiableSet(typeDefinitionMap.keySet());
    }

    /*
     * Find the parent type definition for the specified definition starting with the top-level definitions and
     * traversing depth-first.
     */
    private TypeDefinition findParentDefinition(TypeDefinition typeDefinition) {
        Class typeClass = typeDefinition.getTypeClass();
        Set<Class> classSet = getSuperClasses(typeClass);
        for (TypeDefinition definition : typeDefinitions) {
            TypeDefinition parentDefinition = findNode(typeClass, classSet, definition);
            if (parentDefinition != null) {
                return parentDefinition;
            }
        }
        return null;
    }

    /*
     * Find a node in the hierarchy by traversing depth-first. If the parent type definition is found, return it.  If
     * not, return <tt>null</tt>.
     */
    private TypeDefinition findNode(Class typeClass, Set<Class> classSet, TypeDefinition currentDefinition) {
        if (!classSet.contains(currentDefinition.getTypeClass())) {
            return null;
        }
        for (TypeDefinition childDefinition : currentDefinition.getChildDefinitions()) {
            TypeDefinition foundNode = findNode(typeClass, classSet, childDefinition);
            if (foundNode != null) {
                return foundNode;
            }
        }
        return currentDefinition;
    }

    /*
     * Insert the new node in the hierarchy as a child of the parent.  Each of the parent's children are checked
     * to see if they have the new node as a superclass.  If they do, then the parent's child is removed and added
     * as a child of the new node.
     */
    private void insert(TypeDefinition newDefinition, TypeDefinition parentDefinition) {
        List<TypeDefinition> childDefinitions = new ArrayList<TypeDefinition>();
        for (TypeDefinition childDefinition : parentDefinition.getChildDefinitions()) {
            Set<Class> parentClasses = getSuperClasses(childDefinition.getTypeClass());
            if (parentClasses.contains(newDefinition.getTypeClass())) {
                childDefinitions.add(childDefinition);
            }
        }
        for (TypeDefinition childDefinition : childDefinitions) {
            parentDefinition.removeChild(childDefinition);
            newDefinition.addChild(childDefinition);
        }
        parentDefinition.addChild(newDefinition);
    }

    /*
     * Determine the hierarchy of parent classes for the specified type.
     */
    private Set<Class> getSuperClasses(Class typeClass) {
        Set<Class> superClasses = new HashSet<Class>();
        Class superClass = typeClass.getSuperclass();
        while (superClass != null && !superClass.equals(Object.class)) {
            superClasses.add(superClass);
            superClass = superClass.getSuperclass();
        }
        return superClasses;
    }


}
