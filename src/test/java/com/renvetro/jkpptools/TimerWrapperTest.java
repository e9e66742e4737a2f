/*
 * Checks TimerWrapper's two modes against the wall clock: a one-shot timer that a second start
 * replaces, and a periodic timer that stops ticking on cancelTimer.
 */
package com.renvetro.jkpptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimerWrapperTest {
    @Test
    public void oneShotRunsOnceAndANewStartCancelsThePendingTask() throws Exception {
        TimerWrapper timer = new TimerWrapper("test");
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        timer.startOneShotTimer(first::incrementAndGet, 200);
        // The second start must cancel the pending 200 ms task, so after 400 ms only the 10 ms
        // task has run, exactly once.
        timer.startOneShotTimer(second::incrementAndGet, 10);
        Thread.sleep(400);
        assertEquals(0, first.get());
        assertEquals(1, second.get());
        timer.stopTimer();
    }

    @Test
    public void periodicRepeatsUntilCancelled() throws Exception {
        TimerWrapper timer = new TimerWrapper("test");
        AtomicInteger ticks = new AtomicInteger();
        timer.startPeriodicTimer(ticks::incrementAndGet, 0, 10);
        Thread.sleep(200);
        timer.cancelTimer();
        // The 20 ms pause lets a tick that is already running finish before the count is read. The
        // count must then stay fixed for 100 ms.
        Thread.sleep(20);
        int count = ticks.get();
        assertTrue(count > 2);
        Thread.sleep(100);
        assertEquals(count, ticks.get());
        timer.stopTimer();
    }
}
