/*
 * Parses a condition string into one composite condition. The string is split on the delimiter,
 * which is a comma by default; each token containing ".." becomes a range condition and any other
 * token becomes a value condition. For example, "1, 3..5" yields ValueCondition("1") and
 * RangeCondition(" 3..5"), each holding the untrimmed token.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl.CompositeCondition;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl.RangeCondition;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl.ValueCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ConditionFactory {

	private static final String DEFAULT_DELIMITER = ",";

	private String delimiter;

	public ConditionFactory() {
		this(DEFAULT_DELIMITER);
	}

	public ConditionFactory(String delimiter) {
		setDelimiter(delimiter);
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public Condition create(String conditionString) {
		List conditions = new ArrayList();
		if (conditionString!=null) {
			String localStr = conditionString.trim();

			// StringTokenizer treats every character of the delimiter as a separator and never
			// returns empty tokens.
			StringTokenizer tokenizer = new StringTokenizer(localStr, this.delimiter, false);
			while(tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				// Tokens made only of whitespace are dropped, but kept tokens are passed on
				// untrimmed.
				if (token.trim().length()>0) {
					if (token.indexOf("..")!=-1) {
						conditions.add(new RangeCondition(token));
					} else {
						conditions.add(new ValueCondition(token));
					}
				}
			}
		}

		// Null or blank input gives a composite with no parts; how that evaluates is up to
		// CompositeCondition.
		return new CompositeCondition((Condition[])conditions.toArray(new Condition[conditions.size()]));
	}

}
