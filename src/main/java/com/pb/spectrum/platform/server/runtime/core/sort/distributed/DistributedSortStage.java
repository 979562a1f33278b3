/*
 * Dataflow stage that sorts the rows from input port 0 on one column using several sorters and
 * writes them to output port 0. It parses the column name, sorter count and main node multiplier
 * from the stage options and hands the input port to the SortDistributorManager under a fresh id.
 * It then blocks on the returned future and streams the resulting iterator to the output, counting
 * rows. The manager must be set through the setter before execute runs, and close is called with
 * the same id on every exit path.
 */
package com.pb.spectrum.platform.server.runtime.core.sort.distributed;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.TrimType;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DataflowStage(
		name = "distributedSortStage",
		remotable = false,
		allowDynamicInputPorts = false,
		allowDynamicOutputPorts = false,
		isPalette = true,
		isPassthrough = false,
		isService = false,
		isReportable = false
)
public class DistributedSortStage implements Stage
{

    private final static Logger logger = LoggerFactory.getLogger(DistributedSortStage.class);

    private SortDistributorManager sortDistributorManager;

    public void setSortDistributorManager(SortDistributorManager sortManager) {
    	sortDistributorManager = sortManager;
    }

    @Override
    public void execute(StageContext context) throws StageException {
    	ServerInputPort inputPort = (ServerInputPort)context.getInputPort(0);
    	ServerOutputPort outputPort = (ServerOutputPort)context.getOutputPort(0);
    	String sortColumnName = (String)context.getOptions().get("SortColumnName");
    	// Options arrive as strings, so a missing or non-numeric NumberOfSorters or
    	// MainNodeMultiplier fails here, before any sort starts.
    	int numSorters = Integer.valueOf((String)context.getOptions().get("NumberOfSorters"));
    	double mainNodeMultiplier = Double.valueOf((String)context.getOptions().get("MainNodeMultiplier"));
    	List<SortColumn> sortColumns = new ArrayList<>();
    	sortColumns.add(new SortColumn(sortColumnName, 1, 0, TrimType.NONE));
        String id = UUID.randomUUID().toString();

        try
        {
        	long start = System.currentTimeMillis();
        	Future<Iterator<DataMap>> future = sortDistributorManager.sort(id, inputPort, sortColumns, numSorters, mainNodeMultiplier);
        	// Blocks until the sort result is ready, so the logged time covers sorting only, not
        	// writing the rows.
        	Iterator<DataMap> iter = future.get();
        	long end = System.currentTimeMillis();
        	long numRecords = 0;
        	while (iter.hasNext()) {
        		outputPort.write(iter.next());
        		++numRecords;
        	}
	        logger.info("Sorted {} records with {} sorters in {}ms", numRecords, numSorters, end - start);
        }
        catch (DistributedSortException e)
        {
             throw new StageException(e);
        }
        catch (InterruptedException e)
        {
        	// Catching the exception cleared the interrupt flag; setting it again lets callers
        	// still see the interruption.
        	Thread.currentThread().interrupt();
        	// TODO: figure out what to do on interruption
        	return;
        }
        catch (ExecutionException e)
        {
        	// Rethrows the sort task's own failure rather than the ExecutionException wrapper
        	// around it.
        	throw new StageException(e.getCause());
        }
        finally
        {
        	// Runs on success and after every exception, so the manager can drop whatever it keeps
        	// for this id.
        	sortDistributorManager.close(id);
        }

    }


	public void complete(String sortId)
	{
		// nothing to do
	}
}
