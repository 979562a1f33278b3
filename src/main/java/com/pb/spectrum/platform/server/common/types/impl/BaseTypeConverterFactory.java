/*
 * Builds BaseTypeConverter instances for the pairs that canConvert accepts, fixing the failure
 * action, locale, pattern and converted default value at creation. Each conversion dispatches on
 * the declared source and target classes. A string source is parsed, a string target is formatted,
 * and a number target goes through toNumber; the rest are datetime splits or a date widened to a
 * datetime. Numbers mostly pass through BigDecimal so that range and fraction checks are exact,
 * and dates and times go through java.time types whenever a pattern is set. Any runtime failure
 * inside a conversion is turned into the configured failure action.
 */
package com.pb.spectrum.platform.server.common.types.impl;

import com.g1.dcg.stage.type.FailDataMapException;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Converts between the base types (spring/spectrum-types-base.xml): string to and from every base type, numbers to
 * numbers, and datetime to date or time (and date to datetime).
 *
 * <p>A string conversion honours a pattern (a DecimalFormat pattern for numbers, a DateTimeFormatter pattern for
 * date, time and datetime, read in the given locale). Callers name it by the target type (a field transformer and
 * ConversionRuntimeManagerImpl.convert, e.g. <code>type_converter.date.pattern</code> for a string to a date); the
 * defaults of system options and type definitions go under the non-string type. The target's key is read first,
 * then the source's. Without a pattern the plain Java forms are used (<code>12.5</code>, <code>2024-01-31</code>,
 * <code>13:45:00</code>, <code>2024-01-31 13:45:00</code>). A number converted to an integer or long loses its fraction; one out of the
 * target's range fails. A blank string converts to null.</p>
 *
 * <p>A value that cannot be converted is handled by the failed transformation action: FailDataflow throws
 * TypeConverterException, FailDataMap throws FailDataMapException, UseDefaultValue returns the default value
 * (converted from its string form).</p>
 */
public class BaseTypeConverterFactory implements TypeConverterFactory
{
	/**
	 * Filled in with a TYPE_NAMES value, so only the ten base types have pattern keys; the same
	 * names label the types in error messages.
	 */
	private static final String PATTERN_KEY = "type_converter.%s.pattern";

	private static final Map<Class<?>, String> TYPE_NAMES = new LinkedHashMap<>();

	/**
	 * The five numeric types; any pair of them converts, and membership sends a target through
	 * toNumber and a parsed string through number parsing.
	 */
	private static final Set<Class<?>> NUMBERS = new HashSet<>(Arrays.asList(Integer.class, Long.class, Float.class,
			Double.class, BigDecimal.class));

	static
	{
		TYPE_NAMES.put(String.class, "string");
		TYPE_NAMES.put(Integer.class, "integer");
		TYPE_NAMES.put(Long.class, "long");
		TYPE_NAMES.put(Float.class, "float");
		TYPE_NAMES.put(Double.class, "double");
		TYPE_NAMES.put(BigDecimal.class, "bigdecimal");
		TYPE_NAMES.put(Boolean.class, "boolean");
		TYPE_NAMES.put(Date.class, "date");
		TYPE_NAMES.put(Time.class, "time");
		TYPE_NAMES.put(DateTime.class, "datetime");
	}

	@Override
	public boolean canConvert(Class fromClass, Class toClass)
	{
		// Same-class pairs and any class outside TYPE_NAMES are refused, so Integer to Integer
		// gives false.
		if (fromClass == null || toClass == null || fromClass.equals(toClass) || !TYPE_NAMES.containsKey(fromClass)
				|| !TYPE_NAMES.containsKey(toClass))
		{
			return false;
		}
		// Only string pairs, number pairs and the three date and time moves pass, so Integer to
		// Boolean or Date to Time gives false.
		return fromClass == String.class || toClass == String.class
				|| (NUMBERS.contains(fromClass) && NUMBERS.contains(toClass))
				|| (fromClass == DateTime.class && (toClass == Date.class || toClass == Time.class))
				|| (fromClass == Date.class && toClass == DateTime.class);
	}

	@Override
	public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action,
			Locale locale, String defaultValue, Map<String, Serializable> options) throws TypeConverterException
	{
		// Checked first so that an unsupported pair fails here rather than inside convert.
		if (!canConvert(fromTypeClass, toTypeClass))
		{
			throw new TypeConverterException("Unable to find type converter from type [" + fromTypeClass + "] to ["
					+ toTypeClass + "]");
		}
		BaseTypeConverter converter = new BaseTypeConverter(fromTypeClass, toTypeClass,
				action != null ? action : FailedTransformationAction.FailDataflow,
				locale != null ? locale : Locale.getDefault(), patternOf(fromTypeClass, toTypeClass, options));
		// The default is converted once, with this converter's pattern and locale, so an
		// unparsable default makes create throw instead of failing later conversions. A null
		// default leaves defaultResult null, which convert then returns.
		if (converter.action == FailedTransformationAction.UseDefaultValue && defaultValue != null)
		{
			converter.defaultResult = converter.fromString(defaultValue, toTypeClass);
		}
		return converter;
	}

	private static String patternOf(Class<?> fromClass, Class<?> toClass, Map<String, Serializable> options)
	{
		// Only string conversions use a pattern; number-to-number and date and time pairs get null
		// and ignore any options.
		Class<?> other = fromClass == String.class ? toClass : toClass == String.class ? fromClass : null;
		if (other == null || options == null)
		{
			return null;
		}
		// For Date to String, type_converter.string.pattern is read first, then
		// type_converter.date.pattern; an empty value counts as absent.
		Serializable pattern = options.get(String.format(PATTERN_KEY, TYPE_NAMES.get(toClass)));
		if (pattern == null || pattern.toString().isEmpty())
		{
			pattern = options.get(String.format(PATTERN_KEY, TYPE_NAMES.get(fromClass)));
		}
		return pattern == null || pattern.toString().isEmpty() ? null : pattern.toString();
	}

	/**
	 * Converts values of one base type to another.
	 */
	static class BaseTypeConverter implements TypeConverter
	{
		private final Class<?> fromClass;
		private final Class<?> toClass;
		private final FailedTransformationAction action;
		private final Locale locale;
		private final String pattern;
		/**
		 * Set by the factory after construction; it is null when there is no default or the action
		 * is not UseDefaultValue.
		 */
		private Serializable defaultResult;

		BaseTypeConverter(Class<?> fromClass, Class<?> toClass, FailedTransformationAction action, Locale locale,
				String pattern)
		{
			this.fromClass = fromClass;
			this.toClass = toClass;
			this.action = action;
			this.locale = locale;
			this.pattern = pattern;
		}

		@Override
		public Serializable convert(Serializable value) throws TypeConverterException
		{
			// Null converts to null before any action applies, so it never triggers the failure
			// action.
			if (value == null)
			{
				return null;
			}
			try
			{
				// A value not of the declared source class fails with a ClassCastException, which
				// is caught below like any other runtime failure.
				if (fromClass == String.class)
				{
					return parse((String) value, toClass);
				}
				if (toClass == String.class)
				{
					return format(value);
				}
				if (NUMBERS.contains(toClass))
				{
					return toNumber((Number) value, toClass);
				}
				return toTemporal(value);
			}
			catch (RuntimeException e)
			{
				String message = "Unable to convert value [" + value + "] from type [" + TYPE_NAMES.get(fromClass)
						+ "] to type [" + TYPE_NAMES.get(toClass) + "]"
						+ (pattern != null ? " with pattern [" + pattern + "]" : "") + ": " + e.getMessage();
				switch (action)
				{
					case UseDefaultValue:
						return defaultResult;
					case FailDataMap:
						// initCause returns Throwable, so the cast restores the declared exception
						// type.
						throw (TypeConverterException) new FailDataMapException(message).initCause(e);
					default:
						// FailDataflow, and any action not named above, throws a plain
						// TypeConverterException.
						throw (TypeConverterException) new TypeConverterException(message).initCause(e);
				}
			}
		}

		/*
		 * Converts a default value given as a string.
		 */
		Serializable fromString(String text, Class<?> type) throws TypeConverterException
		{
			try
			{
				// A string default needs no parsing; for any other type, a blank default parses to
				// null.
				return type == String.class ? text : parse(text, type);
			}
			catch (RuntimeException e)
			{
				throw (TypeConverterException) new TypeConverterException("Invalid default value [" + text
						+ "] for type [" + TYPE_NAMES.get(type) + "]: " + e.getMessage()).initCause(e);
			}
		}

		private Serializable parse(String value, Class<?> type)
		{
			// Surrounding whitespace is ignored, so " 42 " parses as 42.
			String text = value.trim();
			if (text.isEmpty())
			{
				return null;
			}
			if (NUMBERS.contains(type))
			{
				// With a pattern, the number is read as a BigDecimal in the locale and then
				// narrowed by toNumber. Without one, the valueOf forms apply, so "12.5" to Integer
				// fails there too.
				return pattern != null ? toNumber(parseDecimal(text), type) : parseNumber(text, type);
			}
			if (type == Boolean.class)
			{
				// Only true or false, in any case, are accepted; "yes" or "1" fail rather than
				// becoming false, as Boolean.valueOf alone would make them.
				if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
				{
					return Boolean.valueOf(text);
				}
				throw new IllegalArgumentException("true or false expected");
			}
			if (pattern == null)
			{
				return type == Date.class ? Date.valueOf(text) : type == Time.class ? Time.valueOf(text)
						: DateTime.valueOf(text);
			}
			// The pattern decides which fields are present, so the date and time queries may each
			// return null.
			TemporalAccessor parsed = formatter().parse(text);
			LocalDate date = parsed.query(TemporalQueries.localDate());
			LocalTime time = parsed.query(TemporalQueries.localTime());
			if (type == Time.class)
			{
				if (time == null)
				{
					throw new IllegalArgumentException("the pattern has no time of day");
				}
				return toTime(time);
			}
			if (date == null)
			{
				throw new IllegalArgumentException("the pattern has no date");
			}
			// A datetime pattern with no time of day, such as dd/MM/yyyy reading 31/01/2024, gives
			// midnight of that day.
			return type == Date.class ? toDate(date) : new DateTime(toDate(date), toTime(time != null ? time
					: LocalTime.MIDNIGHT));
		}

		private Serializable parseNumber(String text, Class<?> type)
		{
			if (type == Integer.class)
			{
				return Integer.valueOf(text);
			}
			if (type == Long.class)
			{
				return Long.valueOf(text);
			}
			if (type == Float.class)
			{
				return Float.valueOf(text);
			}
			if (type == Double.class)
			{
				return Double.valueOf(text);
			}
			return new BigDecimal(text);
		}

		private BigDecimal parseDecimal(String text)
		{
			DecimalFormat decimalFormat = decimalFormat();
			// With BigDecimal parsing on, DecimalFormat returns a Double only for infinity and
			// NaN, which the instanceof check below rejects.
			decimalFormat.setParseBigDecimal(true);
			ParsePosition position = new ParsePosition(0);
			Number number = decimalFormat.parse(text, position);
			// The parse must consume the whole text, so "12abc" fails instead of giving 12.
			if (number == null || position.getIndex() != text.length())
			{
				throw new NumberFormatException("not a number in the pattern");
			}
			if (!(number instanceof BigDecimal))
			{
				throw new NumberFormatException("not a finite number");
			}
			BigDecimal decimal = (BigDecimal) number;
			// Whole-number check for integer and long targets: 12.00 strips to scale 0 and passes,
			// while 12.50 strips to 12.5 with scale 1 and fails. It reads the toClass field, which
			// equals the parsed type in both callers.
			if ((toClass == Integer.class || toClass == Long.class) && decimal.stripTrailingZeros().scale() > 0)
			{
				throw new NumberFormatException("not a whole number");
			}
			return decimal;
		}

		private String format(Serializable value)
		{
			if (value instanceof Number)
			{
				if (pattern != null)
				{
					// Locale symbols apply: pattern #,##0.00 with Locale.GERMANY formats 1234.5 as
					// 1.234,50.
					return decimalFormat().format(value);
				}
				// toPlainString avoids exponent form, so a BigDecimal of 1E+3 becomes 1000.
				return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
			}
			// Booleans, and every value when there is no pattern, use toString.
			if (pattern == null || value instanceof Boolean)
			{
				return value.toString();
			}
			if (value instanceof Date)
			{
				return formatter().format(toLocalDate((Date) value));
			}
			if (value instanceof Time)
			{
				return formatter().format(toLocalTime((Time) value));
			}
			return formatter().format(toLocalDateTime((DateTime) value));
		}

		private Serializable toNumber(Number value, Class<?> type)
		{
			if (type == Double.class && (value instanceof Float || value instanceof Double))
			{
				// Float to Double goes through the decimal string, so 0.1f becomes 0.1 and not
				// 0.10000000149011612.
				return value instanceof Float ? Double.valueOf(value.toString()) : value;
			}
			if (type == Float.class && value instanceof Double)
			{
				float result = value.floatValue();
				// Only a finite double too large for float fails: 1e39 throws, while an infinite
				// double gives an infinite float.
				if (Float.isInfinite(result) && !((Double) value).isInfinite())
				{
					throw new ArithmeticException("out of the range of float");
				}
				return result;
			}
			// Every other case goes through BigDecimal; a NaN or infinite float or double throws
			// NumberFormatException here, which convert hands to the failure action.
			BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
			if (type == Integer.class)
			{
				// Truncates toward zero, then fails outside the int range: 12.9 gives 12, -12.9
				// gives -12, and 3000000000 throws ArithmeticException.
				return decimal.setScale(0, RoundingMode.DOWN).intValueExact();
			}
			if (type == Long.class)
			{
				return decimal.setScale(0, RoundingMode.DOWN).longValueExact();
			}
			if (type == Float.class)
			{
				// floatValue gives infinity on overflow, which is reported as out of range; tiny
				// values round to zero without error.
				float result = decimal.floatValue();
				if (Float.isInfinite(result))
				{
					throw new ArithmeticException("out of the range of float");
				}
				return result;
			}
			if (type == Double.class)
			{
				double result = decimal.doubleValue();
				if (Double.isInfinite(result))
				{
					throw new ArithmeticException("out of the range of double");
				}
				return result;
			}
			return decimal;
		}

		private Serializable toTemporal(Serializable value)
		{
			if (value instanceof Date)
			{
				// new Time(0L) is what toTime returns for LocalTime.MIDNIGHT, so this matches a
				// datetime parsed with a date-only pattern.
				return new DateTime((Date) value, new Time(0L));
			}
			LocalDateTime dateTime = toLocalDateTime((DateTime) value);
			// For a datetime source, the target class decides which half is kept.
			return toClass == Date.class ? toDate(dateTime.toLocalDate()) : toTime(dateTime.toLocalTime());
		}

		private DecimalFormat decimalFormat()
		{
			// A fresh instance on each call, because parseDecimal switches on BigDecimal parsing
			// and DecimalFormat keeps that setting; the symbols follow the converter's locale.
			return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
		}

		private DateTimeFormatter formatter()
		{
			// STRICT rejects impossible dates such as 2024-02-30. It also needs an era to resolve
			// year-of-era (yyyy), so ERA defaults to 1 (CE); without that, a yyyy-MM-dd pattern
			// would yield no date. Case-insensitive parsing lets JAN match MMM.
			return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern)
					.parseDefaulting(ChronoField.ERA, 1).toFormatter(locale).withResolverStyle(ResolverStyle.STRICT);
		}

		private static Date toDate(LocalDate date)
		{
			return new Date(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
		}

		private static Time toTime(LocalTime time)
		{
			// Sub-millisecond digits are dropped: 13:45:00.123456 passes 49500123.
			return new Time(time.toNanoOfDay() / 1000000L);
		}

		private static LocalDate toLocalDate(Date date)
		{
			return LocalDate.of(date.getYear(), date.getMonth(), date.getDay());
		}

		private static LocalTime toLocalTime(Time time)
		{
			// Reverses toTime at millisecond precision.
			return LocalTime.ofNanoOfDay(time.getMillisOfDay() * 1000000L);
		}

		private static LocalDateTime toLocalDateTime(DateTime dateTime)
		{
			// floorMod keeps the millisecond part within 0..999 even for a negative total: -1500
			// gives 500, not -500, which LocalDateTime.of would reject.
			int millis = (int) Math.floorMod(dateTime.getTimeInMilliSeconds(), 1000L);
			return LocalDateTime.of(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), dateTime.getHour(),
					dateTime.getMinute(), dateTime.getSeconds(), millis * 1000000);
		}

		@Override
		public BaseTypeConverter clone() throws CloneNotSupportedException
		{
			// Field-by-field copy by Object.clone; the copy shares defaultResult.
			return (BaseTypeConverter) super.clone();
		}
	}
}
