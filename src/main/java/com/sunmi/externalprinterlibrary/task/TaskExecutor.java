package com.sunmi.externalprinterlibrary.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs print jobs one after another on a background thread, in the order they were given.
 */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    /**
     * A single thread keeps jobs in the order given; as a daemon it does not keep the process
     * alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "printer-task");
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once; the job runs later on the printer-task thread.
     */
    public void execute(Runnable task) {
        this.executor.execute(task);
    }
}
