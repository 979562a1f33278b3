/*
 * Runs a replaceable list of checks in list order. Each call to validate starts from an empty
 * ValidationResults, so findings never carry over from one call to the next.
 */
package com.pb.spectrum.platform.server.common.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies every rule to an object and merges their results.
 */
public class Validator
{
	private List<ValidationRule> rules = new ArrayList<>();

	public void setRules(List<ValidationRule> rules)
	{
		// A null list becomes an empty one, so validate needs no null guard and then returns empty
		// results.
		this.rules = rules != null ? rules : new ArrayList<>();
	}

	public ValidationResults validate(Object object)
	{
		ValidationResults results = new ValidationResults();
		for (ValidationRule rule : rules)
		{
			results.mergeResults(rule.validate(object));
		}
		return results;
	}
}
