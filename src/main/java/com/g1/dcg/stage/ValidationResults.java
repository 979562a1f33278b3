/*
 * Collects error strings in insertion order; a result counts as a success exactly when no error
 * was added.
 */
package com.g1.dcg.stage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValidationResults implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<String> errors = new ArrayList<String>();

	public void addError(String error)
	{
		errors.add(error);
	}

	public void mergeResults(ValidationResults results)
	{
		// Skipping self keeps a merge into itself from doubling every error.
		if (results != null && results != this)
		{
			errors.addAll(results.errors);
		}
	}

	public boolean isSuccess()
	{
		return errors.isEmpty();
	}

	public String[] getErrors()
	{
		return errors.toArray(new String[0]);
	}

	public void setErrors(String[] errors)
	{
		// Replaces all errors; a null array just clears them.
		this.errors.clear();
		if (errors != null)
		{
			this.errors.addAll(Arrays.asList(errors));
		}
	}
}
