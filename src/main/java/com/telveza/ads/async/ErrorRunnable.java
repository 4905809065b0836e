/*
 * Carries a task's exception to the main thread. If the task was cancelled in the meantime, it
 * calls onCancelled instead of onFailure.
 */
package com.telveza.ads.async;

final class ErrorRunnable implements Runnable {

    final BackgroundTask task;
    final Exception error;

    ErrorRunnable(BackgroundTask task, Exception error) {
        this.task = task;
        this.error = error;
    }

    public final void run() {
        if (task.isCancelled()) {
            task.onCancelled();
            return;
        }
        task.onFailure(error);
    }
}
