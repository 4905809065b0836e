/*
 * Runs one unit of work on its own thread and hands the outcome to the main looper's thread. run
 * calls doInBackground and then posts a result, error or cancel runnable through handler. The
 * result and error runnables check the cancel flag again on the main thread, so a cancel that
 * arrives during the work still ends in onCancelled. Any Exception from doInBackground, including
 * unchecked ones, goes to onFailure.
 */
package com.telveza.ads.async;

import android.os.Handler;
import android.os.Looper;

import com.telveza.ads.core.net.ServerException;

import java.io.IOException;

import org.json.JSONException;

public abstract class BackgroundTask<Result> extends Thread {


    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because cancel may be called from any thread, while run and the posted runnables
     * read the flag on other threads.
     */
    private volatile boolean cancelled;


    protected abstract Result doInBackground() throws ServerException, IOException, JSONException;

    protected abstract void onSuccess(Result result);

    protected abstract void onFailure(Exception e);

    protected void onCancelled() {
    }


    public final void cancel() {
        this.cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void run() {
        // A task cancelled before start never calls doInBackground.
        if (isCancelled()) {
            handler.post(new CancelRunnable(this));
            return;
        }
        try {
            final Result result = doInBackground();
            handler.post(new ResultRunnable(this, result));
        } catch (Exception e) {
            handler.post(new ErrorRunnable(this, e));
        }
    }
}
