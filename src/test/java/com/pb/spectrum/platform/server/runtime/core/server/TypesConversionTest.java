/*
 * Starts a test server in a fresh temporary home with optional system options, then checks type
 * and conversion behaviour through the `typeRuntimeManager` and `conversionRuntimeManager` beans.
 * The first test converts between strings, integers and dates using explicit patterns and
 * configured defaults, and checks how failures surface. The second test registers and removes a
 * supertype, then checks that an existing subtype survives.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.type.FailDataMapException;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.convert.impl.ConversionRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.impl.TypeRuntimeManagerImpl;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

public class TypesConversionTest
{
	/**
	 * JUnit supplies a new temporary directory for each test, so each server start gets its own
	 * home.
	 */
	@TempDir
	Path home;

	@Test
	public void convertsBaseTypesAndReportsWhatItCannot() throws Exception
	{
		// system options from the settings: the type_converter.* defaults of conversions
		try (ConfigurableApplicationContext context = TestServer.start(home, "system.option.type_converter.date.pattern=dd/MM/yyyy",
				"system.option.type_converter.default.action=FailDataMap"))
		{
			TypeRuntimeManager types = context.getBean("typeRuntimeManager", TypeRuntimeManager.class);
			assertEquals(Date.class, types.getTypeClass("date"));
			ConversionRuntimeManagerImpl conversion = context.getBean("conversionRuntimeManager",
					ConversionRuntimeManagerImpl.class);

			// The leading space in " 42" is tolerated and the result is 42; the empty pattern
			// means no format is given for a plain integer.
			assertEquals(42, conversion.convert(" 42", Integer.class, Locale.US, "", Collections.emptyMap()));
			assertEquals(new Date(2024, 1, 31), conversion.convert("31 Jan 2024", Date.class, Locale.US, "dd MMM yyyy",
					Collections.emptyMap()));
			assertEquals("01/31/2024", conversion.convert(new Date(2024, 1, 31), String.class, Locale.US, "MM/dd/yyyy",
					Collections.emptyMap()));

			// With a null pattern and null action, the converter follows the options given at
			// startup. "14/07/2023" matches dd/MM/yyyy, while "2023-07-14" does not and raises
			// FailDataMapException, as default.action=FailDataMap asks.
			TypeConverter byDefaults = conversion.create(String.class, Date.class, null, Locale.US, null, Collections.emptyMap());
			assertEquals(new Date(2023, 7, 14), byDefaults.convert("14/07/2023"));
			assertThrows(FailDataMapException.class, () -> byDefaults.convert("2023-07-14"));

			// An unparseable number reaches the caller as ConversionRuntimeException, with the
			// converter's TypeConverterException kept as its cause.
			ConversionRuntimeException notANumber = assertThrows(ConversionRuntimeException.class,
					() -> conversion.convert("forty-two", Integer.class, Locale.US, "", Collections.emptyMap()));
			assertInstanceOf(TypeConverterException.class, notANumber.getCause());
			// The text matches the pattern's shape, but February 30 is not a real date, so
			// conversion still fails.
			assertThrows(ConversionRuntimeException.class,
					() -> conversion.convert("2024-02-30", Date.class, Locale.US, "yyyy-MM-dd", Collections.emptyMap()));
		}
	}

	@Test
	public void aSupertypeUnregisteredLeavesItsSubtypesRegistered() throws Exception
	{
		try (ConfigurableApplicationContext context = TestServer.start(home))
		{
			TypeRuntimeManagerImpl types = context.getBean("typeRuntimeManager", TypeRuntimeManagerImpl.class);
			// The empty HashMap gives the new type no extra properties.
			types.register(new TypeDefinition("number", Number.class, null, new HashMap<>()));
			types.unregister("number");
			assertTrue(types.getTypeDefinitions().stream().anyMatch(type -> type.getName().equals("integer")),
					"integer, a subtype of the removed number, is still in the hierarchy");
		}
	}
}
