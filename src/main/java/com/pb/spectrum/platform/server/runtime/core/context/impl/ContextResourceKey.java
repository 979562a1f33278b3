/*
 * Serves as the map key for the context resources, combining a name, resource name and product
 * name into one value. equals and hashCode both use all three fields with null-safe helpers, which
 * keeps them consistent for hash-based lookup. The fields are set only in the constructor.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import java.util.Objects;

class ContextResourceKey {
    private String name;
    private String resourceName;
    private String productName;

    ContextResourceKey(String name, String resourceName, String productName) {
        this.name = name;
        this.resourceName = resourceName;
        this.productName = productName;
    }

    String getName() {
        return name;
    }

    String getResourceName() {
        return resourceName;
    }

    String getProductName() {
        return productName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain key.
        if (o == null || getClass() != o.getClass()) return false;
        ContextResourceKey that = (ContextResourceKey) o;
        return Objects.equals(name, that.name) && Objects.equals(resourceName, that.resourceName) && Objects.equals(productName, that.productName);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, matching the null-tolerant Objects.equals used in
        // equals.
        return Objects.hash(name, resourceName, productName);
    }

    @Override
    public String toString() {
        return "ContextResourceKey{" + "name='" + name + '\'' + ", resourceName='" + resourceName + '\'' + ", productName='" + productName + '\'' + '}';
    }

}
