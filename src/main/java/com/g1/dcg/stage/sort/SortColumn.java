package com.g1.dcg.stage.sort;

import java.io.Serializable;

/**
 * A column to sort on. The order is positive for ascending and negative for descending; the type code is
 * 0 string, 1 int, 2 long, 3 float, 4 double, 5 boolean, 6 date, 7 datetime, 8 time, 9 big decimal.
 */
public class SortColumn implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final int order;
	private final int type;
	private final TrimType trim;
	private NullPrecedenceType nullPrecedence = NullPrecedenceType.DEFAULT;

	public SortColumn(String name, int order, int type, TrimType trim)
	{
		this.name = name;
		this.order = order;
		this.type = type;
		this.trim = trim != null ? trim : TrimType.NONE;
	}

	public String getName()
	{
		return name;
	}

	public int getOrder()
	{
		return order;
	}

	public int getType()
	{
		return type;
	}

	public TrimType getTrim()
	{
		return trim;
	}

	public NullPrecedenceType getNullPrecedence()
	{
		return nullPrecedence;
	}

	public void setNullPrecedence(NullPrecedenceType nullPrecedence)
	{
		this.nullPrecedence = nullPrecedence != null ? nullPrecedence : NullPrecedenceType.DEFAULT;
	}
}
