/*
 * Walks a dataflow's stage contexts, descending into child and nested dataflows, to find the stage
 * whose label matches the one given to the constructor and to capture the URL its settings supply.
 * The caller passes this visitor to a visitable dataflow's accept method and then reads getURL,
 * which stays null if no stage matched. Child and nested flows accept this same instance, so url
 * is shared across the whole walk, and a later match overwrites an earlier one.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.activities.job;

import com.g1.dcg.platform.ChildDataflow;
import com.g1.dcg.platform.nested.NestedDataflow;
import com.g1.dcg.platform.nested.NestedDataflowFactory;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.nested.NestedDataflowIteratorSettings;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Visitable;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamStageVisitor;

import java.net.URL;

public class JobLocationVisitor implements StreamStageVisitor {

	private String stageLabel;
	private URL url;
	
	public JobLocationVisitor(String stageLabel) {
		this.stageLabel=stageLabel;
	}

	public URL getURL() {
		return url;
	}

	@Override
	public void visit(ServerStageContext context) throws Exception {

		// A child dataflow is searched by recursing into it with this visitor, not by checking its
		// own label.
		if (context.getInterface(ChildDataflow.class)!=null && context.getInterface(ChildDataflow.class) instanceof Visitable) {
			Visitable<StageContextVisitor> visitable = (Visitable) context.getInterface(ChildDataflow.class);
			visitable.accept(this);
		} else if (context.getInterface(NestedDataflowFactory.class)!=null) {
			NestedDataflowFactory factory = (NestedDataflowFactory) context.getInterface(NestedDataflowFactory.class);
			// A nested flow is built from this stage's ports and settings only so it can be
			// walked; a flow that is not visitable is skipped.
			NestedDataflow nestedFlow = factory.create(
					context.getInputPorts(),
					context.getOutputPorts(),
					(NestedDataflowIteratorSettings)context.getSettings());
			if (nestedFlow instanceof Visitable) {
				((Visitable<StreamStageVisitor>)nestedFlow).accept(this);
			}
		} else {
			Namespace namespace=context.getNamespace();
			String label=context.get("StageLabel");
			// A stage matches on its bare label or on the label prefixed by the namespace's string
			// form.
			if (stageLabel.equals(label)||stageLabel.equals(namespace+label)) {
				Settings settings=context.getSettings();
				// A matching stage whose settings cannot supply a URL aborts the walk.
				if (!(settings instanceof URLProvider)) {
					throw new RuntimeException("Invalid stage type for label ["+stageLabel+"]");
				}
				URLProvider urlProvider=(URLProvider)context.getSettings();
				url = urlProvider.getUrl();
			}
		}
	}
	
}
