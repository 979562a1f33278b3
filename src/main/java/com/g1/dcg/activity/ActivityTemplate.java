/*
 * Activity life cycle methods: setup may reject with a ValidationException, and execute returns a
 * long.
 */
package com.g1.dcg.activity;

import com.g1.dcg.stage.ValidationException;

public interface ActivityTemplate
{
	void setup() throws ValidationException;

	long execute(ActivityContext ctx) throws ActivityException;

	void stop() throws ActivityException;

	void teardown();
}
