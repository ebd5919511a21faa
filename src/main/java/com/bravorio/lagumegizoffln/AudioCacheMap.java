package com.bravorio.lagumegizoffln;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each source URI to its CacheItem, in access order, and holds at most {@code capacity}
 * entries. The service changes it on the main thread while the saver, loader and updater read and
 * write it on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile EvictionListener evictionListener;
    public volatile AudioCacheController.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                // The file of an entry that falls out is deleted with it
                String path = eldest.getValue().path;
                EvictionListener listener = AudioCacheMap.this.evictionListener;
                if ((path != null) && (path.length() > 0) && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (listener != null)
                        listener.onEvicted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean exists(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.saved;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized String getFileName(String uri) {
        String path = getPath(uri);
        return ((path == null) || (path.length() == 0)) ? "" : new File(path).getName();
    }

    public synchronized void setSaved(String uri, boolean saved) {
        item(uri).saved = saved;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            changed = (item.status != status);
            item.status = status;
        }
        // The listener is called outside the lock, since it broadcasts
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && (listener != null))
            listener.onStatusChanged(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the URI's file, which neither a file nor an entry
     * uses yet. For example, a second "song.mp3" becomes "song-1.mp3".
     */
    public synchronized String generatePath(String uri) {
        String fileName = URLUtil.guessFileName(uri, null, null);
        int dot = fileName.lastIndexOf('.');
        String base = (dot > 0) ? fileName.substring(0, dot) : fileName;
        String extension = (dot > 0) ? fileName.substring(dot) : "";
        File directory = new File(getDirectory());
        File file = new File(directory, fileName);
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++)
            file = new File(directory, base + "-" + i + extension);
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values())
            if (path.equals(item.path))
                return true;
        return false;
    }

    /**
     * Puts the other map's entries into this one, replacing those under the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                items.put(entry.getKey(), new CacheItem(item.path, item.saved, item.status, item.progress));
            }
        }
    }

    /**
     * Writes the entries, eldest first, as JSON to the app's private file {@code filename}.
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("path", item.path)
                            .put("saved", item.saved)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the entries that {@link #save} wrote into this map. Throws FileNotFoundException when
     * there is no such file, and IOException when it cannot be read.
     */
    public void load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        try {
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    items.put(entry.getString("uri"), new CacheItem(entry.getString("path"), entry.getBoolean("saved"),
                            CacheItem.CacheStatus.valueOf(entry.getString("status")), entry.getInt("progress")));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
