package com.norbelia.android.player.index;

final class TaskRunnable implements Runnable {

    /**
     * Runnable that passes the given Matcher2 array to Matcher2.runMatch on whichever thread
     * runs it.
     */
    TaskRunnable(Matcher2[] matcher2s) {
        tasks = matcher2s;
    }

    @Override
    public final void run() {
        Matcher2.runMatch(tasks);
    }

    private final Matcher2[] tasks;
}
