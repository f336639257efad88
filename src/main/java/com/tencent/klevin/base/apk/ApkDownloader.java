/*
 * Keeps one system notification per download task current as the download starts, progresses,
 * pauses and finishes. The constructor creates the channel, and every state goes through show,
 * which reposts the notification under the task's id with the task's name as its title.
 * updateProgress reposts only when the whole percentage changes.
 */
package com.tencent.klevin.base.apk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.tencent.klevin.download.task.DownloadTask;

// The notification of an APK download.
public class ApkDownloader {
    private static final String CHANNEL_ID = "klevin_download";
    private final Context context;
    private final DownloadTask task;
    private final NotificationManager notificationManager;
    /**
     * -1 matches no real percentage, so the first updateProgress call always posts.
     */
    private int percent = -1;

    public ApkDownloader(Context context, DownloadTask task) {
        this.context = context;
        this.task = task;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW keeps these updates silent, and creating a channel that already exists
        // leaves it unchanged.
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
    }

    public void start() {
        show(android.R.drawable.stat_sys_download, "Downloading");
    }

    public void updateProgress(long done, long total) {
        // Example: 512 of 2048 bytes gives 25; a total of 0 or less, meaning unknown, shows 0%.
        int newPercent = total > 0 ? (int) (done * 100 / total) : 0;
        if (newPercent != percent) {
            percent = newPercent;
            show(android.R.drawable.stat_sys_download, percent + "%");
        }
    }

    public void pause() {
        show(android.R.drawable.stat_sys_download, "Paused");
    }

    public void finish() {
        show(android.R.drawable.stat_sys_download_done, "Complete");
    }

    private void show(int icon, String text) {
        // Reusing the task id replaces this task's previous notification instead of adding
        // another.
        notificationManager.notify(task.getId(), new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(task.getDownloadName())
                .setContentText(text)
                .build());
    }
}
