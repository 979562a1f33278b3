/*
 * Keeps job records in a concurrent map keyed by job id, each record pairing a JobStatus with its
 * node id and report list. createJob must come first. The methods that take a job id throw
 * JobTransactionException for a null or unknown id, except getJob, which returns null. Each record
 * is its own lock, so changes to one job happen one at a time and reads return copies taken under
 * that lock.
 */
package com.pb.spectrum.platform.server.transaction.memory;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.job.JobReport;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The job history, kept in memory for the life of the server. Jobs are numbered from 1 in the order they are
 * created. Callers get copies of the records: a record changes only through this provider.
 */
public class InMemoryJobTransactionProvider implements JobTransactionProvider
{
	private static final Logger logger = LoggerFactory.getLogger(InMemoryJobTransactionProvider.class);

	private final Map<String, JobRecord> jobs = new ConcurrentHashMap<>();
	/**
	 * incrementAndGet makes the first job number 1 and gives concurrent creates distinct numbers.
	 */
	private final AtomicInteger lastNumber = new AtomicInteger();

	@Override
	public int createJob(String jobId, String nodeId, DataflowVersionDefinition definition) throws JobTransactionException
	{
		if (jobId == null)
		{
			throw new JobTransactionException("A job needs an id");
		}
		// When SecurityHelper reports no user, the status keeps a null user and the first comment
		// names an anonymous user.
		String user = SecurityHelper.getInstance().getLoggedInUsername();
		JobRecord record = new JobRecord(nodeId);
		JobStatus status = record.status;
		status.setId(jobId);
		// The number is drawn before the duplicate check below, so a rejected duplicate id still
		// uses one up.
		status.setNum(lastNumber.incrementAndGet());
		status.setName(definition != null ? definition.getName() : null);
		status.setUser(user);
		status.setStatus(JobProcessState.READY.toString());
		status.getComments().add("Submitted by " + (user != null ? user : "an anonymous user"));
		// putIfAbsent makes the check and the insert one atomic step, so two creates with the same
		// id can't both succeed. The record is fully built before other threads can see it.
		if (jobs.putIfAbsent(jobId, record) != null)
		{
			throw new JobTransactionException("Job " + jobId + " already exists");
		}
		logger.debug("Created job {} number {} ({})", jobId, status.getNum(), status.getName());
		return status.getNum();
	}

	@Override
	public JobStatus getJob(String jobId)
	{
		JobRecord record = jobId != null ? jobs.get(jobId) : null;
		if (record == null)
		{
			return null;
		}
		// Copying under the record's lock keeps the copy from mixing fields of two updates.
		synchronized (record)
		{
			return copy(record.status);
		}
	}

	@Override
	public JobStatus updateJobStatus(String jobId, JobProcessState state, List<String> comments) throws JobTransactionException
	{
		JobRecord record = get(jobId);
		// The caller's list is copied before the record lock is taken, so the provider never holds
		// the list's lock and the record's lock together.
		List<String> newComments = copyOf(comments);
		synchronized (record)
		{
			JobStatus status = record.status;
			Date now = new Date();
			status.setStatus(state.toString());
			// Times are set only the first time. A paused job that runs again keeps its first
			// start time, and a second dead state keeps the first finish time.
			if (state == JobProcessState.RUNNING && status.getStarted() == null)
			{
				status.setStarted(now);
			}
			if (state.isDead() && status.getFinished() == null)
			{
				status.setFinished(now);
			}
			// callers pass the whole list of the job's comments so far: keep each comment once
			for (String comment : newComments)
			{
				// For example, stored comments [a, b] and passed comments [a, b, c] add only c.
				// Null entries are skipped.
				if (comment != null && !status.getComments().contains(comment))
				{
					status.getComments().add(comment);
				}
			}
			return copy(status);
		}
	}

	@Override
	public void updateJobProgress(String jobId, long recordsSucceeded, long recordsFailed, long recordsMalformed)
			throws JobTransactionException
	{
		JobRecord record = get(jobId);
		synchronized (record)
		{
			record.status.setRecordsSucceeded(recordsSucceeded);
			record.status.setRecordsFailed(recordsFailed);
			record.status.setRecordsMalformed(recordsMalformed);
		}
	}

	@Override
	public void registerJobReport(String jobId, JobReport jobReport) throws JobTransactionException
	{
		JobRecord record = get(jobId);
		synchronized (record)
		{
			record.reports.add(jobReport);
		}
	}

	/**
	 * @return the reports registered for the job, in the order they were registered
	 */
	public List<JobReport> getJobReports(String jobId) throws JobTransactionException
	{
		JobRecord record = get(jobId);
		synchronized (record)
		{
			// Returns a new list, so callers can't change the record's reports and need no lock to
			// iterate it.
			return new ArrayList<>(record.reports);
		}
	}

	/**
	 * Nothing reads a job's resource bundles here: only checks that the job exists.
	 */
	@Override
	public void registerResourceBundles(String jobId, Collection<ResourceBundle> bundles) throws JobTransactionException
	{
		get(jobId);
	}

	/**
	 * Nothing reads a job's process flow here: only checks that the job exists.
	 */
	@Override
	public void addProcessFlow(String jobId, String processFlowId) throws JobTransactionException
	{
		get(jobId);
	}

	@Override
	public void removeJob(String jobId) throws JobTransactionException
	{
		// A null id and an unknown id both fail. Removing the record drops its reports too.
		if (jobId == null || jobs.remove(jobId) == null)
		{
			throw new JobTransactionException("No job with id " + jobId);
		}
	}

	@Override
	public void cleanupJobs(String nodeId)
	{
		// Iterating the concurrent map's values needs no map lock. Jobs created or removed during
		// the loop may or may not be seen.
		for (JobRecord record : jobs.values())
		{
			synchronized (record)
			{
				JobStatus status = record.status;
				// Only this node's jobs whose status matches no dead state are changed. The
				// comment records the status the job was left in, for example running.
				if (isSameNode(nodeId, record.nodeId) && !isFinished(status.getStatus()))
				{
					status.getComments().add("The server stopped while the job was " + status.getStatus());
					status.setStatus(JobProcessState.FAILED.toString());
					status.setFinished(new Date());
					logger.info("Job {} ({}) left unfinished: marked failed", status.getNum(), status.getName());
				}
			}
		}
	}

	private JobRecord get(String jobId) throws JobTransactionException
	{
		JobRecord record = jobId != null ? jobs.get(jobId) : null;
		if (record == null)
		{
			throw new JobTransactionException("No job with id " + jobId);
		}
		return record;
	}

	private static boolean isSameNode(String a, String b)
	{
		// Null-safe equality: two null node ids count as the same node.
		return a == null ? b == null : a.equals(b);
	}

	private static boolean isFinished(String status)
	{
		// Compares the stored string with each dead state's toString. Null, or a string that
		// matches no dead state, gives false.
		for (JobProcessState state : JobProcessState.values())
		{
			if (state.isDead() && state.toString().equals(status))
			{
				return true;
			}
		}
		return false;
	}

	private static List<String> copyOf(List<String> comments)
	{
		if (comments == null)
		{
			return new ArrayList<>();
		}
		// Locking the list itself matches the lock a Collections.synchronizedList uses, so copying
		// such a list can't overlap another thread's change made through it.
		synchronized (comments)
		{
			return new ArrayList<>(comments);
		}
	}

	private static JobStatus copy(JobStatus source)
	{
		JobStatus copy = new JobStatus();
		copy.setId(source.getId());
		copy.setNum(source.getNum());
		copy.setName(source.getName());
		copy.setUser(source.getUser());
		copy.setStatus(source.getStatus());
		copy.setStarted(source.getStarted());
		copy.setFinished(source.getFinished());
		// setComments copies the list, so the returned comments are independent of the stored
		// ones. The Date fields are shared references.
		copy.setComments(source.getComments());
		copy.setRecordsSucceeded(source.getRecordsSucceeded());
		copy.setRecordsFailed(source.getRecordsFailed());
		copy.setRecordsMalformed(source.getRecordsMalformed());
		return copy;
	}

	private static final class JobRecord
	{
		/**
		 * The record is the lock for its status and reports. Once the record is in the map, status
		 * changes only under that lock.
		 */
		private final JobStatus status = new JobStatus();
		private final String nodeId;
		private final List<JobReport> reports = new ArrayList<>();

		private JobRecord(String nodeId)
		{
			this.nodeId = nodeId;
		}
	}
}
