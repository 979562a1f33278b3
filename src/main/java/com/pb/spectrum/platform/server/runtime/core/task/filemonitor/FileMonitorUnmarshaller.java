/*
 * Turns hot-file monitor XML rooted at hotfile into a HotFileCondition. Simple settings are read
 * by XPath and trimmed, while the embedded job or processflow element is cut from the raw XML text
 * and kept verbatim as the sub-task definition, along with its runnable type. Each files/file
 * element becomes one HotFileConditionFileSetting. Null or empty XML yields null, and any parsing
 * or conversion error is reported as ScheduleException.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.AbstractMarshaller;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.runtime.core.task.file.FileAction;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileMonitorUnmarshaller extends AbstractMarshaller {

    private static final String XPATH_CONFIG_NAME = "/hotfile/configName";
    private static final String XPATH_WORKINGPATH = "/hotfile/workingPath";
    private static final String XPATH_POSTACTION = "/hotfile/postAction";
    private static final String XPATH_LOGICOPERATOR = "/hotfile/logicOperator";
    
    private static final String XPATH_JOB = "/hotfile/job";
    private static final String XPATH_PROCESSFLOW = "/hotfile/processflow";
    private static final String XPATH_FILE = "/hotfile/files/file";

    /**
     * Tag prefixes searched for in the raw text; the start prefix omits the closing bracket so
     * that tags with attributes still match.
     */
    private static final String PROCESSFLOW_START_TAG = "<processflow";
    private static final String PROCESSFLOW_END_TAG = "</processflow>";    
    private static final String JOB_START_TAG = "<job";
    private static final String JOB_END_TAG = "</job>";    
    
    /**
     * Raw source text, kept because the sub-task fragments are cut from it rather than rebuilt
     * from the DOM.
     */
    private String xml;
    
    FileMonitorUnmarshaller(String xml) {
        this.xml = xml;
    }
    
    public HotFileCondition unmarshall() throws ScheduleException {
        try {
            HotFileCondition hotFileCondition = null;
            if (xml != null && xml.length() > 0) {
                Document document = XMLUtil.createDocument(xml);
                hotFileCondition = unmarshall(document.getDocumentElement());
            }
            return hotFileCondition;
        } catch (Exception ex) {
            throw new ScheduleException("Failed to parse File Monitor XML.");
        }
    }

    private HotFileCondition unmarshall(Node rootNode) {
        
        HotFileCondition hotFileCondition = new HotFileCondition();

        Node node = getNode(rootNode, XPATH_CONFIG_NAME);
        if (check(node)) {
            hotFileCondition.setConfigName(node.getTextContent().trim());
        }
        
        node = getNode(rootNode, XPATH_JOB);
        if (check(node)) {
            // The fragment runs from the first <job to the end of the first </job>; for example,
            // <hotfile><job id="1">x</job></hotfile> yields <job id="1">x</job>.
            int startIndex = xml.indexOf(JOB_START_TAG);
            int endIndex = xml.indexOf(JOB_END_TAG) + JOB_END_TAG.length();
            String subTaskXml = xml.substring(startIndex, endIndex);
            hotFileCondition.setSubTaskXml(subTaskXml);
            hotFileCondition.setSubTaskRunnableType(GeneralTask.RunnableType.JOB);
        }

        node = getNode(rootNode, XPATH_PROCESSFLOW);
        // Read after the job element, so when both are present the processflow fragment and the
        // PROCESS type replace the job values.
        if (check(node)) {
            int startIndex = xml.indexOf(PROCESSFLOW_START_TAG);
            int endIndex = xml.indexOf(PROCESSFLOW_END_TAG) + PROCESSFLOW_END_TAG.length();
            String subTaskXml = xml.substring(startIndex, endIndex);
            hotFileCondition.setSubTaskXml(subTaskXml);
            hotFileCondition.setSubTaskRunnableType(GeneralTask.RunnableType.PROCESS);
        }

        node = getNode(rootNode, XPATH_WORKINGPATH);
        if (check(node)) {
            hotFileCondition.setWorkingPath(node.getTextContent().trim());
        }

        node = getNode(rootNode, XPATH_POSTACTION);
        if (check(node)) {
            // FileAction.valueOf requires an exact constant name such as MOVE or DELETE; any other
            // text throws and surfaces as ScheduleException.
            hotFileCondition.setPostAction(FileAction.valueOf(node.getTextContent().trim()));

            // The backup path is taken from the backupPath attribute whenever the element has any
            // attributes.
            if (node.getAttributes().getLength() > 0) {
                hotFileCondition.setPostActionPath(node.getAttributes().getNamedItem("backupPath").getTextContent());
            }
        }

        node = getNode(rootNode, XPATH_LOGICOPERATOR);
        if (check(node)) {
            hotFileCondition.setLogicOperator(node.getTextContent().trim());
        }


        // An empty node list gives an empty settings list rather than null.
        NodeList nodes = getNodes(rootNode, XPATH_FILE);
        List<HotFileConditionFileSetting> fileSettingList = new LinkedList<>();


        for (int i = 0; i < nodes.getLength(); ++i) {
            HotFileConditionFileSetting setting = new HotFileConditionFileSetting();
            // there are three file settings , monitorPath, wildcard and count
            Node nd = nodes.item(i);
            // Child nodes include whitespace text nodes, whose names such as #text match none of
            // the branches and are ignored.
            NodeList nds = nd.getChildNodes();
            // in each loop we need to grab the monitorPath, wildcard and count
            for (int j = 0; j < nds.getLength(); ++j) {
                // <monitorPath>(value)</monitorPath>
                Node nd1 = nds.item(j);
                String name = nd1.getNodeName();
                // Values are taken untrimmed, unlike the top-level settings.
                String value = nd1.getTextContent();
                if ("wildcard".equals(name)) {
                    setting.setWildcard(value);
                } else if ("count".equals(name)) {
                    // count must be a plain integer; text such as " 3" with surrounding spaces
                    // makes parseInt throw, which surfaces as ScheduleException.
                    setting.setCount(Integer.parseInt(value));
                } else if ("monitorPath".equals(name)) {
                    setting.setMonitorPath(value);
                }
            }
            //put a file setting instance into the list
            fileSettingList.add(setting);
        }
        hotFileCondition.setFileSettings(fileSettingList);

        return hotFileCondition;
    }

    /**
     * A node counts as present only when it exists and its trimmed text is not empty, so a job or
     * processflow element must contain some text to be picked up.
     */
    private static boolean check(Node node) {
        return (node != null && node.getTextContent() != null && node.getTextContent().trim().length() > 0);
    }
    
}
