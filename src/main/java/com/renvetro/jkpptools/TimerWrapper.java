/*
 * Runs one Runnable at a time on a named background Timer thread, either once after a timeout or
 * repeatedly; starting a new task cancels the previous one, and stopTimer ends the thread.
 */
package com.renvetro.jkpptools;

import java.util.Timer;
import java.util.TimerTask;

public class TimerWrapper {
    private final String _name;
    /**
     * Created lazily on the first start; it is non-daemon, so its thread keeps running until
     * stopTimer.
     */
    private Timer _timer = null;
    private TimerTask _task = null;

    // constructor
    public TimerWrapper(String name) {
        _name = name;
    }

    public void startPeriodicTimer(Runnable process, long delay, long period) {
        if (_timer == null) {
            _timer = new Timer(_name, false);
        }

        // Cancels and purges the earlier task so that at most one is ever queued.
        cancelTimer();

        _task = new TaskWrapper(process);
        _timer.schedule(_task, delay, period);
    }

    public void startOneShotTimer(Runnable process, long timeout) {
        if (_timer == null) {
            _timer = new Timer(_name, false);
        }

        cancelTimer();

        _task = new TaskWrapper(process);
        _timer.schedule(_task, timeout);
    }

    public void cancelTimer() {
        if (_timer != null && _task != null) {
            _task.cancel();
            _timer.purge();
            _task = null;
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so it is dropped and the next start creates a fresh
     * one.
     */
    public void stopTimer() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    private static class TaskWrapper extends TimerTask {
        private final Runnable _process;

        public TaskWrapper(Runnable process) {
            _process = process;
        }

        @Override
        public void run() {
            if (_process != null) {
                _process.run();
            }
        }
    }
}
