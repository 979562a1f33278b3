/*
 * Schedules each task as a chain of one-shot delays on a pool of daemon threads. setRunners
 * registers the runner prototypes and wires each back to this manager. addTask stores a
 * ScheduledTask by id and makes sure the pool exists, calling start itself. When a run ends, the
 * ScheduledTask asks its schedule for the next time and queues itself again. stop cancels every
 * task and discards the pool, and a later addTask creates a new one.
 */
package com.pb.spectrum.platform.server.common.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunnerFactory;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs tasks on their schedule. Each run takes a fresh runner from the prototype registered for the task's
 * runnable type; when the run ends the next run time is asked of the schedule, with the start of the run just
 * made. A task never overlaps itself. A task whose schedule has no next run is dropped.
 */
public class SchedulerManager implements GeneralTaskRunnerFactory
{
	private static final Logger logger = LoggerFactory.getLogger(SchedulerManager.class);

	/**
	 * One prototype per runnable type; a later prototype of the same type replaces the earlier.
	 */
	private final Map<GeneralTask.RunnableType, GeneralTaskRunner> runners = new EnumMap<>(GeneralTask.RunnableType.class);
	/**
	 * Live tasks by id. An entry leaves when its schedule ends, when rescheduling fails, when it
	 * is replaced, or on stop.
	 */
	private final Map<String, ScheduledTask> scheduled = new ConcurrentHashMap<>();
	/**
	 * Core size of the pool, so at most four tasks run at the same moment.
	 */
	private int poolSize = 4;
	/**
	 * Volatile because ScheduledTask reads it on pool threads without holding the manager's lock.
	 */
	private volatile ScheduledExecutorService executor;

	public void setRunners(List<GeneralTaskRunner> runnerPrototypes)
	{
		for (GeneralTaskRunner runner : runnerPrototypes)
		{
			runner.setSchedulerManager(this);
			runner.setJobFactory(this);
			runners.put(runner.getType(), runner);
		}
	}

	public synchronized void start()
	{
		if (executor == null)
		{
			AtomicInteger count = new AtomicInteger();
			// Daemon threads, so the pool does not keep the JVM alive. They are named
			// task-scheduler-1, task-scheduler-2 and so on.
			executor = Executors.newScheduledThreadPool(poolSize, r -> {
				Thread t = new Thread(r, "task-scheduler-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
		}
	}

	public synchronized void stop()
	{
		for (ScheduledTask task : scheduled.values())
		{
			task.cancel();
		}
		if (executor != null)
		{
			// Interrupts runs in progress. Their later scheduleNext sees the cancel flag and
			// returns false.
			executor.shutdownNow();
			executor = null;
		}
		// Cleared after cancelling. A run that finishes afterwards finds no entry, so its
		// remove(id, this) does nothing.
		scheduled.clear();
	}

	public GeneralTaskRunner createRunner(GeneralTask task) throws ScheduleException
	{
		GeneralTaskRunner prototype = runners.get(task.getRunnableType());
		if (prototype == null)
		{
			throw new ScheduleException("No runner for tasks of type " + task.getRunnableType());
		}
		// Each run gets a fresh runner from prototype(), so runner state does not carry from one
		// run to the next; the task object is shared across runs.
		GeneralTaskRunner runner = prototype.prototype();
		runner.setTask(task);
		return runner;
	}

	/**
	 * Schedules a task on its schedule (run once now when it has none).
	 *
	 * @param update whether a task already scheduled under the same id is replaced; otherwise it is refused
	 */
	public void addTask(GeneralTask task, boolean update) throws ScheduleException
	{
		if (task == null)
		{
			throw new ScheduleException("No task");
		}
		// Returns before the id lookup, so a task already scheduled under this id keeps running.
		if (!task.isEnabled())
		{
			logger.debug("Task {} is disabled; not scheduled", task.getName());
			return;
		}
		// Checked here so an unknown type fails when the task is added rather than at each run.
		if (!runners.containsKey(task.getRunnableType()))
		{
			throw new ScheduleException("No runner for tasks of type " + task.getRunnableType());
		}
		if (task.getId() == null)
		{
			// The id is written into the caller's task, so the caller sees the generated id.
			task.setId(UUID.randomUUID().toString());
		}
		// With no schedule, RunOnceNow answers the current time for the first run and null after
		// it, so the task runs once and is then dropped.
		ScheduleCondition schedule = task.getSchedule() != null ? task.getSchedule()
				: new ScheduleFactory().createRunOnceNowSchedule();
		ScheduledTask scheduledTask = new ScheduledTask(task, schedule);
		synchronized (this)
		{
			start();
			ScheduledTask previous = scheduled.get(task.getId());
			if (previous != null)
			{
				if (!update)
				{
					throw new ScheduleException("Task " + task.getName() + " is already scheduled");
				}
				// The running attempt of the replaced task finishes, and its reschedule stops on
				// the cancel flag. Its remove(id, this) compares instances, so the new entry
				// stays.
				previous.cancel();
			}
			// Put before scheduling. A zero-delay run that ends at once can then remove its own
			// entry, instead of leaving a stale entry behind.
			scheduled.put(task.getId(), scheduledTask);
			// False when the schedule has no first run or no pool exists; the entry is then
			// withdrawn.
			if (!scheduledTask.scheduleNext(null))
			{
				scheduled.remove(task.getId(), scheduledTask);
			}
		}
	}

	private final class ScheduledTask implements Runnable
	{
		private final GeneralTask task;
		private final ScheduleCondition schedule;
		/**
		 * Volatile so run, on a pool thread, sees a cancel made on another thread.
		 */
		private volatile boolean cancelled;
		private ScheduledFuture<?> future;

		private ScheduledTask(GeneralTask task, ScheduleCondition schedule)
		{
			this.task = task;
			this.schedule = schedule;
		}

		/**
		 * Synchronized with cancel, so a cancel cannot fall between the flag check and storing the
		 * future. Either the cancel is seen here, or it cancels the stored future.
		 */
		private synchronized boolean scheduleNext(Date previousRun)
		{
			Date next = schedule.getNextRun(previousRun);
			if (next == null || cancelled)
			{
				return false;
			}
			ScheduledExecutorService service = executor;
			if (service == null)
			{
				return false;
			}
			// Past times clamp to zero and run at once. A next run 1500 ms ago gives 0; one 2000
			// ms ahead gives 2000.
			long delay = Math.max(0L, next.getTime() - System.currentTimeMillis());
			future = service.schedule(this, delay, TimeUnit.MILLISECONDS);
			return true;
		}

		private synchronized void cancel()
		{
			cancelled = true;
			if (future != null)
			{
				future.cancel(false);
			}
		}

		@Override
		public void run()
		{
			if (cancelled)
			{
				return;
			}
			// The start of the run, not its end, goes to the schedule. For a schedule that adds 60
			// s to the previous run, a 10 s run started at T is next due at T+60 s, 50 s after it
			// ends.
			Date start = new Date();
			try
			{
				GeneralTaskRunner runner = createRunner(task);
				runner.run();
				// Failures the runner collected are only logged; they do not stop the
				// rescheduling.
				for (Exception e : runner.getExceptions())
				{
					logger.warn("Task {} failed: {}", task.getName(), e.toString());
				}
			}
			catch (Exception e)
			{
				// Failures in creating or running the runner are logged too, and the task is still
				// rescheduled.
				logger.error("Error running task " + task.getName(), e);
			}
			try
			{
				// The next run is queued only after this one has ended, which is what keeps a task
				// from overlapping itself.
				if (!scheduleNext(start))
				{
					scheduled.remove(task.getId(), this);
				}
			}
			catch (Exception e)
			{
				logger.error("Unable to reschedule task " + task.getName(), e);
				// An exception from the schedule or the pool drops the task, the same as a
				// schedule with no next run.
				scheduled.remove(task.getId(), this);
			}
		}
	}
}
