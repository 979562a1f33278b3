package com.pb.spectrum.platform.server.common.deploy.car.stage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.ddlutils.DdlUtilsException;
import org.apache.ddlutils.io.DatabaseIO;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * The reporting tables of a module (its tables.xml, in the DdlUtils database format), or the part of them a stage
 * writes to.
 */
public class DataSchema implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Database database;

	/**
	 * Reads a DdlUtils database model.
	 */
	public DataSchema(InputStream in) throws IOException
	{
		try (InputStream input = in)
		{
			DatabaseIO io = new DatabaseIO();
			io.setValidateXml(false);
			this.database = io.read(new InputStreamReader(input, StandardCharsets.UTF_8));
		}
		catch (DdlUtilsException e)
		{
			throw new IOException("Unable to read the data schema", e);
		}
	}

	/**
	 * A copy of the schema.
	 */
	public DataSchema(DataSchema other)
	{
		this(copy(other.database));
	}

	private DataSchema(Database database)
	{
		this.database = database;
	}

	public Database getDatabase()
	{
		return database;
	}

	public void setName(String name)
	{
		database.setName(name);
	}

	/**
	 * @return a copy of the schema holding only the named tables (names compare ignoring case)
	 */
	public DataSchema newInstance(List<String> tablenames)
	{
		Database subset = copy(database);
		for (Table table : subset.getTables())
		{
			boolean wanted = false;
			for (String name : tablenames)
			{
				if (name != null && name.trim().equalsIgnoreCase(table.getName()))
				{
					wanted = true;
					break;
				}
			}
			if (!wanted)
			{
				subset.removeTable(table);
			}
		}
		return new DataSchema(subset);
	}

	/**
	 * @return a new schema with the tables of this one and those of the other that this one lacks
	 */
	public DataSchema merge(DataSchema other)
	{
		Database merged = copy(database);
		if (other != null)
		{
			for (Table table : other.database.getTables())
			{
				if (merged.findTable(table.getName(), false) == null)
				{
					try
					{
						merged.addTable((Table) table.clone());
					}
					catch (CloneNotSupportedException e)
					{
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return new DataSchema(merged);
	}

	private static Database copy(Database database)
	{
		try
		{
			return (Database) database.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
