package com.pb.spectrum.platform.server.common.types;

import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;

/**
 * A registry of type converter factories that acts as one factory.
 */
public interface TypeConverterFactoryManager extends TypeConverterFactory
{
	void register(TypeConverterFactory typeConverterFactory);

	void unregister(TypeConverterFactory typeConverterFactory);

	TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException;
}
