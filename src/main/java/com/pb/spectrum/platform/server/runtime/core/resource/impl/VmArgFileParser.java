/*
 * Reads a JVM arguments file, ignoring lines that start with #, and joins and splits the remaining
 * lines into individual arguments. The -Xmx and -Xms entries are taken out of that list and turned
 * into whole numbers, and the remaining arguments are kept as one space-joined string. parse must
 * run before the getters or hasOverrides give anything but their defaults, and a missing file
 * leaves them at null and 0.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class VmArgFileParser extends AbstractFileParser {
    
    /**
     * Null when the file is missing or no arguments remain once the memory entries are removed.
     */
    private String vmargs;
    /**
     * The number from the -Xmx entry, multiplied by 1024 for a g suffix; 0 when the entry is
     * absent.
     */
    private int maxMemory;
    private int minMemory;
    
    public VmArgFileParser(File file) {
        super(file);
    }

    /**
     * Parse and load vmargs
     * @return The VmargParser
     * @throws IOException
     */
    public VmArgFileParser parse() throws IOException {
        if (getFile().exists()) {
            List<String> vmargList = readVmArgs();
            // The memory values are extracted before the join because getMemoryConfig removes its
            // entry from the list. For example, "-Xmx2g -Dfoo=1" gives maxMemory 2048 and vmargs
            // "-Dfoo=1".
            this.maxMemory = getMemoryConfig(vmargList, "-Xmx");
            this.minMemory = getMemoryConfig(vmargList, "-Xms");
            this.vmargs = vmargList.isEmpty() ? null : String.join(" ", vmargList);
        }
        return this;
    }
    
    public String getVmargs() {
        return this.vmargs;
    }
    
    public int getMaxMemory() {
        return this.maxMemory;
    }

    public int getMinMemory() {
        return this.minMemory;
    }

    /**
     * Checks if the file contains any overrides
     * @return True if overrides were found, otherwise false
     */
    public boolean hasOverrides() {
        // A file holding only comment lines sets none of the three fields, so it reports no
        // overrides.
        return (this.vmargs != null || this.maxMemory > 0 || this.minMemory > 0);
    }
    
    private List<String> readVmArgs() throws FileNotFoundException, IOException {
        List<String> vmArgList = new ArrayList<>();
        // Allow comments to be set with # in the vmargs file;
        // lines starting with # are skipped
        try (BufferedReader reader = new BufferedReader(new FileReader(getFile()))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose very first character is # are skipped, so an indented # line is
                // kept. A space is appended after each kept line so arguments on adjacent lines do
                // not run together.
                if (!line.startsWith("#")) {
                    builder.append(line);
                    builder.append(" ");
                }
            }
            String vmargsLine = builder.toString().trim();
            if (!vmargsLine.isEmpty()) {
                // Splits on runs of whitespace; the trim above keeps an empty leading token out of
                // the list.
                for(String vmarg : vmargsLine.split("[\\s]+")) {
                    vmArgList.add(vmarg);
                }
            }
        }
        return vmArgList;
    }
    
    private int getMemoryConfig(List<String> vmargList, String key) {
        int memory = 0;
        // Matches the first argument that contains the key anywhere in it, not only at its start.
        Optional<String> maxMemoryParam = vmargList.stream().filter(a -> a.contains(key)).findFirst();
        if (maxMemoryParam.isPresent()) {
            // Remove the memory param from the vmArgList, it is tracked separately
            vmargList.remove(maxMemoryParam.get());
            String maxMemoryStr = maxMemoryParam.get().substring(key.length());
            // A number is read only when the value ends in a letter. For example, -Xmx2g gives
            // 2048, -Xms512m gives 512, and -Xmx1024 is removed from the list but leaves memory at
            // 0.
            if (Character.isAlphabetic(maxMemoryStr.charAt(maxMemoryStr.length()-1))) {
                String multiplier = maxMemoryStr.substring(maxMemoryStr.length()-1).toLowerCase();
                maxMemoryStr = maxMemoryStr.substring(0, maxMemoryStr.length()-1);
                memory = Integer.valueOf(maxMemoryStr);
                if ("g".equals(multiplier)) {
                    memory = memory * 1024;
                }
            }
        }
        return memory;
    }

}
