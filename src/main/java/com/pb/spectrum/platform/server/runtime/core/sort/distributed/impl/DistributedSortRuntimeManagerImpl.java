/*
 * Runs the sorter side of a distributed sort on this cluster node. initialize stores this node's
 * id. startSort compares that id with the request's server id to decide how many sorters to run
 * here. When that count is positive, it submits a SortExecutor to a cached thread pool and records
 * the future under the sort id. close removes that record and cancels the task, interrupting it if
 * it is running.
 */
package com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.runtime.api.sort.distributed.DistributedSortRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.sort.distributed.SortRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.SerializerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DistributedSortRuntimeManagerImpl implements DistributedSortRuntimePublisher {

	private Map<String, SorterStatus> activeSorts = new HashMap<>();
	private RowSorterFactory rowSorterFactory;
	private SerializerFactory serializerFactory;
	private SecurityHelper securityHelper;
	private ClusterNodeManager clusterNodeManager;
	private String serverId;

	private ExecutorService executor = Executors.newCachedThreadPool();

	public void setRowSorterFactory(RowSorterFactory rowSorterFactory) {
		this.rowSorterFactory = rowSorterFactory;
	}

	public void setSecurityHelper(SecurityHelper securityHelper) {
		this.securityHelper = securityHelper;
	}

	public void setSerializerFactory(SerializerFactory serializerFactory) {
		this.serializerFactory = serializerFactory;
	}

	public void setClusterNodeManager(ClusterNodeManager clusterNodeManager) {
		this.clusterNodeManager = clusterNodeManager;
	}

	/**
	 * Must run after setClusterNodeManager and before startSort, since startSort calls equals on
	 * serverId.
	 */
	public void initialize() {
		this.serverId = clusterNodeManager.getClusterNode().getId();
	}

	@Override
	public void startSort(SortRequest sortRequest)
	{
    	// For example, a request for 4 sorters with multiplier 0.5 gives 2 on the node whose id
    	// matches the request's server id and 4 on every other node.
    	int numberOfSorters = DistributedSortUtil.getNumberOfSorters(
    			sortRequest.getNumSorters(), sortRequest.getMainNodeMultiplier(),
    			serverId.equals(sortRequest.getServerId()));

    	// A zero count, possible only on the matching node with a negative multiplier, leaves no
    	// entry, so close for that id does nothing.
    	if (numberOfSorters > 0) {
			SortExecutor sortExecutor = new SortExecutor(sortRequest.getId(),
					sortRequest.getRequestUrl(), sortRequest.getResponseUrl(),
					sortRequest.getSortColumns(),
					numberOfSorters,
					rowSorterFactory,
					securityHelper,
					serializerFactory);
			Future future = executor.submit(sortExecutor);

			activeSorts.put(sortRequest.getId(), new SorterStatus(future, sortExecutor));
    	}
	}

	public void close(String sortId) {
		SorterStatus status = activeSorts.remove(sortId);
		if (status != null) {
			status.close();
		}
	}

	private class SorterStatus {
		private SortExecutor sortExecutor;
		private Future<Long> future;

		SorterStatus(Future<Long> future, SortExecutor sortExecutor) {
			this.future = future;
			this.sortExecutor = sortExecutor;
		}

		void close() {
			future.cancel(true);
		}
	}
}
