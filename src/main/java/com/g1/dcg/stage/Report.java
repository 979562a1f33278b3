/*
 * Stores a row or a map under a table name and tells whether that table is active.
 */
package com.g1.dcg.stage;

import com.g1.dcg.message.DataRow;

import java.util.Map;

public interface Report
{
	boolean isTableActive(String tablename);

	void storeData(String tablename, DataRow data);

	void storeData(String tablename, Map data);
}
