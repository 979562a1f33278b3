/*
 * Copies an existing DataRow so that reads of the Status column return "S" when the stored value
 * is null or empty, while other columns pass through unchanged. The constructor copies columns and
 * values, and recursively turns every child row into a new compatibility row, so the rule also
 * holds for nested rows. Both get(int) and getValues apply the conversion through convertStatus.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl.compat;

import com.g1.dcg.message.DataColumnList;
import com.g1.dcg.message.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A <code>DataRow</code> copy that reports an empty or missing Status value as "S".</p>
 */
public class ClientCompatDataRow extends DataRow {
  
  /**
   * Position of the Status column, looked up once at construction; getValues uses it only when it
   * lies within the value array.
   */
  private int statusIndex;

  /**
   * <p>Creates a <code>ClientCompatDataRow</code>.</p>
   *
   * @param dataRow a <code>DataRow</code> value
   */
  @SuppressWarnings("unchecked")
  public ClientCompatDataRow(DataRow dataRow) {
    super(new DataColumnList(dataRow.getColumns()));
    setValues(dataRow.getValues());
    for (final Object key : dataRow.listChildNames()) {
      String childName = (String) key;
      List children = dataRow.getChildren(childName);
      List newChildren = new ArrayList();
      for (final Object child : children) {
        DataRow childRow = (DataRow)child;
        DataRow newChildRow = new ClientCompatDataRow(childRow);
        newChildren.add(newChildRow);
      }
      setChildren(childName, newChildren);
    }
    statusIndex = dataRow.getColumnIndex("Status");
  }

  /* (non-Javadoc)
   * @see com.g1.dcg.message.DataRow#get(int)
   */
  @Override
  public String get(int index) {
    String value = super.get(index); 
    if (index == statusIndex) {
      return convertStatus(value);
    }
    return value;
  }
  
  /* (non-Javadoc)
   * @see com.g1.dcg.message.DataRow#getValues()
   */
  @Override
  public String[] getValues() {
    String[] values = super.getValues();
    if (statusIndex >= 0 && statusIndex < values.length) {
      // Writes into the array that super returned; for example, {"A", ""} with Status at index 1
      // comes back as {"A", "S"}.
      values[statusIndex] = convertStatus(values[statusIndex]);
    }
    return values;
  }
  
  private String convertStatus(String value) {
    if (value == null || value.equals("")) {
      return "S";
    }
    return value;
  }
}
