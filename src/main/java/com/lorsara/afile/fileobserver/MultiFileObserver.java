/*
 * Watches a whole directory tree by starting one inner FileObserver for each folder found when
 * startWatching runs. The inner observers turn each relative name into a full path and hand it to
 * onEvent, which passes it to every listener. The observers list doubles as the running state,
 * with null meaning stopped, and both start and stop are synchronized on it. The outer observer's
 * own watch is never started, and folders created after startWatching are not added until a stop
 * and a new start.
 */
package com.lorsara.afile.fileobserver;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches a folder and all folders below it. Events are passed on to the listeners with the full
 * path of the changed entry; they arrive on the observer thread, not the UI thread.
 */
public final class MultiFileObserver extends FileObserver {

    public interface OnEventListener {
        void onEvent(int event, String path);
    }

    /**
     * Only events that change content or the tree are watched; access and open events are left
     * out.
     */
    private static final int CHANGES = CREATE | DELETE | MOVED_FROM | MOVED_TO | CLOSE_WRITE
            | DELETE_SELF | MOVE_SELF;

    /**
     * Copy-on-write, so listeners can be added or removed from other threads while onEvent
     * iterates on the observer thread.
     */
    private final List<OnEventListener> listeners = new CopyOnWriteArrayList<>();
    private final String path;
    private List<SingleFileObserver> observers;

    public MultiFileObserver(String path) {
        super(path, CHANGES);
        this.path = path;
    }

    public void addOnEventListener(OnEventListener listener) {
        listeners.add(listener);
    }

    public void removeOnEventListener(OnEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void startWatching() {
        // Without this guard, a second start without a stop would duplicate every watch and
        // deliver each event twice.
        if (observers != null) {
            return;
        }
        observers = new ArrayList<>();
        // Depth-first walk with an explicit stack. Each popped folder gets its own observer, and
        // only its subfolders are pushed.
        Stack<String> stack = new Stack<>();
        stack.push(path);
        while (!stack.isEmpty()) {
            String parent = stack.pop();
            observers.add(new SingleFileObserver(parent));
            // listFiles returns null for an unreadable folder; such a folder is still watched but
            // not descended into.
            File[] children = new File(parent).listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory() && !child.getName().equals(".") && !child.getName().equals("..")) {
                        stack.push(child.getPath());
                    }
                }
            }
        }
        // Watches start only once the whole tree has been listed.
        for (SingleFileObserver observer : observers) {
            observer.startWatching();
        }
    }

    @Override
    public synchronized void stopWatching() {
        if (observers == null) {
            return;
        }
        for (SingleFileObserver observer : observers) {
            observer.stopWatching();
        }
        // Clearing the list lets a later startWatching list the tree again, which picks up folders
        // created in the meantime.
        observers = null;
    }

    @Override
    public void onEvent(int event, String path) {
        for (OnEventListener listener : listeners) {
            listener.onEvent(event, path);
        }
    }

    private final class SingleFileObserver extends FileObserver {
        private final String folder;

        SingleFileObserver(String folder) {
            super(folder, CHANGES);
            this.folder = folder;
        }

        @Override
        public void onEvent(int event, String name) {
            // A null name means the event concerns the folder itself, for example DELETE_SELF, so
            // the folder path is passed on. Otherwise the folder /sdcard/DCIM and the name x.jpg
            // give /sdcard/DCIM/x.jpg.
            MultiFileObserver.this.onEvent(event, name == null ? folder : folder + File.separator + name);
        }
    }
}
