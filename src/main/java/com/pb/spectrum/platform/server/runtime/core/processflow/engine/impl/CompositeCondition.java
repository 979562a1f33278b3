package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.Condition;

/**
 * A condition made up of several child conditions.
 */
public class CompositeCondition implements Condition {

  private Condition[] conditions;
  
  
  /**
   * Constructor.
   * 
   * @param conditions    An array of conditions.
   */
  public CompositeCondition(Condition[] conditions) {
    this.conditions = conditions;
  }
  
  
  /**
   * ORs together the results from evaluating the child conditions.  Returns
   * TRUE at the first condition to evaluate to TRUE. If the conditions array is null,
   * returns TRUE.
   */
  public boolean evaluate(long value) {
    // If any conditions evaluate to TRUE, return TRUE.
    boolean satisfied = false;
    if (this.conditions == null) {
      satisfied = true;
    } else {
      for (int x = 0; x < this.conditions.length  &&  !satisfied; x++) {
        satisfied |= this.conditions[x].evaluate(value);
      }
    }
    return satisfied;
  }
  
  
  /**
   * toString method.
   * 
   * @return The child conditions, separated by commas.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    if (this.conditions != null) {
      for (int x = 0; x < this.conditions.length; x++) {
        if (x > 0)
          buffer.append(",");
        buffer.append(this.conditions[x].toString());
      }
    }
    return buffer.toString();
  }
    

}
