package com.pb.spectrum.platform.server.runtime.core.convert.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.platform.server.config.api.GlobalSystemOptions;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.webservice.rest.impl.RESTAdapterRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

class ConversionRuntimeManagerImplTest
{
	@Test
	void convertsBaseTypesAndReportsWhatItCannot() throws Exception
	{
		try (GenericXmlApplicationContext context = new GenericXmlApplicationContext())
		{
			context.registerBean("globalSystemOptions", GlobalSystemOptions.class);
			context.registerBean("restAdapterRuntimeManager", RESTAdapterRuntimeManagerImpl.class);
			context.registerBean("jsonObjectMapper", ObjectMapper.class);
			context.registerBean("jsonDataBeanObjectMapper", ObjectMapper.class);
			context.load("classpath:spring/server-types.xml");
			context.refresh();

			TypeRuntimeManager types = context.getBean("typeRuntimeManager", TypeRuntimeManager.class);
			assertEquals(Date.class, types.getTypeClass("date"));
			ConversionRuntimeManagerImpl conversion = context.getBean("conversionRuntimeManager", ConversionRuntimeManagerImpl.class);

			assertEquals(42, conversion.convert(" 42", Integer.class, Locale.US, "", Collections.emptyMap()));
			assertEquals(new Date(2024, 1, 31), conversion.convert("31 Jan 2024", Date.class, Locale.US, "dd MMM yyyy",
					Collections.emptyMap()));
			assertEquals("01/31/2024", conversion.convert(new Date(2024, 1, 31), String.class, Locale.US, "MM/dd/yyyy",
					Collections.emptyMap()));

			ConversionRuntimeException notANumber = assertThrows(ConversionRuntimeException.class,
					() -> conversion.convert("forty-two", Integer.class, Locale.US, "", Collections.emptyMap()));
			assertInstanceOf(TypeConverterException.class, notANumber.getCause());
			assertThrows(ConversionRuntimeException.class,
					() -> conversion.convert("2024-02-30", Date.class, Locale.US, "yyyy-MM-dd", Collections.emptyMap()));
		}
	}
}
