package com.midevo.flix.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scheduler of tasks that are updated at different times (e.g. delayed
 * tasks).
 */
public class Scheduler {

	protected boolean mBlocked;
	protected final Object mTaskLock = new Object();

	protected long mLastUpdateTime;

	protected long mTotalPauseDuration;

	protected final Handler mHandler = new Handler();

	protected final List<Task> mRegularTasks = new ArrayList<Task>();
	protected final List<Task> mUpdatingTasks = new ArrayList<Task>();
	protected final HashMap<Task, TaskRunnable> mDelayedTasks = new HashMap<Task, TaskRunnable>();

	protected final ArrayList<TaskRunnable> mTaskRunnablePool = new ArrayList<TaskRunnable>();

	protected final Map<Task, Object> mTaskToName = new HashMap<Task, Object>();
	protected final Map<Object, List<Task>> mNamedTasks = new HashMap<Object, List<Task>>();

	protected long mPauseTime = -1L;
	protected boolean mCleanUpdate;

	/**
	 * Adds a task that will be executed as part of the regular scheduling.
	 *
	 * @param task The task to add. (Must not be null and cannot be added if the
	 * scheduler has already been blocked.)
	 * @return True if the task was successfully added; false otherwise.
	 */
	public boolean addTask(final Task task) {
		assertTaskNotNull(task);

		boolean success = false;
		synchronized (mTaskLock) {
			if (!mBlocked && !mRegularTasks.contains(task)) {
				mRegularTasks.add(task);
				success = true;
			}
		}
		if (success) {
			onTaskAdded(task);
			if (task instanceof ExtendedTask) {
				((ExtendedTask) task).onAddedTo(this);
			}
		}
		return success;
	}

	/**
	 * Adds a named task.
	 *
	 * @param taskName The name of the task.
	 * @param task The task.
	 * @return Same as {@link #addTask(Task)}.
	 *
	 * @see #addTask(Task)
	 */
	public boolean addTask(final Object taskName, final Task task) {
		if (taskName != null) {
			addNamedTask(taskName, task);
		}
		return addTask(task);
	}

	/**
	 * Adds a task that will be executed after a given delay. Once executed,
	 * the task will execute at {@code period} intervals until it either
	 * returns false (=> will not execute more) or it's removed from the
	 * scheduler. If the task return true, the new delay until the next
	 * execution will be exactly {@code period} after the last execution
	 * started.
	 *
	 * @param task The task to add. (Cannot be null, and cannot be added if the
	 * scheduler has already been blocked.)
	 * @param delay The delay before the task should start being executed.
	 * @param period The interval between each execution of the task.
	 * @return True if the task was successfully added, false otherwise.
	 */
	public boolean addDelayedTask(final Task task, final long delay, final long period) {
		assertTaskNotNull(task);

		boolean success;
		synchronized (mTaskLock) {
			// The check and the insert into mDelayedTasks happen under separate lock holds, so two
			// concurrent adds of the same task can both pass.
			success = !mBlocked && !mDelayedTasks.containsKey(task);
		}
		if (success) {
			// start registers the task in mDelayedTasks itself, so this call makes hasTask true.
			obtainTaskRunnable().start(task, getTime(), delay, period);
			onDelayedTaskAdded(task);
			if (task instanceof ExtendedTask) {
				((ExtendedTask) task).onAddedTo(this);
			}
		}
		return success;
	}

	/**
	 * Removes a task form the scheduler and whether it's a regular or delayed
	 * task.
	 *
	 * @param task The task to remove.
	 * @return True if the task was successfully removed; false otherwise.
	 */
	public boolean removeTask(final Task task) {
		return removeTask(task, true);
	}

	protected boolean removeTask(final Task task, final boolean removeTaskFromNamed) {
		boolean success;
		// A task is looked up as delayed first; only if it is not delayed is the regular list
		// tried, and only that case disturbs an update pass in progress.
		if (!removeDelayedTask(task, removeTaskFromNamed)) {
			if (removeRegularTask(task, removeTaskFromNamed)) {
				mCleanUpdate = false;
				success = true;
			} else {
				success = false;
			}
		} else {
			success = true;
		}
		return success;
	}

	protected boolean removeDelayedTask(final Task task, final boolean removeTaskFromNamed) {
		TaskRunnable taskRunnable = null;
		synchronized (mTaskLock) {
			taskRunnable = mDelayedTasks.remove(task);
		}
		final boolean success;
		if (taskRunnable != null) {
			taskRunnable.remove();
			if (removeTaskFromNamed) {
				removeTaskFromNamed(task);
			}
			onDelayedTaskRemoved(task);
			if (task instanceof ExtendedTask) {
				((ExtendedTask) task).onRemovedFrom(this);
			}
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	protected boolean removeRegularTask(final Task task, final boolean removeTaskFromNamed) {
		boolean success;
		synchronized (mTaskLock) {
			success = mRegularTasks.remove(task);
		}
		if (success) {
			if (removeTaskFromNamed) {
				removeTaskFromNamed(task);
			}
			onTaskRemoved(task);
			if (task instanceof ExtendedTask) {
				((ExtendedTask) task).onRemovedFrom(this);
			}
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Checks if a task is in either the regular Queue or the delayed map.
	 *
	 * @param task The task to check.
	 * @return True if the task exists; false otherwise.
	 */
	public boolean hasTask(final Task task) {
		synchronized (mTaskLock) {
			return mDelayedTasks.containsKey(task) || mRegularTasks.contains(task);
		}
	}

	/**
	 * Checks whether the scheduler contains a regular task (not delayed).
	 *
	 * @return True if the scheduler has a regular task; false if only delayed
	 * tasks remain.
	 */
	public boolean hasRegularTasks() {
		synchronized (mTaskLock) {
			return !mRegularTasks.isEmpty();
		}
	}

	public boolean updateTask(final Task task) {
		return updateTask(task, getTime());
	}

	public boolean updateTask(final Task task, final long currTime) {
		boolean success;
		if (!task.onUpdate(currTime)) {
			// Returning false from onUpdate removes the task right away, the same as inside
			// update.
			removeRegularTask(task, true);
			mCleanUpdate = false;
			success = false;
		} else {
			success = true;
		}
		return success;
	}

	public void update() {
		update(getTime());
	}

	public void update(final long currTime) {
		mLastUpdateTime = currTime;
		// Add all tasks to a separate list for updating. This allows the
		// removal (and adding) of tasks while the update is running.
		final List<Task> updatingTasks = mUpdatingTasks;
		synchronized (mTaskLock) {
			for (int i = 0, nbrRegularTasks = mRegularTasks.size(); i < nbrRegularTasks; i++) {
				updatingTasks.add(mRegularTasks.get(i));
			}
		}
		mCleanUpdate = true;
		for (int i = 0, nbrUpdatingTasks = mUpdatingTasks.size(); i < nbrUpdatingTasks; i++) {
			final Task task = mUpdatingTasks.get(i);
			// While mCleanUpdate stays true nothing was removed since the snapshot, so the costly
			// removal check is skipped; any removal clears the flag for the rest of this pass.
			if ((mCleanUpdate || !wasTaskRemoved(task, i)) && !task.onUpdate(currTime)) {
				removeRegularTask(task, true);
			}
		}
		mUpdatingTasks.clear();
		mCleanUpdate = false;
	}

	private boolean wasTaskRemoved(final Task task, final int index) {
		boolean removed = true;
		synchronized (mTaskLock) {
			final int lastIndex = mRegularTasks.size() - 1;
			// List is empty: All tasks have been removed
			if (lastIndex >= 0) {
				// Removals only shift tasks left, so a task still present sits at its snapshot
				// index or one before it; the index is clamped because the list may have shrunk
				// below it.
				final int testIndex = index <= lastIndex ? index : lastIndex;
				final int previousIndex = testIndex > 0 ? testIndex - 1 : 0;
				// If the task isn't at the index where we expect it to be, or at
				// the index of its original position minus one (because we
				// might not have removed it from the regular tasks list yet),
				// then the index of the task has changed (which indicates that
				// its position was shifted to the left), and thus it was
				// removed.
				if (mRegularTasks.get(testIndex) != task && mRegularTasks.get(previousIndex) != task) {
					// Fallback when the task is in neither expected slot: it counts as removed
					// only if it is absent from the whole list.
					removed = !mRegularTasks.contains(task);
				} else {
					removed = false;
				}
			}
		}
		return removed;
	}

	public long getTime() {
		// Scheduler time stops while paused (mPauseTime set) and excludes all earlier pauses, so
		// delayed tasks see a clock without gaps.
		return mPauseTime == -1L ? (getRealTime() - mTotalPauseDuration) : (mPauseTime - mTotalPauseDuration);
	}

	public long getRealTime() {
		return android.os.SystemClock.uptimeMillis();
	}

	protected void addNamedTask(final Object taskName, final Task task) {
		assertTaskNotNull(task);
		synchronized (mTaskLock) {
			final List<Task> tasks = mNamedTasks.get(taskName);
			if (tasks != null) {
				tasks.add(task);
			} else {
				final List<Task> newTasks = new ArrayList<Task>();
				newTasks.add(task);
				mNamedTasks.put(taskName, newTasks);
			}
			mTaskToName.put(task, taskName);
		}
	}

	protected void removeTaskFromNamed(final Task task) {
		synchronized (mTaskLock) {
			if (!mTaskToName.isEmpty()) {
				final Object name = mTaskToName.remove(task);
				if (name != null) {
					final List<Task> tasksWithName = mNamedTasks.get(name);
					// Non-null here because every name stored in mTaskToName was given a list in
					// addNamedTask.
					tasksWithName.remove(task);
					if (tasksWithName.isEmpty()) {
						mNamedTasks.remove(name);
					}
				}
			}
		}
	}

	protected final TaskRunnable obtainTaskRunnable() {
		// Reuse the most recently recycled runnable; the pool is not locked, so obtain and recycle
		// are expected on one thread.
		return mTaskRunnablePool.isEmpty() ? new TaskRunnable() : mTaskRunnablePool.remove(mTaskRunnablePool.size() - 1);
	}

	protected final void recycleTaskRunnable(final TaskRunnable taskRunnable) {
		mTaskRunnablePool.add(taskRunnable);
	}

	protected void onTaskAdded(final Task task) {
		// For subclass to override when needed
	}

	protected void onDelayedTaskAdded(final Task task) {
		// For subclass to override when needed
	}

	protected void onTaskRemoved(final Task task) {
		// For subclass to override when needed
	}

	protected void onDelayedTaskRemoved(final Task task) {
		// For subclass to override when needed
	}

	private void assertTaskNotNull(final Task task) {
		if (task == null) {
			throw new IllegalArgumentException("Task must not be null.");
		}
	}

	public interface ExtendedTask extends Task {

		void onAddedTo(Scheduler scheduler);
		void onRemovedFrom(Scheduler scheduler);
	}

	public interface Task {
		boolean onUpdate(long now);
	}

	private class TaskRunnable implements Runnable {
		private Task mTask;
		private long mDelay;
		private long mHandlerNext;
		private long mSchedulerNext;
		private boolean mExecuting;
		private boolean mRemoved;

		public TaskRunnable() {
			super();
		}

		public TaskRunnable start(final Task task, final long schedulerTime, final long delay, final long period) {
			final long handlerTime = android.os.SystemClock.uptimeMillis();
			synchronized (mTaskLock) {
				mDelayedTasks.put(task, this);
			}
			mTask = task;
			mDelay = period;
			// Two clocks move forward together: mHandlerNext in real uptime for posting,
			// mSchedulerNext in scheduler time passed to the task.
			mHandlerNext = handlerTime + delay;
			mSchedulerNext = schedulerTime + delay;
			synchronized (this) {
				mHandler.postAtTime(this, mHandler, mHandlerNext);
			}
			return this;
		}

		protected void recycle() {
			synchronized (this) {
				mExecuting = false;
				mTask = null;
				mRemoved = false;
			}
			recycleTaskRunnable(this);
		}

		@Override
		public void run() {
			synchronized (this) {
				mExecuting = true;
				if (mRemoved) {
					// If removed just before started executing, return
					recycle();
					return;
				}
			}
			if (mTask.onUpdate(mSchedulerNext)) {
				// Task continues
				mHandlerNext += mDelay;
				mSchedulerNext += mDelay;
				synchronized (this) {
					if (mRemoved) {
						// If removed during execution, recycle instead of
						// adding to queue
						recycle();
					} else {
						mHandler.postAtTime(this, mHandler, mHandlerNext);
					}
				}
				// mRemoved is checked a second time in case remove ran between the two locked
				// blocks; without this a removed runnable could stay marked as executing and never
				// be recycled.
				synchronized (this) {
					if (mRemoved) {
						recycle();
					} else {
						mExecuting = false;
					}
				}
			} else {
				// Task ends
				synchronized (mTaskLock) {
					// Recycle happens under mTaskLock so the runnable is not reused while
					// removeDelayedTask's bookkeeping is still in progress.
					removeDelayedTask(mTask, true);
					recycle();
				}
			}
		}

		public void remove() {
			synchronized (this) {
				mHandler.removeCallbacks(this, mHandler);
				mRemoved = true;
				// While running, run() owns recycling; recycling here as well would add the
				// runnable to the pool twice.
				if (!mExecuting) {
					recycle();
				}
			}
		}
	}
}
