package com.pb.spectrum.platform.server.runtime.core.convert.impl;

import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.locale.LocaleUtil;
import com.pb.spectrum.platform.server.common.types.TypeConverterFactoryManager;
import com.pb.spectrum.platform.server.common.types.impl.PassthroughTypeConverter;
import com.pb.spectrum.platform.server.config.api.GlobalSystemOptions;
import com.pb.spectrum.platform.server.config.api.convert.ConversionConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Manages access to conversion implementations.
 *
 */
public class ConversionRuntimeManagerImpl implements ConversionRuntimeManager {

    private PassthroughTypeConverter passthroughConverter = new PassthroughTypeConverter();
    private ConversionConfiguration conversionConfiguration;
    private ConversionConfigurationProvider conversionConfigurationProvider;
    private TypeConverterFactoryManager typeConverterFactoryManager;
    private TypeRuntimeManager typeRuntimeManager;
    private GlobalSystemOptions globalSystemOptions;

    public void setTypeConverterFactoryManager(TypeConverterFactoryManager typeConverterFactoryManager) {
        this.typeConverterFactoryManager = typeConverterFactoryManager;
    }

    public void setConversionConfigurationProvider(ConversionConfigurationProvider configProvider) {
        conversionConfigurationProvider = configProvider;
    }

    public void setTypeRuntimeManager(TypeRuntimeManager typeRuntimeManager) {
        this.typeRuntimeManager = typeRuntimeManager;
    }

    public void setGlobalSystemOptions(GlobalSystemOptions globalSystemOptions) {
        this.globalSystemOptions = globalSystemOptions;
    }

    public void start() {
        // Nothing to do
    }

    public void stop() {
        // Nothing to do
    }

    /**
     * Sets the conversion configuration.
     */
    public synchronized void setConversionConfiguration(ConversionConfiguration configuration) {
        conversionConfiguration = configuration;
    }

    /**
     * Gets the conversion configuration with the most recent applied configuration, if none was set, this method will
     * leverage the conversion configuration provider.
     */
    @Override
    public synchronized ConversionConfiguration getConversionConfiguration() {
        if (conversionConfiguration == null) {
            conversionConfiguration = conversionConfigurationProvider.getConversionConfiguration();
        }
        return conversionConfiguration;
    }

    /**
     * Registers the {@link TypeConverterFactory} with the underlying registration mechanism.
     */
    @Override
    public void register(TypeConverterFactory typeConverterFactory) {
        typeConverterFactoryManager.register(typeConverterFactory);
    }

    /**
     * Unregisters the {@link TypeConverterFactory} with the underlying registration mechanism.
     */
    @Override
    public void unregister(TypeConverterFactory typeConverterFactory) {
        typeConverterFactoryManager.unregister(typeConverterFactory);
    }

    /**
     * Returns a <code>true</code> value if there is a {@link TypeConverter} available that can be used to
     * convert from the {@param fromType} to the {@param toType} otherwise it returns a <code>false</code> value.
     *
     * @param fromType the class of the from type
     * @param toType the class of the to type
     * @throws TypeConverterException something bad happened
     */
    @Override
    public boolean canConvert(Class fromType, Class toType) throws TypeConverterException {
        if (fromType == null || toType == null) {
            throw new IllegalArgumentException("fromType class and toType class cannot be null");
        }
        return fromType.equals(toType) || typeConverterFactoryManager.canConvert(fromType, toType);
    }

    /**
     * Creates with default options an instance of {@link TypeConverter} capable of converting data from the
     * fromType to the toType. Return a pass through implementation of {@link TypeConverter} if they are the same.
     *
     * @param fromTypeClass the conversion source type
     * @param toTypeClass the conversion destination type
     * @throws com.g1.dcg.stage.type.TypeConverterException error creating converter
     */
    @Override
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException {
        return create(fromTypeClass, toTypeClass, null, null, null, null);
    }

    /**
     * Creates and instance of {@link TypeConverter} capable of converting data from the
     * fromType to the toType. Return a pass through implementation of {@link TypeConverter} if they are the same or
     * throws a converter exception when the type cannot be converted.
     *
     * @param fromTypeClass the conversion source type
     * @param toTypeClass the conversion destination type
     * @param action
     * @param locale
     * @param defaultValue
     * @param options
     * @throws com.g1.dcg.stage.type.TypeConverterException error creating converter
     */
    @Override
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass,
                                FailedTransformationAction action, Locale locale, String defaultValue, Map<String, Serializable> options) throws TypeConverterException {

        if (fromTypeClass == null || toTypeClass == null) {
            throw new TypeConverterException("Unable to find type converter from type [" + fromTypeClass + "] to [" + toTypeClass + "]");
        }

        if (fromTypeClass.equals(toTypeClass)) {
            return passthroughConverter;
        }

        Map<String, Serializable> mergedOptions = globalSystemOptions.getSystemOptions();
        if (options != null) {
            mergedOptions.putAll(options);
        }

        if (action == null) {
            String actionValue = (String) mergedOptions.get("type_converter.default.action");
            action = actionValue != null ? FailedTransformationAction.valueOf(actionValue) : FailedTransformationAction.FailDataflow;
        }

        if (locale == null) {
            String localeStr = (String) mergedOptions.get("type_converter.default.locale");
            locale = LocaleUtil.parse(localeStr);
        }

        if (defaultValue == null && action.equals(FailedTransformationAction.UseDefaultValue)) {
            String toTypeName = typeRuntimeManager.getTypeName(toTypeClass);
            String defaultValueKey = "type_converter." + toTypeName + ".default.value";
            defaultValue = (String) mergedOptions.get(defaultValueKey);
        }

        // check to see if the default pattern is set in the options, system options,
        // or defined in the type definition.
        checkDefaultStringConversionPattern(fromTypeClass, toTypeClass, mergedOptions);

        return typeConverterFactoryManager.create(fromTypeClass, toTypeClass, action, locale, defaultValue, mergedOptions);

    }

    /**
     * Checks to see if a pattern is specified to convert from a java.lang.String or to java.lang.String.
     * For example:  type_converter.pdat.pattern = day-of-year
     *   or          type_converter.datetime.pattern = my.cool.date.pattern
     * A pattern found in the system options or the type definition is put into the options.
     * @param options
     */
    private void checkDefaultStringConversionPattern(Class fromTypeClass, Class toTypeClass, Map<String, Serializable> options) throws TypeConverterException{
        String pattern = null;
        Class targetClass = null;
        if (fromTypeClass == null || toTypeClass == null) {
            return;
        }

        // Determine the non-String type when converting to or from a String
        if (fromTypeClass.equals(String.class) && !toTypeClass.equals(String.class)) {
            targetClass = toTypeClass;
        }
        if (!fromTypeClass.equals(String.class) && toTypeClass.equals(String.class)) {
            targetClass = fromTypeClass;
        }

        // return if it is not going to/from a string
        if (targetClass == null) {
            return;
        }

        // Check to see if a pattern is defined on the Options, system options, or type definition
        String targetClassName = targetClass.getSimpleName().toLowerCase();
        String targetClassKey = "type_converter." + targetClassName + ".pattern";
        pattern = (String)options.get(targetClassKey);
        if (pattern == null) {
            Map<String, Serializable> systemOptions = globalSystemOptions.getSystemOptions();
            if (systemOptions.containsKey(targetClassKey)){
                pattern = (String)systemOptions.get(targetClassKey);
                options.put(targetClassKey, pattern);
            }
        }
        if (pattern == null){
            // Check to see if it is defined in the type definition.
            TypeDefinition typeDefinition = null;
            try {
                typeDefinition = typeRuntimeManager.getTypeDefinition(targetClassName);
                if (typeDefinition != null && typeDefinition.getOptions() != null && typeDefinition.getOptions().containsKey("pattern")) {
                    pattern = (String)typeDefinition.getOptions().get("pattern");
                    options.put(targetClassKey, pattern);
                }
            }
            catch (TypeRuntimeException e) {
                throw new TypeConverterException(e);
            }
        }
    }

    /**
     * Converts the value to the toType.  If a converter exists in the system for the type of the value, and it can
     * convert to the toType, this method will do the conversion with the specified pattern and return the object.
     *
     * @param value the value to be converted.
     * @param toType the type to which to convert.
     * @param options
     * @return the converted object
     * @throws com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimeException runtime exception during conversion.
     */
    public Serializable convert(Serializable value, Class toType, Locale locale, String pattern, Map<String, Serializable> options) throws ConversionRuntimeException {
        assert value != null : "value cannot be null";
        assert pattern != null : "pattern cannot be null";
        try {

            Class<?> fromType = value.getClass();

            // make sure we can convert the object
            if (!canConvert(fromType, toType)) {
                throw new ConversionRuntimeException("Unable to convert value [" + value + "] to " + toType);
            }

            // put the pattern in the options, under the target type (read first, before any default of it)
            String toTypeName = typeRuntimeManager.getTypeName(toType);
            String key = "type_converter." + toTypeName + ".pattern";

            Map<String,Serializable> runtimeOptions = new HashMap<String,Serializable>(options);
            if (!pattern.isEmpty()) {
                runtimeOptions.put(key, pattern);
            }

            // create a type converter
            TypeConverter typeConverter = create(fromType,
                                                 toType,
                                                 FailedTransformationAction.FailDataflow,
                                                 locale,
                                                 "",
                                                 runtimeOptions);
            // convert the object
            return typeConverter.convert(value);

        } catch (TypeConverterException e) {
            throw new ConversionRuntimeException(e);
        }
    }
}
