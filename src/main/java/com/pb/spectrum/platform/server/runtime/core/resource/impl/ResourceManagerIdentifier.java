/*
 * Serves as a value key made of a product and a module. Two identifiers are equal when both fields
 * match, with null matching null, and hashCode is built from the same two fields, so the type can
 * key hash maps. toString joins the fields as product/module.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import java.util.Objects;

/**
 * Identifies a resource manager by the product and module it belongs to.
 */
public class ResourceManagerIdentifier {

    private final String product;
    private final String module;

    public ResourceManagerIdentifier(String product, String module) {
        this.product = product;
        this.module = module;
    }

    public String getProduct() {
        return product;
    }

    public String getModule() {
        return module;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // base-class instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResourceManagerIdentifier that = (ResourceManagerIdentifier) o;
        return Objects.equals(product, that.product) && Objects.equals(module, that.module);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, module);
    }

    @Override
    public String toString() {
        return product + "/" + module;
    }
}
