/*
 * Keeps this node's set of known peers, connects to them and answers the peer protocol. At startup
 * it loads stored peers, or asks seeders for some, and schedules three periodic workers. Outgoing
 * connections take several passes: an ECDH handshake first, then an ECDSA key exchange, then a
 * connect message that carries the local data file hashes. Incoming connect, disconnect,
 * peer-list, data-info, data-block, broadcast, replication and seeding messages arrive through the
 * PeerManager methods. The repository holds the Peer records and the ECDH key pairs. peerContext
 * holds connection state (connected, pending or disconnected) and each peer's PeerClient with its
 * secrets and its known hashes and blocks. Each request goes through dataTransferManager, and the
 * code either waits on the returned NetFuture with getWithTimeout or hands the future back to the
 * caller.
 */
package com.peldavo.p2p.peer;

import com.peldavo.hashing.HashError;
import com.peldavo.hashing.Hasher;
import com.peldavo.p2p.datafile.DataFileManager;
import com.peldavo.p2p.datafile.entity.DataBlock;
import com.peldavo.p2p.net.DataTransferManager;
import com.peldavo.p2p.net.NetFuture;
import com.peldavo.p2p.net.P2PHandler;
import com.peldavo.p2p.net.TransportProtocol;
import com.peldavo.p2p.net.error.ClientConnectException;
import com.peldavo.p2p.net.error.MessageCreationException;
import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.P2PMessageCreationException;
import com.peldavo.p2p.net.error.SendMessageException;
import com.peldavo.p2p.net.message.BroadCastMessage;
import com.peldavo.p2p.net.message.ConnectMessage;
import com.peldavo.p2p.net.message.ConnectReplyMessage;
import com.peldavo.p2p.net.message.DataBlockRequestMessage;
import com.peldavo.p2p.net.message.DataBlockResponseMessage;
import com.peldavo.p2p.net.message.DisconnectMessage;
import com.peldavo.p2p.net.message.EcdhHandShakeMessage;
import com.peldavo.p2p.net.message.EcdhHandShakeReplyMessage;
import com.peldavo.p2p.net.message.EcdsaHandShakeMessage;
import com.peldavo.p2p.net.message.EcdsaHandShakeReplyMessage;
import com.peldavo.p2p.net.message.GetDataInfoMessage;
import com.peldavo.p2p.net.message.GetDataInfoReplyMessage;
import com.peldavo.p2p.net.message.GetPeersMessage;
import com.peldavo.p2p.net.message.P2PMessage;
import com.peldavo.p2p.net.message.PeerSeedingMessage;
import com.peldavo.p2p.net.message.PeerSeedingReplyMessage;
import com.peldavo.p2p.net.message.ReplicationMessage;
import com.peldavo.p2p.net.message.SendPeersMessage;
import com.peldavo.p2p.peer.entity.DataInfo;
import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.EcdhMessagePayloadDto;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.peldavo.p2p.peer.entity.Peer;
import com.peldavo.p2p.peer.entity.PeerDto;
import com.peldavo.p2p.peer.entity.PeerFactory;
import com.peldavo.p2p.peer.entity.ReplicationDto;
import com.peldavo.p2p.peer.error.AddPeerException;
import com.peldavo.p2p.peer.error.ConnectPeerException;
import com.peldavo.p2p.peer.error.DataBlockNotFoundException;
import com.peldavo.p2p.peer.error.DataBlockResponseException;
import com.peldavo.p2p.peer.error.DataInfoNotFoundException;
import com.peldavo.p2p.peer.error.GetDataInfoReplyException;
import com.peldavo.p2p.peer.error.InvalidPeerPortNumberException;
import com.peldavo.p2p.peer.error.NoConnectedPeerFoundException;
import com.peldavo.p2p.peer.error.PeerClientNotFoundException;
import com.peldavo.p2p.peer.error.PeerCreationException;
import com.peldavo.p2p.peer.error.SendPeersException;
import com.peldavo.p2p.utils.EncryptionUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

import static com.peldavo.p2p.peer.PeerUtils.getAddressStr;

/**
 * Spring service bean; start must run before the scheduled workers exist, and close stops them.
 */
@Service
class PeerManagerImpl implements PeerManager {

	private static final Pattern IP_PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

	private static final Logger logger = LoggerFactory.getLogger(PeerManagerImpl.class);
	/**
	 * Upper bound on how many peers a "handful" lookup returns; getHandfulOfPeers splits it into
	 * 10 disconnected and 10 connected.
	 */
	private static final int HANDFUL = 20;

	private final PeerRepository repository;
	private final PeerFactory factory;
	private final DataTransferManager dataTransferManager;
	private final PeerContext peerContext;
	/**
	 * isConnectedPeersRequired stays true while the connected count is at or below this value.
	 */
	private final int minPeersConnectionThreshold;
	/**
	 * Once the connected count reaches this value, checkAndSendConnect refuses a new connection
	 * unless it is forced, and accept rejects incoming ones.
	 */
	private final int maxPeersConnectionThreshold;
	private final ApplicationContext context;

	private final TransportProtocol transportProtocol;
	private final Hasher hasher;

	/**
	 * Supplies the local data file hashes sent with each connect and the downloading files used to
	 * choose a peer to drop.
	 */
	private DataFileManager dataFileManager;

	/**
	 * Null until start runs; close checks for null before shutting it down.
	 */
	private ScheduledExecutorService executor;

	/**
	 * Holds this node's own Peer and the ECDSA key pair that generateECDSAKeys stores and the
	 * ECDSA handshakes send.
	 */
	private MyPeer myPeer;
	/**
	 * May be null; when askFromSeeders is false, loadPeers asks this node first.
	 */
	private Peer myBootstrapNode;


	private List<Peer> bootstrapNodes;
	/**
	 * When true, loadPeers skips myBootstrapNode and picks random bootstrap nodes from the first
	 * round.
	 */
	private boolean askFromSeeders;
	/**
	 * Unboxed in peerSeedingMessageReceived to decide whether this node answers seeding requests.
	 */
	private Boolean handleSeedingMessage;
	// Ids of the broadcasts already handled, so each is passed on once.
	private final Set<String> seenBroadcastIds = ConcurrentHashMap.newKeySet();

	/**
	 * Only stores the injected collaborators; the qualifiers pick the threshold values, the
	 * bootstrap settings and the nullable own bootstrap node.
	 */
	@Autowired
	PeerManagerImpl(PeerRepository repository, PeerFactory factory, DataTransferManager dataTransferManager, TransportProtocol transportProtocol, DataFileManager dataFileManager, PeerContext peerContext, @Qualifier("minPeersConnectionThreshold") int minPeersConnectionThreshold, @Qualifier("maxPeersConnectionThreshold") int maxPeersConnectionThreshold, MyPeer myPeer, ApplicationContext context, @Qualifier("myBootstrapNode") @Nullable Peer myBootstrapNode, @Qualifier("bootstrapNodes") List<Peer> bootstrapNodes, @Qualifier("askFromSeeders") Boolean askFromSeeders, Boolean handleSeedingMessage, Hasher hasher) {
		this.repository = repository;
		this.factory = factory;
		this.dataTransferManager = dataTransferManager;
		this.transportProtocol = transportProtocol;
		this.dataFileManager = dataFileManager;
		this.peerContext = peerContext;
		this.minPeersConnectionThreshold = minPeersConnectionThreshold;
		this.maxPeersConnectionThreshold = maxPeersConnectionThreshold;

		this.context = context;
		this.myPeer = myPeer;
		this.myBootstrapNode = myBootstrapNode;
		this.bootstrapNodes = bootstrapNodes;
		this.askFromSeeders = askFromSeeders;
		this.handleSeedingMessage = handleSeedingMessage;
		this.hasher = hasher;

	}


	/**
	 * The port must parse as an int, or the InvalidPeerPortNumberException is wrapped into
	 * AddPeerException. The peer id is the hash of a random UUID, not an id learned from the peer.
	 */
	@Override
	public void addPeer(String ipOrHost, String port) throws AddPeerException {
		try {
			int portNumber;
			try {
				portNumber = Integer.parseInt(port);
			} catch (NumberFormatException e) {
				throw new InvalidPeerPortNumberException(e);
			}

			if (isIp(ipOrHost)) {
				addPeer(hasher.hash(UUID.randomUUID().toString()), ipOrHost, null, portNumber);
			} else {
				addPeer(hasher.hash(UUID.randomUUID().toString()), null, ipOrHost, portNumber);
			}

		} catch (InvalidPeerPortNumberException | HashError e) {
			throw new AddPeerException(e);
		}
	}

	/**
	 * Creates the Peer through the factory and adds it to the repository. It is marked
	 * disconnected only when it is neither connected nor pending, so re-adding a live peer leaves
	 * its state alone. A factory failure surfaces as AddPeerException.
	 */
	@Override
	public void addPeer(String peerId, String ip, String host, int port) throws AddPeerException {
		logger.info("Adding peer [{}:{}]...", host != null ? host : ip, port);
		try {
			Peer peer = factory.getPeer(peerId, ip, host, port);
			repository.add(peer);
			if (!peerContext.existsConnected(peer) && !peerContext.existsPending(peer)) {
				peerContext.addDisconnectedPeer(peer);
			}
			logger.debug("Peer [{}] added successfully.", getAddressStr(peer.getPeerAddress()));
		} catch (PeerCreationException e) {
			throw new AddPeerException(e);
		}
	}

	/**
	 * Called with the handler a peer was seen on. An unknown peer is added first and its client
	 * fetched again. A known client whose handler does not mismatch returns early. Otherwise the
	 * client's handlers are re-initialised with the given ip, port and handler.
	 */
	@Override
	public void handleDetectedPeer(String peerId, String ip, String host, int port, P2PHandler receiveHandler) throws AddPeerException, P2PHandlerException {
		PeerClient peerClient = peerContext.getPeerClient(peerId);
		if (peerClient == null) {
			addPeer(peerId, ip, host, port);
			peerClient = peerContext.getPeerClient(peerId);
		} else if (!peerClient.isReceiveHandlerMismatch(receiveHandler)) {
			return;
		}
		peerClient.initializeHandlers(ip, port, receiveHandler);

	}

	/**
	 * Order matters here. Peers are loaded first, which may block in the seeding loop, and put
	 * into the disconnected set. The ECDSA keys are generated before any worker runs, so
	 * handshakes have a public key to send.
	 */
	@Override
	public void start() {
		logger.info("Starting peer manager...");

		List<Peer> loadedPeers = loadPeers();
		peerContext.addDisconnectedPeers(loadedPeers);
		generateECDSAKeys();


		// Three worker threads, made daemon so they do not keep the JVM alive, and named
		// peerWorkers1, peerWorkers2 and so on.
		executor = Executors.newScheduledThreadPool(3, new ThreadFactory() {
			private final AtomicInteger threadNumber = new AtomicInteger(1);
			private final String namePrefix = "peerWorkers";

			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				if (!t.isDaemon())
					t.setDaemon(true);
				t.setName(namePrefix + threadNumber.getAndIncrement());

				return t;
			}
		});
		// Each worker bean gets this manager as its constructor argument. With fixed delay the
		// next run waits for the previous one to finish. Connection runs at once and then every 10
		// seconds, exploration after 1 minute and then every 5, the connection check after 5
		// minutes and then every 10.
		executor.scheduleWithFixedDelay(context.getBean(PeerConnectionWorker.class, this), 0, 10, TimeUnit.SECONDS);
		executor.scheduleWithFixedDelay(context.getBean(PeerExplorationWorker.class, this), 1, 5, TimeUnit.MINUTES);
		executor.scheduleWithFixedDelay(context.getBean(PeersConnectionCheckWorker.class, this), 5, 10, TimeUnit.MINUTES);

		logger.debug("Peer manager started successfully.");
	}


	/**
	 * Uses the peer file when it loads. On PeerCreationException it asks seeders in rounds. Each
	 * round asks one seeder, waits one second, and repeats while the repository is still empty and
	 * the seeder returned no peers. If a random pick is needed and bootstrapNodes is empty, it
	 * returns the list it has so far.
	 */
	private List<Peer> loadPeers() {
		List<Peer> loadedPeers = new ArrayList<>();
		// Local copy, so the askFromSeeders field itself is never changed.
		boolean isNodeDiscoveryMethodMyNode = this.askFromSeeders;

		try {
			loadedPeers = repository.loadFromFile(factory);
		} catch (PeerCreationException e) {

			// No stored peers: ask a seeder (own bootstrap node first, then random bootstrap nodes) until some are found
			Peer seederPeer = null;
			if (!isNodeDiscoveryMethodMyNode) {
				seederPeer = myBootstrapNode;
			}
			do {
				if (seederPeer == null || isNodeDiscoveryMethodMyNode) {
					Random randomized = new Random();
					if (bootstrapNodes.isEmpty()) {

						return loadedPeers;
					}
					seederPeer = bootstrapNodes.get(randomized.nextInt(bootstrapNodes.size()));

				}
				// After the first round every seeder is a random bootstrap node, even when
				// myBootstrapNode answered nothing.
				isNodeDiscoveryMethodMyNode = true;
				loadedPeers = sendPeerSeedingMessage(seederPeer);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					logger.error(e.getMessage(), e);
				}

			} while (repository.getPeersCount() <= 0 && (loadedPeers == null || loadedPeers.isEmpty()));
		}
		return loadedPeers;
	}

	/**
	 * Creates a secp521r1 ECDSA key pair and stores it on myPeer. A failure is only logged, and
	 * start continues.
	 */
	private void generateECDSAKeys() {
		KeyPair keyPair = null;
		try {
			keyPair = EncryptionUtil.getKeyPair("ECDSA", new ECGenParameterSpec("secp521r1"));
			myPeer.setECDSAKeys(keyPair);
		} catch (InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchAlgorithmException e) {
			logger.error("Can't generate ECDSA keys : [{}]", e.getMessage());
		}

	}

	/**
	 * Swallows ConnectPeerException after logging it, so a failed connect never stops the calling
	 * worker.
	 */
	@Override
	public void connect(Peer peer, boolean force) {
		logger.debug("Connecting [{}]...", getAddressStr(peer.getPeerAddress()));
		try {
			checkAndSendConnect(peer, force);
		} catch (ConnectPeerException e) {
			logger.error("Can't connect peer [{}]: [{}]", peer.getPeerAddress(), e.getMessage());
		}

		logger.debug("Connected peers state [{}]/[{}]/[{}] (min/current/max)", minPeersConnectionThreshold, peerContext.getConnectedPeersCount(), maxPeersConnectionThreshold);
	}

	/**
	 * Uses <=, so with a minimum of 3 and exactly 3 connected, more peers are still requested.
	 */
	@Override
	public boolean isConnectedPeersRequired() {
		return peerContext.getConnectedPeersCount() <= minPeersConnectionThreshold;
	}

	private boolean isMaxConnectedPeersReached() {
		return peerContext.getConnectedPeersCount() >= maxPeersConnectionThreshold;
	}

	/**
	 * Delegates to IP_PATTERN; the whole string must match.
	 */
	private boolean isIp(String ip) {
		Matcher m = IP_PATTERN.matcher(ip);
		return m.matches();
	}

	/**
	 * At the maximum, an unforced call returns false without sending. A forced call disconnects
	 * the candidate from findPeerToDisconnect first, or returns false if there is none. For
	 * example, with max 8 and 8 connected, a forced connect drops one to 7 and then connects.
	 */
	private boolean checkAndSendConnect(Peer peer, boolean force) throws ConnectPeerException {
		if (peerContext.getConnectedPeersCount() >= maxPeersConnectionThreshold) {
			if (force) {
				logger.debug("send a forced connect!");
				Peer peerToDisconnect = findPeerToDisconnect();
				if (peerToDisconnect == null) return false;
				sendDisconnect(peerToDisconnect);
			} else {
				return false;
			}
		}
		return sendConnect(peer);
	}

	/**
	 * Acts as a state machine across calls. With no ECDH secret it only starts the ECDH handshake
	 * and returns false, so the connect happens on a later call. With a secret but no ECDSA key it
	 * runs the ECDSA exchange in the same call. The connect message goes out only when both are
	 * present. Any failure moves the peer to disconnected and is rethrown as ConnectPeerException.
	 */
	private boolean sendConnect(Peer peer) throws ConnectPeerException {
		try {
			PeerClient peerClient = peerContext.getPeerClient(peer.getPeerId());
			if (peerClient.getEcdhSecret() == null) {
				sendEcdhHandshake(peer);
				return false;
			}
			if (peerClient.getEcdsaPublicKey() == null) {
				sendEcdsaHandshake(peer);
			}
			if (peerClient.getEcdhSecret() == null || peerClient.getEcdsaPublicKey() == null)
				return false;

			List<DataInfoDto> dataFiles = dataFileManager.getDataFileHashes();
			NetFuture<ConnectReplyMessage> future = dataTransferManager.sendConnect(peerContext.getPeerClient(peer.getPeerId()), dataFiles);
			// Marked pending before the blocking wait; addPeer checks existsPending, so re-adding
			// the peer meanwhile does not reset it to disconnected.
			peerContext.addPendingPeer(peer);
			connectReplyReceived(peer, future.getWithTimeout());
		} catch (P2PMessageCreationException | SendMessageException | P2PHandlerException | ClientConnectException | PeerClientNotFoundException | InterruptedException | TimeoutException | ExecutionException e) {
			peerContext.addDisconnectedPeer(peer);
			throw new ConnectPeerException(e);
		}
		return true;
	}


	/**
	 * Uses a fresh prime256v1 key pair per handshake and waits for the reply. The same pair is
	 * then passed to ecdhHandshakeReplyReceived to derive the secret. Timeout and connect failures
	 * propagate to sendConnect; other failures are only logged.
	 */
	public void sendEcdhHandshake(Peer peer) throws TimeoutException, ClientConnectException {
		logger.info("send ECDH Handshake to  [{}]", getAddressStr(peer.getPeerAddress()));

		try {
			KeyPair keyPair = EncryptionUtil.getKeyPair("ECDH", new ECGenParameterSpec("prime256v1"));

			PeerClient peerClient = peerContext.getPeerClient(peer.getPeerId());
			NetFuture<EcdhHandShakeReplyMessage> future = dataTransferManager.sendEcdhHandShake(peerClient, keyPair.getPublic().getEncoded());
			EcdhHandShakeReplyMessage ecdhHandShakeReplyMessage = future.getWithTimeout();
			// If the reply comes from a different peer id, the stored record for the expected id
			// is dropped from the disconnected set and the repository. This happens, for example,
			// with a peer added through addPeer(String, String) under a generated id. The reply is
			// still processed afterwards.
			if (!peer.getPeerId().equals(ecdhHandShakeReplyMessage.getPeerId())) {
				peerContext.removeDisconnectedPeer(peer);
				repository.remove(peer);
			}
			ecdhHandshakeReplyReceived(ecdhHandShakeReplyMessage, keyPair);

		} catch (InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchAlgorithmException | P2PMessageCreationException | P2PHandlerException | SendMessageException | InterruptedException | ExecutionException e) {
			logger.debug("can't send ecdh hand shake [{}] ", e.getMessage());

		}
	}

	/**
	 * Responder side of the ECDH handshake; senders missing from the repository get no reply. It
	 * makes its own key pair, stores it, and derives the shared secret from its private key and
	 * the sender's public key. It then picks a random IV, stores both secret and IV on the client,
	 * and replies with its public key and the IV. The initiator derives the same secret and adopts
	 * this IV.
	 */
	@Override
	public void ecdhHandshakeReceived(EcdhHandShakeMessage ecdhHandShakeMessage) {
		logger.info("Received ECDH handshake from [{}]", getAddressStr(ecdhHandShakeMessage.getPeerAddress()));

		try {
			Peer peer = repository.getPeer(ecdhHandShakeMessage.getPeerId());
			if (peer != null) {

				byte[] publicKeyBytes = ecdhHandShakeMessage.getPayload();

				PeerClient peerClient = peerContext.getPeerClient(peer.getPeerId());

				KeyPair ecdhKeyPair = EncryptionUtil.getKeyPair("ECDH", new ECGenParameterSpec("prime256v1"));
				repository.addEcdhKeys(peer.getPeerId(), ecdhKeyPair);
				PublicKey publicKey = EncryptionUtil.generateECDHPublicKeyFromBytes(publicKeyBytes);
				byte[] secret = EncryptionUtil.generateECDHSecret(ecdhKeyPair.getPrivate(), publicKey);
				byte[] initializationVector = generateRandomIV();

				peerClient.setEcdhSecret(secret);
				peerClient.setAesInitializationVector(initializationVector);

				EcdhMessagePayloadDto payloadDto = new EcdhMessagePayloadDto();
				payloadDto.setInitializationVector(initializationVector);
				payloadDto.setEcdhPublicKey(ecdhKeyPair.getPublic().getEncoded());
				dataTransferManager.sendEcdhHandShakeReply(peerClient, ecdhHandShakeMessage, payloadDto);

			} else {
				logger.debug("can't send ecdh hand shake reply peer is null ");
			}
		} catch (InvalidKeyException | InvalidKeySpecException | NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | ClientConnectException | P2PHandlerException | SendMessageException | P2PMessageCreationException e) {
			logger.debug("can't send ecdh hand shake reply [{}] ", e.getMessage());

		}
	}


	/**
	 * Initiator side; replies addressed to another peer id, or from unknown peers, are ignored.
	 * The key pair used for the handshake is stored and read back from the repository. The secret
	 * is derived from its private key and the responder's public key. The responder's IV is
	 * adopted, so both ends hold the same secret and IV.
	 */
	@Override
	public void ecdhHandshakeReplyReceived(EcdhHandShakeReplyMessage ecdhHandShakeReplyMessage, KeyPair keyPair) {
		logger.info("Received ECDH handshake reply from [{}]", getAddressStr(ecdhHandShakeReplyMessage.getPeerAddress()));

		if (isMyPeer(ecdhHandShakeReplyMessage.getReplyToPeerId())) {

			Peer peer = repository.getPeer(ecdhHandShakeReplyMessage.getPeerId());

			if (peer != null) {
				try {
					repository.addEcdhKeys(peer.getPeerId(), keyPair);
					EcdhMessagePayloadDto payloadDto = ecdhHandShakeReplyMessage.getPayload();
					PeerClient peerClient = peerContext.getPeerClient(peer.getPeerId());
					KeyPair ecdhKeyPair = repository.getEcdhKeys(peer.getPeerId());
					Key publicKey = EncryptionUtil.generateECDHPublicKeyFromBytes(payloadDto.getEcdhPublicKey());
					byte[] secret = EncryptionUtil.generateECDHSecret(ecdhKeyPair.getPrivate(), publicKey);
					peerClient.setEcdhSecret(secret);
					peerClient.setAesInitializationVector(payloadDto.getInitializationVector());
				} catch (InvalidKeyException | InvalidKeySpecException | NoSuchProviderException | NoSuchAlgorithmException e) {
					logger.error("can't process ecdh handshake replay [{}]", e);
				}
			}
		}
	}

	/**
	 * 16 random bytes from SecureRandom, matching the AES block size the IV is stored for.
	 */
	private byte[] generateRandomIV() {
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return bytes;
	}


	/**
	 * Sends this node's ECDSA public key and handles the reply in the same thread. Timeout and
	 * connect failures propagate; the others are only logged, leaving the client without a key so
	 * sendConnect returns false.
	 */
	private void sendEcdsaHandshake(Peer peer) throws TimeoutException, ClientConnectException {
		logger.info("send ECDSA Handshake to  [{}]", getAddressStr(peer.getPeerAddress()));
		try {
			Key publicKey = myPeer.getPublicKey();
			NetFuture<EcdsaHandShakeReplyMessage> future = dataTransferManager.sendEcdsaHandShake(peerContext.getPeerClient(peer.getPeerId()), publicKey.getEncoded());
			ecdsaHandshakeReplyMessageReceived(future.getWithTimeout());
		} catch (P2PMessageCreationException | P2PHandlerException | SendMessageException | InterruptedException | ExecutionException e) {
			logger.debug("can't send ecdsa handshake [{}]", e.getMessage());
		}

	}

	/**
	 * Responder side of the ECDSA exchange; messages from peers missing in the repository are
	 * dropped. It stores the sender's decoded key on its client and replies with this node's own
	 * public key.
	 */
	@Override
	public void ecdsaHandshakeMessageReceived(EcdsaHandShakeMessage ecdsaHandShakeMessage) {
		try {
			Peer peer = repository.getPeer(ecdsaHandShakeMessage.getPeerId());
			if (peer == null) return;
			byte[] publicKeyBytes = ecdsaHandShakeMessage.getPayload();

			PeerClient peerClient = peerContext.getPeerClient(peer.getPeerId());

			PublicKey publicKey = EncryptionUtil.generateECDHPublicKeyFromBytes(publicKeyBytes);
			peerClient.setEcdsaPublicKey(publicKey);

			dataTransferManager.sendEcdsaHandShakeReply(peerClient, ecdsaHandShakeMessage, myPeer.getPublicKey().getEncoded());
		} catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchProviderException | SendMessageException | P2PMessageCreationException | P2PHandlerException | ClientConnectException e) {
			logger.debug("can't send ecdsa hand shake reply [{}]", e.getMessage());

		}

	}

	/**
	 * Only replies addressed to this node are processed; the decoded key on the client completes
	 * the check in sendConnect.
	 */
	@Override
	public void ecdsaHandshakeReplyMessageReceived(EcdsaHandShakeReplyMessage ecdsaHandShakeReplyMessage) {

		logger.info("Received ECDSA handshake reply from [{}]", getAddressStr(ecdsaHandShakeReplyMessage.getPeerAddress()));

		if (isMyPeer(ecdsaHandShakeReplyMessage.getReplyToPeerId())) {
			Peer peer = repository.getPeer(ecdsaHandShakeReplyMessage.getPeerId());

			byte[] publicKeyBytes = ecdsaHandShakeReplyMessage.getPayload();

			try {
				PublicKey publicKey = EncryptionUtil.generateECDSAPublicKeyFromBytes(publicKeyBytes);
				PeerClient peerClient = peerContext.getPeerClient(peer.getPeerId());
				peerClient.setEcdsaPublicKey(publicKey);
			} catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidKeySpecException e) {
				logger.error("can't process ecdsa handshake replay [{}]", e);
			}
		}

	}

	/**
	 * A connection check is a full sendConnect round trip, so a connected peer that fails it is
	 * moved to disconnected by sendConnect's error path.
	 */
	private void connectionCheckForConnectedPeer(Peer peer) throws ConnectPeerException {
		sendConnect(peer);
	}

	/**
	 * peerContext chooses the candidate, taking into account the files still downloading; the
	 * result may be null.
	 */
	private Peer findPeerToDisconnect() {
		return peerContext.getPeerCandidateForDisconnection(dataFileManager.getAllDownloadingDataFiles());
	}

	/**
	 * The peer is marked disconnected only after the disconnect message is sent; send failures are
	 * logged and the state is left as it was.
	 */
	private void sendDisconnect(Peer peer) {
		try {
			dataTransferManager.sendDisconnect(peerContext.getPeerClient(peer.getPeerId()));
			peerContext.addDisconnectedPeer(peer);
		} catch (P2PMessageCreationException | SendMessageException | ClientConnectException | P2PHandlerException e) {
			logger.error("Error!", e);
		}
	}

	/**
	 * Returns up to HANDFUL disconnected peers, as selected by peerContext.
	 */
	@Override
	public Set<Peer> getHandfulOfDisconnectedPeers(boolean ignoreTmp) {
		Set<Peer> disconnectedPeers = peerContext.getDisconnectedPeers(HANDFUL);
		logger.debug("Handful of disconnected peers: [{}]", disconnectedPeers);
		return disconnectedPeers;
	}


	/**
	 * Asks peerContext for up to handful connected peers, ranked by lower compare factor, and
	 * bumps each chosen entry's repetition count. It then draws random indexes into that list
	 * until the set holds handful distinct clients; repeated draws are absorbed by the set.
	 */
	@Override
	public Set<PeerClient> getHandfulOfConnectedPeers() {
		Set<PeerClient> result = new HashSet<>();
		// min(20, max(count, 0)): with 5 connected peers the handful is 5, with 30 it is 20.
		int handful = Math.min(HANDFUL, Math.max(peerContext.getConnectedPeersCount(), 0));
		// Prefer the entry with the lower compare factor
		List<Peer> peers = peerContext.getConnectedPeers(handful, (e1, e2) -> e2 == null || (e1 != null && e1.getCompareFactor() < e2.getCompareFactor()) ? e1 : e2, PeerContext.PeerClientEntry::increaseRepetition);

		while (result.size() < handful) {
			int index = (int) (Math.random() * peers.size());
			PeerClient candidate = peerContext.getPeerClient(peers.get(index).getPeerId());
			result.add(candidate);
		}

		logger.debug("Handful of connected peers: [{}]", result);
		return result;
	}

	/**
	 * Returns null when nothing is connected. Otherwise it takes one peer, preferring one known to
	 * hold the exact block, then one known to hold the file hash. If neither is known, it picks
	 * from the peers ranked by lowest compare factor.
	 */
	private PeerClient getOneConnectedPeerWithMoreHashProbability(String hash, int blockIndex) {
		if (peerContext.getConnectedPeersCount() <= 0) {
			logger.debug("No connected peer found!");
			return null;
		}

		List<Peer> resultPeer = peerContext.getConnectedPeers(1, (e1, e2) -> catchPeerWithMoreBlockProbability(hash, blockIndex, e1, e2), PeerContext.PeerClientEntry::increaseRepetition);

		Peer peer;
		if (resultPeer.isEmpty()) {
			// No peer known to hold the block or hash: fall back to any connected peer
			resultPeer = peerContext.getConnectedPeers(1, (e1, e2) -> e2 == null || (e1 != null && e1.getCompareFactor() < e2.getCompareFactor()) ? e1 : e2, PeerContext.PeerClientEntry::increaseRepetition);
			Random r = new Random();
			peer = resultPeer.get(r.nextInt(resultPeer.size()));
		} else {
			peer = resultPeer.get(0);
		}
		if (resultPeer.isEmpty()) {
			logger.debug("No connected peer found!");
			return null;
		}
		PeerClient peerClient = peerContext.getPeerClient(peer.getPeerId());
		logger.debug("Connected peer: [{}]", peerClient);
		return peerClient;
	}

	/**
	 * Reducer used when ranking connected peers. An entry holding the block beats one that does
	 * not, and when both hold it the lower compare factor wins, with e1 kept on ties. For example,
	 * e1 with the block and factor 3 loses to e2 with the block and factor 2. If neither holds the
	 * block, the choice falls back to the hash.
	 */
	private PeerContext.PeerClientEntry catchPeerWithMoreBlockProbability(String hash, int blockIndex, PeerContext.PeerClientEntry e1, PeerContext.PeerClientEntry e2) {
		if (e1 != null && e1.hasBlock(hash, blockIndex)) {
			if (e2 != null && e2.hasBlock(hash, blockIndex)) {
				if (e1.getCompareFactor() <= e2.getCompareFactor())
					return e1;
				else
					return e2;
			} else {
				return e1;
			}
		} else if (e2 != null && e2.hasBlock(hash, blockIndex)) {
			return e2;
		} else {
			return catchPeerWithMoreHashProbability(hash, e1, e2);
		}
	}

	/**
	 * Same rule on whole-file hashes; returns null when neither entry has the hash, meaning
	 * neither qualifies.
	 */
	private PeerContext.PeerClientEntry catchPeerWithMoreHashProbability(String hash, PeerContext.PeerClientEntry e1, PeerContext.PeerClientEntry e2) {
		if (e1 != null && e1.hasHash(hash)) {
			if (e2 != null && e2.hasHash(hash)) {
				if (e1.getCompareFactor() <= e2.getCompareFactor())
					return e1;
				else
					return e2;
			} else {
				return e1;
			}
		} else if (e2 != null && e2.hasHash(hash)) {
			return e2;
		} else {
			return null;
		}
	}

	/**
	 * Merges up to 10 disconnected peers with up to 10 connected ones into the set returned by
	 * peerContext. A peer present in both collapses to one entry, so the result can hold fewer
	 * than 20.
	 */
	private Set<Peer> getHandfulOfPeers(boolean ignoreTmp) {
		int handful = HANDFUL / 2;
		Set<Peer> disconnectedAndConnectedPeers = peerContext.getDisconnectedPeers(handful);
		Set<Peer> connectedPeers = new HashSet<>(peerContext.getConnectedPeers(HANDFUL - handful, (e1, e2) -> e2 == null || (e1 != null && e1.getCompareFactor() < e2.getCompareFactor()) ? e1 : e2, PeerContext.PeerClientEntry::increaseRepetition));
		disconnectedAndConnectedPeers.addAll(connectedPeers);
		logger.debug("Handful of peers: [{}]", disconnectedAndConnectedPeers);
		return disconnectedAndConnectedPeers;
	}


	/**
	 * Drops the receiver itself from the candidates, matched against its repository record, before
	 * converting them to DTOs.
	 */
	@Override
	public Set<PeerDto> getHandfulOfPeersForSendPeerMessage(String receiverPeerId) {
		Set<Peer> peerCandidates = getHandfulOfPeers(true);
		peerCandidates.removeIf(peer -> peer.equals(repository.getPeer(receiverPeerId)));
		logger.debug("Handful of peers for send peer message: [{}]", peerCandidates);

		return factory.getPeerDtos(peerCandidates);
	}

	/**
	 * Unknown peer ids are ignored.
	 */
	@Override
	public void setPeerLastMessageTime(String peerId, Date timeStamp) {
		Peer peer = repository.getPeer(peerId);
		if (peer != null) {
			peer.setLastMessageTime(timeStamp);
		}
	}

	/**
	 * Ignores connects from this node's own id and from peers missing in the repository; known
	 * peers go through accept.
	 */
	@Override
	public void connectReceived(ConnectMessage connectMessage, List<DataInfoDto> dataFileHashesAndBlocks) throws ConnectPeerException {
		logger.info("Connect message received from [{}].", getAddressStr(connectMessage.getPeerAddress()));

		if (!isMyPeer(connectMessage.getPeerId())) {
			Peer peer = repository.getPeer(connectMessage.getPeerId());

			if (peer != null) {
				accept(peer, connectMessage, dataFileHashesAndBlocks);
			}
		}
	}

	/**
	 * Moves the sender to the disconnected set.
	 */
	@Override
	public void disconnectReceived(DisconnectMessage disconnectMessage) {
		logger.info("Disconnect message received from [{}].", getAddressStr(disconnectMessage.getPeerAddress()));

		Peer peer = repository.getPeer(disconnectMessage.getPeerId());
		peerContext.addDisconnectedPeer(peer);
	}

	/**
	 * Accepts only replies addressed to this node and not sent by it, then records the peer as
	 * connected along with the data file hashes it advertised.
	 */
	private void connectReplyReceived(Peer peer, ConnectReplyMessage connectReplyMessage) throws ConnectPeerException {
		logger.info("Received connect reply from [{}]", getAddressStr(connectReplyMessage.getPeerAddress()));

		if (isMyPeer(connectReplyMessage.getReplyToPeerId()) && !isMyPeer(connectReplyMessage.getPeerId())) {

			if (peer != null) {
				connectPeer(peer, connectReplyMessage.getPayload());
				logger.debug("Connected peers state [{}]/[{}]/[{}] (min/current/max)", minPeersConnectionThreshold, peerContext.getConnectedPeersCount(), maxPeersConnectionThreshold);
			}
		}
	}

	private boolean isMyPeer(String peerId) {
		return peerContext.isMyPeer(peerId);
	}

	/**
	 * Matches by id or by address string, so a peer-list entry that points back at this node under
	 * another id is also treated as self.
	 */
	private boolean isMyPeer(PeerDto peerDto) {

		return peerContext.isMyPeer(peerDto.getPeerId()) || myPeer.getPeer().getPeerAddressStr().equals(getAddressStr(peerDto.getPeerAddress()));
	}

	/**
	 * Below the maximum it replies first and records the connection only after the reply is sent.
	 * At the maximum it sends no reply and just marks the peer disconnected.
	 */
	private void accept(Peer peer, ConnectMessage connectMessage, List<DataInfoDto> dataFileHashesAndBlocks) throws ConnectPeerException {
		if (!isMaxConnectedPeersReached()) {
			logger.info("Accepting peer [{}] connection...", getAddressStr(peer.getPeerAddress()));

			if (sendConnectReply(peer, connectMessage, dataFileHashesAndBlocks)) {
				connectPeer(peer, connectMessage.getPayload());
				logger.debug("Connected peers state [{}]/[{}]/[{}] (min/current/max)", minPeersConnectionThreshold, peerContext.getConnectedPeersCount(), maxPeersConnectionThreshold);
			} else {
				peerContext.addDisconnectedPeer(peer);
			}
		} else {
			logger.debug("Peer [{}] rejected because max peers connection threshold, [{}]/[{}]/[{}] (min/current/max).", getAddressStr(peer.getPeerAddress()), minPeersConnectionThreshold, peerContext.getConnectedPeersCount(), maxPeersConnectionThreshold);
			peerContext.addDisconnectedPeer(peer);
		}
	}

	/**
	 * If peerContext has no client for the peer, the connected mark is undone by moving the peer
	 * to disconnected.
	 */
	private void connectPeer(Peer peer, List<DataInfoDto> payload) throws ConnectPeerException {
		try {
			peerContext.addConnectedPeer(peer);
			peerContext.addPeerHashFiles(payload, peer);
		} catch (PeerClientNotFoundException e) {
			peerContext.addDisconnectedPeer(peer);
			throw new ConnectPeerException(e);
		}
	}

	/**
	 * The reply carries this node's data file hashes; send failures are thrown as
	 * ConnectPeerException.
	 */
	private boolean sendConnectReply(Peer peer, ConnectMessage connectMessage, List<DataInfoDto> dataFileHashesAndBlocks) throws ConnectPeerException {
		try {
			logger.debug("Peer [{}] accepted.", getAddressStr(peer.getPeerAddress()));
			dataTransferManager.replyConnect(peerContext.getPeerClient(peer.getPeerId()), connectMessage, dataFileHashesAndBlocks);

			return true;
		} catch (P2PMessageCreationException | SendMessageException | P2PHandlerException | ClientConnectException e) {
			throw new ConnectPeerException(e);
		}
	}

	/**
	 * Sends the given peer set back to the peer that asked, as a reply to its message.
	 */
	@Override
	public void getPeersReceived(GetPeersMessage replyingMessage, Set<PeerDto> peers) throws SendPeersException {
		sendPeers(peers, replyingMessage.getPeerId(), replyingMessage);
	}

	private void sendPeers(Set<PeerDto> peers, String receiverPeerId, GetPeersMessage replyingMessage) throws SendPeersException {
		try {
			PeerClient receiverHandler = getPeerClient(receiverPeerId);
			dataTransferManager.sendSendPeers(receiverHandler, replyingMessage, peers);
		} catch (P2PMessageCreationException | SendMessageException | P2PHandlerException | ClientConnectException e) {
			throw new SendPeersException(e);
		}
	}

	/**
	 * Looks the id up in the repository first and then asks peerContext for that peer's client.
	 */
	private PeerClient getPeerClient(String peerId) {
		Peer peer = repository.getPeer(peerId);
		return peerContext.getPeerClient(peer.getPeerId());
	}

	/**
	 * Self entries are removed, and entries the factory rejects become null and are filtered out.
	 * The list the repository returns from addAll is then marked disconnected.
	 */
	@Override
	public void peersReceived(SendPeersMessage message) {
		Set<PeerDto> peers = message.getPeers();
		NetAddress from = message.getPeerAddress();
		logger.info("[{}] peers received from [{}].", peers.size(), getAddressStr(from));

		peers.removeIf(this::isMyPeer);
		List<Peer> peerList = repository.addAll(peers.stream().map(this::convertToPeer).filter(Objects::nonNull).collect(Collectors.toSet()));
		peerContext.addDisconnectedPeers(peerList);
		logger.debug("Peer Map Updated with new Peers [{}] ", peers);

	}


	/**
	 * Returns null when the factory rejects the DTO; every caller filters nulls out.
	 */
	private Peer convertToPeer(PeerDto peerDto) {
		try {
			return factory.getPeer(peerDto.getPeerId(), peerDto.getPeerAddress().getIp(), peerDto.getPeerAddress().getHost(), peerDto.getPeerAddress().getPort());
		} catch (PeerCreationException e) {
			logger.error("Peer [{}] ignored: [{}]", peerDto, e.getMessage());
		}
		return null;
	}

	/**
	 * Closes the repository, then peerContext, then interrupts the workers with shutdownNow. Any
	 * exception is logged, and the success message is still logged afterwards.
	 */
	@Override
	public void close() {
		logger.info("Closing peer manager...");

		try {
			repository.close();
			peerContext.close();
			if (executor != null) {
				executor.shutdownNow();
			}
		} catch (Exception e) {
			logger.error("[{}] closed with error: [{}]", getClass().getName(), e.getMessage(), e);
		}

		logger.debug("[{}] closed successfully.", getClass().getName());
	}

	/**
	 * Accepts zero-length files but needs a non-empty name; for example length 0 with name "a"
	 * passes, while a null or empty name fails.
	 */
	private boolean isCorrect(DataInfo dataInfo) {
		return dataInfo.getFileLength() >= 0 && dataInfo.getFileName() != null && !"".equals(dataInfo.getFileName());
	}

	@Override
	public Map<Peer, List<Long>> getPeersWithHash(String hash) {
		return peerContext.getPeersWithHash(hash);
	}

	/**
	 * A null map from peerContext is treated as empty, so the result is an empty set rather than
	 * null.
	 */
	@Override
	public Set<PeerDto> getPeerDtosWithHash(String hash) {
		Map<Peer, List<Long>> peers = getPeersWithHash(hash);
		if (peers == null)
			peers = new HashMap<>();
		return factory.getPeerDtos(peers.keySet());

	}

	/**
	 * Takes at most one connected peer known to hold the hash and keeps it only if its state is
	 * still connected.
	 */
	private Set<PeerClient> getConnectedPeerClientsWithHash(String hash) {
		List<Peer> peers = peerContext.getConnectedPeers(1, (e1, e2) -> catchPeerWithMoreHashProbability(hash, e1, e2), PeerContext.PeerClientEntry::increaseRepetition);
		if (!peers.isEmpty()) {
			peers.removeIf((peer -> peer.getConnectionState() != Peer.State.connected));
			return peers.stream().map(peer -> peerContext.getPeerClient(peer.getPeerId())).collect(Collectors.toSet());
		}
		return new HashSet<>();
	}


	/**
	 * The candidates are the best hash holder plus a random handful, merged in a set so duplicates
	 * are asked once. HashSet order is undefined, so the holder is not necessarily asked first.
	 * Peers are asked one at a time, each with its own timeout, and the first well-formed reply
	 * wins. Failures and invalid replies are skipped; if none succeeds, DataInfoNotFoundException
	 * is thrown.
	 */
	@Override
	public DataInfo askDataInfoFromPeers(String hash) throws DataInfoNotFoundException {
		logger.info("Searching for data info [{}]...", hash);
		Set<PeerClient> handfulOfPeers = getConnectedPeerClientsWithHash(hash);
		handfulOfPeers.addAll(getHandfulOfConnectedPeers());

		for (PeerClient peer : handfulOfPeers) {
			try {
				NetFuture<GetDataInfoReplyMessage> future = dataTransferManager.sendGetDataInfo(peer, hash);
				GetDataInfoReplyMessage sendDataInfoMessage = future.getWithTimeout();
				DataInfo dataInfo = sendDataInfoMessage.getPayload();
				if (isCorrect(dataInfo)) {
					return dataInfo;
				} else {
					logger.debug("Invalid data info [{}], [{}] ignored.", dataInfo, getAddressStr(peer.getPeer().getPeerAddress()));
				}
			} catch (ClientConnectException | P2PHandlerException | SendMessageException | P2PMessageCreationException | InterruptedException | ExecutionException | TimeoutException e) {
				logger.debug("Peer [{}] ignored.", getAddressStr(peer.getPeer().getPeerAddress()));
			}
		}
		throw new DataInfoNotFoundException();
	}

	@Override
	public void getDataInfoMessageReceived(GetDataInfoMessage message, DataInfo dataInfo) throws GetDataInfoReplyException {
		replyDataInfo(dataInfo, message);
	}

	/**
	 * Replies over the requester's client; send failures become GetDataInfoReplyException.
	 */
	private void replyDataInfo(DataInfo dataInfo, GetDataInfoMessage message) throws GetDataInfoReplyException {
		try {
			PeerClient peerClient = getPeerClient(message.getPeerId());
			logger.info("Replying data info [{}] to [{}]...", dataInfo, peerClient);
			dataTransferManager.replyGetDataInfo(peerClient, dataInfo, message);
		} catch (ClientConnectException | P2PHandlerException | P2PMessageCreationException | SendMessageException e) {
			throw new GetDataInfoReplyException(e);
		}
	}

	/**
	 * Runs a connect round trip for each connected peer; a failure is logged and the loop goes on
	 * with the next peer.
	 */
	@Override
	public void connectedPeersConnectionTest() {
		logger.info("checking Connection for Connected Peers!!");

		Set<PeerClient> connectedPeerClients = peerContext.getConnectedPeers();
		for (PeerClient peerClient : connectedPeerClients) {
			try {
				connectionCheckForConnectedPeer(peerClient.getPeer());
			} catch (ConnectPeerException e) {
				logger.error("Ignored connection check for [{}]: [{}]", getAddressStr(peerClient.getPeer().getPeerAddress()), e.getMessage());
			}
		}

		logger.debug("Connected peers state [{}]/[{}]/[{}] (min/current/max)", minPeersConnectionThreshold, peerContext.getConnectedPeersCount(), maxPeersConnectionThreshold);
	}

	/**
	 * Picks the peer most likely to hold the block and returns the response future without waiting
	 * on it, so the caller handles timeouts. A null pick becomes NoConnectedPeerFoundException.
	 */
	@Override
	public NetFuture<DataBlockResponseMessage> requestDataBlock(DataBlock block) throws DataBlockNotFoundException, NoConnectedPeerFoundException {
		logger.info("Asking for block [{}] of [{}]...", block.getIndex(), block.getFileHash());

		try {
			PeerClient peer = getOneConnectedPeerWithMoreHashProbability(block.getFileHash(), block.getIndex());
			if (peer == null) throw new NoConnectedPeerFoundException();
			return dataTransferManager.sendRequestDataBlock(peer, block);
		} catch (P2PMessageCreationException | P2PHandlerException | ClientConnectException | SendMessageException e) {
			throw new DataBlockNotFoundException(e);
		}
	}

	@Override
	public void dataBlockRequestReceived(DataBlockRequestMessage message, byte[] blockData) throws DataBlockResponseException {
		sendDataBlockResponse(blockData, message);
	}

	/**
	 * Sends the block bytes back over the requester's client; send failures become
	 * DataBlockResponseException.
	 */
	private void sendDataBlockResponse(byte[] blockData, DataBlockRequestMessage message) throws DataBlockResponseException {
		logger.info("Replying request form [{}] for block [{}]...", getAddressStr(message.getPeerAddress()), message.getBlockIndex());
		try {
			PeerClient peerClient = getPeerClient(message.getPeerId());
			dataTransferManager.sendDataBlockResponse(peerClient, blockData, message);
		} catch (ClientConnectException | P2PHandlerException | P2PMessageCreationException | SendMessageException e) {
			throw new DataBlockResponseException(e);
		}
	}

	@Override
	public void getDataInfoReplyMessageReceived(GetDataInfoReplyMessage message) {
	}

	private void getDataInfoReplyDataFileHandler(DataInfo dataInfo) {
		Set<Peer> peersWithHash = new HashSet<>();
		for (PeerDto peerDto : dataInfo.getPeersMightHasHash()) {
			try {
				Peer peer = factory.getPeer(peerDto.getPeerId(), peerDto.getPeerAddress().getIp(), peerDto.getPeerAddress().getHost(), peerDto.getPeerAddress().getPort());
				if (!isMyPeer(peer.getPeerId()))
					peersWithHash.add(peer);
			} catch (PeerCreationException e) {
				logger.error("error in receiving peer [{}]", peerDto.getPeerAddress());
			}
		}
		peerContext.addPeerHashFiles(dataInfo.getFileHash(), peersWithHash);
	}

	/**
	 * Sends to each connected client in turn. The first failure ends the loop, so the remaining
	 * peers are not sent the message, and it is rethrown as SendMessageException.
	 */
	@Override
	public void broadCast(P2PMessage message) throws SendMessageException {
		try {
			Set<PeerClient> peerClients = peerContext.getConnectedPeers();
			for (PeerClient peerClient : peerClients) {
				dataTransferManager.sendBroadCastMessage(peerClient, message);
			}
		} catch (P2PHandlerException | SendMessageException | P2PMessageCreationException | ClientConnectException e) {
			throw new SendMessageException(e);
		} catch (MessageCreationException | IOException e) {
			e.printStackTrace();
			throw new SendMessageException(e);
		}

	}

	/**
	 * seenBroadcastIds.add returns false for an id already seen, so each broadcast is handled and
	 * relayed at most once. Messages whose sender id is this node's own are ignored. The payload
	 * is handled locally before the message is relayed to every connected peer.
	 */
	@Override
	public void broadCastMessageReceived(BroadCastMessage<?> broadCastMessage) throws SendMessageException {
		logger.info("BroadCast message received from [{}].", getAddressStr(broadCastMessage.getPeerAddress()));
		if (!isMyPeer(broadCastMessage.getPeerId()) && seenBroadcastIds.add(broadCastMessage.getMessageId())) {
			try {
				handleReceivedBroadcastMessage(broadCastMessage);
				broadCast(broadCastMessage);
			} catch (SendMessageException e) {
				throw new SendMessageException(e);
			}

		}
	}

	/**
	 * The payload is itself a P2PMessage and is passed to dataTransferManager as if it had arrived
	 * directly.
	 */
	private void handleReceivedBroadcastMessage(BroadCastMessage<?> message) {
		P2PMessage<?> broadcastMessage = (P2PMessage) message.getPayload();
		dataTransferManager.messageReceived(broadcastMessage);

	}


	/**
	 * Forwards the payload to one random connected peer unless the message came from this node's
	 * own id.
	 */
	@Override
	public void replicationMessageReceived(ReplicationMessage message) {
		logger.info("Replication message received from[{}].", getAddressStr(message.getPeerAddress()));
		if (!isMyPeer(message.getPeerId())) {

			sendReplicationMessage(message.getPayload());
		}
	}

	/**
	 * Throws IllegalStateException when no peer is connected. It picks one connected client at
	 * random and sends only when the replication number is above zero, so a payload with 0 is
	 * dropped here.
	 */
	@Override
	public void sendReplicationMessage(ReplicationDto replicationDto) {

		Set<PeerClient> clients = this.peerContext.getConnectedPeers();
		if (clients.isEmpty()) throw new IllegalStateException("No connected peer found.");
		Random random = new Random();
		int randomIndex = random.nextInt(clients.size());
		PeerClient client = (PeerClient) clients.toArray()[randomIndex];
		if (replicationDto.getReplicationNumber() > 0) {
			this.dataTransferManager.sendReplicationMessage(client, replicationDto);
		}

	}

	/**
	 * Builds a new PeerClient bean for the seeder instead of using peerContext, so it works for a
	 * peer that is in neither the repository nor peerContext. Returns the converted peers, or an
	 * empty list on any failure, never null.
	 */
	@Override
	public List<Peer> sendPeerSeedingMessage(Peer peer) {
		logger.info("send Peer Seeding Message to  [{}]", getAddressStr(peer.getPeerAddress()));

		try {
			PeerClient peerClient = context.getBean(PeerClient.class, context, transportProtocol, peer);
			NetFuture<PeerSeedingReplyMessage> future = dataTransferManager.sendPeerSeedingMessage(peerClient);
			return peerSeedingReplyReceived(future.getWithTimeout());
		} catch (ExecutionException | SendMessageException | P2PMessageCreationException | InterruptedException | P2PHandlerException | TimeoutException | ClientConnectException e) {
			logger.debug("can't send Peer Seeding Message [{}] ", e.getMessage());
		}
		return new ArrayList<>();
	}

	/**
	 * Replies only when handleSeedingMessage is true. The reply goes over a new client built from
	 * the sender's id and address, so the sender does not need to be known, and it carries the
	 * given peer set.
	 */
	@Override
	public void peerSeedingMessageReceived(PeerSeedingMessage message, Set<PeerDto> peerDtoSet) {
		logger.info("Received Peer Seeding from [{}]", getAddressStr(message.getPeerAddress()));
		if (handleSeedingMessage) {
			PeerFactory peerFactory = context.getBean(PeerFactory.class);
			try {
				Peer receiverHandlerPeer = peerFactory.getPeer(message.getPeerId(), message.getPeerAddress().getAddress(), message.getPeerAddress().getHost(), message.getPeerAddress().getPort());
				PeerClient receiverHandler = context.getBean(PeerClient.class, context, transportProtocol, receiverHandlerPeer);
				dataTransferManager.sendPeerSeedingReplyMessage(receiverHandler, message, peerDtoSet);
			} catch (PeerCreationException | SendMessageException | ClientConnectException | P2PMessageCreationException | P2PHandlerException e) {
				logger.debug("can't send Peer Seeding Reply Message [{}] ", e);
			}

		} else {
			logger.info("I'm not handler for Seeding Message ");
		}
	}

	/**
	 * Removes entries that point at this node and entries the factory rejects before returning the
	 * peers.
	 */
	@Override
	public List<Peer> peerSeedingReplyReceived(PeerSeedingReplyMessage message) {
		logger.info("Received Peer Seeding Reply from [{}]", getAddressStr(message.getPeerAddress()));
		Set<PeerDto> peers = message.getPayload();
		peers.removeIf(this::isMyPeer);

		return peers.stream().map(this::convertToPeer).filter(Objects::nonNull).collect(Collectors.toList());

	}

	/**
	 * Re-keys peerContext's per-peer block percentages by peer id; if two Peer keys share an id,
	 * putIfAbsent keeps the value seen first.
	 */
	@Override
	public Map<String, Integer> getHashState(String hash) {
		Map<Peer, Integer> peersWithHash = peerContext.getPeersWithHashBlockPercent(hash);
		Map<String, Integer> result = new HashMap<>();
		for (Map.Entry<Peer, Integer> entry : peersWithHash.entrySet()) {
			result.putIfAbsent(entry.getKey().getPeerId(), entry.getValue());
		}
		return result;
	}
}
