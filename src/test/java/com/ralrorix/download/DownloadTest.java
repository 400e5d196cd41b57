/*
 * Exercises DownloadTask and DownloadManager end to end against two local servers. AppServer
 * serves the package from a temporary folder and honours Range. RawServer replays fixed raw
 * responses and records the Range header of every request. Tasks write to the target path plus
 * ".tmp", and on success the test expects that file gone and the target complete. States seen are
 * 1 and 2 while working, 4 when done, 5 once retries are spent and 0 after a cancel. restart
 * rebuilds the singleton manager as a new process would, so stored tasks are reloaded.
 */
package com.ralrorix.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	static final String URL = "http://127.0.0.1:" + AppServer.PORT + "/igrammar/igrammar.apk";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * 64 × 1024 = 65536 bytes, the size the Content-Range headers below name.
	 */
	final byte[] pkg = new byte[64 * 1024];
	File data;
	File file;
	AppServer server;
	DownloadManager manager;

	@Before
	public void setUp() throws Exception {
		// Seed 7 makes the package content identical on every run.
		new Random(7).nextBytes(pkg);
		data = tmp.newFolder();
		Files.write(new File(data, "igrammar.apk").toPath(), pkg);
		// The download target sits in the temporary root, apart from the served data folder.
		file = new File(tmp.getRoot(), "igrammar.apk");
		server = new AppServer(data);
		restart();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Drops the manager as a process restart would, and makes a new one. */
	void restart() throws Exception {
		// Clears the static instance by reflection so that getInstance builds a new manager, which
		// reloads tasks from its store.
		Field instance = DownloadManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 20 ms, then asserts the condition once more, so a success at
		// the last moment still passes.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue("no answer in time", done.getAsBoolean());
	}

	File partial(int length) throws IOException {
		// The partial-file name the task uses; seeding it with zero bytes simulates an earlier
		// interrupted download.
		File part = new File(file + ".tmp");
		Files.write(part.toPath(), new byte[length]);
		return part;
	}

	byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/** A server that cuts its first four answers short, then sends the whole package. */
	RawServer cutFourTimes() throws IOException {
		// A chunked answer cut off after 100 of 65536 bytes.
		byte[] cut = answer(200, "", pkg, 100);
		// Four cut answers use up the first try and three retries; the fifth answer, repeated from
		// then on, is complete.
		return new RawServer(cut, cut, cut, cut, answer(200, "", pkg, pkg.length));
	}

	/** Starts a mode-0 task on url and waits until its retries are used up (state 5). */
	DownloadTask failed(String url) throws InterruptedException {
		DownloadTask task = new DownloadTask(url, file, 0);
		task.start();
		// State 5 is reached only after the retries have failed.
		await(() -> task.getState() == 5);
		return task;
	}

	@Test
	public void downloadsThroughTmpWithProgressAndStates() throws Exception {
		List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
		int[] progress = new int[1];
		DownloadTask task = new DownloadTask(URL, file, 0);
		task.setListener(new DownloadListener() {
			public void onProgress(DownloadTask t, int size) {
				progress[0] += size;
			}

			public void onStateChanged(DownloadTask t, int state) {
				states.add(state);
			}
		});
		task.start();
		await(() -> task.getState() == 4);
		// Exactly 1, 2 and then 4, with no failure in between; the progress sizes sum to the whole
		// package.
		assertEquals(Arrays.asList(1, 2, 4), states);
		assertEquals(pkg.length, progress[0]);
		assertEquals(pkg.length, task.getTotalSize());
		assertArrayEquals(pkg, read(file));
		// The partial file is gone once the target holds the package.
		assertFalse(new File(file + ".tmp").exists());
	}

	@Test
	public void resumesFromTmpLengthWithRange() throws Exception {
		// With 1000 zero bytes already downloaded, mode 1 resumes with Range bytes=1000-, so those
		// zeros stay at the start of the file and the rest comes from the server.
		partial(1000);
		DownloadTask task = new DownloadTask(URL, file, 1);
		task.start();
		await(() -> task.getState() == 4);
		byte[] expected = pkg.clone();
		Arrays.fill(expected, 0, 1000, (byte) 0);
		assertArrayEquals(expected, read(file));
	}

	@Test
	public void serverWithoutRangesGetsOneFullDownload() throws Exception {
		partial(1000);
		// This server ignores Range and always answers 200 with the whole body.
		RawServer raw = new RawServer(answer(200, "", pkg, pkg.length));
		DownloadTask task = new DownloadTask(raw.url(), file, 1);
		task.start();
		await(() -> task.getState() == 4);
		// Gives any extra request time to arrive before the Range list is checked.
		Thread.sleep(300);
		// The test expects one resume request from 1000, then one from 0 after the full 200
		// answer, and no more.
		assertEquals(Arrays.asList("bytes=1000-", "bytes=0-"), raw.ranges);
		assertArrayEquals(pkg, read(file));
	}

	@Test
	public void changedETagStartsOver() throws Exception {
		byte[] v2 = pkg.clone();
		Arrays.fill(v2, 0, 1000, (byte) 1);
		String range = "Accept-Ranges: bytes\r\nContent-Range: bytes ";
		// First answer: 206 for the whole file with ETag v1, cut after 1000 bytes. Second: 206
		// from 1000 with ETag v2, its 64536-byte body cut after 64512. Third: the whole of v2.
		RawServer raw = new RawServer(answer(206, range + "0-65535/65536\r\nETag: v1\r\n", pkg, 1000),
				answer(206, range + "1000-65535/65536\r\nETag: v2\r\n", Arrays.copyOfRange(v2, 1000, v2.length), 64512),
				answer(206, range + "0-65535/65536\r\nETag: v2\r\n", v2, v2.length));
		DownloadTask task = new DownloadTask(raw.url(), file, 1);
		task.start();
		await(() -> task.getState() == 4);
		// Once the ETag changes to v2, the task starts again from 0 instead of joining v1's first
		// 1000 bytes to v2.
		assertEquals(Arrays.asList("bytes=0-", "bytes=1000-", "bytes=0-"), raw.ranges);
		// v2 differs from pkg only in its first 1000 bytes, so a mixed file would fail this check.
		assertArrayEquals(v2, read(file));
	}

	@Test
	public void wrongContentRangeStartIsNotWritten() throws Exception {
		File part = partial(1000);
		// Answers a resume from 1000 with a Content-Range that starts at 0.
		RawServer raw = new RawServer(answer(206, "Accept-Ranges: bytes\r\nContent-Range: bytes 0-65535/65536\r\n", pkg, pkg.length));
		DownloadTask task = new DownloadTask(raw.url(), file, 1);
		task.start();
		await(() -> task.getState() == 5);
		// One try and three retries, each refused because the range start does not match the 1000
		// bytes held.
		assertEquals(4, raw.ranges.size());
		// Nothing from the wrong range reached the partial file, and no target file was made.
		assertArrayEquals(new byte[1000], read(part));
		assertFalse(file.exists());
	}

	@Test
	public void failedTransferRetriesThreeTimesThenResumeFinishes() throws Exception {
		RawServer raw = cutFourTimes();
		DownloadTask task = failed(raw.url());
		assertEquals(4, raw.ranges.size());
		assertFalse(file.exists());
		// resume receives the fifth, complete answer.
		task.resume();
		await(() -> task.getState() == 4);
		assertArrayEquals(pkg, read(file));
	}

	@Test
	public void startingAFailedTaskAgainReplacesIt() throws Exception {
		RawServer raw = cutFourTimes();
		failed(raw.url());
		// A new task for the same url and file replaces the failed one in the manager rather than
		// being added beside it.
		DownloadTask again = new DownloadTask(raw.url(), file, 0);
		again.start();
		await(() -> again.getState() == 4);
		assertEquals(1, manager.getTasks().size());
		assertSame(again, manager.getTasks().get(0));
		assertArrayEquals(pkg, read(file));
	}

	@Test
	public void cancelStopsCopyAndForgetsTask() throws Exception {
		Thread[] worker = new Thread[1];
		DownloadTask task = new DownloadTask(URL, file, 0);
		task.setListener(new DownloadListener() {
			public void onProgress(DownloadTask t, int size) {
				// Cancels from inside the first progress call, which runs on the worker thread;
				// that thread is kept so the test can wait for it to end.
				if (worker[0] == null) {
					worker[0] = Thread.currentThread();
					t.cancel();
				}
			}

			public void onStateChanged(DownloadTask t, int state) {
			}
		});
		task.start();
		await(() -> worker[0] != null);
		// Waits up to 5 seconds for the worker to finish before checking the state.
		worker[0].join(5000);
		// A cancelled task ends in state 0, is dropped by the manager and leaves a partial file
		// shorter than the package.
		assertEquals(0, task.getState());
		assertFalse(manager.isTracked(task));
		assertFalse(file.exists());
		assertTrue(read(new File(file + ".tmp")).length < pkg.length);
	}

	@Test
	public void restartRestoresUnfinishedTasksInState5() throws Exception {
		// A finished task is started first so the restart can show that finished tasks are not
		// restored.
		File done = new File(tmp.getRoot(), "done.apk");
		DownloadTask finished = new DownloadTask(URL, done, 0);
		finished.start();
		await(() -> finished.getState() == 4);
		// With the package removed, AppServer answers 404 and the second task cannot finish.
		new File(data, "igrammar.apk").delete();
		DownloadTask unfinished = new DownloadTask(URL, file, 1);
		unfinished.start();
		await(() -> unfinished.getConnection().getStatusCode() == 404);
		// The package is put back so the restored task can complete.
		Files.write(new File(data, "igrammar.apk").toPath(), pkg);

		restart();
		assertEquals(1, manager.getTasks().size());
		DownloadTask restored = manager.getTasks().get(0);
		// The restored task is equal to the unfinished one and is in state 5.
		assertEquals(unfinished, restored);
		assertEquals(5, restored.getState());
		restored.resume();
		await(() -> restored.getState() == 4);
		assertArrayEquals(pkg, read(file));
	}

	/** A response: the whole body with its length, or, when sent is short, a chunked body cut off after sent bytes. */
	static byte[] answer(int status, String headers, byte[] body, int sent) throws IOException {
		// For example, sending 100 of 65536 bytes gives the header Transfer-Encoding: chunked and
		// one chunk of size 64 (hex for 100) with its 100 bytes. There is no final chunk, so the
		// client sees a truncated body. Otherwise Content-Length is set to the body length.
		boolean cut = sent < body.length;
		String head = "HTTP/1.1 " + status + " X\r\n" + headers + "Connection: close\r\n"
				+ (cut ? "Transfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(sent) + "\r\n" : "Content-Length: " + body.length + "\r\n\r\n");
		// ISO-8859-1 maps each character to one byte, so head.length() is the header's byte count
		// and the body starts right after it.
		byte[] all = Arrays.copyOf(head.getBytes("ISO-8859-1"), head.length() + sent);
		System.arraycopy(body, 0, all, head.length(), sent);
		return all;
	}

	/** Answers its n-th connection with the n-th answer (the last one again past the end), and notes each Range asked for. */
	static class RawServer extends Thread {
		/**
		 * Port 0 lets the system pick a free port on the loopback address; url() reads that port
		 * back.
		 */
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * Synchronized because the server thread adds entries while the test reads them.
		 */
		final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
		final byte[][] answers;

		RawServer(byte[]... answers) throws IOException {
			this.answers = answers;
			// A daemon thread, so a server still waiting on accept does not keep the JVM alive; it
			// is started here, after answers is set.
			setDaemon(true);
			start();
		}

		String url() {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/igrammar.apk";
		}

		@Override
		public void run() {
			try {
				while (true) {
					try (Socket s = socket.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
						// Stays empty when a request carries no Range header.
						String range = "";
						String line = in.readLine();
						// A connection closed without a request line is ignored and not counted.
						if (line == null) {
							continue;
						}
						// Reads header lines up to the blank line that ends the request head.
						for (; !line.isEmpty(); line = in.readLine()) {
							if (line.startsWith("Range: ")) {
								range = line.substring(7);
							}
						}
						ranges.add(range);
						OutputStream out = s.getOutputStream();
						// For example, with five answers the fourth request gets answers[3] and
						// the seventh gets answers[4].
						out.write(answers[Math.min(ranges.size() - 1, answers.length - 1)]);
						out.flush();
					}
				}
			} catch (IOException e) {
				fail(e.toString());
			}
		}
	}
}
