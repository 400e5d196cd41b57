/*
 * Downloads one HTTP resource into a target file through a sibling ".tmp" file, acting as
 * TaskListener for its HttpConnection. start registers the task with DownloadManager in state 1. A
 * 200 response then moves it to state 2, and writeStream copies the body into the temp file,
 * renaming it and setting state 4 when the stream ends. In mode 1 the request resumes after the
 * temp file's length, and the response must confirm byte ranges, the same ETag and a matching
 * Content-Range start. Failures go to recoverDownload, which reconnects a few times before setting
 * state 5.
 */
package com.ralrorix.download;

import android.content.Context;

import com.ralrorix.net.HttpConnector;
import com.ralrorix.net.HttpConnection;
import com.ralrorix.net.TaskListener;
import com.ralrorix.net.Url;
import com.ralrorix.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;

public class DownloadTask implements TaskListener {
	private DownloadListener listener;

	private BufferedInputStream input;

	private int maxRetries = 3;
	/**
	 * With maxRetries 3, failures at counts 0, 1 and 2 reconnect; the fourth failure finds 3,
	 * resets the count to 0 and sets state 5.
	 */
	private int retryCount;
	private HttpConnection connection;
	private File file;
	private String url;
	/**
	 * -1 means not yet known; getTotalSize fills it from Content-Range.
	 */
	private int totalSize;
	private int downloadedSize;
	private int state;
	private String fileName;
	private String title;
	private int mode;
	private String eTag;
	private Object tag;
	private DownloadManager manager;

	/**
	 * Rebuilds a stored task; unlike the public constructor it does not call prepareRequest, so
	 * the connection gets this task as listener and a Range header only once reconnect runs, as
	 * from resume.
	 */
	DownloadTask(Context context, TaskRecord record) {
		Url url = new Url(record.url);
		this.connection = new HttpConnector(context, url);
		this.manager = DownloadManager.peekInstance();
		this.url = record.url;
		this.file = new File(record.filePath);
		this.downloadedSize = record.downloadedSize;
		this.totalSize = record.totalSize;
		this.state = record.state;
		this.fileName = record.fileName;
		this.title = record.title;
		this.mode = record.mode;
		this.eTag = record.eTag;
	}

	/**
	 * The manager must already exist, since its context builds the connection; the task starts in
	 * state 0 with unknown size.
	 */
	public DownloadTask(String url, File file, int mode) {
		this.url = url;
		this.file = file;
		this.connection = new HttpConnector(DownloadManager.peekInstance().context, new Url(url));
		this.totalSize = -1;
		this.state = 0;
		this.mode = mode;
		this.prepareRequest();
	}

	private void writeStream(InputStream input) {
    	Logger.log("kuzai__log", "-------------writeFile with mode : " + this.mode);
        RandomAccessFile out = null;
        // A retry in the catch replaces this.connection, so finally closes the one read here.
        HttpConnection connection = this.connection;

        try {
            // 创建缓存文件
            File tempFile = new File(this.file.getAbsolutePath() + ".tmp");
            // Mode "rw" creates the file when absent and starts at offset 0, so without the seek
            // below a resumed body would overwrite the kept bytes.
            out = new RandomAccessFile(tempFile, "rw");
            int n;

			if(this.mode == 1) {
				// Resuming needs "Accept-Ranges: bytes". Otherwise the task falls back to mode 0,
				// and the throw reaches the catch, whose recoverDownload reconnects.
				if(!"bytes".equalsIgnoreCase(this.connection.getHeaders().get("Accept-Ranges"))) {
					Logger.log("kuzai__log", "re download this app !!! ");
					this.mode = 0;
					throw new RuntimeException("服务器不支持断点，重新下载");
				}

				// A changed ETag means the kept bytes belong to another file version, so the temp
				// file is deleted and the retry's prepareRequest asks for bytes=0- because its
				// length is then 0.
				if(this.eTag != null && this.eTag.length() != 0 && !this.eTag.equals(this.connection.getHeaders().get("ETag"))) {
					this.deleteTempFile();
					this.eTag = null;
					throw new RuntimeException("服务器中文件eTag发生变化，重新下载!");
				}
				String range = this.connection.getHeaders().get("Content-Range");
				if(range != null) {
					// For "bytes 100-199/500", substring(6) gives "100-199/500" and the split
					// yields "100", which must equal the temp file's length.
					int start = Integer.parseInt(range.substring(6).split("[-/]")[0]);
					if(start != out.length()){
						throw new RuntimeException("网络返回断点数据不正确");
					}

					out.seek(out.length());
				}
			}
            // Stores the response's ETag when none was kept or it differs, and saves it so a later
            // resume can compare against it.
            if(this.mode == 1 && (this.eTag == null || this.eTag.length() == 0 || !this.eTag.equals(this.connection.getHeaders().get("ETag")))) {
            	this.eTag = this.connection.getHeaders().get("ETag");
            	this.manager.saveTask(this);
        	}

            Logger.log("kuzai__log", "-----------------downloadsize == " + this.getDownloadedSize());
            Logger.log("kuzai__log", "-----------------totalsize == " + this.getTotalSize());
			Logger.log("kuzai__log", "url------------ " + connection.getUrl().getAddress());
            Logger.log("kuzai__log", "----------------mode == " + this.mode);
            byte[] buffer = new byte[4096];
            n = 0;

			// The state is checked before each read, so a change made elsewhere, such as cancel
			// setting 0, stops the copy after the current chunk; the listener gets each chunk's
			// byte count.
			while(this.state == 2 && (n = input.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				this.downloadedSize += n;
				if(this.listener != null) {
					this.listener.onProgress(this, n);
				}
			}

			// n is -1 only when the stream ended. A stop through state leaves n at 0 or a byte
			// count, so the temp file is kept and the task is not marked state 4.
			if(n == -1) {
				tempFile.renameTo(this.file);
				this.setState(4);
			}
        } catch (Exception e) {
            e.printStackTrace();
            recoverDownload(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            connection.close();
        }
    }

	private void recoverDownload(Exception e) {
		Logger.log("kuzai__log", "trytorecoverdownload");
		if(this.retryCount++ < this.maxRetries) {
			this.reconnect();
		} else {
			this.retryCount = 0;
			this.setState(5);
		}
	}

	/**
	 * For mode 1 with a 1024-byte temp file this sends "bytes=1024-" and sets downloadedSize to
	 * 1024; mode 0 always asks from byte 0.
	 */
	private void prepareRequest() {
		this.connection.setListener(this);
		if(this.mode == 1) {
			long value = this.getPartialSize();
			this.downloadedSize = (int)value;
			String rangevalue = "bytes=" + value + "-";
			this.connection.getUrl().setHeader("Range", rangevalue);
		} else {
			this.downloadedSize = 0;
			this.connection.getUrl().setHeader("Range", "bytes=0-");
		}

		this.manager = DownloadManager.peekInstance();
	}

	/**
	 * Order: new connection, general headers, then prepareRequest (Range again plus the listener),
	 * state 1, and last restartTask, which acts only if the manager tracks this task.
	 */
	private void reconnect() {
		this.connection = new HttpConnector(DownloadManager.peekInstance().context, new Url(this.url));
		this.setHeaders();
		this.prepareRequest();
		this.setState(1);
		this.manager.restartTask(this);
	}

	private void deleteTempFile() {
		File tempFile = new File(this.file.getAbsoluteFile() + ".tmp");
		if(tempFile.exists() && tempFile.isFile()) {
			tempFile.delete();
		}

	}

	/**
	 * Does nothing without a connection; its Range and downloadedSize logic matches
	 * prepareRequest.
	 */
	private void setHeaders() {
		if(this.connection != null) {
			this.connection.getUrl().setHeader("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			this.connection.getUrl().setHeader("Accept-Language", "zh-CN");
			this.connection.getUrl().setHeader("Charset", "UTF-8");
			if(this.mode == 1) {
				long value = this.getPartialSize();
				this.downloadedSize = (int)value;
				String rangevalue = "bytes=" + value + "-";
				this.connection.getUrl().setHeader("Range", rangevalue);
			} else {
				this.connection.getUrl().setHeader("Range", "bytes=0-");
				this.downloadedSize = 0;
			}

			this.connection.getUrl().setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			this.connection.getUrl().setHeader("Connection", "Keep-Alive");
		}

	}

	public String getETag() {
		return this.eTag;
	}

	void setState(int state) {
		Logger.log("kuzai__log", "DownloadTask.java setState() " + state);
		if(state != this.state) {
			this.state = state;
			// && binds tighter than ||, so the task is cancelled for state 4 while paused or state
			// 5 while stopped, and saved otherwise. Cancel re-enters with state 0, which saves and
			// notifies, so the listener then receives 0 from both calls.
			if(this.state == 4 && this.manager.isPaused() || this.state == 5 && this.manager.isStopped()) {
				this.cancel();
			} else {
				this.manager.saveTask(this);
			}

			if(this.listener != null) {
				this.listener.onStateChanged(this, this.state);
			}

		}
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResponse(HttpConnection response, int returnCode) {
		// Only states 1 and 2 act on a response; for -4 and -3 the error stream goes to
		// writeStream, -2 is ignored and any other code closes the response.
		switch(this.state) {
		case 1:
		case 2:
			switch(returnCode) {
			case -4:
			case -3:
				this.writeStream(response.getErrorStream());
				return;
			case -2:
				return;
			case 200:
				// State 2 must be set before writeStream, whose copy loop runs only in that state.
				this.setState(2);
				
				InputStream instream = response.getInputStream();
				input = new BufferedInputStream(instream, 4096);
                // Reset so getTotalSize parses this response's Content-Range instead of keeping a
                // size from an earlier one.
                totalSize = -1;
                totalSize = getTotalSize();
				this.writeStream(input);
				return;
			default:
				response.close();
			}
		}

	}

	public void setTag(Object tag) {
		Logger.log("kuzai__log", "setTag : " + tag);
		this.tag = tag;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public HttpConnection getConnection() {
		return this.connection;
	}

	public File getFile() {
		return this.file;
	}

	public void start() {
		// A target file that already exists skips the download and goes straight to state 4.
		if(this.isComplete()) {
			this.setState(4);
		} else {
			switch(this.state) {
			case 0:
				DownloadTask tracked = this.manager.findTask(this);
				if(tracked == null) {
					this.downloadedSize = 0;
					// setState(1) runs before addTask, so its save is dropped and addTask stores
					// the record with state 1 already set.
					this.setState(1);
					this.manager.addTask(this);
				} else if((!this.manager.isTracked(this) || tracked.state == 4 || tracked.state == 5) && this.file != null) {
					this.manager.removeTask(tracked);
					this.downloadedSize = 0;
					this.setState(1);
					this.manager.addTask(this);
				}
			default:
			}
		}
	}

	public void resume() {
		Logger.log("kuzai__log", "-------------task resume ++++++++" + this.state);
		// Only states 3 and 5 reconnect; retryCount keeps its value from earlier failures.
		switch(this.state) {
		case 3:
		case 5:
			this.reconnect();
		default:
		}
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof DownloadTask) {
			DownloadTask task = (DownloadTask)obj;
			String url = this.getUrl();
			// Equality is by url and file; a task with a null url or file equals no task, itself
			// included.
			return url != null && this.file != null?url.equals(task.getUrl()) && this.file.equals(task.getFile()):false;
		} else {
			return false;
		}
	}

	public void cancel() {
		this.setState(0);
		// removeTask drops the stored record and closes the connection only if the manager was
		// tracking this task.
		this.manager.removeTask(this);
	}

	public int getState() {
		return this.state;
	}

	public int getTotalSize() {
		if(this.connection == null) {
			return this.totalSize;
		} else {
			if(this.totalSize == -1 && this.connection.getStatusCode() == 200) {
				Map<String, String> headers = this.connection.getHeaders();
				if(headers != null) {
					String range = headers.get("Content-Range");
					if(range != null) {
						// For "bytes 0-99/500" the text after the last "/" gives 500; it is parsed
						// only while still -1 and on a 200 status.
						this.totalSize = Integer.parseInt(range.substring(range.lastIndexOf("/") + 1).trim());
					}
				}
			}

			return this.totalSize;
		}
	}

	public int getDownloadedSize() {
		return this.downloadedSize;
	}

	public String getFileName() {
		if(this.fileName == null) {
			if(this.connection.getStatusCode() == 200) {
				Map<String, String> headers = this.connection.getHeaders();
				if(headers != null) {
					// Read from a header named "filename" and kept once found; until then each
					// call checks again.
					this.fileName = headers.get("filename");
				}
			}
		}

		return this.fileName;
	}

	public String getTitle() {
		return this.title;
	}

	public int getMode() {
		return this.mode;
	}

	public String getUrl() {
		return this.url;
	}

	public Object getTag() {
		Logger.log("kuzai__log", "getTag : " + this.tag);
		return this.tag;
	}

	public long getPartialSize() {
		File tempFile = new File(this.file.getAbsoluteFile() + ".tmp");
		// This length is what mode 1 resumes from, and 0 when there is no temp file.
		return tempFile.exists() && tempFile.isFile()?tempFile.length():0L;
	}

	public boolean isComplete() {
		// Completion means only that the target path exists, which the rename after a full copy
		// produces.
		return this.file != null?this.file.exists():false;
	}

	@Override
	public String toString() {
		return "[" + this.getUrl() + " " + this.file + " " + this.state + " " + this.downloadedSize + " " + this.totalSize + "]";
	}
}
