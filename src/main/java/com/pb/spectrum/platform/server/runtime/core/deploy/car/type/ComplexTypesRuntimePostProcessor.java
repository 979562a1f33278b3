/*
 * Keeps a type runtime manager in step with the ComplexTypes beans of a Spring context. Before
 * such a bean is initialized, each specification tree is walked depth-first: the type class and
 * any XML adapter class are loaded through the supplied class loader, and a TypeDefinition is
 * registered. Before the bean is destroyed, the same tree is walked again and each type is
 * unregistered by name. Only ComplexTypes beans ask for destruction callbacks, so registration and
 * unregistration pair up. A class that fails to load or a failed registration becomes a
 * BeanInitializationException, which stops creation of the bean.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.type;

import com.g1.dcg.stage.ComplexTypes;
import com.g1.dcg.stage.TypeSpecification;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class ComplexTypesRuntimePostProcessor implements
        DestructionAwareBeanPostProcessor {

    private TypeRuntimeManager typeRuntimeManager;
    /**
     * Loader passed to every Class.forName call here, so type and adapter classes resolve against
     * it.
     */
    private ClassLoader classLoader;

    public ComplexTypesRuntimePostProcessor(
            TypeRuntimeManager typeRuntimeManager,
            ClassLoader classLoader) {
        this.typeRuntimeManager = typeRuntimeManager;
        this.classLoader = classLoader;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
        // Types are already registered before initialization, so the bean passes through
        // unchanged.
        return bean;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
            throws BeansException {
        if (!(bean instanceof ComplexTypes)) {
            return bean;
        }
        try {
            ComplexTypes complexTypes = (ComplexTypes) bean;
            for (TypeSpecification specification : complexTypes
                    .getSpecifications()) {
                // Parents register before their children, and nothing is rolled back, so a failure
                // partway leaves the earlier types registered.
                registerType(specification);
            }
        } catch (ClassNotFoundException | TypeRuntimeException e) {
            throw new BeanInitializationException(e.getMessage(), e);
        }
        return bean;
    }

    private void registerType(TypeSpecification specification)
            throws ClassNotFoundException, TypeRuntimeException {
        String name = specification.getName();
        String className = specification.getTypeClassName();

        // Passing true for initialize runs the class's static initializers as soon as it loads.
        Class complexTypeClass = Class.forName(className, true, classLoader);

        String xmlAdapterClassName = specification.getWebServiceAdapterClassName();
        Class<XmlAdapter> xmlAdapterClass = null;
        // A null or empty adapter name means the type has no adapter, and the definition receives
        // null.
        if (xmlAdapterClassName != null && xmlAdapterClassName.length() > 0) {
            xmlAdapterClass = (Class<XmlAdapter>) Class.forName(xmlAdapterClassName, true, classLoader);
        }
        
        // The options are copied into a new HashMap, so the definition holds its own map rather
        // than the specification's.
        TypeDefinition definition = new TypeDefinition(name, complexTypeClass, xmlAdapterClass, new HashMap(specification.getOptions()));

        typeRuntimeManager.register(definition);

        // A null child list marks a leaf; otherwise each child registers recursively after its
        // parent.
        List<TypeSpecification> childTypeSpecifications = specification.getChildSpecifications();
        if (childTypeSpecifications != null) {
            for (TypeSpecification typeSpecification : childTypeSpecifications) {
                registerType(typeSpecification);
            }
        }
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName)
            throws BeansException {
        if (!(bean instanceof ComplexTypes)) {
            return;
        }
        try {
            ComplexTypes complexTypes = (ComplexTypes) bean;
            for (TypeSpecification specification : complexTypes
                    .getSpecifications()) {
                unregisterType(specification);
            }
        } catch (TypeRuntimeException e) {
            // Unregistration failures are reported with the same exception type used during
            // initialization.
            throw new BeanInitializationException(e.getMessage(), e);
        }
    }

    private void unregisterType(TypeSpecification specification)
            throws TypeRuntimeException {
        // Only the name is needed to unregister, and parents go before their children, in the same
        // order as registration.
        typeRuntimeManager.unregister(specification.getName());
        List<TypeSpecification> childTypeSpecifications = specification.getChildSpecifications();
        if (childTypeSpecifications != null) {
            for (TypeSpecification typeSpecification : childTypeSpecifications) {
                unregisterType(typeSpecification);
            }
        }
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        // Limits destruction callbacks to ComplexTypes beans, the same test used in
        // postProcessBeforeDestruction.
        return (bean instanceof ComplexTypes);
    }

}
