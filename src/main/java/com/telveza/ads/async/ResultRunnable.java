/*
 * Carries the value from doInBackground to the main thread and passes it to onSuccess. If the task
 * was cancelled in the meantime, it calls onCancelled instead.
 */
package com.telveza.ads.async;

final class ResultRunnable implements Runnable {

    final BackgroundTask task;
    final Object result;

    ResultRunnable(BackgroundTask task, Object result) {
        this.task = task;
        this.result = result;
    }

    public final void run() {
        if (task.isCancelled()) {
            task.onCancelled();
            return;
        }
        task.onSuccess(result);
    }

}
