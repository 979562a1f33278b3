package com.pb.spectrum.platform.server.runtime.core.convert;

import com.g1.dcg.stage.type.ConversionManager;
import com.pb.spectrum.platform.server.common.types.TypeConverterFactoryManager;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimePublisher;

/**
 * Manages access to conversion implementations.
 *
 *<p>
 *<b>Description:</b>
 *<br>Any implementation of this interface should provide read access to both {@link TypeConverter}'s
 * and {@link TypeConverterFactory}'s.</p>
 *
 */
public interface ConversionRuntimeManager extends TypeConverterFactoryManager, ConversionRuntimePublisher, ConversionManager {
}
