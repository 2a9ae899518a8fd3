/* Stand-in host for the game server (not the real server): the scheduler behind org.bukkit.scheduler. */
package stub.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Every task waits for its tick: the main thread calls tick() 20 times a second, runs the sync
 * tasks that are due (in the order they were scheduled) and hands the due async tasks to a pool.
 */
public final class HostScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.due = currentTick + Math.max(sync ? 1 : 0, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelTask(id); }

        private void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable failure) {
                plugin.getLogger().log(Level.WARNING, "task " + id + " of " + plugin.getName() + " failed", failure);
            }
        }
    }

    private Task add(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        // A disabled plug-in gets an IllegalStateException here; the server throws
        // IllegalPluginAccessException instead.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled: no task scheduled");
        Task task = new Task(plugin, body, sync, delay, period);
        tasks.put(task.id, task);
        return task;
    }

    /** One tick of the main thread. */
    void tick() {
        long tick = ++currentTick;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks.values()) if (task.due <= tick) due.add(task);
        due.sort(Comparator.comparingInt(task -> task.id));
        for (Task task : due) {
            if (task.period > 0) task.due = tick + task.period; else tasks.remove(task.id);
            if (task.sync) task.run(); else pool.execute(task::run);
        }
    }

    void cancelTasks(Plugin plugin) {
        for (Task task : tasks.values()) if (task.plugin == plugin) cancelTask(task.id);
    }

    void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, 0); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, 0); }
    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, 0).id; }
    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, 0).id; }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or below repeats every tick; the server runs a task with a negative
        // period only once.
        return add(plugin, task, true, delay, Math.max(1, period)).id;
    }

    @Override
    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, Math.max(1, period)).id;
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) task.cancelled = true;
    }
}
