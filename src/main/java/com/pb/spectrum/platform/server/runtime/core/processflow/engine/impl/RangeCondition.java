package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.Condition;

/**
 * A condition for evaluating value within a range.
 */
public class RangeCondition implements Condition {

  // The string used to separate the min and max of a range.
  public static final String RANGE_SEPARATOR = "..";
  
  private String conditionString;
  private Long min;
  private Long max;

  /**
   * Constructor taking a string for the range.
   * 
   * @param rangeStr
   */
  public RangeCondition(String rangeStr) {
    if (rangeStr == null) {
      throw new IllegalArgumentException("Invalid range " + rangeStr);
    }
    this.conditionString = rangeStr.trim();
    // If the range string does not contain the range separator, throw a fit.
    int sepPos = conditionString.indexOf(RANGE_SEPARATOR);
    if (sepPos == -1) {
      throw new IllegalArgumentException("Invalid range " + rangeStr);
    }
    // Parse the min, if it exists.
    if (sepPos > 0) {
      this.min = parseValue(0, sepPos, this.conditionString);
    }
    // Parse the max, if it exists.
    if (sepPos + RANGE_SEPARATOR.length() < this.conditionString.length()) {
      this.max = parseValue(sepPos + RANGE_SEPARATOR.length(), 
                            this.conditionString.length(), 
                            this.conditionString);
    }
  }

  /**
   * Parse a value from a string.
   * 
   * @param start   The start position
   * @param end     The end position
   * @param str     The string
   * 
   * @return The Long value.
   */
  private Long parseValue(final int start, final int end, final String str) {
    final String valueStr = str.substring(start, end);
    return Long.valueOf(valueStr);
  }

  public boolean evaluate(final long value) {
    boolean inRange = true;
    if (this.min != null) {
      inRange = min.compareTo(value) <= 0;
    }
    if (inRange  &&  this.max != null) {
      inRange = this.max.compareTo(value) >= 0;
    }
    return inRange;
  }

  public String toString() {
    return "RangeCondition=" + this.conditionString 
            + " Min=" + this.min 
            + " Max=" + this.max;
  }
  

}
