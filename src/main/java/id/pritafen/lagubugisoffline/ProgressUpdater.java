package id.pritafen.lagubugisoffline;

import android.os.AsyncTask;

/**
 * Base of the track info loaders: does its work off the main thread and hands the result or an
 * error to its {@link Callback} on the main thread. After cancel() no callback arrives.
 *
 * @param <P> the type of the loader's input
 */
public abstract class ProgressUpdater<P> extends AsyncTask<P, Integer, Object> {

    /**
     * Receives a loader's progress and outcome on the main thread.
     */
    public interface Callback {
        void onProgress(int progress);

        void onError(String message);

        void onResult(Object result);
    }

    /**
     * The result of a loader that failed; its message goes to {@link Callback#onError}.
     */
    private static final class Failure {
        final String message;

        Failure(String message) {
            this.message = message;
        }
    }

    private final Callback callback;

    protected ProgressUpdater(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returned from doInBackground to report an error instead of a result.
     */
    protected static Object failure(String message) {
        return new Failure(message);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Everything but a Failure, null included, goes to onResult.
        if (result instanceof Failure) {
            callback.onError(((Failure) result).message);
        } else {
            callback.onResult(result);
        }
    }
}
