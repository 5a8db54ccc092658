/*
 * Keeps one MultiFileObserver per exact path string behind a lazily created singleton. Entries are
 * weak references, so an observer nothing else holds can be collected and is rebuilt on the next
 * request.
 */
package com.lorsara.afile.fileobserver;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class FileObserverCache {

    private static FileObserverCache instance;

    public static FileObserverCache getInstance() {
        if (instance == null) {
            instance = new FileObserverCache();
        }
        return instance;
    }

    private final Map<String, WeakReference<MultiFileObserver>> cache = new HashMap<>();

    private FileObserverCache() {

    }

    public void clear() {
        cache.clear();
    }

    /**
     * A cleared reference is treated like a miss and its entry is overwritten. Keys are compared
     * as plain strings, so "/a" and "/a/" get separate observers.
     */
    public MultiFileObserver getOrCreate(String path) {
        WeakReference<MultiFileObserver> weakRef = cache.get(path);
        if (weakRef != null) {
            MultiFileObserver cached = weakRef.get();
            if (cached != null) {
                return cached;
            }
        }

        MultiFileObserver newObserver = new MultiFileObserver(path);
        cache.put(path, new WeakReference<>(newObserver));

        return newObserver;
    }
}
