package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

/**
 * A visitor interface that can be used to perform actions on activities.
 * Implementors of this interface are responsible for the traversal themselves.
 */
public interface ActivityVisitor {
	/**
	 * Called for each visited activity
	 */
	void visit(Activity activity) throws Exception;
}
