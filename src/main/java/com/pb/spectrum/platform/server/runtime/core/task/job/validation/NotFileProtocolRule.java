/*
 * Checks that every stage location override in a job task's options has a URL starting with a
 * file-type scheme. It adds a Stage error for each override whose URL is missing or starts with
 * anything else. The test is a prefix match on the trimmed, lower-cased URL, and a task without
 * options passes with empty results.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.runtime.api.job.JobTask;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;

import java.util.Set;

/**
 * Validation rule that ensure that the stage location overrides are 
 * all valid file locations.
 */
public class NotFileProtocolRule implements ValidationRule {
   
   private static final String WEBHDFS_PROTOCOL = "webhdfs";
   
   /**
    * {@inheritDoc}
    */
   @Override
   public ValidationResults validate(Object object) {
      assert(object instanceof JobTask);
      
      ValidationResults results = new ValidationResults();
      JobTask jobTask = (JobTask)object;
      JobOptions jobOptions = jobTask.getJobOptions();
      if (jobOptions!=null) {
         Set<String> stages = jobOptions.getLocationNames();
         for (String stage : stages) {
            StreamLocation location = jobOptions.getLocation(stage);
            // A null location and a location with a null URL both leave url null, and the test
            // below reports that as an error.
            String url = location==null?null:location.getUrl();
            if (url!=null) {
               url = url.trim().toLowerCase();
            }
            if (url==null || !(url.startsWith("esfile") || url.startsWith("file") || url.startsWith(WEBHDFS_PROTOCOL))) {
               results.addError(ValidationErrorType.Stage, stage, "Invalid file protocol specified for stage '" + stage + "'.");
            }
         }
      }
      return results;
   }

}
