package com.lorsara.afile.utils;

/**
 * Paths waiting to be pasted, and whether the paste moves or copies them. While a paste runs the
 * clipboard is locked and keeps its content.
 */
public final class ClipBoard {

    private static String[] clipBoard;
    private static boolean isMove;
    private static boolean isLocked;

    private ClipBoard() {
    }

    public static synchronized void cutCopy(String[] files, boolean move) {
        if (!isLocked) {
            clipBoard = files;
            isMove = move;
        }
    }

    /**
     * Null when nothing was cut or copied.
     */
    public static synchronized String[] getClipBoard() {
        return clipBoard;
    }

    public static synchronized boolean isMove() {
        return isMove;
    }

    public static synchronized void lock() {
        isLocked = true;
    }

    public static synchronized void unlock() {
        isLocked = false;
    }

    public static synchronized void clear() {
        if (!isLocked) {
            clipBoard = null;
            isMove = false;
        }
    }
}
