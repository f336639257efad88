/*
 * Downloads one HTTP response into the task's shared file writer: either the byte range of a slice
 * or, with no slice, the whole body from offset 0. run first checks for a pause or an already full
 * slice, then sends the request with Host, Range and If-Range headers as needed. A ranged request
 * that does not get 206 is handed to the slice listener as an error; in detect mode the response
 * goes to the slice listener, which returns the slice to fill. read then streams the body in 8 KiB
 * chunks, advancing slice.current and reporting progress, and finish sends the result unless the
 * worker has been cancelled.
 */
package com.tencent.klevin.download.task;

import android.text.TextUtils;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.WorkStatus;
import com.tencent.klevin.download.core.DownloadManager;
import com.tencent.klevin.download.io.FileWriter;
import com.tencent.klevin.download.net.http.HttpResponse;
import com.tencent.klevin.download.slice.Slice;
import com.tencent.klevin.download.util.DownloadLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpWorker extends Worker {
    private final String url;
    private final DownloadTask task;
    private final FileWriter fileWriter;
    /**
     * When true, the first successful response goes to onDetectResult, whose returned slice this
     * worker then fills; null means the whole body.
     */
    private final boolean detect;
    private Slice slice;
    /**
     * Bytes this worker has written, reported through getStats and describe.
     */
    private long bytes;
    /**
     * The last status passed to finish, or null while the worker is still running.
     */
    private WorkStatus status;

    public HttpWorker(String url, DownloadTask task, DownloadManager manager, FileWriter fileWriter, Slice slice,
                      boolean detect) {
        this.url = url;
        this.task = task;
        this.fileWriter = fileWriter;
        this.slice = slice;
        this.detect = detect;
    }

    @Override
    public void run() {
        // A pause requested before the thread starts ends the worker without sending a request.
        if (pauseReason != null) {
            finish(new WorkerResult(WorkStatus.PAUSE, pauseReason));
            return;
        }
        // A resumed slice whose current has reached end is already full, so it completes without
        // opening a connection.
        if (slice != null && slice.current >= slice.end) {
            finish(new WorkerResult(WorkStatus.COMPLETE, (DownloadError) null));
            return;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // after HTTP DNS the url holds an IP, so the server is told the real host
            if (!TextUtils.isEmpty(task.getHost())) {
                conn.setRequestProperty("Host", task.getHost());
            }
            if (slice != null) {
                // HTTP ranges are inclusive while end is exclusive, so current 500 and end 1000
                // send bytes=500-999.
                conn.setRequestProperty("Range", "bytes=" + slice.current + "-" + (slice.end - 1));
                if (!TextUtils.isEmpty(task.getETag())) {
                    // With If-Range the server sends 206 only while the ETag still matches;
                    // otherwise it sends the whole body with 200, which the check below treats as
                    // a slice error.
                    conn.setRequestProperty("If-Range", task.getETag());
                }
            }
            int code = conn.getResponseCode();
            // Any status other than 206 for a ranged request goes to onSliceError and returns
            // without calling finish; for example, 200 gives code -200200.
            if (slice != null && code != 206) {
                sliceListener.onSliceError(this, new DownloadError(-200000 - code, "range not served"));
                return;
            }
            // Error codes are -200000 minus the status, so 404 becomes -200404.
            if (code < 200 || code >= 300) {
                finish(new WorkerResult(WorkStatus.FAILED, new DownloadError(-200000 - code, "HTTP " + code)));
                return;
            }
            if (detect) {
                // After the response, getURL is the URL that actually answered, which differs from
                // url when a redirect was followed.
                slice = sliceListener.onDetectResult(this, new HttpResponse(conn), conn.getURL().toString());
                // The listener may cancel this worker while it handles detection; the worker then
                // stops without reporting.
                if (cancelled) {
                    return;
                }
            }
            read(conn.getInputStream());
        } catch (UnknownHostException e) {
            fail(-100300, e);
        } catch (ConnectException e) {
            fail(-100400, e);
        } catch (DownloadException e) {
            fail(e.getCode(), e);
        } catch (IOException e) {
            fail(-100500, e);
        } finally {
            // disconnect runs on every path, including the early returns inside the try.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void read(InputStream in) throws IOException {
        // With no slice, the body is written from offset 0 until the stream ends.
        long offset = slice == null ? 0 : slice.current;
        byte[] buffer = new byte[8192];
        while (slice == null || offset < slice.end) {
            // Each read is capped at the bytes left in the slice, so extra data from the server
            // never spills past end: with 100 bytes left, at most 100 are read.
            int n = in.read(buffer, 0, slice == null ? buffer.length : (int) Math.min(buffer.length, slice.end - offset));
            // End of stream or cancellation leaves the loop; a cancelled worker then reports
            // nothing, because fail and finish return early.
            if (n == -1 || cancelled) {
                break;
            }
            fileWriter.write(offset, buffer, 0, n);
            offset += n;
            bytes += n;
            if (slice != null) {
                // Updated after each write so that onSliceUpdate, and any slices saved from it,
                // record how far this range got.
                slice.current = offset;
            }
            // a slice error cancels the workers under the runner's lock, so the check is made under it too
            synchronized (progressListener) {
                if (cancelled) {
                    return;
                }
                progressListener.onProgress(getId(), n);
            }
            // A pause is checked after each chunk, so bytes already written are kept and finish
            // passes on the slice's position.
            if (pauseReason != null) {
                finish(new WorkerResult(WorkStatus.PAUSE, pauseReason));
                return;
            }
        }
        // A ranged stream that ends before slice.end fails with code -100500, for example one
        // ending at 900 of a range that runs to 1000.
        if (slice != null && offset < slice.end) {
            fail(-100500, new IOException("stream ended at " + offset));
        } else {
            finish(new WorkerResult(WorkStatus.COMPLETE, (DownloadError) null));
        }
    }

    private void fail(int code, Exception e) {
        DownloadLog.info("KLEVINSDK_DOWNLOAD::HttpWorker", "worker " + getId() + " failed code=[" + code + "]", e);
        finish(new WorkerResult(WorkStatus.FAILED, new DownloadError(code, e.getMessage())));
    }

    // A cancelled worker has been dropped by the runner and reports nothing.
    private void finish(WorkerResult result) {
        if (cancelled) {
            return;
        }
        // onSliceUpdate runs before onWorkerResult, so the slice's final position is passed on
        // before the result.
        status = result.status;
        if (slice != null) {
            sliceListener.onSliceUpdate(getId(), slice);
        }
        resultListener.onWorkerResult(getId(), result);
    }

    @Override
    public String describe() {
        return "worker=" + getId() + ", slice=" + slice + ", bytes=" + bytes + ", status=" + status;
    }

    @Override
    public Stats.WorkerStats getStats() {
        return new Stats.WorkerStats(bytes, status);
    }
}
