/*
 * Runs file downloaders with a cap on how many run at once and queues the rest. Each downloader
 * goes to one pool, while a watcher task on a second pool polls its future. When the future is
 * done, the watcher calls downloadFinished, which frees the slot and then either starts the next
 * queued downloader or resubmits the same one after an error. The synchronized methods guard the
 * queue and the running list together.
 */
package com.peldavo.p2p.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
final class DataFileDownloaderExecutor {
	private final static Logger logger = LoggerFactory.getLogger(DataFileDownloaderExecutor.class);
	/**
	 * Waiting downloaders in FIFO order; a plain ArrayDeque, touched only inside synchronized
	 * methods.
	 */
	private final Queue<DataFileDownloader> downloaderQueue;
	/**
	 * Downloaders currently submitted; the cap is checked against its size, and findDownloader
	 * searches it.
	 */
	private final List<DataFileDownloader> downloaderList;
	private final ExecutorService callbackService;
	private final ExecutorService downloaderService;
	private final int maxDownloaderAtTheSameTime;

	public DataFileDownloaderExecutor(int maxDownloaderAtTheSameTime) {
		this.maxDownloaderAtTheSameTime = maxDownloaderAtTheSameTime;
		// Parallelism 100 with numbered worker names; the final true selects the pool's FIFO async
		// mode.
		downloaderService = new ForkJoinPool(100, new ForkJoinPool.ForkJoinWorkerThreadFactory() {
			private final AtomicInteger threadNumber = new AtomicInteger(1);
			private final String namePrefix = "downloaderService";

			@Override
			public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
				ForkJoinWorkerThread forkJoinWorkerThread = ForkJoinPool.defaultForkJoinWorkerThreadFactory
						.newThread(pool);
				forkJoinWorkerThread.setName(namePrefix + threadNumber.getAndIncrement());
				return forkJoinWorkerThread;
			}
		}, null, true);
		// Holds one watcher task per running downloader, each spending most of its time in
		// 10-second sleeps.
		callbackService = new ForkJoinPool(100, new ForkJoinPool.ForkJoinWorkerThreadFactory() {
			private final AtomicInteger threadNumber = new AtomicInteger(1);
			private final String namePrefix = "callbackService";

			@Override
			public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
				ForkJoinWorkerThread forkJoinWorkerThread = ForkJoinPool.defaultForkJoinWorkerThreadFactory
						.newThread(pool);
				forkJoinWorkerThread.setName(namePrefix + threadNumber.getAndIncrement());
				return forkJoinWorkerThread;
			}
		}, null, true);
		downloaderList = Collections.synchronizedList(new ArrayList<>());
		downloaderQueue = new ArrayDeque<>();
	}

	synchronized void submit(DataFileDownloader downloader) {
		// With a cap of 3 and three running, a fourth call only queues; that downloader starts
		// later from downloadFinished.
		if (downloaderList.size() >= maxDownloaderAtTheSameTime) {
			downloaderQueue.add(downloader);
		} else {
			doSubmit(downloader);
		}

	}

	private synchronized void downloadFinished(DataFileDownloader downloader, DownloaderExitCode exitCode) {
		downloaderList.remove(downloader);
		// Any code other than error frees the slot for the next queued downloader. An error code,
		// or a null result, resubmits the same downloader at once, so the queue does not advance.
		if (exitCode != null && !exitCode.equals(DownloaderExitCode.error)) {
			DataFileDownloader downloaderCandidate = downloaderQueue.poll();
			if (downloaderCandidate != null) {
				doSubmit(downloaderCandidate);
			}
		} else {
			doSubmit(downloader);
		}
	}

	private void doSubmit(DataFileDownloader downloader) {
		Future<DownloaderExitCode> future = downloaderService.submit(downloader);
		// doSubmit runs only under the lock held by submit or downloadFinished, so the watcher's
		// downloadFinished can't run before this add.
		downloaderList.add(downloader);
		callbackService.submit(() -> {
			// Polls every 10 seconds, so a finish can be noticed up to 10 seconds late; an
			// interrupt is logged and polling continues.
			while (!future.isDone()) {
				try {
					Thread.sleep(10_000);
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
			}
			try {
				// The future is already done here, so get() returns without waiting.
				downloadFinished(downloader, future.get());
			} catch (InterruptedException | ExecutionException e) {
				logger.error(e.getMessage(), e);
			}
		});
	}

	public void shutdownNow() {
		// Only the downloader pool is shut down; the queue and the watcher pool are left as they
		// are.
		downloaderService.shutdownNow();
	}

	/**
	 * Searches running downloaders only; a queued one with that hash is not found, and null is
	 * returned.
	 */
	public synchronized DataFileDownloader findDownloader(String fileHash) {
		for (DataFileDownloader downloader : downloaderList) {
			if (fileHash.equals(downloader.getHash())) {
				return downloader;
			}
		}
		return null;
	}
}
