/*
 * Background task with no input that reports its outcome by posting itself on the default
 * EventBus, where subscribers read getResult(), getTag() and getPriority(). Normal completion
 * posts only while the result is still RESULT_OK; cancel() and the notify methods set a result and
 * post at once, from whatever thread calls them.
 */
package pl.evtario.lib;

import de.greenrobot.event.EventBus;

public abstract class QueueableTask<Progress, Result> extends ParallelAsyncTask<Void, Progress, Result> {
	/**
	 * Priority levels from 0 to 10; setPriority stores any int without range checks.
	 */
	public static final int PRIORITY_LOWEST = 0;
	public static final int PRIORITY_LOW = 2;
	public static final int PRIORITY_NORMAL = 5;
	public static final int PRIORITY_HIGH = 8;
	public static final int PRIORITY_HIGHEST = 10;

	public enum TaskResult {
        RESULT_OK,
        RESULT_CANCELED,
        RESULT_FAILED,
        RESULT_NOT_ALLOWED,
        AUTHORIZATION_FAILED
    }

	/**
	 * Set only by cancel(); separate from AsyncTask's own isCancelled().
	 */
	protected boolean cancelled;

    protected int priority = PRIORITY_NORMAL;

	protected String tag;

    /**
     * Stays RESULT_OK unless a cancel or notify method changes it.
     */
    protected TaskResult taskResult = TaskResult.RESULT_OK;

	public QueueableTask() {
	}
	
	@Override
	protected void onPostExecute(Result result) {
		Debug.debugMore("onPostExecute " + tag + " " + getClass().getName());
		// A result set earlier, by cancel() or a notify method, was posted then and stays.
		if (taskResult != TaskResult.RESULT_OK) {
			return;
		}
		EventBus.getDefault().post(this);
	}
	
	public void cancel() {
		// Does not call AsyncTask.cancel, so background work keeps running unless it polls
		// isCancelledExt(); the CANCELED event is posted right away from the calling thread.
		cancelled = true;
		onCancelled();
	}
	
	public boolean isCancelledExt() {
		return cancelled;
	}

    public TaskResult getResult() {
        return taskResult;
    }
	
	@Override
	protected void onCancelled() {
        taskResult = TaskResult.RESULT_CANCELED;
        EventBus.getDefault().post(this);
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}

    public boolean shouldShowMessageOnError() {
        return true;
    }
	
	public String getTag() {
		return tag;
	}

    public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

    public void notifyTaskFailed() {
        taskResult = TaskResult.RESULT_FAILED;
        EventBus.getDefault().post(this);
    }

    public void notifyTaskCancelled() {
        taskResult = TaskResult.RESULT_CANCELED;
        EventBus.getDefault().post(this);
    }

    public void notifyTaskNotAllowed() {
        taskResult = TaskResult.RESULT_NOT_ALLOWED;
        EventBus.getDefault().post(this);
    }

    public void notifyTaskOk() {
        taskResult = TaskResult.RESULT_OK;
        EventBus.getDefault().post(this);
    }
}
