package com.pb.spectrum.platform.server.runtime.core.sort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A "List" of columns used for column sorting resolution.<br/>
 * Use the internal "Set" internal field to determine uniqueness.
 *
 */
public class ColumnList extends ArrayList<String> {

	private Set<String> columnSet;

	public ColumnList() {
		super();
		columnSet = new HashSet<String>();
	}

	@Override
	public boolean add(String o) {
		if (columnSet.contains(o)) {
			return false;
		}
		columnSet.add(o);
		return super.add(o);
	}
}
