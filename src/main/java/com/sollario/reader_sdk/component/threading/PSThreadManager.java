package com.sollario.reader_sdk.component.threading;

import android.os.Looper;

import com.google.android.gms.tasks.TaskExecutors;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs jobs on a shared pool of three threads, on one serial thread, or on the main thread, and
 * keeps queued PSTask futures in mJobs so they can be cancelled.
 */
public class PSThreadManager implements IThreadManager {

    //region variables
    //Singleton
    private static PSThreadManager mInstance = null;

    //region thread handlers
    private final HashMap<ITask, Future> mJobs = new HashMap<>();
    private ExecutorService mDefaultExecutorService = Executors.newFixedThreadPool(3);
    private final ExecutorService mSingleExecutorService = Executors.newSingleThreadExecutor();
    private final Executor mUiExecutorService = TaskExecutors.MAIN_THREAD;
    //endregion
    //endregion

    //region constructor
    private PSThreadManager() {
    }

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static PSThreadManager getInstance() {
        if (mInstance == null) {
            mInstance = new PSThreadManager();
        }
        return mInstance;
    }

    public static boolean isOnUiThread() {
        return isOnUiThread(null);
    }
    //endregion

    //region public methods
    @Override
    public void addToQueue(ITask task) {
        addToQueue(task, false);//use default thread
    }

    @Override
    public void getActiveThreads() {

    }

    @Override
    public void removeFromQueue(ITask task) {
        // Cancelling interrupts the job if it is already running; a task that is not in the map,
        // or that has finished and removed itself, is ignored.
        Future future;
        synchronized (mJobs) {
            future = mJobs.get(task);
        }
        if (future != null) {
            future.cancel(true);
            synchronized (mJobs) {
                mJobs.remove(task);
            }
        }
    }

    @Override
    public void addToQueue(final ITask task, boolean forceSingleThread) {
        // Only PSTask instances are queued; any other ITask is dropped without running.
        if (task instanceof PSTask) {
            final PSTask psTask = (PSTask) task;
            Future future = null;
            // Submitted under the lock, so a job that ends at once removes its entry only after
            // it is put.
            synchronized (mJobs) {
                // Jobs on the single-thread executor run one at a time, in submission order.
                if (forceSingleThread) {
                    future = mSingleExecutorService.submit(psTask.getJob());
                } else {
                    future = mDefaultExecutorService.submit(psTask.getJob());
                }
                mJobs.put(psTask, future);
            }
        }
    }

    /**
     * Runs the job directly when off the UI thread, unless queueing is forced;
     * otherwise queues it and returns the task so it can be cancelled.
     */
    public ITask submit(Runnable jobToSubmit, boolean singleThread, boolean force) {
        // Returns null when the job has already run inline on the calling thread, so callers
        // cannot rely on getting a task back.
        if (isOnUiThread() || force) {
            final PSTask psTask = new PSTask();

            // The wrapper removes its own entry from mJobs after the job returns or throws, so
            // finished tasks do not stay in the map.
            Runnable newJob = new Runnable() {
                @Override
                public void run() {
                    try {
                        jobToSubmit.run();
                    } finally {
                        synchronized (mJobs) {
                            mJobs.remove(psTask);
                        }
                    }
                }
            };
            psTask.setJob(newJob);

            addToQueue(psTask, singleThread);
            return psTask;
        } else {
            jobToSubmit.run();
        }
        return null;
    }
    //endregion

    //region utils
    public ITask submit(Runnable jobToSubmit, boolean singleThread) {
        return submit(jobToSubmit, singleThread, false);
    }

    public ITask submit(Runnable jobToSubmit) {
        return submit(jobToSubmit, false);
    }

    public void submitOnUiThread(Runnable jobToSubmit) {
        mUiExecutorService.execute(jobToSubmit);
    }

    public static boolean isOnUiThread(Thread thread) {
        Thread realThread = thread;

        if (realThread == null) {
            realThread = Thread.currentThread();
        }

        // A null argument compares the current thread against the main looper's thread.
        return Looper.getMainLooper().getThread() == realThread;
    }
    //endregion
}
