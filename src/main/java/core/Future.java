/*
 * A minimal promise/future pair that hands progress values and a result from a producer to
 * listeners on the main thread. The producer holds a Promise and calls setProgress and setResult.
 * Each call posts to a Handler on the main looper, which then runs raiseProgress or raiseResult on
 * the linked Future. Consumers register OnAwait listeners, optionally paired with an OnProgress,
 * through On and remove them with Off. Either side can be created first, because getFuture and
 * getPromise lazily create and link the counterpart.
 */
package core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Future<T> {

    public interface OnAwait<T> {
        void onResult(T value);
    }

    public interface OnProgress {
        void onProgress(float value);
    }

    private class EventTuple {
        private OnAwait<T> awaitListener = null;
        private OnProgress progressListener = null;

        public EventTuple(OnAwait<T> awaitListener, OnProgress progressListener) {
            this.awaitListener = awaitListener;
            this.progressListener = progressListener;
        }
    }

    public class Promise {
        private Future<T> future = null;

        /**
         * Starts at -1 so the first non-negative progress always differs and is posted; negative
         * values are ignored and repeats are dropped, e.g. 0.5 then 0.5 posts once.
         */
        private float progress = -1f;

        public Promise() {
        }

        protected Promise(Future<T> future) {
            this.future = future;
        }

        public synchronized Future<T> getFuture() {
            if (future == null) {
                future = new Future<T>(this);
            }
            return future;
        }

        public void setProgress(final float progress) {
            if (getFuture() == null) return;
            if (progress < 0) return;

            if (progress != this.progress) {
                this.progress = progress;
                future.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getFuture().raiseProgress(progress);
                    }
                });
            }
        }

        public void setResult(final T value) {
            if (getFuture() == null) return;
            // Each call posts a new delivery; the value is captured when posted and handed to
            // listeners when the main looper runs it.
            future.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getFuture().raiseResult(value);
                }
            });
        }
    }

    protected Future(Promise promise) {
        this();
        this.promise = promise;
    }

    public Future() {
        // Always binds to the main looper, so every callback runs on the UI thread whichever
        // thread calls the Promise.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private int findListenerIndex(OnAwait<T> listener) {
        for (int i = 0; i < listeners.size(); i++) {
            // Listeners are matched by reference, so registering the same OnAwait twice keeps only
            // the first pairing, including its progress listener.
            if (listeners.get(i).awaitListener == listener) return i;
        }
        return -1;
    }

    public void On(OnAwait<T> listener, OnProgress progress) {
        if (findListenerIndex(listener) == -1) {
            listeners.add(new EventTuple(listener, progress));
        }
    }

    public void On(OnAwait<T> listener) {
        if (findListenerIndex(listener) == -1) {
            listeners.add(new EventTuple(listener, null));
        }
    }

    public void Off(OnAwait<T> listener) {
        int index = findListenerIndex(listener);
        if (index != -1) {
            listeners.remove(index);
        }
    }

    private void raiseProgress(float value) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).progressListener != null)
                listeners.get(i).progressListener.onProgress(value);
        }
    }

    private void raiseResult(T value) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).awaitListener != null)
                listeners.get(i).awaitListener.onResult(value);
        }
    }

    private Promise promise = null;
    private List<EventTuple> listeners = new ArrayList();
    private Handler mHandler = null;

    public synchronized Promise getPromise() {
        if (promise == null) {
            promise = new Promise(this);
        }
        return promise;
    }

}
