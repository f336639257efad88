/*
 * Manual end-to-end run of the download manager under Robolectric. It builds a task from system
 * properties, optionally routes host lookups through an HTTP DNS client, and starts the task. It
 * then waits until the dispatcher reports complete, paused or failed, and prints either the task's
 * error or the saved file's path and size.
 */
package com.tencent.klevin.download;

import android.content.Context;
import android.os.SystemClock;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.download.core.DownloadManager;
import com.tencent.klevin.download.dns.DnsClient;
import com.tencent.klevin.download.task.Dispatcher;
import com.tencent.klevin.download.task.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The host's part: mvn -q test -Dtest=DownloadExample -Durl=URL -Ddir=DIR [-Dtype=APK] [-Ddns=URL] [-DretryUrl=URL]
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void download() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KlevinSdk.getInstance().init(context);
        DownloadManager manager = new DownloadManager(context);
        if (System.getProperty("dns") != null) {
            manager.setDnsClient(new DnsClient(System.getProperty("dns")));
        }
        final CountDownLatch done = new CountDownLatch(1);
        manager.getDispatcher().addListener(new Dispatcher.Listener() {
            @Override
            public void onStatusChanged(WorkStatus status, DownloadTask task) {
                System.out.println(status + " " + task.getDownloadedBytes() + " bytes");
                // Any of these three statuses ends the run, so a pause also stops the wait.
                if (status == WorkStatus.COMPLETE || status == WorkStatus.PAUSE || status == WorkStatus.FAILED) {
                    done.countDown();
                }
            }
        });
        // The directory defaults to "downloads" under the working directory, and the type to
        // NORMAL. TaskType.valueOf throws for an unknown name.
        DownloadTask task = new DownloadTask(System.getProperty("url"),
                new File(System.getProperty("dir", "downloads")).getAbsolutePath(),
                TaskType.valueOf(System.getProperty("type", "NORMAL")));
        // Without -DretryUrl this passes null.
        task.setRetryUrl(System.getProperty("retryUrl"));
        manager.start(task);
        // The wait has no overall timeout, so it returns only once a terminal status arrives.
        while (!done.await(100, TimeUnit.MILLISECONDS)) {
            SystemClock.sleep(100);
        }
        if (task.getError() != null) {
            System.out.println("error " + task.getError());
        } else {
            System.out.println(task.getTargetPath() + " " + new File(task.getTargetPath()).length() + " bytes");
        }
    }
}
