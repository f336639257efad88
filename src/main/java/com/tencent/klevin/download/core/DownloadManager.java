/*
 * Entry point that starts, pauses, resumes and cancels downloads by task id, keeping one
 * TaskRunner per running task. start stores a new task in TaskStore, which assigns its id, and
 * resume reloads a task and its saved slices; both then go through run, which builds a
 * DownloadRunner tied to this manager and the store. The manager passes itself to the runner and
 * exposes its shared Dispatcher, WorkerScheduler, NetworkMonitor and optional DnsClient through
 * getters. When a runner reports completion, pause or failure, the manager drops it from the map
 * and writes the task's current state back to the database.
 */
package com.tencent.klevin.download.core;

import android.content.Context;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.dns.DnsClient;
import com.tencent.klevin.download.net.NetworkMonitor;
import com.tencent.klevin.download.slice.Slice;
import com.tencent.klevin.download.store.TaskStore;
import com.tencent.klevin.download.task.Dispatcher;
import com.tencent.klevin.download.task.DownloadException;
import com.tencent.klevin.download.task.DownloadRunner;
import com.tencent.klevin.download.task.DownloadTask;
import com.tencent.klevin.download.task.TaskRunner;
import com.tencent.klevin.download.task.WorkerScheduler;
import com.tencent.klevin.download.util.DownloadLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager implements TaskRunner.Listener {
    /**
     * Every task this manager runs shares one dispatcher and one scheduler.
     */
    private final Dispatcher dispatcher = new Dispatcher();
    private final WorkerScheduler workerScheduler = new WorkerScheduler();
    private final NetworkMonitor networkMonitor;
    private final TaskStore taskStore;
    /**
     * Null until setDnsClient is called; getDnsClient returns whatever is set at the time of the
     * call.
     */
    private DnsClient dnsClient;
    /**
     * Keyed by task id. pause looks runners up here, and cancel and the listener callbacks remove
     * them.
     */
    private final Map<Integer, TaskRunner> runners = new ConcurrentHashMap<>();

    public DownloadManager(Context context) {
        networkMonitor = new NetworkMonitor(context);
        taskStore = new TaskStore(context);
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public WorkerScheduler getWorkerScheduler() {
        return workerScheduler;
    }

    public DnsClient getDnsClient() {
        return dnsClient;
    }

    public void setDnsClient(DnsClient dnsClient) {
        this.dnsClient = dnsClient;
    }

    public void start(DownloadTask task) {
        // addTask must come first, because it inserts the row and sets the task's id, which run
        // then uses as the runners key.
        taskStore.addTask(task);
        // Null slices marks a fresh download; resume passes the saved slices instead.
        run(task, null);
    }

    public void pause(int id) {
        // Only a registered runner can be paused; an unknown or finished id is ignored.
        TaskRunner runner = runners.get(id);
        if (runner != null) {
            runner.pause(PauseReason.USER);
        }
    }

    // The task comes from memory, or from the store after a restart, with its saved slices.
    public void resume(int id) {
        DownloadTask task = taskStore.loadTask(id);
        if (task != null) {
            // getSlices returns an empty list, not null, when no slices were saved, so a resumed
            // run always receives a list.
            run(task, taskStore.getSlices(id));
        }
    }

    public void cancel(int id) {
        // Removed first so that pause can no longer reach it; unlike forget, cancel does not save
        // the task's state.
        TaskRunner runner = runners.remove(id);
        if (runner != null) {
            runner.destroy();
        }
    }

    private void run(DownloadTask task, List<Slice> slices) {
        try {
            // The constructor can throw DownloadException, and in that case nothing is added to
            // runners.
            DownloadRunner runner = new DownloadRunner(task, slices, this, taskStore);
            runner.setListener(this);
            // Registered before start so that a pause or cancel issued while the runner starts can
            // find it; a runner for the same id replaces the earlier entry.
            runners.put(task.getId(), runner);
            runner.start();
        } catch (DownloadException e) {
            // the runner has already dispatched FAILED
            DownloadLog.error("KLEVINSDK_DOWNLOAD::DownloadManager", "runner not created: " + e.getMessage());
        }
    }

    private void forget(DownloadTask task) {
        // Drops the runner and persists the task; saveTask writes only tasks that TaskStore added
        // or loaded.
        runners.remove(task.getId());
        taskStore.saveTask(task.getId());
    }

    /**
     * All three outcomes end a run the same way: the runner is dropped and the task saved, so a
     * paused or failed task can later be resumed by id.
     */
    @Override
    public void onComplete(TaskRunner runner, DownloadTask task) {
        forget(task);
    }

    @Override
    public void onPause(TaskRunner runner, DownloadTask task, PauseReason pauseReason) {
        forget(task);
    }

    @Override
    public void onFailed(TaskRunner runner, DownloadTask task, DownloadError error) {
        forget(task);
    }
}
