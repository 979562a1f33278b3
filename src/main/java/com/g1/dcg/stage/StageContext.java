/*
 * Gives a stage access to its keyed values, settings, options, cancellation flag and extra
 * interfaces. It also exposes the stage's input and output ports, reachable by index, by id or as
 * lists.
 */
package com.g1.dcg.stage;

import java.util.List;
import java.util.Map;

public interface StageContext
{
	String get(String key);

	Settings getSettings();

	Map<String, String> getOptions();

	boolean isCancelled();

	<T> T getInterface(Class<? extends T> interfaceClass);

	int getNumberInputPorts();

	int getNumberOutputPorts();

	InputPort getInputPort(int index);

	InputPort getInputPort(String id);

	OutputPort getOutputPort(int index);

	OutputPort getOutputPort(String id);

	List<InputPort> getInputPorts();

	List<OutputPort> getOutputPorts();

	String getInputPortName(int index);

	String getOutputPortName(int index);
}
