/*
 * Downloads one data file, named by its hash, block by block from peers, and sends progress to
 * monitor addresses. call() runs downloadWithRetry, which repeats download() after failures with a
 * fixed delay and maps the end state to an exit code: pause when stopped, success when finished,
 * suspend otherwise. download() creates or resumes the file's metadata, asks peers for data info
 * when the file is still starting, then requests the missing blocks in rounds and writes each
 * payload it receives. The stopped flag set by stop() is checked between these steps, so a stop
 * takes effect at the next check.
 */
package com.peldavo.p2p.client;

import com.peldavo.monitor.entity.DownloadMonitorData;
import com.peldavo.monitor.entity.DownloadMonitorDataFactory;
import com.peldavo.p2p.datafile.DataFileManager;
import com.peldavo.p2p.datafile.entity.DataBlock;
import com.peldavo.p2p.datafile.entity.DataFile;
import com.peldavo.p2p.datafile.error.CreateEmptyFileException;
import com.peldavo.p2p.datafile.error.DataFileNotFoundException;
import com.peldavo.p2p.datafile.error.DataWriteException;
import com.peldavo.p2p.datafile.error.MetadataWriteException;
import com.peldavo.p2p.datafile.error.ResumeDataFileException;
import com.peldavo.p2p.net.DataTransferManager;
import com.peldavo.p2p.net.NetFuture;
import com.peldavo.p2p.net.error.SendMonitorException;
import com.peldavo.p2p.net.message.DataBlockResponseMessage;
import com.peldavo.p2p.peer.PeerConnectionWorker;
import com.peldavo.p2p.peer.PeerManager;
import com.peldavo.p2p.peer.entity.DataInfo;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.peldavo.p2p.peer.error.DataBlockNotFoundException;
import com.peldavo.p2p.peer.error.DataInfoNotFoundException;
import com.peldavo.p2p.peer.error.NoConnectedPeerFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DataFileDownloaderImpl implements DataFileDownloader {
	private final static Logger logger = LoggerFactory.getLogger(DataFileDownloaderImpl.class);
	private final DataFileManager dataFileManager;
	private final PeerManager peerManager;
	private final DownloadMonitorDataFactory monitorDataFactory;
	private final DataTransferManager dataTransferManager;
	private final PeerConnectionWorker connectionWorker;
	/**
	 * Milliseconds, since it is passed to Thread.sleep and divided by 1000 for the logs.
	 */
	private final int downloadRetryDelay;
	/**
	 * Number of attempts allowed after the first one; see the loop in downloadWithRetry.
	 */
	private final int downloadRetryCount;
	/**
	 * Atomic, so a stop requested from another thread is seen by the downloading thread.
	 */
	private final AtomicBoolean stopped;
	private String hash;
	private List<NetAddress> monitors;
	/**
	 * Set by download() and read again by downloadWithRetry for its final monitor report; it stays
	 * null if download() returned before creating it.
	 */
	private DataFile dataFile;

	public DataFileDownloaderImpl(DataFileManager dataFileManager, PeerManager peerManager,
			DownloadMonitorDataFactory monitorDataFactory, DataTransferManager dataTransferManager,
			PeerConnectionWorker connectionWorker, int downloadRetryDelay, int downloadRetryCount) {
		this.dataFileManager = dataFileManager;
		this.peerManager = peerManager;
		this.monitorDataFactory = monitorDataFactory;
		this.dataTransferManager = dataTransferManager;
		this.connectionWorker = connectionWorker;
		this.downloadRetryDelay = downloadRetryDelay;
		this.downloadRetryCount = downloadRetryCount;
		this.stopped = new AtomicBoolean(false);
	}

	@Override
	public void setMonitors(List<NetAddress> monitors) {
		this.monitors = monitors;
	}

	@Override
	public void stop() {
		logger.info("Stopping downloader [{}]...", hash);
		stopped.set(true);
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public void setHash(String hash) {
		this.hash = hash;
	}

	private void download(String hash)
			throws CreateEmptyFileException, DataInfoNotFoundException, DataFileNotFoundException, ResumeDataFileException, MetadataWriteException {
		if (stopped.get()) {
			return;
		}
		logger.debug("Download started for [{}]", hash);
		// An already completed file skips all work, and downloadWithRetry still counts the call as
		// a finished download unless stopped.
		if (!dataFileManager.existsCompletedDataFile(hash)) {
			if (stopped.get()) {
				return;
			}
			//creating empty file and its metadata
			dataFile = dataFileManager.createDataFile(hash, monitors);
			// Only a file in the starting state asks peers for data info; other states keep what
			// createDataFile returned.
			if (dataFile.getState().equals(DataFile.State.starting)) {
				if (stopped.get()) {
					return;
				}
				//asks data info from peers
				DataInfo dataInfo = peerManager.askDataInfoFromPeers(hash);
				logger.debug("Data info [{}] for [{}]", dataInfo, hash);
				dataFile = dataFileManager.applyDataInfoToDataFile(hash, dataInfo);
			}
			logger.debug("Data file [{}] for [{}]", dataFile, hash);
			if (stopped.get()) {
				return;
			}
			dataFileManager.resumeDataFile(hash);
			monitor(dataFile, false);
			// Keeps only incomplete blocks, so a resumed file fetches just what is missing, in
			// shuffled order.
			List<DataBlock> retryList = dataFile.getDataBlocks().stream()
					.filter(dataBlock -> !dataBlock.isCompleted())
					.collect(Collectors.toList());
			Collections.shuffle(retryList);
			List<DataBlockEntry> futures = new ArrayList<>();
			if (stopped.get()) {
				return;
			}
			while (!retryList.isEmpty()) {
				int noConnectedPeerFailCount = 0;
				//at most 100 blocks are requested per round
				int workingCnt = Math.min(retryList.size(), 100);
				List<DataBlock> workingList = new ArrayList<>(retryList.subList(0, workingCnt));
				if (stopped.get()) {
					return;
				}
				// Walks backwards so each remove takes the last element. A failed request still
				// adds an entry with a null future, so its block stays in retryList.
				for (int i = workingList.size() - 1; i >= 0; i--) {
					DataBlock block = workingList.remove(i);
					try {
						if (stopped.get()) {
							// Stops sending requests but still waits below on those already sent;
							// the check at the start of the next round then returns.
							break;
						}
						futures.add(new DataBlockEntry(block, peerManager.requestDataBlock(block)));
					} catch (DataBlockNotFoundException e1) {
						logger.error("Error: ", e1);
						futures.add(new DataBlockEntry(block, null));
					} catch (NoConnectedPeerFoundException e1) {
						logger.error("Error: ", e1);
						futures.add(new DataBlockEntry(block, null));
						noConnectedPeerFailCount++;
					}
				}
				for (DataBlockEntry blockEntry : futures) {
					// A null future marks a request that failed to go out; the block remains for
					// the next round.
					if (blockEntry.future == null) {
						logger.debug("Retrying data block [{}] for [{}], Cause: [{}]", blockEntry.dataBlock.getIndex(), hash, "null");
						continue;
					}
					try {
						// A timeout, interruption or execution failure only logs, and the block is
						// left for another round.
						DataBlockResponseMessage response = blockEntry.future.getWithTimeout();
						if (response.getPayload() != null) {
							logger.debug("Completing block [{}] for [{}]", blockEntry.dataBlock, dataFile.getHash());
							/**
							 * Write one block in dataFile and changes the state
							 */
							dataFileManager.completeBlock(dataFile, blockEntry.dataBlock, response.getPayload());
							monitor(dataFile, false);
							retryList.remove(blockEntry.dataBlock);
						} else {
							logger.debug("Retrying data block [{}] for [{}], Cause: [{}]", blockEntry.dataBlock.getIndex(), hash, "Block not found in requested peer");
						}
					} catch (InterruptedException | ExecutionException | TimeoutException e1) {
						logger.debug("Retrying data block [{}] for [{}], Cause: [{}: {}]", blockEntry.dataBlock.getIndex(), hash, e1.getClass().getName(), e1.getMessage());
					} catch (DataWriteException | MetadataWriteException e2) {
						logger.error("error", e2);
					}
				}
				futures.clear();
				// Sleeps only when every request in the round failed for lack of a connected peer,
				// for example 100 of 100; a single success or any other failure skips the delay.
				if (noConnectedPeerFailCount == workingCnt) {
					logger.debug("Sleeping for {} seconds because no connected peer found - [{}]...", downloadRetryDelay / 1000, hash);
					try {
						Thread.sleep(downloadRetryDelay);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
			if (stopped.get()) {
				return;
			}
			// The completed report is sent before completeDataFile, so monitors see the state from
			// before that call.
			monitor(dataFile, true);
			dataFileManager.completeDataFile(hash);
		} else {
			logger.debug("Download already in progress for [{}]", hash);
		}
	}

	private void monitor(DataFile dataFile, boolean completed) {
		// A downloader that stopped or failed before its data file was created has nothing to report.
		if (dataFile == null) return;
		logger.debug("Sending monitor for [{}]", dataFile.getHash());
		try {
			List<NetAddress> downloadMonitors = dataFile.getDownloadMonitors();
			// With no monitor addresses, nothing is built or sent.
			if (downloadMonitors != null && !downloadMonitors.isEmpty()) {
				DownloadMonitorData downloadMonitorData;
				if (completed) {
					downloadMonitorData = monitorDataFactory.getCompletedDownloadMonitorData(dataFile.getHash(),
							dataFile.getFileName(), dataFile.getFileSize(), dataFile.getBlocksState(),
							dataFile.getState().toString(),
							dataFile.getDownloadMonitors().stream().map(NetAddress::toString).collect(Collectors.toList()));
				} else {
					downloadMonitorData = monitorDataFactory.getDownloadMonitorData(dataFile.getHash(),
							dataFile.getFileName(), dataFile.getFileSize(), dataFile.getBlocksState(),
							dataFile.getState().toString(),
							dataFile.getDownloadMonitors().stream().map(NetAddress::toString).collect(Collectors.toList()));
				}
				// Sends to one address at a time; a SendMonitorException from one address stops
				// the sends to the rest, because it is caught outside the loop.
				for (NetAddress downloadMonitor : downloadMonitors) {
					this.dataTransferManager.sendMonitorData(downloadMonitor, downloadMonitorData);
				}
			}
		} catch (SendMonitorException e) {
			logger.error("Can't send monitor: [{}]", e.getMessage());
		}
	}

	@Override
	public DownloaderExitCode call() {
		try {
			// Any throwable escaping here becomes the error code, which makes
			// DataFileDownloaderExecutor resubmit this downloader.
			return this.downloadWithRetry(this.hash, downloadRetryCount);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			return DownloaderExitCode.error;
		}
	}

	private DownloaderExitCode downloadWithRetry(String hash, int downloadRetryCount) {
		int retryNo = 0;
		boolean retry;
		boolean downloadCompleted = false;
		do {
			// With downloadRetryCount 3, this is true at retryNo 0, 1 and 2 and false at 3, so up
			// to four attempts run, and a failed last attempt still sleeps before the loop ends.
			retry = retryNo++ < downloadRetryCount;
			try {
				logger.info("Downloading [{}]", hash);
				this.download(hash);
				retry = false;
				if (!stopped.get()) {
					downloadCompleted = true;
				}
			} catch (CreateEmptyFileException | DataFileNotFoundException e1) {
				logger.error("Fatal error: [{}]", e1.getMessage());
				break;
			} catch (DataInfoNotFoundException e2) {
				// Missing data info also triggers a fresh connect before waiting.
				connectionWorker.connect();
				sleep(retryNo, e2);
			} catch (Throwable e) {
				sleep(retryNo, e);
			}
		} while (retry && !stopped.get());
		// A stop wins over success: if the flag is set here, the file is paused and reported, even
		// when download() had already returned.
		if (stopped.get()) {
			try {
				dataFileManager.pauseDataFile(hash);
				logger.info("download paused [{}]", hash);
				monitor(dataFile, false);
			} catch (MetadataWriteException e) {
				logger.error(e.getMessage(), e);
			}
			return DownloaderExitCode.pause;
		}
		if (downloadCompleted) {
			logger.info("download completed successfully [{}]", hash);
			return DownloaderExitCode.success;
		} else {
			// Reached when all attempts failed or a fatal error broke the loop; the file is
			// suspended and its state reported.
			try {
				dataFileManager.suspendDataFile(hash);
				logger.info("download suspended [{}]", hash);
				monitor(dataFile, false);
			} catch (MetadataWriteException e) {
				logger.error(e.getMessage(), e);
			}
			return DownloaderExitCode.suspend;
		}
	}

	/**
	 * Always waits the same fixed delay; retryNo only appears in the log, so there is no growing
	 * backoff.
	 */
	private void sleep(int retryNo, Throwable cause) {
		logger.debug("Download retry No. {}/{} after {} seconds [{}]...", retryNo, downloadRetryCount, downloadRetryDelay / 1000, hash);
		try {
			Thread.sleep(downloadRetryDelay);
		} catch (InterruptedException e) {
			logger.error(cause.getMessage(), cause);
		}
	}

	/**
	 * Pairs a requested block with its response future; a null future means the request itself
	 * failed.
	 */
	private static class DataBlockEntry {
		private DataBlock dataBlock;
		private NetFuture<DataBlockResponseMessage> future;

		private DataBlockEntry(DataBlock dataBlock, NetFuture<DataBlockResponseMessage> future) {
			this.dataBlock = dataBlock;
			this.future = future;
		}
	}
}
