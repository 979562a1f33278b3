/*
 * Starts a distributed sort described by a SortRequest.
 */
package com.pb.spectrum.platform.server.runtime.api.sort.distributed;

public interface DistributedSortRuntimePublisher
{
	void startSort(SortRequest sortRequest);
}
