/*
 * Translates between the ServiceRequest form and the Message form. The service name, context
 * entries and options are copied as string pairs, and each data map becomes one row of the
 * message's data table. Map values may be strings, which become row fields, or lists of DataMap,
 * which become named child rows converted recursively. Null values are skipped, and any other type
 * raises IllegalArgumentException. The reverse direction leaves row-to-map building to
 * DataMapUtil.createMaps.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DataMapUtil;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A converter for converting between message objects and request objects.
 */
public class ServiceRequestConverter {

  /**
   * Convert a request object to a message object.
   * 
   * @param request
   *          the request object
   * 
   * @return the message object
   */
  public static Message convert(ServiceRequest request) {

    Message message = new Message();

    // The name travels in the message context under service.name, and convert(Message) reads it
    // back from that key.
    message.putContext("service.name", request.getServiceName());

    Map<String, String> context = request.getContext();
    for (String key : context.keySet()) {
      message.putContext(key, context.get(key));
    }

    Map<String, String> options = request.getOptions();
    for (String key : options.keySet()) {
      message.putOption(key, options.get(key));
    }

    DataTable dataTable = message.getDataTable();

    for (Map dataMap : request.getDataMaps()) {
      // Each row is filled completely before it is added to the table.
      DataRow row = dataTable.newRow();
      for (Object name : dataMap.keySet()) {
        Object value = dataMap.get(name);
        if (value != null) {
          if (value instanceof String) {
            // Reads the value from the map again; it is the same string just tested.
            row.set((String) name, (String) dataMap.get(name));
          }
          else if (value instanceof List) {
            // Recursion goes as deep as the lists are nested; for example, key Items holding two
            // DataMaps yields a row with two child rows under Items.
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
   * Convert a message object to a request object.
   * 
   * @param message
   *          the message object
   * 
   * @return the request object
   */
  public static ServiceRequest convert(Message message) {
    ServiceRequest request = new ServiceRequest();

    request.setServiceName(message.getContext("service.name"));

    // Unlike ServiceResponseConverter, no key is skipped here, so a service.name context entry is
    // copied as well.
    for (Object key : message.getContext().keySet()) {
      String name = (String) key;
      request.setContext(name, message.getContext(name));
    }

    for (Object key : message.getOptions().keySet()) {
      String name = (String) key;
      request.setOption(name, message.getOption(name));
    }

    request.setDataMaps(DataMapUtil.createMaps(message.getDataTable().getRows()));

    return request;
  }

  /**
   * Builds standalone DataRow objects for child lists, which are not added to any table; an
   * element that is not a DataMap fails with ClassCastException.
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
