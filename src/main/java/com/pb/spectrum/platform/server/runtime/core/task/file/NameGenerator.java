/*
 * Builds a new name for a file, where the only handled generator type is TIMESTAMP, which inserts
 * the current time before the extension. generate dispatches on the type and rejects any other
 * value with TaskConfigurationException.
 */
package com.pb.spectrum.platform.server.runtime.core.task.file;

import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NameGenerator {
    public String generate(File file, NameGeneratorType generatorType) throws TaskConfigurationException {
        switch (generatorType) {
            case TIMESTAMP:
                return generateWithTimeStamp(file);
            default:
                throw new TaskConfigurationException("Invalid  NameGeneratorType " + generatorType);
        }

    }

    private String generateWithTimeStamp(File file) {
        String name = file.getName();
        String ext = "";

        int index = file.getName().lastIndexOf('.');
        // index > 0 leaves names that start with a dot, such as .profile, whole and without a
        // separate extension, giving .profile followed by the date.
        if (index > 0) {
            if (file.getName().length() > 1)
                name = file.getName().substring(0, index);

            // The extension, dot included, is split off only when at least two characters follow
            // the dot.
            if (index < file.getName().length() - 2)
                ext = file.getName().substring(index);
        }

        // The pattern yields a suffix in the form _MM_dd_yyyy_HH_mm_ss, in 24-hour local time, so
        // two names built from the same file within the same second are equal.
        SimpleDateFormat formatter = new SimpleDateFormat("_MM_dd_yyyy_HH_mm_ss");
        String date = formatter.format(new Date());

        return name + date + ext;
    }
}
