/*
 * Starts and stops the peer-to-peer client and routes incoming peer messages to the worker. After
 * construction, the Spring post-construct hook subscribes six command classes with the command
 * client. start() discovers gateways, installs the message handlers and a fatal-error callback on
 * the local peer, runs the peer and the worker on a three-thread daemon pool, and schedules a node
 * updater once a day. Every message callback logs the sender's address, except the data info
 * reply, and hands the message to the worker. A shared closed flag makes start a no-op once
 * close() has run.
 */
package com.peldavo.p2p.client;

import com.peldavo.command.CommandClient;
import com.peldavo.p2p.client.handlers.MessageHandlerInitializer;
import com.peldavo.p2p.datafile.error.DataReadException;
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
import com.peldavo.p2p.net.message.PeerSeedingMessage;
import com.peldavo.p2p.net.message.ReplicationMessage;
import com.peldavo.p2p.net.message.SendPeersMessage;
import com.peldavo.p2p.peer.MyPeer;
import com.peldavo.p2p.peer.PeerUtils;
import com.peldavo.p2p.peer.error.AddPeerException;
import com.peldavo.p2p.peer.error.ConnectPeerException;
import com.peldavo.p2p.peer.error.DataBlockResponseException;
import com.peldavo.p2p.peer.error.GetDataInfoReplyException;
import com.peldavo.p2p.peer.error.SendPeersException;
import com.peldavo.p2p.upnp.PortMapper;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
final class P2PClientImpl implements P2PClient {

	private static final Logger logger = LoggerFactory.getLogger(P2PClientImpl.class);

	private final PortMapper portMapper;
	private final P2PClientWorker worker;
	private final CommandClient commandClient;
	private final MyPeer myPeer;
	private final MessageHandlerInitializer initializer;
	/**
	 * Fixed pool of three daemon threads named p2PClient1, p2PClient2 and so on; start submits two
	 * long-running tasks to it, the peer and the worker. Daemon threads do not keep the JVM alive
	 * on shutdown.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(3, new ThreadFactory() {
				private final AtomicInteger threadNumber = new AtomicInteger(1);
				private final String namePrefix = "p2PClient";

				public Thread newThread(Runnable runnable) {
					Thread t = Executors.defaultThreadFactory().newThread(runnable);
					t.setDaemon(true);
					t.setName(namePrefix + threadNumber.getAndIncrement());
					return t;
				}
			});
	/**
	 * Set by close() and never cleared here, so after closing, start() does nothing.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private ApplicationContext context;
	/**
	 * Single daemon thread, named updateChecker1, that runs the periodic node updater scheduled in
	 * start().
	 */
	private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix = "updateChecker";

		public Thread newThread(Runnable runnable) {
			Thread t = Executors.defaultThreadFactory().newThread(runnable);
			t.setDaemon(true);
			t.setName(namePrefix + threadNumber.getAndIncrement());
			return t;
		}
	});

	@Autowired
	public P2PClientImpl(PortMapper portMapper, P2PClientWorker worker,
						 CommandClient commandClient, MyPeer myPeer, MessageHandlerInitializer initializer,
						 ApplicationContext context) {
		this.portMapper = portMapper;
		this.worker = worker;
		// Hands this client to the worker, which passes it on to its data transfer manager when
		// that manager is non-null. This happens before start() is called.
		this.worker.setClient(this);
		this.commandClient = commandClient;
		this.myPeer = myPeer;
		this.initializer = initializer;
		this.context = context;
	}

	/**
	 * Runs once Spring has injected the dependencies, so commandClient is set before the
	 * subscriptions are made.
	 */
	@PostConstruct
	private void init() {
		logger.info("Initializing p2p client...");
		//region Subscribing commands
		commandClient.subscribeCommandClass(DownloadFileCommand.class);
		commandClient.subscribeCommandClass(ShareFileCommand.class);
		commandClient.subscribeCommandClass(UnshareFileCommand.class);
		commandClient.subscribeCommandClass(AddPeerCommand.class);
		commandClient.subscribeCommandClass(PauseDownloadCommand.class);
		commandClient.subscribeCommandClass(ReplicateCommand.class);
		//endregion
		logger.debug("P2p client initialized successfully.");
	}

	private boolean isClosed() {
		return closed.get();
	}

	/**
	 * The order matters. The exception callback is installed before myPeer is submitted, so a
	 * failure during the peer's run reaches handleMyPeerException. Handlers are initialized before
	 * the peer and the worker begin processing.
	 */
	public void start() {
		if (!isClosed()) {
			logger.info("Starting p2p client...");
			portMapper.discoverGateways();
			initializer.initializeMessageHandlers(this);
			myPeer.setOnExceptionCallback(this::handleMyPeerException);
			executorService.submit(myPeer);
			executorService.submit(worker);
			// The updater bean is fetched with this client as a constructor argument. It first
			// runs after 1 minute, then 1440 minutes (24 hours) after each run finishes, because
			// the delay is fixed rather than the rate.
			scheduledExecutorService.scheduleWithFixedDelay(context.getBean(NodeUpdaterWorker.class, this), 1, 1440, TimeUnit.MINUTES);
			logger.debug("P2p client started.");
		}
	}

	/**
	 * Fatal-error path for the local peer. It closes the command client, then this client, then
	 * lets Spring close the context with exit code 2. Spring's returned code is not used:
	 * System.exit(3) ends the JVM with status 3.
	 */
	private void handleMyPeerException(Exception e) {
		commandClient.close();
		close();
		SpringApplication.exit(context, () -> 2);
		System.exit(3);
	}

	public void setPeerLastMessageTime(String peerId, Date timeStamp) {
		worker.setPeerLastMessageTime(peerId, timeStamp);

	}

	/**
	 * Passes the peer's id, address and handler through the worker to the peer manager; errors
	 * from adding the peer propagate to the caller.
	 */
	public void handleDetectedPeer(String peerId, String ip, String host, int port, P2PHandler p2PHandler)
			throws AddPeerException, P2PHandlerException {
		worker.handleDetectedPeer(peerId, ip, host, port, p2PHandler);

	}

	/**
	 * Like the other received-message callbacks, this only logs the sender's address and
	 * delegates. The worker adds this node's data file hashes before passing the message to the
	 * peer manager.
	 */
	public void connectReceived(ConnectMessage message) throws ConnectPeerException {
		logger.debug("Connect message received from [{}]", PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.connectReceived(message);
	}

	@Override
	public void disconnectReceived(DisconnectMessage message) throws ConnectPeerException {
		logger.debug("Connect message received from [{}]", PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.disconnectReceived(message);
	}

	public void getPeersReceived(GetPeersMessage message) throws SendPeersException {
		logger.debug("Get peers message received from [{}]", PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.getPeersReceived(message);
	}

	public void peersReceived(SendPeersMessage message) {
		logger.debug("Peers received from [{}]", PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.peersReceived(message);
	}

	@Override
	public void getDataInfoMessageReceived(GetDataInfoMessage message) throws GetDataInfoReplyException {
		logger.debug("Get data info message received from [{}]", PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.getDataInfoMessageReceived(message);
	}

	@Override
	public void ecdhHandShakeMessageReceived(EcdhHandShakeMessage message) {
		logger.debug("ecdh handshake message received from [{}]", PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.ecdhHandShakeMessageReceived(message);
	}

	@Override
	public void ecdsaHandShakeMessageReceived(EcdsaHandShakeMessage message) {
		logger.debug("ecdsa handshake message received from [{}]", PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.ecdsaHandshakeMessageReceived(message);
	}

	/**
	 * Unlike the other callbacks, this one writes no log entry before delegating.
	 */
	public void getDataInfoReplyMessageReceived(GetDataInfoReplyMessage message) {
		worker.getDataInfoReplyMessageReceived(message);
	}

	/**
	 * The block index is logged along with the sender so that individual block requests can be
	 * traced.
	 */
	public void dataBlockRequestMessageReceived(DataBlockRequestMessage message)
			throws DataReadException, DataBlockResponseException {
		logger.debug("Data block [{}] request received from [{}]", message.getBlockIndex(),
				PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.dataBlockRequestMessageReceived(message);
	}

	@Override
	public void peerSeedingMessageReceived(PeerSeedingMessage message) {
		logger.debug("Peer Seeding Message Received from [{}]", PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.peerSeedingMessageReceived(message);
	}

	@Override
	public void broadCastMessageReceived(BroadCastMessage message) throws SendMessageException {
		logger.debug("broadcast message received from [{}]", PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.broadCastMessageReceived(message);
	}

	@Override
	public void replicationMessageReceived(ReplicationMessage message) {
		logger.debug("replication message received from [{}]", PeerUtils.getAddressStr(message.getPeerAddress()));
		worker.replicationMessageReceived(message);
	}

	/**
	 * Sets closed first so that a later start() is a no-op. It then closes the worker (which
	 * closes its managers), then the peer, and interrupts the pool threads with shutdownNow. If
	 * any step throws, the remaining steps are skipped and the exception is logged and rethrown.
	 * Because the method declares no checked exceptions, only unchecked ones can escape.
	 */
	public void close() {
		logger.info("Closing p2p client...");
		try {
			closed.set(true);
			worker.close();
			myPeer.close();
			executorService.shutdownNow();
			scheduledExecutorService.shutdownNow();
		} catch (Exception e) {
			logger.error("[{}] closed with error: [{}]", getClass().getName(), e.getMessage(), e);
			throw e;
		}
		logger.debug("P2p client closed successfully.");
	}

}
