package com.lanteza.gocoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the app state and runs work once the app is idle (state 0)
 */
public class AppStateTracker {

    private int state = -1;
    private final List<Runnable> idleTasks = new ArrayList<Runnable>();

    /**
     * Records the state; on idle, runs the work that waited for it.
     */
    public synchronized void setState(int state) {
        this.state = state;
        if (state == 0) {
            List<Runnable> tasks = new ArrayList<Runnable>(this.idleTasks);
            this.idleTasks.clear();
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    /**
     * Runs the task now when idle, otherwise once the state becomes idle.
     */
    public synchronized void runWhenIdle(Runnable task) {
        if (this.state == 0) {
            task.run();
        } else {
            this.idleTasks.add(task);
        }
    }
}
