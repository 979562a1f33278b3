/*
 * Turns a process flow task's XML settings into a map. The XML is first checked against the
 * scheduled task schema and then parsed. The trimmed text of the name element under the root
 * processflow element is stored under PROCESSFLOW_NAME. Any failure during validation or parsing
 * is rethrown as a ScheduleException wrapping the cause.
 */
package com.pb.spectrum.platform.server.runtime.core.task.processflow;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.SchemaValidator;
import com.pb.spectrum.api.scheduling.ScheduleException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Unmarshalls ProcessFlow task settings
 */
public class ProcessFlowUnmarshaller extends AbstractMarshaller {

   /**
    * Map key shared with ProcessFlowTask, which reads the flow name back with it.
    */
   public static final String PROCESSFLOW_NAME = "PROCESSFLOW_NAME";

   private static final String XML_SCHEMA_PATH = "com/pb/spectrum/platform/server/runtime/core/task/scheduled_task_options.xsd";
   private static final String XPATH_PFLOW = "/processflow";
   private static final String XPATH_NAME = "name";

   public Map<String, Object> unmarshall(String xml) throws ScheduleException {
      try {
         Map<String, Object> options = new HashMap<String, Object>();

         // Null or empty XML skips validation and parsing and returns an empty map, so a lookup of
         // the name key gives null.
         if (xml != null && xml.length() > 0) {
            SchemaValidator validator = new SchemaValidator();
            validator.validate(xml, XML_SCHEMA_PATH);

            Document document = XMLUtil.createDocument(xml);

            // The absolute path selects a processflow root element; if none is found, the map
            // stays empty.
            Node pflowNode = getNode(document, XPATH_PFLOW);
            if (pflowNode != null) {
               unmarshallPflow(pflowNode, options);
            }
         }
         return options;
      }
      catch (Exception exc) {
         throw new ScheduleException(exc);
      }
   }
   private void unmarshallPflow(Node pflowNode, Map runnerSettings) {

      // The relative path selects the name child of processflow, so "<name> Daily </name>" yields
      // "Daily".
      String pf = get(getNode(pflowNode, XPATH_NAME));
      if (pf != null) {
         runnerSettings.put(PROCESSFLOW_NAME, pf);
      }
      else {
         // A blank or missing name still stores the key with a null value, so lookups return null
         // in both cases.
         runnerSettings.put(PROCESSFLOW_NAME, null);
      }
   }

   private static String get(Node node) {
      return get(node, null);
   }

   private static String get(Node node, String def) {
      // Returns the trimmed text only when it is non-blank, otherwise the default, so
      // whitespace-only content counts as absent.
      return check(node) ? node.getTextContent().trim() : def;
   }

   private static boolean check(Node node) {
      return node != null && node.getTextContent() != null && node.getTextContent().trim().length() > 0;
   }

}
