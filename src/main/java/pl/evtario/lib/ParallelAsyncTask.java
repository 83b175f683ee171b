/*
 * Runs AsyncTask subclasses on the shared thread pool so they execute in parallel, not one after
 * another.
 */
package pl.evtario.lib;

import android.os.AsyncTask;

public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	@SuppressWarnings("unchecked")
    public void safeExecute(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
