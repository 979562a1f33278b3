/*
 * Matches a count against one fixed number parsed from text; evaluate returns true only on exact
 * equality.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.Condition;

/**
 * A condition for evaluating count values.
 */
public class ValueCondition implements Condition {

  private Long value;
  private String conditionString;

  /**
   * Constructor taking a string for the value.
   * 
   * @param valueStr
   */
  public ValueCondition(String valueStr) {
    // Null is rejected here because trim below would otherwise fail with a less clear error.
    if (valueStr == null) {
      throw new IllegalArgumentException("Invalid value " + valueStr);
    }
    this.conditionString = valueStr.trim();
    // Whitespace is trimmed first, so " 5 " parses to 5 and evaluate(5) is true; non-numeric text
    // makes Long.valueOf throw NumberFormatException.
    this.value = Long.valueOf(this.conditionString);
  }

  public boolean evaluate(long value) {
    return this.value.longValue() == value;
  }

  public String toString() {
    return "ValueCondition=" + this.conditionString + " Value=" + this.value;
  }
  
}
