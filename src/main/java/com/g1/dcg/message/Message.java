/*
 * Mutable message holder: insertion-ordered context and option maps exposed live, a data table
 * that is never null, and an error string.
 */
package com.g1.dcg.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A gateway message: context values (such as the service name), options, a table of rows and an error.
 */
public class Message
{
	private final Map<String, String> context = new LinkedHashMap<String, String>();
	private final Map<String, String> options = new LinkedHashMap<String, String>();
	private DataTable dataTable = new DataTable();
	private String error;

	public void putContext(String name, String value)
	{
		context.put(name, value);
	}

	public String getContext(String name)
	{
		return context.get(name);
	}

	/**
	 * The live map: changes made through it are changes to the message.
	 */
	public Map<String, String> getContext()
	{
		return context;
	}

	public void putOption(String name, String value)
	{
		options.put(name, value);
	}

	public String getOption(String name)
	{
		return options.get(name);
	}

	public Map<String, String> getOptions()
	{
		return options;
	}

	public DataTable getDataTable()
	{
		return dataTable;
	}

	public void setDataTable(DataTable dataTable)
	{
		// Null is replaced by an empty table, so getDataTable always returns one.
		this.dataTable = dataTable != null ? dataTable : new DataTable();
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}
}
