/*
 * Makes one Job interface object available to the stages of a job's dataflow. decorate walks the
 * job's process with a visitor. The visitor builds a single JobInterfaceImpl for the given
 * JobProcess. It registers that same instance under Job.class on each ServerStageContext that the
 * process's accept hands it.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator;

import com.g1.dcg.stage.Job;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.job.JobDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.impl.JobInterfaceImpl;

public class JobInterfaceDecorator implements JobDecorator
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pb.spectrum.platform.server.runtime.core.job.JobDecorator#decorate(
	 * com.pb.spectrum.platform.server.runtime.core.job.JobProcess)
	 */
	@Override
	public void decorate(JobProcess jobProcess) throws Exception
	{
		// Each call to decorate builds a new visitor and so its own JobInterfaceImpl; nothing is
		// kept between calls.
		jobProcess.getProcess().accept(new DataflowInterfaceVisitor(jobProcess));
	}

	private class DataflowInterfaceVisitor implements StageContextVisitor
	{
		/**
		 * Built once in the constructor and reused on every visit, so all stage contexts reached
		 * in one traversal get the same object.
		 */
		private JobInterfaceImpl jobInterface;

		public DataflowInterfaceVisitor(JobProcess process)
		{
			this.jobInterface = new JobInterfaceImpl(process);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.pb.spectrum.platform.server.runtime.core.dataflow.engine.
		 * StageContextVisitor
		 * #visit(com.pb.spectrum.platform.server.runtime.core.dataflow.engine.
		 * ServerStageContext)
		 */
		@Override
		public void visit(ServerStageContext context) throws Exception
		{
			context.registerInterface(Job.class, jobInterface);
		}

	}

}
