/*
 * Translates between ServiceResponse and Message in both directions, carrying the service name,
 * the error, context entries and data rows. Going to a response, the service.name context entry
 * becomes the service name and is left out of the response context. Going to a message, the caller
 * can ask for a ClientCompatDataTable in place of the default table before any rows are added.
 * Each data map then becomes one row, with string values as fields and lists of DataMap as
 * recursively converted child rows. Nulls are skipped, and other types are rejected with
 * IllegalArgumentException.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DataMapUtil;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.gateway.impl.compat.ClientCompatDataTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A converter for converting between message objects and response objects.
 */
public class ServiceResponseConverter {

  /**
   * Convert a message object to a response object.
   * 
   * @param message
   *          the message object
   * 
   * @return the response object
   */
  public static ServiceResponse convert(Message message) {
    ServiceResponse response = new ServiceResponse();
    response.setServiceName(message.getContext("service.name"));
    response.setError(message.getError());

    Map<String, String> context = message.getContext();
    for (String key : context.keySet()) {
      // Skipping the key keeps the name from appearing twice; convert(ServiceResponse, boolean)
      // puts it back into the context.
      if (!key.equals("service.name")) {
        response.setContext(key, context.get(key));
      }
    }

    List<DataRow> dataRows = message.getDataTable().getRows();
    response.setDataMaps(DataMapUtil.createMaps(dataRows));

    return response;
  }

  /**
   * Convert a response object to a message object.
   * 
   * @param response
   *          the response object
   * @param convert
   *          whether to use a data table that converts empty status values
   * 
   * @return the message object
   */
  public static Message convert(ServiceResponse response, boolean convert) {
    Message message = new Message();
    message.setError(response.getError());
    message.putContext("service.name", response.getServiceName());

    for (String key : response.getContext().keySet()) {
      message.putContext(key, response.getContext(key));
    }

    // The table has to be swapped before getDataTable and newRow below, so that every top-level
    // row is created by the replacement table.
    if (Boolean.valueOf(convert)) {
      message.setDataTable(new ClientCompatDataTable());
    }

    DataTable dataTable = message.getDataTable();
    for (Map dataMap : response.getDataMaps()) {
      DataRow row = dataTable.newRow();
      for (Object name : dataMap.keySet()) {
        Object value = dataMap.get(name);
        if (value != null) {
          if (value instanceof String) {
            row.set((String) name, (String) dataMap.get(name));
          }
          else if (value instanceof List) {
            // Nested lists go through the private convert(List), which builds rows with new
            // DataRow rather than through the table, so child rows are plain DataRow objects even
            // when the compatibility table is used.
            List childRows = convert((List) value);
            row.setChildren((String) name, childRows);
          }
          else {
            throw new IllegalArgumentException("Unsupported type for DataRow: " + value.getClass().getName());
          }
        } // end if
      }
      dataTable.addRow(row);
    }

    return message;
  }

  /**
   * Works like the private helper in ServiceRequestConverter; each element must be a DataMap or
   * the loop throws ClassCastException.
   */
  private static List convert(List<DataMap> dataMaps) {
    List dataRows = new ArrayList();
    for (DataMap dataMap : dataMaps) {
      DataRow row = new DataRow();
      for (Object name : dataMap.keySet()) {
        Object value = dataMap.get(name);
        if (value != null) {
          if (value instanceof String) {
            row.set((String) name, (String) dataMap.get(name));
          }
          else if (value instanceof List) {
            List childRows = convert((List) value);
            row.setChildren((String) name, childRows);
          }
          else {
            throw new IllegalArgumentException("Unsupported type for DataRow: " + value.getClass().getName());
          }
        } // end if
      }
      dataRows.add(row);
    }
    return dataRows;
  }
}
