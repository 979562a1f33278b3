/*
 * Lets a caller fail a job by giving the reason as text.
 */
package com.g1.dcg.stage;

public interface Job
{
	void fail(String reason);
}
