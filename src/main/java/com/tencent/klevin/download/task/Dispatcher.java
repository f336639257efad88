/*
 * Broadcasts each task status change to every registered listener, in the order the listeners were
 * added.
 */
package com.tencent.klevin.download.task;

import com.tencent.klevin.download.WorkStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Dispatcher {
    /**
     * Copy-on-write, so a listener added during a dispatch does not disturb that loop and is first
     * called on the next dispatch.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    // Listeners run on the calling thread, which is usually a worker's.
    public void dispatch(WorkStatus status, DownloadTask task) {
        for (Listener listener : listeners) {
            listener.onStatusChanged(status, task);
        }
    }

    public interface Listener {
        void onStatusChanged(WorkStatus status, DownloadTask task);
    }
}
