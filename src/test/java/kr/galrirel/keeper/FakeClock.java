package kr.galrirel.keeper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kotlinx.coroutines.AbstractTimeSource;
import kotlinx.coroutines.AbstractTimeSourceKt;

/**
 * Lets the watchdog's 5, 10 and 15 minute delays pass at once: kotlinx.coroutines times its
 * delays through this hook, and the test moves it forward by hand once the coroutines that
 * were started have run up to their delay (the hook counts the tasks handed to Dispatchers.IO).
 */
final class FakeClock extends AbstractTimeSource {
    private static volatile long offsetNanos;
    private static final AtomicInteger tasks = new AtomicInteger();

    static void install() {
        tasks.set(0);
        AbstractTimeSourceKt.setTimeSource(new FakeClock());
    }

    static void uninstall() {
        AbstractTimeSourceKt.setTimeSource(null);
    }

    static void advanceMinutes(long minutes) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (tasks.get() > 0 && System.nanoTime() < end) Thread.sleep(5);
        offsetNanos += TimeUnit.MINUTES.toNanos(minutes);
    }

    @Override public long currentTimeMillis() { return System.currentTimeMillis() + offsetNanos / 1_000_000; }
    @Override public long nanoTime() { return System.nanoTime() + offsetNanos; }
    @Override public Runnable wrapTask(Runnable block) { return block; }
    @Override public void trackTask() { tasks.incrementAndGet(); }
    @Override public void unTrackTask() { tasks.decrementAndGet(); }
    @Override public void registerTimeLoopThread() {}
    @Override public void unregisterTimeLoopThread() {}
    // short naps, so that a moved clock is seen at once
    @Override public void parkNanos(Object blocker, long nanos) { LockSupport.parkNanos(blocker, Math.min(nanos, 5_000_000)); }
    @Override public void unpark(Thread thread) { LockSupport.unpark(thread); }
}
