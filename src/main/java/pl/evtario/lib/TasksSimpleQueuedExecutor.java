package pl.evtario.lib;

import android.os.Handler;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.util.Hashtable;
import java.util.Vector;

import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.tasks.AbstractApiTask;

/**
 * Prosty wykonawca workerów, którzy mogą być wykonywani seryjnie z możliwie równoczesnym wykonywaniem
 *
 */
public class TasksSimpleQueuedExecutor
{
	public static final String TAG = "TSQE";

	private TheApplication theApp;

	private static final int MAX_RUNNING_TASKS = 5;

	private Vector<QueueableTask<?, ?>> pendingTasks = new Vector<QueueableTask<?, ?>>();

	private Vector<QueueableTask<?, ?>> currentlyExecuting = new Vector<QueueableTask<?, ?>>();

	private final Hashtable<QueueableTask<?, ?>, String> tasksTags = new Hashtable<QueueableTask<?, ?>, String>();
	private final Hashtable<String, QueueableTask<?, ?>> tasksTagsReverse = new Hashtable<String, QueueableTask<?, ?>>();

	public TasksSimpleQueuedExecutor(TheApplication theApp)
	{
		this.theApp = theApp;
		EventBus.getDefault().register(this, 10);
	}

	/**
	 * Rejects a tag that is already queued or running and returns false. Otherwise inserts by
	 * priority, then tries to start a task.
	 */
	public synchronized boolean addTask(String tag, QueueableTask<?, ?> task)
	{
		Debug.debug("Adding new task: " + tag + "  Priority: " + task.getPriority());

		// Hashtable.contains looks at values, and the values of tasksTags are the tags, so this is
		// a tag lookup.
		if (tasksTags.contains(tag))
		{
			Debug.warn("Task with the same TAG already exists: " + tag);
			return false;
		}

		task.setTag(tag);

		// wrzucamy posortowani, wyżej priorytet to wrzuci go bliżej początku
		int idx = 0;
		// Stops at the first task whose priority is not higher. Higher priority goes nearer the
		// front, and a new task goes ahead of queued tasks of equal priority. For example, queue
		// priorities [7,5,5] plus a new 5 gives [7,5(new),5,5].
		while (idx < pendingTasks.size() && task.getPriority() < pendingTasks.get(idx).getPriority())
		{
			idx++;
		}

		Debug.debug("TSQE Inserting " + tag + " at " + idx);

		pendingTasks.add(idx, task);
		tasksTags.put(task, tag);
		tasksTagsReverse.put(tag, task);

		updateState();
		return true;
	}

	/**
	 * Sprawdza czy jest wystarczająco miejsca aby dodać nowe taski
	 */
	private synchronized void updateState()
	{
		// Starts at most one task per call. Each add or remove calls this, so up to
		// MAX_RUNNING_TASKS run at once.
		if (currentlyExecuting.size() < MAX_RUNNING_TASKS && pendingTasks.size() > 0)
		{
			// mozna wykonac nowy task
			QueueableTask<?, ?> taskToExecute = pendingTasks.firstElement();
			pendingTasks.removeElement(taskToExecute);
			currentlyExecuting.addElement(taskToExecute);

			taskToExecute.safeExecute(new Void[0]);

			Debug.debugMore("Task executed: " + taskToExecute + " - " + taskToExecute.getTag());
		}

		Debug.debug("Task queue (E,P,T,TR): " + currentlyExecuting.size() + " " + pendingTasks.size() + " " + tasksTags.size() + " " + tasksTagsReverse.size());
	}

	// event z workera
	public void onEvent(QueueableTask<?, ?> task)
	{
		// jak ktos dal żądanie to wywal go ze wszsytkich list
		removeTask(task);

		QueueableTask.TaskResult ret = task.getResult();
		// A failed API task is retried only when all of these hold: fewer bad responses than the
		// limit (5, or 2 at debug mode DEBUG or more), internet is available, and less than 2
		// minutes (120000 ms) have passed since it started.
		if (ret == QueueableTask.TaskResult.RESULT_FAILED && task instanceof AbstractApiTask<?>)
		{
			final AbstractApiTask<?> apiTask = (AbstractApiTask<?>) task;

			int retriesCount = 5;
			if (Debug.getMode() >= Debug.DEBUG)
				retriesCount = 2;

			if (apiTask.getBadResponseContentCounter() < retriesCount && InternetMonitor.haveInternet(theApp) && (System.currentTimeMillis() < (apiTask.getStartTimestamp() + 1000 * 60 * 2)))
			{
				// zadanie będzie powtórzone, więc nie rozsyłamy dalej informacji o błędzie
				EventBus.getDefault().cancelEventDelivery(task);
				autoRestartTask(apiTask);
			}
			else
			{
				Debug.debug("Task failed (internet OK): " + task);
			}
		}
	}

	/**
	 * Dodaje task do ponownego powtórzenia z opóźnieniem zależnym od liczby błędów (max 5 sekund)
	 */
	public AbstractApiTask<?> autoRestartTask(final AbstractApiTask<?> task)
	{
		final int failedCounter = task.getBadResponseContentCounter();
		final AbstractApiTask<?> restartTask = task.getClone();

		Debug.debug("Autorestarting task " + task + " - retry:" + failedCounter);
		restartTask.setBadResponseContentCounter(failedCounter + 1);

		if (restartTask.getBadResponseContentCounter() > 100)
		{
			// zbyt wiele prób, nie powtarzamy
			return restartTask;
		}

		Thread th = new Thread()
		{
			@Override
			public void run()
			{
				// max 5 sekund
				Utils.sleep(Math.min((failedCounter - 1) * 1000, 5000));

				// The wait runs off the main thread, but re-adding is posted to the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						addTask(task.getTag(), restartTask);
					}
				});

			}
		};
		th.start();

		return restartTask;
	}

	public synchronized void removeTask(QueueableTask<?, ?> task)
	{
		Debug.debug("Removing task: " + task.getTag() + "  Priority: " + task.getPriority());

		pendingTasks.removeElement(task);
		currentlyExecuting.removeElement(task);

		Object old = tasksTags.remove(task);
		if (old != null)
		{
			tasksTagsReverse.remove(old);
		}

		updateState();
	}

	public synchronized void removeTaskByTag(String tag)
	{
		QueueableTask<?, ?> task = tasksTagsReverse.remove(tag);
		// A tag no longer queued or running, e.g. of a finished task, leaves nothing to remove.
		if (task == null) {
			return;
		}

		Debug.debug("Removing task: " + tag + "  Priority: " + task.getPriority());
		tasksTags.remove(task);
		pendingTasks.removeElement(task);
		currentlyExecuting.removeElement(task);

		updateState();
	}

	public synchronized boolean containsTask(String tag)
	{
		if (tasksTagsReverse.containsKey(tag))
			return true;
		else
			return false;
	}

	public synchronized int getAllTaskCount()
	{
		return pendingTasks.size() + currentlyExecuting.size();
	}

	public synchronized void cancellAllTasks()
	{
		try
		{
			// iterujemy po kopiach, bo removeTask modyfikuje listy
			for (QueueableTask<?, ?> pendingTask : new Vector<QueueableTask<?, ?>>(pendingTasks))
			{
				pendingTask.cancel();
				removeTask(pendingTask);
			}
			// The running list is copied only after the pending loop ends. Removing a pending task
			// can start another one, and that task is then cancelled here too.
			for (QueueableTask<?, ?> pendingTask : new Vector<QueueableTask<?, ?>>(currentlyExecuting))
			{
				pendingTask.cancel();
				removeTask(pendingTask);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}


}
