/*
 * Two-way lookup between original and new column names, held in a forward map and its inverse. The
 * map method keeps both directions one-to-one by dropping any older pair that shares either name.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.mapping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class Mapping {
    private Map<String, String> originalNameMap; //original name as the key
    private Map<String, String> newNameMap; //new name as the key

    public Mapping() {
        this.originalNameMap = new HashMap<String, String>();
        this.newNameMap = new HashMap<String, String>();
    }

    /**
     * Copies the given map and builds its inverse. If two originals share a new name, the inverse
     * keeps only whichever entry is iterated last, while the forward map keeps both.
     */
    public Mapping(Map<String, String> map) {
        this.originalNameMap = new HashMap<String, String>(map);
        this.newNameMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            newNameMap.put(entry.getValue(), entry.getKey());
        }
    }

    public Mapping(Mapping mapping) {
        this.originalNameMap = new HashMap<String, String>(mapping.originalNameMap);
        this.newNameMap = new HashMap<String, String>(mapping.newNameMap);
    }

    /**
     * Example: with a→x and b→y, map(a,y) drops x from the inverse and b from the forward map,
     * leaving only a→y. For an unmapped name the lookup is null, and removing null from a HashMap
     * changes nothing.
     */
    public void map(String originalName, String newName) {
        String existingNewName = originalNameMap.get(originalName);
        newNameMap.remove(existingNewName); //delete the entry for the previous new name

        String existingOriginalName = newNameMap.get(newName);
        originalNameMap.remove(existingOriginalName); //delete the entry for the previous original name

        originalNameMap.put(originalName, newName);
        newNameMap.put(newName, originalName);
    }

    public void remove(String originalName) {
        String newName = originalNameMap.get(originalName);
        originalNameMap.remove(originalName);
        newNameMap.remove(newName);
    }

    public String getNewName(String originalName) {
        return originalNameMap.get(originalName);
    }

    public String getOriginalName(String newName) {
        return newNameMap.get(newName);
    }

    //get a set of original names
    public Set<String> getOriginalNames() {
        // A copy, so callers may iterate it while this mapping changes.
        return new HashSet<String>(originalNameMap.keySet());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Mapping{");
        sb.append("originalNameMap=").append(originalNameMap);
        sb.append(", newNameMap=").append(newNameMap);
        sb.append('}');
        return sb.toString();
    }
}
