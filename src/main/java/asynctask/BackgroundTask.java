/*
 * Runs a subclass's work on a shared thread pool and hands the outcome back to the main looper.
 * execute runs onPreExecute on the calling thread, then doInBackground on a pool thread and stores
 * its return in result. It then posts onCancelled or onPostExecute to the main thread.
 * publishProgress also posts onProgressUpdate there.
 */
package asynctask;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask<Params, Progress, Result> {

    /**
     * The queue is unbounded, so once five threads are busy further tasks wait in it and the pool
     * does not grow toward 128.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    public final Handler handler = new Handler(Looper.getMainLooper());

    public boolean cancelled = false;

    public void onPreExecute() {
        //do nothing
    }

    public void onProgressUpdate(Progress... data) {
        //do nothing
    }

    public abstract Boolean doInBackground();

    public abstract void onPostExecute();

    public abstract void onCancelled();

    public Boolean result;

    public final void execute() {
        onPreExecute();
        executor.execute(() -> {
            result = doInBackground();
            handler.post(() -> {
                // The flag is read on the main thread after doInBackground has finished, so it
                // only picks the callback; it never stops the work itself.
                if (cancelled) {
                    onCancelled();
                } else {
                    onPostExecute();
                }
            });
        });
    }

    public final void publishProgress(final Progress... data) {
        handler.post(() -> BackgroundTask.this.onProgressUpdate(data));
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
