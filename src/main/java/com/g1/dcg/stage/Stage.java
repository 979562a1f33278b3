/*
 * Runs against a StageContext through execute, which can throw StageException.
 */
package com.g1.dcg.stage;

public interface Stage
{
	void execute(StageContext context) throws StageException;
}
