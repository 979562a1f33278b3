/*
 * Assembles a process flow from settings supplied through setters: definition, user, process id,
 * factory and base output directory. The setters must run before createProcessFlow, because the
 * factory is dereferenced without a check. createProcessFlow then has the factory build the flow,
 * copies the settings onto it, gives it its own output subdirectory, registers a ClientFileHandler
 * tied to its process id, and runs the decorators. Any exception raised on the way is wrapped in
 * ProcessFlowRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.g1.dcg.stage.ValidationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.processflow.ClientFileHandler;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlowFactory;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.processflow.impl.decorator.override.OverrideProcessflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builder for creating process flows.
 * 
 */
public class ProcessFlowBuilder {

	private static final Log log = LogFactory.getLog(ProcessFlowBuilder.class);

	private ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager;
	private ProcessFlowVersionDefinition definition;
	private String user;
	private ProcessFlowFactory factory;
	private File outputDir;
	/**
	 * Kept for the builder's lifetime: each createProcessFlow call appends another override
	 * decorator, so a second call on the same builder runs the first call's decorator as well.
	 */
	private List<ProcessflowDecorator> decorators = new ArrayList<ProcessflowDecorator>();
	private String processId;

	public ProcessFlowBuilder(ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager) {
		this.processFlowStatusRuntimeManager = processFlowStatusRuntimeManager;
	}

	public void setDefinition(ProcessFlowVersionDefinition definition) {
		this.definition = definition;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	public void setProcessFlowFactory(ProcessFlowFactory factory) {
		this.factory = factory;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public ProcessFlow createProcessFlow(ProcessflowSettings processflowSettings) {
		try {
			ProcessFlow processFlow = this.factory.createProcessFlow(this.definition);
			processFlow.setUser(this.user);
			// The process id must be set before the next two steps, since both the output
			// directory name and the ClientFileHandler read it from the flow.
			processFlow.setProcessId(processId);
			processFlow.setOutputDir(createSpecificOutputDir(processFlow));
			processFlow.registerInterface(ClientFileHandler.class,
					new ClientFileHandlerImpl(processFlow.getProcessId(), processFlowStatusRuntimeManager));

			// The decorator is added just before the decorators run, so these settings are applied
			// after the flow is otherwise fully set up.
			addDecorator(new OverrideProcessflowDecorator(processflowSettings));
			handleDecorators(processFlow);
			return processFlow;
		} catch (ProcessFlowTransactionException e) {
			throw new ProcessFlowRuntimeException(e);
		} catch (ValidationException e) {
			throw new ProcessFlowRuntimeException(e);
		} catch (Exception e) {
			throw new ProcessFlowRuntimeException(e);
		}
	}

	/**
	 * add decorator to the collection
	 * 
	 * @param decorator
	 */

	private void addDecorator(ProcessflowDecorator decorator) {
		this.decorators.add(decorator);
	}

	/**
	 * Apply all registered decorators to given pflow
	 */
	public void handleDecorators(ProcessFlow processFlow) throws Exception {

		// Decorators run in the order they were added, each changing the same flow in place.
		for (ProcessflowDecorator decorator : this.decorators) {
			decorator.decorate(processFlow);
		}

	}
	
	private File createSpecificOutputDir(ProcessFlow pf) {
		String fileName = null;
		try {
			// The name "<id>.<processId>" is URL-encoded so it stays a single path segment; for
			// example, id "a b" with process id "7" gives "a+b.7", and a "/" becomes "%2F".
			fileName = URLEncoder.encode(pf.getId() + "." + pf.getProcessId(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.warn("Cannot create output dir: " + pf.getId() + "." + pf.getProcessId() + " UTF-8 not supported");
		}
		File pfOutputDir = new File(outputDir, fileName);
		// A failure to create the directory is only logged; the File is returned anyway, so later
		// writes into it may fail.
		if(! pfOutputDir.exists() && !pfOutputDir.mkdirs())
			log.warn("Cannot create output dir: " + pfOutputDir.getAbsolutePath());
		return pfOutputDir;
	}
}
