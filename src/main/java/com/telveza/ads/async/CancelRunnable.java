/*
 * Posted to the main thread when a task is cancelled before its work starts; it only calls
 * onCancelled.
 */
package com.telveza.ads.async;

final class CancelRunnable implements Runnable {

    final BackgroundTask task;

    CancelRunnable(BackgroundTask task) {
        this.task = task;
    }

    public final void run() {
        task.onCancelled();
    }
}
