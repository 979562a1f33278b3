/*
 * The two kinds of flow: a dataflow or a process flow.
 */
package com.pb.spectrum.platform.server.config.api.flow;

public enum EntityType
{
	Dataflow,
	ProcessFlow
}
