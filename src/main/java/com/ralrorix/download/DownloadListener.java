/*
 * Callback contract for a DownloadTask: a listener sees the size of each chunk it writes and every
 * new state.
 */
package com.ralrorix.download;

/**
 * Told of a task's progress, in bytes written since the last call, and of each change of its
 * state.
 */
public interface DownloadListener {
	void onProgress(DownloadTask task, int size);

	void onStateChanged(DownloadTask task, int state);
}
