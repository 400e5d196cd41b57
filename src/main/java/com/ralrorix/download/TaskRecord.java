/*
 * Mutable row of TaskStore's tasks table; TaskStore copies every field to and from one column,
 * keyed by url plus filePath.
 */
package com.ralrorix.download;

/**
 * The stored form of a DownloadTask.
 */
public class TaskRecord {
	public String url;
	public String filePath;
	public int state;
	public int totalSize;
	public int downloadedSize;
	public String fileName;
	public String title;
	public int mode;
	public String eTag;
}
