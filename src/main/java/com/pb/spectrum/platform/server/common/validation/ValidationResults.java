/*
 * Collects validation error messages as plain strings. The typed forms are prefixed with the error
 * type and a bracketed location, and the results count as a success only while no error has been
 * added.
 */
package com.pb.spectrum.platform.server.common.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidationResults implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<String> errors = new ArrayList<>();

	public ValidationResults()
	{
	}

	public ValidationResults(ValidationErrorType type, String name, String message)
	{
		addError(type, name, message);
	}

	public void addError(String message)
	{
		errors.add(message);
	}

	public void addError(ValidationErrorType type, String name, String message)
	{
		errors.add(format(type, name, message));
	}

	public void mergeResults(ValidationResults results)
	{
		// Merging results into themselves is skipped, as it would double every error.
		if (results != null && results != this)
		{
			errors.addAll(results.errors);
		}
	}

	/**
	 * Adds the errors of a stage of a (sub)flow, each prefixed with where it was found.
	 */
	public void mergeResults(ValidationErrorType type, String label, String dataflowLabel, List<String> messages)
	{
		if (messages == null)
		{
			return;
		}
		// The location is dataflowLabel.label when both are set, else whichever is non-empty: Main
		// and Reader give Main.Reader, so the error reads Stage [Main.Reader]: message.
		String name = (dataflowLabel == null || dataflowLabel.isEmpty()) ? label
				: (label == null || label.isEmpty() ? dataflowLabel : dataflowLabel + "." + label);
		for (String message : messages)
		{
			errors.add(format(type, name, message));
		}
	}

	public boolean isSuccess()
	{
		return errors.isEmpty();
	}

	public List<String> getErrors()
	{
		// The live list, so changes made through it show in these results.
		return errors;
	}

	private static String format(ValidationErrorType type, String name, String message)
	{
		StringBuilder sb = new StringBuilder();
		if (type != null)
		{
			sb.append(type);
		}
		if (name != null && !name.isEmpty())
		{
			// A null type with name Reader gives [Reader]: message, and with neither type nor name
			// the message stands alone.
			sb.append(sb.length() > 0 ? " " : "").append('[').append(name).append(']');
		}
		if (sb.length() > 0)
		{
			sb.append(": ");
		}
		return sb.append(message).toString();
	}

	@Override
	public String toString()
	{
		return String.join(System.lineSeparator(), errors);
	}
}
