/*
 * A type with an initialize step that may throw any exception.
 */
package com.g1.dcg.stage;

public interface Initializable
{
	void initialize() throws Exception;
}
