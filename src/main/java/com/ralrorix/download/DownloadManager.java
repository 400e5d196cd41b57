/*
 * Keeps one process-wide list of DownloadTask objects and mirrors it into a TaskStore as
 * TaskRecord rows, converting each task with toRecord when it is added, updated or removed. On
 * first creation it rebuilds tasks from stored records; records in states 1 to 3 come back as
 * state 5 and those in state 4 are left out. DownloadTask reaches this class through peekInstance,
 * so getInstance must run before any task is created. Adding, removing, saving and restarting hold
 * the lock on tasks.
 */
package com.ralrorix.download;

import android.content.Context;

import com.ralrorix.net.ConnectionRegistry;
import com.ralrorix.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DownloadManager {
	private ConnectionRegistry connectionRegistry;
	private boolean paused;
	private boolean stopped;
	private TaskStore store;
	private LinkedList<DownloadTask> tasks;
	/**
	 * Null until the first getInstance call; peekInstance returns it without creating it.
	 */
	private static DownloadManager instance;
	/**
	 * Application context, read directly by DownloadTask to build each HttpConnector.
	 */
	Context context;

	private DownloadManager(Context context) {
		Logger.log("DownloadManager实例化");
		// Assigned before records are loaded because the DownloadTask constructor below calls
		// peekInstance and would otherwise get null.
		instance = this;
		this.context = context;
		this.connectionRegistry = new ConnectionRegistry();
		this.tasks = new LinkedList<DownloadTask>();
		this.store = new TaskStore(context);
		Iterator<TaskRecord> records = this.store.loadAll().iterator();
		DownloadTask task;
		while(records.hasNext()) {
			TaskRecord record = records.next();
			task = new DownloadTask(context, record);
			int state = task.getState();
			switch(state) {
			case 1:
			case 2:
			case 3:
				// The task is not in tasks yet, so the saveTask inside setState finds nothing and
				// the stored record keeps its old state until a later save.
				task.setState(5);
				break;
			case 4:
				// completed tasks are not kept in the list
				continue;
			}
			this.tasks.add(task);
		}

		Logger.log("task size == " + this.tasks.size());
		Iterator<DownloadTask> iterator = this.tasks.iterator();

		while(iterator.hasNext()) {
			task = iterator.next();
			Logger.log(task.toString());
		}

	}

	public static DownloadManager peekInstance() {
		return instance;
	}

	/**
	 * Passes the application context so the singleton does not hold on to the caller's context.
	 */
	public static synchronized DownloadManager getInstance(Context context) {
		if(instance == null) {
			Context applicationContext = context.getApplicationContext();
			instance = new DownloadManager(applicationContext);
		}

		return instance;
	}

	private TaskRecord toRecord(DownloadTask task) {
		TaskRecord record = new TaskRecord();
		record.url = task.getUrl();
		// A task without a file is stored with an empty path.
		record.filePath = task.getFile() == null?"":task.getFile().toString();
		record.state = task.getState();
		record.totalSize = task.getTotalSize();
		record.downloadedSize = task.getDownloadedSize();
		record.fileName = task.getFileName();
		record.title = task.getTitle();
		record.mode = task.getMode();
		record.eTag = task.getETag();
		return record;
	}

	public boolean isTracked(DownloadTask task) {
		return this.tasks.contains(task);
	}

	public DownloadTask findTask(DownloadTask task) {
		synchronized(this.tasks) {
			for(int i = 0; i < this.tasks.size(); ++i) {
				DownloadTask tmpTask = this.tasks.get(i);
				if(tmpTask.equals(task)) {
					return tmpTask;
				}
			}

			return null;
		}
	}

	public boolean isPaused() {
		return this.paused;
	}

	void addTask(DownloadTask task) {
		synchronized(this.tasks) {
			this.tasks.add(task);
			this.store.add(this.toRecord(task));
			this.connectionRegistry.register(task.getConnection());
		}

	}

	public boolean isStopped() {
		return this.stopped;
	}

	/**
	 * Returns the field itself, so callers see later changes and can use it without taking the
	 * lock.
	 */
	public List<DownloadTask> getTasks() {
		return this.tasks;
	}

	public void removeTask(DownloadTask task) {
		synchronized(this.tasks) {
			// Store removal and closing the connection happen only when the task was actually in
			// the list.
			if(this.tasks.remove(task)) {
				this.store.remove(this.toRecord(task));
				task.getConnection().close();
			}

		}
	}

	void restartTask(DownloadTask task) {
		synchronized(this.tasks) {
			if(this.tasks.contains(task)) {
				// Called from DownloadTask.reconnect after it has replaced the connection, so the
				// one disconnected and registered here is the new one.
				task.getConnection().disconnect();
				this.connectionRegistry.register(task.getConnection());
			}

		}
	}

	public void saveTask(DownloadTask task) {
		synchronized(this.tasks) {
			if(this.tasks.contains(task)) {
				// Saves for untracked tasks are dropped, which is what happens to a task's
				// setState calls before addTask.
				this.store.update(this.toRecord(task));
			}

		}
	}
}
