package com.pb.spectrum.platform.server.common.types.impl;

import com.g1.dcg.stage.type.TypeConverter;

import java.io.Serializable;

/**
 * Converts a value to its own type: returns it unchanged.
 */
public class PassthroughTypeConverter implements TypeConverter
{
	@Override
	public Serializable convert(Serializable value)
	{
		return value;
	}

	@Override
	public PassthroughTypeConverter clone() throws CloneNotSupportedException
	{
		return (PassthroughTypeConverter) super.clone();
	}
}
