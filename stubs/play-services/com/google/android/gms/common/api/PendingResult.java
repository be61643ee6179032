/*
 * Stand-in for Google Play services (the Play-services app is not on this machine): own code
 * written from the app's calls, with the library's public names. Location comes from the
 * device's own LocationManager (GPS provider).
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is ready; the callback gets it on the main thread.
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
