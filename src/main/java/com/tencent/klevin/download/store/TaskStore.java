/*
 * SQLite-backed store for download tasks and their byte slices, with an in-memory cache of task
 * objects. addTask inserts a row and gives the task its id, saveTask rewrites a cached task's row,
 * and loadTask returns the cached object or rebuilds it from its row and caches it. loadSlices
 * only plans slices; saveSlices and saveSlice write them, and getSlices reads them back in index
 * order.
 */
package com.tencent.klevin.download.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.tencent.klevin.download.ResumeState;
import com.tencent.klevin.download.TaskType;
import com.tencent.klevin.download.slice.Slice;
import com.tencent.klevin.download.task.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class TaskStore extends SQLiteOpenHelper {
    /**
     * A range is split into at most three slices, and when there is more than one slice each is at
     * least 512 KiB.
     */
    private static final long MIN_SLICE_SIZE = 512 * 1024;
    private static final int MAX_SLICES = 3;
    // the tasks this store added or loaded; saveTask(id) writes their current state
    private final SparseArray<DownloadTask> tasks = new SparseArray<>();

    public TaskStore(Context context) {
        super(context, "klevin_download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match values() and the projection in loadTask; enums are stored
        // by name in TEXT columns.
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, original_url TEXT,"
                + " retry_url TEXT, directory TEXT, name TEXT, type TEXT, size INTEGER, expected_size INTEGER,"
                + " downloaded INTEGER, resume_state TEXT, etag TEXT, stage INTEGER, host TEXT)");
        // The composite key (task_id, idx) allows one row per slice index, so saveSlice with
        // CONFLICT_REPLACE updates a slice in place.
        db.execSQL("CREATE TABLE slices (task_id INTEGER, idx INTEGER, start_offset INTEGER, end_offset INTEGER,"
                + " current_offset INTEGER, PRIMARY KEY (task_id, idx))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void addTask(DownloadTask task) {
        // The row id that insert returns becomes the task's id, and the task is then cached under
        // it so that saveTask and loadTask work on this same object.
        task.setId((int) getWritableDatabase().insert("tasks", null, values(task)));
        tasks.put(task.getId(), task);
    }

    public synchronized void saveTask(int id) {
        DownloadTask task = tasks.get(id);
        // Ids never added or loaded in this process are ignored, since there is no object to read
        // their state from.
        if (task != null) {
            getWritableDatabase().update("tasks", values(task), "id=?", new String[]{String.valueOf(id)});
        }
    }

    public synchronized DownloadTask loadTask(int id) {
        // A cached task is returned as is, so fields kept only in memory, such as status or error,
        // survive a pause and resume within the same process.
        DownloadTask task = tasks.get(id);
        if (task != null) {
            return task;
        }
        // The projection order fixes the indexes read below: 0 is original_url, 3 is url and 12 is
        // host.
        Cursor c = getReadableDatabase().query("tasks", new String[]{"original_url", "directory", "type", "url",
                "retry_url", "name", "size", "expected_size", "downloaded", "resume_state", "etag", "stage", "host"},
                "id=?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            // No row for the id yields null, which DownloadManager.resume treats as nothing to do.
            if (!c.moveToFirst()) {
                return null;
            }
            // The task is rebuilt from original_url so that getOriginalUrl keeps its first value;
            // the current url is restored separately.
            task = new DownloadTask(c.getString(0), c.getString(1), TaskType.valueOf(c.getString(2)));
            task.setId(id);
            task.setUrl(c.getString(3));
            task.setRetryUrl(c.getString(4));
            task.setDownloadName(c.getString(5));
            task.setSize(c.getLong(6));
            task.setExpectedSize(c.getLong(7));
            task.setDownloadedBytes(c.getLong(8));
            task.setResumeState(ResumeState.valueOf(c.getString(9)));
            task.setETag(c.getString(10));
            task.setStage(c.getInt(11));
            task.setHost(c.getString(12));
            // Caching the rebuilt task lets saveTask persist it once the resumed run ends.
            tasks.put(id, task);
            return task;
        } finally {
            c.close();
        }
    }

    /**
     * Maps every persisted field to its column; type and resume_state are stored by enum name to
     * match valueOf in loadTask.
     */
    private static ContentValues values(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("url", task.getUrl());
        values.put("original_url", task.getOriginalUrl());
        values.put("retry_url", task.getRetryUrl());
        values.put("directory", task.getDirectory());
        values.put("name", task.getDownloadName());
        values.put("type", task.getType().name());
        values.put("size", task.getSize());
        values.put("expected_size", task.getExpectedSize());
        values.put("downloaded", task.getDownloadedBytes());
        values.put("resume_state", task.getResumeState().name());
        values.put("etag", task.getETag());
        values.put("stage", task.getStage());
        values.put("host", task.getHost());
        return values;
    }

    // Fresh slices for a new file: at most MAX_SLICES, none smaller than MIN_SLICE_SIZE unless only one.
    public List<Slice> loadSlices(int id, long start, long end) {
        // Example: a 1,500,000-byte range gives 1,500,000 / 524,288 = 2 slices; 10,485,760 bytes
        // gives 20, capped to 3; 100,000 bytes gives 0, raised to 1.
        int count = (int) Math.max(1, Math.min(MAX_SLICES, (end - start) / MIN_SLICE_SIZE));
        // Integer division drops the remainder: 10,485,760 / 3 = 3,495,253 with 1 byte left over.
        long sliceSize = (end - start) / count;
        List<Slice> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long sliceStart = start + i * sliceSize;
            // The last slice ends at end itself, so it absorbs the remainder (3,495,254 bytes in
            // the example) and the slices cover the range with no gap; each slice starts with
            // current at its start.
            list.add(new Slice(i, sliceStart, i == count - 1 ? end : sliceStart + sliceSize, sliceStart));
        }
        return list;
    }

    public void saveSlices(int id, List<Slice> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting and inserting in one transaction replaces the task's whole slice set at
            // once, including any index that is no longer in the list.
            db.delete("slices", "task_id=?", new String[]{String.valueOf(id)});
            for (Slice slice : list) {
                saveSlice(id, slice);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveSlice(int id, Slice slice) {
        ContentValues values = new ContentValues();
        values.put("task_id", id);
        values.put("idx", slice.index);
        values.put("start_offset", slice.start);
        values.put("end_offset", slice.end);
        values.put("current_offset", slice.current);
        // Replacing on the (task_id, idx) key overwrites the stored offsets of a slice that is
        // already saved, which is how a single slice's progress is updated.
        getWritableDatabase().insertWithOnConflict("slices", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<Slice> getSlices(int id) {
        List<Slice> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("slices", new String[]{"idx", "start_offset", "end_offset",
                "current_offset"}, "task_id=?", new String[]{String.valueOf(id)}, null, null, "idx");
        try {
            while (c.moveToNext()) {
                list.add(new Slice(c.getInt(0), c.getLong(1), c.getLong(2), c.getLong(3)));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
