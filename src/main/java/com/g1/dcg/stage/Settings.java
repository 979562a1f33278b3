/*
 * Initializes from a settings string and returns validation results, or throws StageException.
 */
package com.g1.dcg.stage;

public interface Settings
{
	ValidationResults initialize(String settings) throws StageException;
}
