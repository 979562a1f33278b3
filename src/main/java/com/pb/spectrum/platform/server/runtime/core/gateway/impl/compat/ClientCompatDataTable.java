package com.pb.spectrum.platform.server.runtime.core.gateway.impl.compat;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;

import java.util.Iterator;

/**
 * <p>The <code>ClientCompatDataTable</code> is a <code>DataTable</code> with a Status column whose iterator
 * returns <code>ClientCompatDataRow</code> copies of its rows, so that an empty Status field is reported as "S".</p>
 */
public class ClientCompatDataTable extends DataTable {
  
  public ClientCompatDataTable() {
    super();
    addColumn("Status");
  }
  
  @Override
  public Iterator iterator() {
    return new ClientCompatDataRowIterator(super.iterator());
  }
  
  /**
   * <p>An iterator that wraps each row in a <code>ClientCompatDataRow</code>.</p>
   */
  private class ClientCompatDataRowIterator implements Iterator {
    
    private Iterator iterator;
    
    /**
     * <p>Creates a <code>ClientCompatDataRowIterator</code>.</p>
     *
     * @param iterator an <code>Iterator</code> value
     */
    public ClientCompatDataRowIterator(Iterator iterator) {
      this.iterator = iterator;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public Object next() {
      DataRow dataRow = (DataRow)iterator.next();
      ClientCompatDataRow newRow = new ClientCompatDataRow(dataRow);
      return newRow;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
      iterator.remove();
    }
  }
}
