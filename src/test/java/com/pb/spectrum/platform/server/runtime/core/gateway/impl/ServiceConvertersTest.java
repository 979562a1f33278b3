/*
 * Checks ServiceResponseConverter and ServiceRequestConverter on in-memory DataMaps built by the
 * map helper. The first test shows that a Status which is absent or empty reads "S" only when the
 * boolean argument is true, including in child rows. The second test sends a request through both
 * conversions and back, checking that the service name, options and nested list rows survive. It
 * also checks that an Integer value, or a Date inside a child row, raises
 * IllegalArgumentException.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMap;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The gateway's conversions between messages and service requests/responses: an empty Status reads "S" for
 * clients that ask for it (child rows too), nested lists become child rows, other value types are refused.
 */
class ServiceConvertersTest
{
	@Test
	void anEmptyStatusReadsSOnlyWhenConversionIsAsked()
	{
		ServiceResponse response = new ServiceResponse();
		response.addDataMap(map("name", "ada"));
		response.addDataMap(map("name", "bob", "Status", "F"));
		// The third row has an empty Status and a child list "lines" whose one row also has an
		// empty Status, to cover child rows.
		response.addDataMap(map("name", "cy", "Status", "", "lines", new ArrayList<>(Arrays.asList(map("Status", "")))));

		List<String> statuses = new ArrayList<>();
		DataRow last = null;
		for (DataRow row : ServiceResponseConverter.convert(response, true).getDataTable())
		{
			statuses.add(row.get("Status"));
			last = row;
		}
		// The first row, with no Status at all, also reads "S"; "F" is kept as given.
		assertEquals(Arrays.asList("S", "F", "S"), statuses);
		assertEquals("S", last.getChildren("lines").get(0).get("Status"));

		// With false, the first row's absent Status stays absent.
		assertNull(ServiceResponseConverter.convert(response, false).getDataTable().getRows().get(0).get("Status"));
	}

	@Test
	void nestedListsRoundTripAsChildRowsAndOtherValueTypesAreRefused()
	{
		ServiceRequest request = new ServiceRequest();
		request.setServiceName("Upper");
		request.setOption("Upper.field", "name");
		request.setDataMaps(new ArrayList<>(Arrays.asList(map("name", "ada", "lines", new ArrayList<>(Arrays.asList(map("n", "1")))))));

		// Converting to the message form and back must give equal name, options and nested rows.
		ServiceRequest back = ServiceRequestConverter.convert(ServiceRequestConverter.convert(request));
		assertEquals("Upper", back.getServiceName());
		assertEquals("name", back.getOptions().get("Upper.field"));
		// The nested list comes back as a List of DataMap rows.
		assertEquals("1", ((DataMap) ((List<?>) back.getDataMaps().get(0).get("lines")).get(0)).get("n"));

		request.setDataMaps(new ArrayList<>(Arrays.asList(map("count", 3))));
		// The Integer 3 is neither text nor a list of rows, so the request conversion refuses it.
		assertThrows(IllegalArgumentException.class, () -> ServiceRequestConverter.convert(request));
		ServiceResponse response = new ServiceResponse();
		response.addDataMap(map("lines", new ArrayList<>(Arrays.asList(map("when", new java.util.Date())))));
		// The refusal also reaches values inside child rows, here a Date in "lines".
		assertThrows(IllegalArgumentException.class, () -> ServiceResponseConverter.convert(response, false));
	}

	/**
	 * Takes alternating key and value arguments; each key must be a String, and an odd count runs
	 * past the end of the array.
	 */
	private static DataMap map(Object... pairs)
	{
		DataMap map = new DefaultDataMap();
		for (int i = 0; i < pairs.length; i += 2)
		{
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
