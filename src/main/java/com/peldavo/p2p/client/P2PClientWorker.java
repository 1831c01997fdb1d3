/*
 * Does the client's data and peer work: sharing, downloading, pausing, replication and the replies
 * to peer messages. When run as a task, it reads all data files, starts the peer manager, waits a
 * configured delay, and then resumes every download left in the starting or downloading state.
 * Downloads are handed as DataFileDownloader beans to the downloader executor, while share and
 * unshare calls go to the data file manager. Handlers for incoming messages combine data file
 * information with the peer manager's peer lists. A shared closed flag makes the file operations
 * either throw ClientClosedException or do nothing.
 */
package com.peldavo.p2p.client;

import com.peldavo.hashing.HashError;
import com.peldavo.hashing.Hasher;
import com.peldavo.monitor.entity.DownloadMonitorData;
import com.peldavo.monitor.entity.DownloadMonitorDataFactory;
import com.peldavo.p2p.client.error.ClientClosedException;
import com.peldavo.p2p.client.error.DataFileAlreadyExistsException;
import com.peldavo.p2p.client.error.InvalidDataFileStateToPauseException;
import com.peldavo.p2p.datafile.DataFileManager;
import com.peldavo.p2p.datafile.entity.DataFile;
import com.peldavo.p2p.datafile.error.AddFileException;
import com.peldavo.p2p.datafile.error.DataFileNotFoundException;
import com.peldavo.p2p.datafile.error.DataReadException;
import com.peldavo.p2p.datafile.error.RemoveFileException;
import com.peldavo.p2p.net.DataTransferManager;
import com.peldavo.p2p.net.P2PHandler;
import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.SendMessageException;
import com.peldavo.p2p.net.message.BroadCastMessage;
import com.peldavo.p2p.net.message.ConnectMessage;
import com.peldavo.p2p.net.message.DataBlockRequestMessage;
import com.peldavo.p2p.net.message.DisconnectMessage;
import com.peldavo.p2p.net.message.EcdhHandShakeMessage;
import com.peldavo.p2p.net.message.EcdsaHandShakeMessage;
import com.peldavo.p2p.net.message.GetDataInfoMessage;
import com.peldavo.p2p.net.message.GetDataInfoReplyMessage;
import com.peldavo.p2p.net.message.GetPeersMessage;
import com.peldavo.p2p.net.message.P2PMessage;
import com.peldavo.p2p.net.message.PeerSeedingMessage;
import com.peldavo.p2p.net.message.ReplicationMessage;
import com.peldavo.p2p.net.message.SendPeersMessage;
import com.peldavo.p2p.peer.PeerManager;
import com.peldavo.p2p.peer.entity.DataInfo;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.peldavo.p2p.peer.entity.PeerDto;
import com.peldavo.p2p.peer.entity.ReplicationDto;
import com.peldavo.p2p.peer.error.AddPeerException;
import com.peldavo.p2p.peer.error.ConnectPeerException;
import com.peldavo.p2p.peer.error.DataBlockResponseException;
import com.peldavo.p2p.peer.error.GetDataInfoReplyException;
import com.peldavo.p2p.peer.error.SendPeersException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public final class P2PClientWorker implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(P2PClientWorker.class);
	private final ApplicationContext context;
	private final DataFileManager dataFileManager;
	private final PeerManager peerManager;
	private final Hasher hasher;
	private final DownloadMonitorDataFactory monitorDataFactory;
	private final DataFileDownloaderExecutor executor;
	private final DataTransferManager dataTransferManager;
	/**
	 * Length of the pause, in milliseconds, passed to Thread.sleep in start() before unfinished
	 * downloads resume.
	 */
	private final long downloadStartupWaitingDelay;

	/**
	 * Set only by close(). Once true, download and pause throw ClientClosedException, while share,
	 * unshare and pause-by-name quietly do nothing.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	@Autowired
	P2PClientWorker(ApplicationContext context, DataFileManager dataFileManager, PeerManager peerManager,
					Hasher hasher, DownloadMonitorDataFactory monitorDataFactory,
					DataFileDownloaderExecutor executor, DataTransferManager dataTransferManager,
					long downloadStartupWaitingDelay) {
		this.context = context;
		this.dataFileManager = dataFileManager;
		this.peerManager = peerManager;
		this.hasher = hasher;
		this.monitorDataFactory = monitorDataFactory;
		this.executor = executor;
		this.dataTransferManager = dataTransferManager;
		this.downloadStartupWaitingDelay = downloadStartupWaitingDelay;
	}

	/**
	 * The data file list is read before the peer manager starts. An interrupted sleep is logged
	 * and startup continues, and the thread's interrupt status is not restored. If download throws
	 * for one file, for example because it is already completed or the worker has closed, the loop
	 * stops, the remaining files are not resumed, and run() logs the error.
	 */
	public void start() throws Exception {
		logger.info("Starting client worker...");
		List<DataFile> dataFiles = dataFileManager.getAllDataFiles();
		peerManager.start();
		try {
			Thread.sleep(downloadStartupWaitingDelay);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
		for (DataFile dataFile : dataFiles) {
			if (dataFile.getState().equals(DataFile.State.starting)
					|| dataFile.getState().equals(DataFile.State.downloading))
				download(dataFile.getHash(), dataFile.getDownloadMonitors());

		}
		logger.debug("Client worker started successfully.");
	}

	/**
	 * Rejects only a hash whose data file is already completed; an existing unfinished file goes
	 * to a downloader again. The downloader is obtained from the Spring context, given its hash
	 * and monitors, and submitted. The method returns the same hash it was given.
	 */
	public String download(String fileHash, List<NetAddress> monitors)
			throws ClientClosedException, DataFileAlreadyExistsException {
		if (!isClosed()) {
			if (dataFileManager.existsCompletedDataFile(fileHash))
				throw new DataFileAlreadyExistsException(fileHash);

			logger.debug("Starting to download [{}]", fileHash);
			DataFileDownloader downloader = context.getBean(DataFileDownloader.class);
			downloader.setHash(fileHash);
			downloader.setMonitors(monitors);
			executor.submit(downloader);

			return fileHash;
		} else
			throw new ClientClosedException();
	}

	/**
	 * Hashes the name and downloads by that hash. The closed check comes first, so a closed worker
	 * throws ClientClosedException without hashing.
	 */
	public String downloadByName(String fileName, List<NetAddress> monitors)
			throws HashError, ClientClosedException, DataFileAlreadyExistsException {
		if (!isClosed()) {
			logger.debug("Starting to download [{}]", fileName);
			return download(hasher.hash(fileName), monitors);
		} else
			throw new ClientClosedException();
	}

	public String shareFile(String filePath) throws AddFileException {
		return share(filePath, false, false);
	}

	/**
	 * The force and replace flags go straight to the data file manager. When the worker is closed,
	 * this returns null instead of throwing, unlike download.
	 */
	private String share(String filePath, boolean force, boolean replace) throws AddFileException {
		if (!isClosed()) {
			logger.debug("Sharing file [{}].", filePath);
			return dataFileManager.addDataFile(new File(filePath), force, replace);
		}
		return null;
	}

	/**
	 * Order of shutdown: peer manager, data file manager, data transfer manager, then interrupting
	 * downloader tasks. The first failure skips the remaining steps and is rethrown; only
	 * unchecked exceptions can escape.
	 */
	public void close() {
		logger.info("Closing client worker...");
		try {
			closed.set(true);
			peerManager.close();
			dataFileManager.close();
			dataTransferManager.close();
			executor.shutdownNow();
		} catch (Exception e) {
			logger.error("[{}] closed with error: [{}]", getClass().getName(), e.getMessage(), e);
			throw e;
		}
		logger.debug("[{}] closed successfully.", getClass().getName());
	}

	private boolean isClosed() {
		return closed.get();
	}

	public String forceShareFile(String filePath) throws AddFileException {
		return share(filePath, true, false);
	}

	public String replaceAndShareFile(String filePath) throws AddFileException {
		return share(filePath, false, true);
	}

	/**
	 * Does nothing once closed; removeFileFromWorkspace is passed through to the data file
	 * manager.
	 */
	public void unshare(String fileHash, boolean removeFileFromWorkspace) throws RemoveFileException {
		if (!isClosed()) {
			logger.debug("Unsharing data file for [{}]...", fileHash);
			dataFileManager.removeDataFile(fileHash, removeFileFromWorkspace);
		}
	}

	public void unshareByName(String fileName, boolean removeFileFromWorkspace)
			throws RemoveFileException, HashError {
		if (!isClosed()) {
			logger.debug("Unsharing data file for [{}]...", fileName);
			unshare(hasher.hash(fileName), removeFileFromWorkspace);
		}
	}

	/**
	 * Not gated by the closed flag, so it still reaches the peer manager after close().
	 */
	public void addPeer(String ipOrHost, String port) throws AddPeerException {
		logger.debug("Adding peer [{}:{}]", ipOrHost, port);
		peerManager.addPeer(ipOrHost, port);
	}

	/**
	 * Task entry point for the client's pool. Any startup exception is logged and the thread ends;
	 * it is not rethrown.
	 */
	public void run() {
		try {
			start();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void setPeerLastMessageTime(String peerId, Date timeStamp) {
		peerManager.setPeerLastMessageTime(peerId, timeStamp);

	}

	public void handleDetectedPeer(String peerId, String ip, String host, int port, P2PHandler p2PHandler) throws AddPeerException, P2PHandlerException {
		peerManager.handleDetectedPeer(peerId, ip, host, port, p2PHandler);
	}

	public void connectReceived(ConnectMessage message) throws ConnectPeerException {
		peerManager.connectReceived(message, dataFileManager.getDataFileHashes());
	}

	public void disconnectReceived(DisconnectMessage message) {
		peerManager.disconnectReceived(message);
	}

	/**
	 * The peer set is chosen by the peer manager using the requester's id and is then sent in the
	 * reply.
	 */
	public void getPeersReceived(GetPeersMessage message) throws SendPeersException {
		Set<PeerDto> peers = peerManager.getHandfulOfPeersForSendPeerMessage(message.getPeerId());
		peerManager.getPeersReceived(message, peers);

	}

	public void peersReceived(SendPeersMessage message) {
		peerManager.peersReceived(message);

	}

	/**
	 * The reply's DataInfo lists the peers known to hold the hash, copied into a list.
	 */
	public void getDataInfoMessageReceived(GetDataInfoMessage message) throws GetDataInfoReplyException {
		DataInfo dataInfo = dataFileManager.getDataInfo(message.getHash(),
				new ArrayList<>(peerManager.getPeerDtosWithHash(message.getHash())));
		peerManager.getDataInfoMessageReceived(message, dataInfo);
	}

	public void getDataInfoReplyMessageReceived(GetDataInfoReplyMessage message) {
		peerManager.getDataInfoReplyMessageReceived(message);
	}

	/**
	 * A read failure is only logged. blockData stays null and the peer manager is still called
	 * with it, so how a missing block is answered is up to the peer manager.
	 */
	public void dataBlockRequestMessageReceived(DataBlockRequestMessage message) throws DataBlockResponseException {
		byte[] blockData = null;
		try {
			blockData = dataFileManager.getBlockData(message.getHash(), message.getBlockIndex());
		} catch (DataReadException e) {
			logger.error(e.getMessage());
		}

		peerManager.dataBlockRequestReceived(message, blockData);
	}

	/**
	 * Builds one monitor entry per data file. Completed files use the factory's completed variant;
	 * the others use the regular one. Monitor addresses are converted to strings in both cases.
	 */
	public List<DownloadMonitorData> getMonitor4AllDataFiles() {

		List<DownloadMonitorData> result = new ArrayList<>();

		List<DataFile> allDataFiles = dataFileManager.getAllDataFiles();
		for (DataFile dataFile : allDataFiles) {
			if (dataFile.isCompleted()) {
				result.add(monitorDataFactory.getCompletedDownloadMonitorData(dataFile.getHash(), dataFile.getFileName(),
						dataFile.getFileSize(), dataFile.getBlocksState(), dataFile.getState().toString(), dataFile.getDownloadMonitors()
								.stream().map(NetAddress::toString).collect(Collectors.toList())));
			} else {
				result.add(monitorDataFactory.getDownloadMonitorData(dataFile.getHash(), dataFile.getFileName(),
						dataFile.getFileSize(), dataFile.getBlocksState(), dataFile.getState().toString(), dataFile.getDownloadMonitors()
								.stream().map(NetAddress::toString).collect(Collectors.toList())));
			}
		}

		return result;
	}

	/**
	 * Only downloading or starting files can be paused; a paused or completed file, for example,
	 * throws InvalidDataFileStateToPauseException with its current state. If the executor has no
	 * downloader for the hash, nothing is stopped and no error is raised.
	 */
	public void pauseDownload(String fileHash) throws InvalidDataFileStateToPauseException, ClientClosedException, DataFileNotFoundException {
		if (!isClosed()) {
			DataFile dataFile = dataFileManager.getDataFile(fileHash);
			if (!DataFile.State.downloading.equals(dataFile.getState()) && !DataFile.State.starting.equals(dataFile.getState()))
				throw new InvalidDataFileStateToPauseException(fileHash, dataFile.getState().toString());
			logger.debug("Starting to pause [{}]", fileHash);
			DataFileDownloader downloader = executor.findDownloader(fileHash);
			if (downloader != null)
				downloader.stop();
		} else
			throw new ClientClosedException();
	}

	/**
	 * When closed, this returns without throwing, unlike pauseDownload.
	 */
	public void pauseDownloadByName(String fileName) throws InvalidDataFileStateToPauseException, ClientClosedException, DataFileNotFoundException, HashError {
		if (!isClosed()) {
			logger.debug("Starting to pause [{}]", fileName);
			pauseDownload(hasher.hash(fileName));
		}
	}

	public void ecdhHandShakeMessageReceived(EcdhHandShakeMessage message) {
		peerManager.ecdhHandshakeReceived(message);
	}

	public void ecdsaHandshakeMessageReceived(EcdsaHandShakeMessage message) {
		peerManager.ecdsaHandshakeMessageReceived(message);
	}

	/**
	 * Same peer selection as getPeersReceived, passed along with the seeding message.
	 */
	public void peerSeedingMessageReceived(PeerSeedingMessage message){
		Set<PeerDto> peers = peerManager.getHandfulOfPeersForSendPeerMessage(message.getPeerId());
		peerManager.peerSeedingMessageReceived(message, peers);
	}

	public void broadCast(P2PMessage message) throws SendMessageException {
		peerManager.broadCast(message);
	}

	public void broadCastMessageReceived(BroadCastMessage message) throws SendMessageException {
		peerManager.broadCastMessageReceived(message);
	}

	/**
	 * DataInfo is built with an empty peer list. The replication count is parsed from text, so "3"
	 * gives 3 and a non-numeric value throws NumberFormatException.
	 */
	public void replicate(String hash, String replication) {
		List<PeerDto> haveHash = new ArrayList<>();

		ReplicationDto replicationDto = new ReplicationDto();
		replicationDto.setDataInfo(dataFileManager.getDataInfo(hash, haveHash));
		replicationDto.setReplicationNumber(Integer.parseInt(replication));
		peerManager.sendReplicationMessage(replicationDto);
	}

	/**
	 * A download starts only if the workspace has room for the file and no data file exists for
	 * its hash. The download gets no monitors. The payload's replication number is then
	 * decremented in place, for example 3 becomes 2. The message is passed to the peer manager in
	 * either case. Download errors are printed and the message is not forwarded.
	 */
	public void replicationMessageReceived(ReplicationMessage message){
		List<NetAddress> monitors = new ArrayList<>();
		DataInfo fileInfo = message.getPayload().getDataInfo();
		try {
			if (dataFileManager.hasWorkspaceCapacityFor(fileInfo.getFileLength())
					&& !dataFileManager.existsDataFile(fileInfo.getFileHash())) {
				download(fileInfo.getFileHash(), monitors);
				int newReplicationNumber = message.getPayload().getReplicationNumber();
				ReplicationDto newReplicationMessage = message.getPayload();
				newReplicationMessage.setReplicationNumber(--newReplicationNumber);
				message.setPayload(newReplicationMessage);
			}
			peerManager.replicationMessageReceived(message);
		} catch (DataFileAlreadyExistsException | ClientClosedException e) {
			e.printStackTrace();
		}
	}

	public Map<String, Integer> getHashState(String hash) {
		return peerManager.getHashState(hash);
	}

	/**
	 * Skipped when no data transfer manager was injected.
	 */
	public void setClient(P2PClientImpl client) {
		if(dataTransferManager != null)
			dataTransferManager.setClient(client);
	}
}
