// Stand-in for the Bukkit API and a server's main thread, written for this project.
// One main thread runs sync work, once a tick (50 ms); async work runs on other threads.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static class Task {
        final Runnable work;
        final boolean async;
        final long period;
        long next;

        Task(Runnable work, boolean async, long next, long period) {
            this.work = work;
            this.async = async;
            this.next = next;
            this.period = period;
        }
    }

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(work -> daemon(work, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(work -> daemon(work, "Async task"));
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger runningAsync = new AtomicInteger();
    private volatile long currentTick;

    public BukkitScheduler() {
        main.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    private static Thread daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        return thread;
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable work, long delay, long period) {
        schedule(work, true, delay, period);
    }

    /** A period of 0 runs the work once; a delay of 0 runs it at the next tick. */
    void schedule(Runnable work, boolean runAsync, long delay, long period) {
        tasks.add(new Task(work, runAsync, currentTick + delay, period));
    }

    private void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.next > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.next += task.period;
            } else {
                tasks.remove(task);
            }
            if (task.async) {
                runningAsync.incrementAndGet();
                async.execute(() -> {
                    try {
                        report(task.work);
                    } finally {
                        runningAsync.decrementAndGet();
                    }
                });
            } else {
                report(task.work);
            }
        }
    }

    private static void report(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Runs the work on the main thread and waits for it. */
    public void callSync(Runnable work) {
        try {
            main.submit(work).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
        }
    }

    /** On the main thread: runs ticks until no one-off task is waiting and no async task is running. */
    public void settle() {
        while (runningAsync.get() > 0 || tasks.stream().anyMatch(task -> task.period <= 0)) {
            if (runningAsync.get() == 0) {
                tick();
            } else {
                Thread.onSpinWait();
            }
        }
    }

    /** On the main thread: runs the given number of ticks at once, then settles. */
    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick();
        }
        settle();
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }
}
