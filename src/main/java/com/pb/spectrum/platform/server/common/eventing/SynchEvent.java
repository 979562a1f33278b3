/*
 * Abstract Event base with no members of its own, for concrete events to extend.
 */
package com.pb.spectrum.platform.server.common.eventing;

public abstract class SynchEvent implements Event
{
}
