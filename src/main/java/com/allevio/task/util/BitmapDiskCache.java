/*
 * Stores and loads bitmaps on disk through DiskLruCache, with one PNG per URL in value slot 0. put
 * opens an editor on the calling thread and hands it to an AsyncTask that compresses the bitmap in
 * the background. The task then commits or aborts on the main thread, so the entry becomes
 * readable only after the task finishes. get and contains read from the same cache synchronously.
 */
package com.allevio.task.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk cache of bitmaps keyed by URL, backed by a DiskLruCache with one value per entry. Each URL
 * is stored under the hex form of its hash code, as DiskLruCache keys allow only [a-z0-9_-].
 */
public class BitmapDiskCache {
    private final DiskLruCache diskCache;

    public BitmapDiskCache(File directory, long maxSize) throws IOException {
        // Opens or creates the cache in directory with a single value per entry, capped at maxSize
        // bytes. Index 0, used everywhere below, is that one slot.
        diskCache = DiskLruCache.open(directory, 15100, 1, maxSize);
    }

    public void put(String url, Bitmap bitmap) throws IOException {
        // edit() returns null while another edit of the same key is open; that open edit already
        // writes this entry, so this put is skipped.
        DiskLruCache.Editor editor = diskCache.edit(diskKey(url));
        if (editor != null) {
            new BitmapWriteTask(bitmap, editor).execute();
        }
    }

    /**
     * Returns null on a miss. On a hit it decodes slot 0 through an 8 KB buffer, and a file that
     * BitmapFactory cannot decode also gives null.
     */
    public Bitmap get(String url) throws IOException {
        DiskLruCache.Snapshot snapshot = diskCache.get(diskKey(url));
        if (snapshot == null) {
            return null;
        } else {
            Bitmap result = null;
            InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                BufferedInputStream bin = new BufferedInputStream(in, 8192);
                result = BitmapFactory.decodeStream(bin);
                bin.close();
            }
            // Closing the snapshot releases its open file streams.
            snapshot.close();
            return result;
        }
    }

    public boolean contains(String url) {
        // A miss gives a null snapshot, which try-with-resources does not try to close. An
        // IOException is logged and reported as not present.
        try (DiskLruCache.Snapshot snapshot = diskCache.get(diskKey(url))) {
            return snapshot != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String diskKey(String url) {
        return Integer.toHexString(url.hashCode());
    }

    private class BitmapWriteTask extends AsyncTask<Void, Void, Boolean> {

        private final Bitmap bitmap;
        private final DiskLruCache.Editor editor;

        BitmapWriteTask(Bitmap bitmap, DiskLruCache.Editor editor) {
            this.bitmap = bitmap;
            this.editor = editor;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
                // PNG is lossless, so the quality argument of 100 has no effect on the output. The
                // result tells onPostExecute whether to commit or to abort.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                // Only a successful compression is committed. A failed one aborts, so the partial
                // file is discarded and the key is free for a later edit.
                if (success) {
                    diskCache.flush();
                    editor.commit();
                } else {
                    editor.abort();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
