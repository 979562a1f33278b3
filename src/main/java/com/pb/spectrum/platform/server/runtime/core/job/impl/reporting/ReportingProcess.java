/*
 * Runs a batch of report runners in parallel on an injected executor, and cleans up the shared
 * tablespaces once the batch ends. Runners are queued through addReport; deployed runners that
 * name a tablespace also register their table names with it. A single call to call() then submits
 * the whole batch, waits for every result and rethrows the first failure. The executor and
 * tablespace map must be set before use, and the tablespaces before any deployed runner is added.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.reporting;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.report.DeployedReportRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.Tablespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl.TablespaceMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object runs report runners as Callable objects of an ExecutorService. It also registers the table names of
 * deployed report runners with their tablespaces and cleans up the tablespaces once all reports have run.
 */
public class ReportingProcess
  implements Callable<Object>
{
  private static final Logger logger = LoggerFactory.getLogger(ReportingProcess.class);

  /**
   * Filled by addReport and submitted as one batch by call(); it starts empty, so a process with
   * no runners does nothing.
   */
  private Collection<ReportRunner> reports;

  /**
   * Shared with the builder, which also initializes it; it is cleaned up in call(). It may be
   * null, and call() allows for that.
   */
  private TablespaceMap tablespaces;

  private ExecutorService executor;

  public ReportingProcess()
  {
    reports = new ArrayList<ReportRunner>();
  }

  public void setTablespaces(TablespaceMap tablespaces)
  {
    this.tablespaces = tablespaces;
  }

  public void setExecutor(ExecutorService executor)
  {
    this.executor = executor;
  }

  /**
   * Dereferences the tablespace map for any deployed runner with a non-null tablespace id, so
   * setTablespaces must come first. An id with no matching tablespace is skipped without error.
   */
  public void addReport(ReportRunner reportRunner)
  {
    reports.add(reportRunner);
    if (reportRunner instanceof DeployedReportRunner)
    {
      DeployedReportRunner deployedReportRunner = (DeployedReportRunner) reportRunner;
      String tablespaceId = deployedReportRunner.getTablespaceId();
      if (tablespaceId != null)
      {
        Tablespace ts = tablespaces.get(tablespaceId);
        if (ts != null) ts.addTablenames(deployedReportRunner.getTableNames());
      }
    }
  }

  @Override
  public Object call()
    throws Exception
  {
    // With no runners, nothing is submitted and the tablespaces are not cleaned up here.
    if (reports.size() > 0)
    {
      try
      {
        // invokeAll blocks until every runner has finished, whether it succeeded or failed. So by
        // the time the loop below runs, all futures are complete.
        List<Future<Object>> futures = executor.invokeAll(reports);
        // get() rethrows a runner's failure wrapped in an ExecutionException. The first failed
        // future in list order ends the loop.
        for (Future<Object> future : futures)
          future.get();
      }
      catch (Exception e)
      {
        logger.debug("Error running reports", e);
        throw e;
      }
      finally
      {
        if (tablespaces != null)
        {
          // Runs only after invokeAll has returned or thrown, so no runner is still using a
          // tablespace when cleanup starts.
          tablespaces.cleanupTablespaces();
        }
      }
    }
    return null;
  }
}
