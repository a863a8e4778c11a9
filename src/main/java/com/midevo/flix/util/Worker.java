package com.midevo.flix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Provides encapsulated threading and task execution.
 */
public final class Worker {
    /**
     * Shared across all workers and guarded by its own monitor; close() removes the worker from
     * it.
     */
    protected static final ArrayList<Worker> sPool = new ArrayList<Worker>();
    protected static ArrayList<Task> sDebugRunningTasks = new ArrayList<Task>();

    /**
     * Unique identifier used by the queue sorter to make sure that tasks posted
     * with the same priority are executed in order.
     */
    protected int mSequenceIndex;

    protected final PriorityQueue<Task> mTaskQueue;
    protected final Handler mBackgroundThreadHandler;
    protected final Handler mMainThreadHandler;
    protected final HandlerThread mBackgroundThread;

    protected Task mExecutingTask;
    protected boolean mClosing;
    protected boolean mClosed;
    protected boolean mPaused;

    protected String mWorkerName;
    protected int mThreadPriority;

    /**
     * Represents a task that can be posted to {@link Worker} objects.
     */
    public static abstract class Task {
        final String mName;
        boolean mCanceled;
        boolean mOnMainThread;
        boolean mInterruptOnCancel;
        int mQueuePriority;
        int mSequence;
        Object mId;

        /**
         * Creates a {@link Task} with no name.
         */
        public Task() {
            this(null);
        }

        /**
         * Creates a {@link Task} with the specified identifier name.
         * 
         * @param name The identifier name of the task.
         */
        public Task(final String name) {
            mName = name;
            mId = name;
        }

        /**
         * Returns true if the task has been canceled.
         * 
         * @return Does the task has been canceled.
         */
        public boolean isCanceled() {
            return this.mCanceled;
        }

        /**
         * Late setup of the task is made on the main thread when the task is
         * actually ready to execute.
         */
        public void onSetup() {
        }

        /**
         * Called on the main thread after the task has executed without being
         * canceled. You can use this method to push data or something to the
         * UI.
         */
        public void onFinish() {
        }

        /**
         * Called if a task is canceled. Note this will depend on the hardness
         * of the cancel and when the cancel happens.
         */
        public void onCancel() {
        }

        /**
         * This abstract method is called on a background thread to execute the
         * actual task on.
         */
        public abstract void onExecute();

        @Override
        public String toString() {
            return this.mName != null ? this.mName + " (" + super.toString() + ")"
                    : super.toString();
        }
    }

    /**
     * Creates and starts a new {@link Worker} thread. Make sure to use
     * {@link Worker#close()} when you no longer have use for the worker thread
     * or you will leak.
     */
    public Worker() {
        this(null, 0);
    }

    /**
     * Creates and starts a new {@link Worker} instance with the specified
     * thread name and priority. Make sure to use {@link Worker#close()} when
     * you no longer have use for the worker thread or you will leak.
     * 
     * @param name Name of the thread.
     * @param priority Priority of the thread.
     */
    public Worker(final String name, final int priority) {
        this.mThreadPriority = priority;
        // The no-argument Handler binds to the constructing thread's looper, so the worker must be
        // created on a thread that has one; callbacks such as onFinish run there.
        this.mMainThreadHandler = new Handler();
        this.mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>() {
            @Override
            public int compare(final Task t1, final Task t2) {
                // Higher mQueuePriority sorts first; equal priorities fall back to post order, so
                // a task posted with sequence 3 runs before one with sequence 7 at the same
                // priority.
                return (t1.mQueuePriority != t2.mQueuePriority ? t2.mQueuePriority
                        - t1.mQueuePriority : t1.mSequence - t2.mSequence);
            }
        });
        this.setName(name);
        // setName ran before the thread existed, so the name is passed in here; the null check in
        // setName covers this first call.
        this.mBackgroundThread = new HandlerThread(this.mWorkerName, priority);
        this.mBackgroundThread.start();
        // getLooper blocks until the started thread has prepared its looper, and returns null only
        // if the thread has died.
        Looper looper = this.mBackgroundThread.getLooper();
        if (looper != null) {
            this.mBackgroundThreadHandler = new Handler(looper);
        } else {
            throw new IllegalStateException("Thread looper is null.");
        }
        // The queue is empty at this point, so this call returns without running anything.
        this.executeNextTask();
    }

    @Override
    protected void finalize() {
        try {
            this.close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Closes the worker thread, all unfinished posted tasks will be forcefully
     * removed and ignored. Calling this method will release the worker thread
     * naturally, but it will happen some time in the future. However
     * {@link Worker#post(Task)} methods called after calling this method will
     * be ignored completely and quietly. If this method has already been called
     * it will be ignored silently.
     */
    public void close() {
        // The pool lock is taken before the queue lock, the same order as other code holding both
        // must use to avoid deadlock.
        synchronized (Worker.sPool) {
            Worker.sPool.remove(this);
            synchronized (this.mTaskQueue) {
                if (!this.mClosed) {
                    this.mClosing = true;
                    // Stops the looper right away, so queued tasks are never run; mClosing only
                    // matters if quit finds the worker already closed.
                    this.quit();
                }
            }
        }
    }

    /**
     * Posts the specified task to the task queue.
     * 
     * @param task The task to be executed.
     */
    public void post(final Task task) {
        this.post(task, 0, false);
    }

    /**
     * Posts the specified task to the task queue.
     * 
     * @param task The task to be executed.
     * @param queuePriority The queue priority is used to determine which order
     *            tasks will be executed in the worker task queue. Tasks with a
     *            higher priority value will be executed first. In short,
     *            priority 10 will always execute prior to priority 0.
     * @param interruptOnCancel Set to true if the thread should be forcefully
     *            interrupted and any further execution stopped if the task is
     *            canceled in the middle of a {@link Task#onExecute()} call.
     *            Note that if code on the current thread does not react to this
     *            interrupt it will execute fully anyways. In most cases this
     *            can be left to false. Use it if you have a worker thread
     *            anticipating interrupts and that can't be trusted to return to
     *            an outer loop.
     */
    public void post(final Task task, final int queuePriority, final boolean interruptOnCancel) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }
        // Posting clears any earlier cancel, so a canceled task can be reused by posting it again.
        task.mCanceled = false;
        task.mInterruptOnCancel = interruptOnCancel;
        task.mQueuePriority = queuePriority;
        // Reposting an already queued task updates its sequence and priority in place without
        // reordering the heap, since contains() keeps it from being added twice.
        task.mSequence = this.mSequenceIndex++;
        synchronized (this.mTaskQueue) {
            // contains() relies on Task identity, so one task object is held in the queue at most
            // once.
            if (!this.mTaskQueue.contains(task)) {
                this.mTaskQueue.add(task);
            }
        }
        this.executeNextTask();
    }

    /**
     * Cancels the specified task. If the task is executing it might still
     * continue to run fully unless
     * {@link Worker#post(Task, int, boolean)} was used
     * with the interruptOnCancel set to true. Calling this method or canceling
     * a task normally will not remove the task from the own worker thread
     * execution queue. Using {@link Task#isCanceled()} to determine if the task
     * has been canceled can be used to reschedule more tasks or to handle
     * resources properly.
     * 
     * @param task The task to cancel.
     */
    public void cancel(final Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        task.mCanceled = true;
        synchronized (this.mTaskQueue) {
            // The thread is interrupted only for the task currently executing, and only when it
            // was posted with interruptOnCancel.
            if (task == this.mExecutingTask) {
                if (task.mInterruptOnCancel) {
                    this.mBackgroundThread.interrupt();
                }
            }
        }
    }

    /**
     * Cancels all executions and queued tasks. Similar to
     * {@link Worker#cancel(Task)} this method won't stop any thread
     * timed execution, so you might have to quit the whole
     * {@link Worker#close()} to actually stop anything. Using
     * {@link Task#isCanceled()} to determine if the task has been canceled can
     * be used to reschedule more tasks or to handle resources properly.
     */
    public void cancelAll() {
        synchronized (this.mTaskQueue) {
            if (this.mExecutingTask != null) {
                // cancel() takes the queue lock again, which the same thread may do since Java
                // monitors are reentrant.
                this.cancel(this.mExecutingTask);
            }
            for (final Task task : this.mTaskQueue) {
                this.cancel(task);
            }
        }
    }

    /**
     * Sets the worker thread name.
     * 
     * @param name The new name of the worker thread.
     */
    public void setName(final String name) {
        if (name != null) {
            this.mWorkerName = name + " [" + this.mThreadPriority + "]";
        } else {
            this.mWorkerName = "Worker [" + this.mThreadPriority + "]";
        }
        synchronized (this.mTaskQueue) {
            if (this.mBackgroundThread != null) {
                this.mBackgroundThread.setName(this.mWorkerName);
            }
        }
    }

    protected final Runnable mBackgroundThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears an interrupt left over from a previous task's interruptOnCancel, so it does
            // not stop this one.
            Thread.interrupted(); // Clear all prior interrupts.
            // A task canceled between being taken and reaching the background thread skips
            // onExecute but still gets onCancel on the main thread.
            if (!Worker.this.mExecutingTask.isCanceled()) {
                Worker.this.mExecutingTask.onExecute();
            }
            synchronized (Worker.this.mMainThreadHandler) {
                Worker.this.mMainThreadHandler.post(Worker.this.mMainThreadRunnable);
            }
        }
    };

    protected final Runnable mMainThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // Cancel state is read again here, so a task canceled during onExecute gets onCancel
            // instead of onFinish.
            if (Worker.this.mExecutingTask.isCanceled()) {
                Worker.this.mExecutingTask.onCancel();
            } else {
                Worker.this.mExecutingTask.onFinish();
            }
            Worker.this.mExecutingTask = null;
            Worker.this.executeNextTask();
        }
    };

    protected void executeNextTask() {
        if (this.mPaused) {
            return;
        }
        final PriorityQueue<Task> taskQueue = Worker.this.mTaskQueue;
        synchronized (taskQueue) {
            // Only one task executes at a time; mExecutingTask is cleared on the main thread after
            // onFinish or onCancel, which then pulls the next task.
            if (this.mExecutingTask == null && !this.mClosed) {
                if (!Worker.this.mTaskQueue.isEmpty()) {
                    Task task;
                    do {
                        // Canceled tasks are dropped here rather than in cancel(); the loop stops
                        // with the last task even if it is canceled, which the check below then
                        // skips.
                        task = Worker.this.mTaskQueue.remove();
                    } while (task.isCanceled() && !Worker.this.mTaskQueue.isEmpty());
                    if (!task.isCanceled()) {
                        // onSetup runs on whatever thread called executeNextTask, which may be the
                        // poster's thread, the constructor's thread or the main thread after a
                        // finish.
                        task.onSetup();
                        this.mExecutingTask = task;
                        // Tasks flagged mOnMainThread run onExecute through the same runnable but
                        // on the main handler.
                        if (this.mExecutingTask.mOnMainThread) {
                            synchronized (this.mMainThreadHandler) {
                                this.mMainThreadHandler.post(this.mBackgroundThreadRunnable);
                            }
                        } else {
                            this.mBackgroundThreadHandler.post(this.mBackgroundThreadRunnable);
                        }
                    }
                    // A closing worker only stops its looper once the queue has drained to empty.
                    if (Worker.this.mClosing && Worker.this.mTaskQueue.isEmpty()) {
                        this.quit();
                    }
                }
            }
        }
    }

    protected void quit() {
        synchronized (this.mTaskQueue) {
            if (!this.mClosed) {
                this.mClosed = true;
                // Looper.quit discards pending messages, including a background runnable already
                // posted.
                Looper looper = this.mBackgroundThread.getLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        }
    }
}
