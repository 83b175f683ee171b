/*
 * Base for background API calls run through the task queue. Subclasses implement
 * doInBackgroundSafe, usually through performRequest, which downloads a string with FileDownloader
 * and parses it into response with the app's Gson. doInBackground wraps that call so any throwable
 * becomes a marked error with an error Response. onPostExecute then turns the final state into a
 * single notify callback. getClone rebuilds a task through reflection, which is why the
 * constructor demands a public no-argument constructor from every subclass.
 */
package pl.gov.tornetix.tasks;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import pl.gov.tornetix.R;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.Response;
import pl.evtario.lib.ConnectionNotAllowedException;
import pl.evtario.lib.Debug;
import pl.evtario.lib.FileDownloader;
import pl.evtario.lib.QueueableTask;

/**
 * Parent class for all specific tasks.
 *
 * @param <T> Class of the data returned in response.
 */
public abstract class AbstractApiTask<T> extends QueueableTask<Void, Void> {
	/**
	 * These codes are used only in Responses built here. onPostExecute recognises the
	 * connection-not-allowed code to choose notifyTaskNotAllowed.
	 */
	private static final int ERROR_CODE_UNKNOWN = 600;
	private static final int ERROR_CODE_CONNECTION_NOT_ALLOWED = 700;

	/**
	 * Only stored and carried over to clones in this class.
	 */
	protected int badResponseContentCounter = 0;

	/**
	 * Unix timestamp in milliseconds
	 */
	protected long startTimestamp = System.currentTimeMillis();

	/**
	 * Kept so cancel can abort the download and onPostExecute can read its HTTP response code. It
	 * stays null when no request was made.
	 */
	protected FileDownloader fd;

	protected Response<T> response;

	protected Context context;
	
	protected boolean containsErrors;
	
	/**
	 * getConstructor finds only public constructors, so a subclass whose no-argument constructor
	 * is missing or non-public fails here at construction, not later when it is cloned.
	 */
	protected AbstractApiTask() {
		try {
			// Check if inherited classes follow convention of providing empty
			// public constructors
			Class<?> cls = getClass();
			cls.getConstructor();
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(
					"Classes inherited from AbstractApiTask must provide " +
					"public empty constructor for cloning purposes.");
		}
	}

	/**
	 * Creates a copy of this task by copying, via reflection, the instance fields
	 * declared in each class between the concrete class and AbstractApiTask.
	 * Returns null if copying fails.
	 */
	public final AbstractApiTask<T> getClone() {
		try {
			// Uses the public no-argument constructor that the base constructor checked for.
			AbstractApiTask<T> clone = (AbstractApiTask<T>)getClass().newInstance();

			Class<?> cCls = clone.getClass();
			Class<?> oCls = getClass();

			// Walk up the class hierarchy copying declared fields
			search: while (true) {
				// The walk ends at this class. Only context, the counter and the timestamp are
				// copied after the loop, so the clone starts with no response, downloader or error
				// flag.
				if (oCls.equals(AbstractApiTask.class)) {
					// Fields of this class are copied separately below
					break search;
				}

				Field[] cloneFields = cCls.getDeclaredFields();
				Field[] originalFields = oCls.getDeclaredFields();

				// Fields are paired by index. Both arrays come from the same class at each level,
				// because clone and original have the same runtime class.
				for (int i = 0; i < cloneFields.length; ++i) {
					Field f1 = cloneFields[i];
					Field f2 = originalFields[i];
					// Static fields are shared by the class, so copying them is skipped.
					if (java.lang.reflect.Modifier.isStatic(f1.getModifiers())) {
						continue;
					}

					Log.e(null, "f1: " + f1.getName());
					Log.e(null, "f2: " + f2.getName());

					f1.setAccessible(true);
					f2.setAccessible(true);
					// Field.set copies references, so object fields such as lists end up shared
					// between original and clone.
					f1.set(clone, f2.get(this));
				}

				cCls = cCls.getSuperclass();
				oCls = oCls.getSuperclass();
			}

			clone.context = context;
			clone.badResponseContentCounter = badResponseContentCounter;
			clone.startTimestamp = startTimestamp;

			return clone;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected final Void doInBackground(Void... v) {
		try {
			doInBackgroundSafe();
		} catch (Throwable t) {
			Debug.debug("Task failed: " + t.getMessage());
			t.printStackTrace();

			containsErrors = true;

            // A not-allowed failure always replaces the response. Other failures keep a response
            // that was already parsed, e.g. when a step after performRequest throws, and create
            // one only when none exists.
            if (t instanceof ConnectionNotAllowedException) {
                response = new Response<T>(ERROR_CODE_CONNECTION_NOT_ALLOWED,
                        "", "", null);
            } else if (response == null) {
                response = new Response<T>(ERROR_CODE_UNKNOWN,
                        "", context.getString(R.string.error_unexpected), null);
            }
		}

		return null;
	}

	/**
	 * This method should be overriden in inheriting classes.
	 */
	protected abstract void doInBackgroundSafe() throws Throwable;

	@Override
	protected void onPostExecute(Void result) {
		// The HTTP 403 and "members_only" checks apply only when a request was made, and they take
		// priority over cancellation.
		if (fd != null) {
			// Forbidden or members_only responses are reported as failures
			if (fd.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				notifyTaskFailed();
				return;
			}
			if (response != null && response.codeIs("members_only")) {
				notifyTaskFailed();
				return;
			}
		}

		if (cancelled) {
			notifyTaskCancelled();
		} else if (response != null && response.getStatus() == ERROR_CODE_CONNECTION_NOT_ALLOWED) {
            notifyTaskNotAllowed();
		} else {
            // Failure is reported when anything threw, when no response exists, or when the
            // response reports no success.
            if (containsErrors || response == null || !response.isSuccess()) {
                notifyTaskFailed();
            } else {
                notifyTaskOk();
            }
        }
	}

	@Override
	public void cancel() {
		// The flag is set before the download is aborted, so onPostExecute reports a cancellation
		// rather than the resulting download error.
		cancelled = true;

		if (fd != null) {
			fd.cancel();
		}

		super.cancel();
	}

	public int getBadResponseContentCounter() {
		return badResponseContentCounter;
	}

	public void setBadResponseContentCounter(int badResponseContentCounter) {
		this.badResponseContentCounter = badResponseContentCounter;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	protected Response<T> performRequest(Type rf, String urlStr)
			throws Throwable {
		return performRequest(rf, urlStr, null);
	}

	protected Response<T> performRequest(Type rf, String urlStr, String data)
			throws Throwable {
		return performRequest(rf, urlStr, data, null);
	}

	/**
	 * Each call replaces fd, so onPostExecute and cancel act only on the last request. The shorter
	 * overloads pass null for data and multipart entities.
	 */
	protected Response<T> performRequest(Type rf, String urlStr, String data, ArrayList<FileDownloader.MultipartEntity> me) throws Throwable {
		fd = new FileDownloader(urlStr, data);
		fd.setMultipartEntities(me);

		String s = fd.downloadString();

		// The parsed value is stored before returning, so the failure path and onPostExecute see
		// it. A Gson parse error propagates to doInBackground.
		response = TheApplication.getGson().fromJson(s, rf);
		return response;
	}

	public Response<T> getResponse() {
		return response;
	}

	/**
	 * Requires a response to exist; it is null if doInBackgroundSafe finished without setting one.
	 */
	public T getData() {
		return response.getData();
	}

	/**
	 * This method provides error title, dependent on inheriting task specific
	 * logic
	 */
	public String getErrorMsg() {
		TheApplication theApp = TheApplication.getApplication();
		// When there is no server message, the localized generic error text is returned instead.
		if (response == null || response.getMessage() == null) {
			return theApp.getString(R.string.error_unexpected);
		} else {
			return response.getMessage();
		}
	}
}
