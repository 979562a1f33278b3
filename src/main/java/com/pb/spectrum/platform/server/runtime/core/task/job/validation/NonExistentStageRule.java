/*
 * Checks a job task's stage location overrides against the stages that the runtime manager reports
 * for that job. It adds one Stage error for each override name that matches no known stage. The
 * runtime manager must be injected through the setter before validate runs. Each override name is
 * compared with every returned stream location by exact, case-sensitive string equality, and a
 * task without options yields empty results.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.runtime.api.job.JobTask;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;

import java.util.List;
import java.util.Set;

/**
 * Validation rule that ensures that all stages specified in the job options 
 * are defined in the job specification.
 */
public class NonExistentStageRule implements ValidationRule {

   /**
    * Supplies the list of valid stages for a job name; it is set only through the setter, so it
    * stays null until that call.
    */
   private JobRuntimeManager jobRuntimeManager;
   
   public void setJobRuntimeManager(JobRuntimeManager jobRuntimeManager) {
      this.jobRuntimeManager = jobRuntimeManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ValidationResults validate(Object object) {
      // The assert runs only when assertions are enabled; otherwise a non-JobTask argument fails
      // at the cast below with a ClassCastException.
      assert(object instanceof JobTask);
      
      ValidationResults results = new ValidationResults();
      JobTask jobTask = (JobTask)object;
      JobOptions jobOptions = jobTask.getJobOptions();
      // No options means no overrides to check, so the empty results are returned as a pass.
      if (jobOptions==null) {
         return results;
      }
      
      Set<String> stageLocationOverrides = jobOptions.getLocationNames();
      List<StageStreamLocation> validStageLocations = jobRuntimeManager.getJobStreams(jobTask.getJobName());
      
      // Each override is scanned against every stream, so 3 overrides and 10 streams cost at most
      // 30 comparisons; the inner loop stops at the first match, so duplicate stream names change
      // nothing.
      for (String stageOverride : stageLocationOverrides) {
         boolean stageFound = false;
         for (StageStreamLocation validLocation : validStageLocations) {
            if (validLocation.getStageName().equals(stageOverride)) {
               stageFound = true;
               break;
            }
         }
         // Each unmatched override gets its own error keyed by that name, so two bad names give
         // two errors.
         if (!stageFound) {
            results.addError(ValidationErrorType.Stage, stageOverride, "Invalid stage name specified - '" + stageOverride + "'.");
         }
      }

      return results;
   }

}
