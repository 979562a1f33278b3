/*
 * Keeps the history of process-flow runs in a ConcurrentHashMap keyed by run id, with each run's
 * mutable record guarded by locking on the record itself. createProcessFlow draws a run number
 * from an atomic counter, seeds one activity entry per definition activity, and registers the
 * record. The event callbacks and addComment, addJobActivityStatus and getProcessFlowStatus then
 * look the record up and update or snapshot it under its lock. Each of those lookups throws for an
 * id that was never created, so createProcessFlow must run first. cleanupProcessFlows marks a
 * node's runs that are not in a dead state as failed.
 */
package com.pb.spectrum.platform.server.transaction.memory;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.ExecutionState;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStoppedEvent;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process flow history, kept in memory for the life of the server. Runs are numbered from 1 in the order they
 * are created. Each run records its state, start and finish, who started it, comments, and per activity (in the
 * order of the definition) its state and the job it ran. Callers get copies of the records.
 */
public class InMemoryProcessFlowTransactionProvider implements ProcessFlowTransactionProvider
{
	private static final Logger logger = LoggerFactory.getLogger(InMemoryProcessFlowTransactionProvider.class);

	/**
	 * Run id to record. putIfAbsent on this map is what rejects duplicates atomically; the records
	 * it holds are changed only inside synchronized(record).
	 */
	private final Map<String, ProcessRecord> processes = new ConcurrentHashMap<>();
	/**
	 * incrementAndGet makes the first run number 1. The number is drawn before the duplicate check
	 * at putIfAbsent.
	 */
	private final AtomicInteger lastNumber = new AtomicInteger();

	@Override
	public void createProcessFlow(String processId, String processFlowName, String nodeId, ProcessFlowVersionDefinition definition)
			throws ProcessFlowTransactionException
	{
		// ConcurrentHashMap refuses null keys, so a null id is turned into a transaction exception
		// here rather than a NullPointerException from putIfAbsent.
		if (processId == null)
		{
			throw new ProcessFlowTransactionException("A process flow run needs an id");
		}
		// startedBy is seeded with the logged-in user; processFlowStateChanged only fills it later
		// if this is null.
		ProcessRecord record = new ProcessRecord(processId, processFlowName, nodeId,
				SecurityHelper.getInstance().getLoggedInUsername(), lastNumber.incrementAndGet());
		// Without a definition the run starts with no activities; they are appended as events name
		// them, after any seeded ones, because the map keeps insertion order.
		if (definition != null)
		{
			for (ProcessFlowActivityDefinition activity : definition.getActivities())
			{
				record.activity(activity.getActivityId(), label(activity));
			}
		}
		// The record built above is dropped if the id is already taken, and the existing run is
		// left unchanged.
		if (processes.putIfAbsent(processId, record) != null)
		{
			throw new ProcessFlowTransactionException("Process flow run " + processId + " already exists");
		}
		logger.debug("Created process flow {} number {} ({})", processId, record.number, processFlowName);
	}

	@Override
	public ProcessFlowStatus getProcessFlowStatus(String processId) throws ProcessFlowTransactionException
	{
		ProcessRecord record = get(processId);
		// Locking on the record keeps the snapshot consistent while event threads mutate the same
		// record.
		synchronized (record)
		{
			return record.toStatus();
		}
	}

	@Override
	public void addComment(String processId, String comment) throws ProcessFlowTransactionException
	{
		ProcessRecord record = get(processId);
		// A null comment is ignored, but an unknown id has already thrown in get.
		if (comment != null)
		{
			synchronized (record)
			{
				record.comments.add(comment);
			}
		}
	}

	@Override
	public void activityStateChanged(ActivityEvent event) throws ProcessFlowTransactionException
	{
		ProcessRecord record = get(event.getProcessId());
		synchronized (record)
		{
			// Only a started event carries a label; other events pass null so the stored label
			// stays as it is.
			String label = (event instanceof ActivityStartedEvent) ? ((ActivityStartedEvent) event).getLabel() : null;
			// An activity missing from the definition gets a new entry here, labelled with its id.
			ActivityRecord activity = record.activity(event.getActivityId(), label);
			activity.state = lowerCase(event.getState());
			// For example, a completion of the activity labelled Load with the message "3 rows
			// skipped" adds the comment "Load: 3 rows skipped".
			if (event instanceof ActivityCompletedEvent && ((ActivityCompletedEvent) event).getMessage() != null)
			{
				record.comments.add(activity.label + ": " + ((ActivityCompletedEvent) event).getMessage());
			}
		}
	}

	@Override
	public void processFlowStateChanged(ProcessFlowEvent event) throws ProcessFlowTransactionException
	{
		ProcessRecord record = get(event.getProcessId());
		synchronized (record)
		{
			ExecutionState state = event.getState();
			record.state = lowerCase(state);
			// Only the first RUNNING event stamps started; any later RUNNING event keeps the first
			// timestamp.
			if (state == ExecutionState.RUNNING && record.started == null)
			{
				record.started = event.getTimestamp();
			}
			// The null check guards isDead; finished is taken from the first dead state and not
			// moved afterwards.
			if (state != null && state.isDead() && record.finished == null)
			{
				record.finished = event.getTimestamp();
			}
			// The event's user is used only when no logged-in user was recorded at creation.
			if (record.startedBy == null && event.getUser() != null && state == ExecutionState.RUNNING)
			{
				record.startedBy = event.getUser();
			}
			if (event instanceof ProcessFlowStoppedEvent && ((ProcessFlowStoppedEvent) event).getMessage() != null)
			{
				record.comments.add(((ProcessFlowStoppedEvent) event).getMessage());
			}
		}
	}

	@Override
	public void addJobActivityStatus(String processId, String activityId, String jobId) throws ProcessFlowTransactionException
	{
		ProcessRecord record = get(processId);
		synchronized (record)
		{
			// If the job arrives before any event for this activity, the entry is created with its
			// id as label.
			record.activity(activityId, null).jobId = jobId;
		}
	}

	@Override
	public void cleanupProcessFlows(String nodeId)
	{
		// Values of a ConcurrentHashMap can be iterated while other threads add runs. A null
		// nodeId matches only records whose node is also null.
		for (ProcessRecord record : processes.values())
		{
			synchronized (record)
			{
				boolean sameNode = nodeId == null ? record.nodeId == null : nodeId.equals(record.nodeId);
				// A null or any non-dead state counts as unfinished, so such runs are failed and
				// stamped with the current time.
				if (sameNode && !isFinished(record.state))
				{
					record.comments.add("The server stopped while the process flow was " + record.state);
					record.state = lowerCase(ExecutionState.FAILED);
					record.finished = new Date();
					logger.info("Process flow {} ({}) left unfinished: marked failed", record.number, record.name);
				}
			}
		}
	}

	private ProcessRecord get(String processId) throws ProcessFlowTransactionException
	{
		// ConcurrentHashMap.get(null) would throw NullPointerException, so a null id is mapped to
		// the same "no run" exception as an unknown one.
		ProcessRecord record = processId != null ? processes.get(processId) : null;
		if (record == null)
		{
			throw new ProcessFlowTransactionException("No process flow run with id " + processId);
		}
		return record;
	}

	/**
	 * Falls back from a null or empty label to the activity name, then to the id. For example, a
	 * label of "" and the name "Copy" give "Copy".
	 */
	private static String label(ProcessFlowActivityDefinition activity)
	{
		if (activity.getLabel() != null && !activity.getLabel().isEmpty())
		{
			return activity.getLabel();
		}
		return activity.getActivityName() != null ? activity.getActivityName() : activity.getActivityId();
	}

	/**
	 * Locale.ENGLISH keeps the lower-casing stable under locales such as Turkish, where "I" would
	 * lower-case to a dotless i.
	 */
	private static String lowerCase(ExecutionState state)
	{
		return state != null ? state.name().toLowerCase(Locale.ENGLISH) : null;
	}

	/**
	 * Matches the stored lower-case text against the lower-cased name of every dead
	 * ExecutionState. A null state matches none and returns false.
	 */
	private static boolean isFinished(String state)
	{
		for (ExecutionState candidate : ExecutionState.values())
		{
			if (candidate.isDead() && lowerCase(candidate).equals(state))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Mutable, and changed only under the lock of the ProcessRecord that owns it.
	 */
	private static final class ActivityRecord
	{
		private String label;
		private String state = lowerCase(ExecutionState.READY);
		private String jobId;
	}

	/**
	 * The ArrayList and LinkedHashMap are not thread-safe. Every change and read goes through
	 * synchronized(record).
	 */
	private static final class ProcessRecord
	{
		private final String processId;
		private final String name;
		private final String nodeId;
		private final int number;
		private final List<String> comments = new ArrayList<>();
		private final Map<String, ActivityRecord> activities = new LinkedHashMap<>();
		private String startedBy;
		private String state = lowerCase(ExecutionState.READY);
		private Date started;
		private Date finished;

		private ProcessRecord(String processId, String name, String nodeId, String startedBy, int number)
		{
			this.processId = processId;
			this.name = name;
			this.nodeId = nodeId;
			this.startedBy = startedBy;
			this.number = number;
		}

		/**
		 * @return the activity's record, added when new; a label given replaces one that is only the id
		 */
		private ActivityRecord activity(String activityId, String label)
		{
			ActivityRecord activity = activities.computeIfAbsent(activityId, id -> new ActivityRecord());
			boolean labelGiven = label != null && !label.isEmpty();
			// For example, addJobActivityStatus first creates "a1" with the label "a1"; a later
			// started event labelled "Load" replaces it. A following label "Other" does not
			// replace "Load", because "Load" is no longer the id.
			if (labelGiven && (activity.label == null || activity.label.equals(activityId)))
			{
				activity.label = label;
			}
			else if (activity.label == null)
			{
				activity.label = activityId;
			}
			return activity;
		}

		private ProcessFlowStatus toStatus()
		{
			ProcessFlowStatus status = new ProcessFlowStatus();
			status.setProcessId(processId);
			status.setProcessNum(number);
			status.setProcessFlowId(name);
			status.setStartedBy(startedBy);
			status.setState(state);
			status.setStarted(started);
			status.setFinished(finished);
			// The comments are copied into a new array, so later additions don't show in a status
			// already returned.
			status.setComments(comments.toArray(new String[0]));
			List<String> activitiesStatus = new ArrayList<>();
			for (ActivityRecord activity : activities.values())
			{
				// Each entry reads "label: state", such as "Load: running", in map insertion
				// order.
				activitiesStatus.add(activity.label + ": " + activity.state);
			}
			status.setActivitiesStatus(activitiesStatus.toArray(new String[0]));
			return status;
		}
	}
}
