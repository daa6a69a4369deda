/*
 * Runs a callable on whichever thread executes this task and hands its result to a callback on the
 * handler's thread.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Callable;

public class CallableResultTask implements Runnable {
    public final Callable callable;
    public final Handler handler;
    public final AsyncCallHelper.ResultCallback callback;

    public CallableResultTask(AsyncCallHelper asyncCallHelper, Callable callable, Handler handler, AsyncCallHelper.ResultCallback callback) {
        this.callable = callable;
        this.handler = handler;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public void run() {
        Object result;
        try {
            result = this.callable.call();
        } catch (Exception e) {
            // Any exception becomes a null result, so the callback runs in every case and cannot
            // tell a failure from a null return.
            result = null;
        }
        final Object reply = result;
        this.handler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CallableResultTask.this.callback.onResult(reply);
            }
        });
    }
}
