/*
 * Deletes one file, either directly through delete or through execute, which runs on a background
 * thread and hands the result to the callback on the main thread.
 */
package com.miritix.ashwath;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells on the main thread whether it is gone
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Delete a file
     * @param path Path of the file
     * @return True if the file is gone
     */
    static boolean delete(String path) {
        File file = new File(path);
        // delete() returns false both when removal fails and when the file never existed. The
        // exists() check counts the second case as success, so a missing file gives true and a
        // folder that isn't empty gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return delete(paths[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
