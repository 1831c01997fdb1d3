/*
 * Sends and receives peer-to-peer messages for the node. An outgoing message is signed with the
 * node's private key unless its type is exempt, encrypted with the receiving peer's shared ECDH
 * secret unless its type is exempt, and registered as a pending entry whose future a later reply
 * completes. Incoming bytes go the other way: decode tries every known peer secret, falls back to
 * plain text only for encryption-exempt types, rebuilds the typed message through the factory and
 * checks its signature against the sender's stored ECDSA public key. Pending entries live in one
 * synchronized list shared by the send path, the receive path and scheduled timeouts. Monitor data
 * skips all of this and is written as raw JSON over a new socket.
 */
package com.peldavo.p2p.net;

import com.peldavo.monitor.entity.DownloadMonitorData;
import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.datafile.entity.DataBlock;
import com.peldavo.p2p.net.error.ClientConnectException;
import com.peldavo.p2p.net.error.DecryptMessageException;
import com.peldavo.p2p.net.error.MessageCreationException;
import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.P2PMessageCreationException;
import com.peldavo.p2p.net.error.ReadMessageException;
import com.peldavo.p2p.net.error.SendMessageException;
import com.peldavo.p2p.net.error.SendMonitorException;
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
import com.peldavo.p2p.net.message.GeneralP2PMessage;
import com.peldavo.p2p.net.message.GetDataInfoMessage;
import com.peldavo.p2p.net.message.GetDataInfoReplyMessage;
import com.peldavo.p2p.net.message.GetPeersMessage;
import com.peldavo.p2p.net.message.P2PMessage;
import com.peldavo.p2p.net.message.P2PMessageFactory;
import com.peldavo.p2p.net.message.P2PMessageTypes;
import com.peldavo.p2p.net.message.P2PReplyMessage;
import com.peldavo.p2p.net.message.PeerSeedingMessage;
import com.peldavo.p2p.net.message.PeerSeedingReplyMessage;
import com.peldavo.p2p.net.message.ReplicationMessage;
import com.peldavo.p2p.net.message.SendPeersMessage;
import com.peldavo.p2p.peer.MyPeer;
import com.peldavo.p2p.peer.PeerClient;
import com.peldavo.p2p.peer.PeerContext;
import com.peldavo.p2p.peer.PeerUtils;
import com.peldavo.p2p.peer.entity.DataInfo;
import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.EcdhMessagePayloadDto;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.peldavo.p2p.peer.entity.PeerDto;
import com.peldavo.p2p.peer.entity.ReplicationDto;
import com.peldavo.p2p.peer.error.AddPeerException;
import com.peldavo.p2p.utils.EncryptionUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * A singleton Spring bean whose pending-request list and exemption lists are shared by every
 * caller thread, every receive thread and the scheduler, so all access to the list goes through
 * the synchronized wrapper or an explicit lock on it.
 */
@Component
final class DataTransferManagerImpl implements DataTransferManager {

    private static final Logger logger = LoggerFactory.getLogger(DataTransferManagerImpl.class);

    /**
     * Uses the system default zone and serves only to log when a message timeout will fire.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    /**
     * Outgoing messages still waiting for a reply, each paired with the future a reply completes;
     * an entry leaves the list either when a reply names its id or when its scheduled timeout
     * fires, whichever comes first.
     */
    private final List<MessageEntry> messages;
    private final ApplicationContext context;
    private final TaskScheduler scheduler;
    private final P2PMessageFactory messageFactory;
    private final MyPeer myPeer;
    /**
     * Counted in seconds, because getTimeoutTime adds it with Calendar.SECOND to the message's own
     * timestamp.
     */
    private final int messageTimeout;
    /**
     * Not used here directly; it is handed to each FutureImpl that sendMessage returns.
     */
    private final int messageReplyTimeout;
    /**
     * The largest age, in milliseconds, that a non-reply message may have when it arrives and
     * still be published; replies are not held to it.
     */
    private final long messagePublishTimeoutMillis;
    private final ReceivedMessagePublisher publisher;
    private final ObjectMapper objectMapper;
    private final ExecutorService messageHandlerService;
    private final PeerContext peerContext;
    /**
     * Types sent and accepted without a signature check.
     */
    private final List<P2PMessageTypes> signatureExemption;
    /**
     * Types sent and accepted as plain text; every one of them is also in signatureExemption, so a
     * plain-text message never reaches the signature check.
     */
    private final List<P2PMessageTypes> encryptionExemption;
    /**
     * Not final because it arrives later through setClient; until then it is null and received
     * messages skip the peer bookkeeping in messageReceived.
     */
    private P2PClient p2PClient;

    @Autowired
    DataTransferManagerImpl(ApplicationContext context, TaskScheduler scheduler
            , P2PMessageFactory messageFactory, MyPeer myPeer, int messageTimeout, int messageReplyTimeout
            , long messagePublishTimeoutMillis, ReceivedMessagePublisher publisher, ObjectMapper objectMapper, PeerContext peerContext) {
        this.context = context;
        this.scheduler = scheduler;
        this.messageFactory = messageFactory;
        this.myPeer = myPeer;
        this.messageTimeout = messageTimeout;
        this.messageReplyTimeout = messageReplyTimeout;
        this.messagePublishTimeoutMillis = messagePublishTimeoutMillis;
        this.publisher = publisher;
        this.objectMapper = objectMapper;
        this.peerContext = peerContext;
        this.messages = Collections.synchronizedList(new ArrayList<>());
        // Twenty daemon threads named messageHandlers1, messageHandlers2 and so on; being daemons
        // they do not keep the JVM alive, and close stops them with shutdownNow.
        this.messageHandlerService = Executors.newFixedThreadPool(20, new ThreadFactory() {

            private final AtomicInteger threadNumber = new AtomicInteger(1);

            private final String namePrefix = "messageHandlers";

            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = Executors.defaultThreadFactory().newThread(runnable);
                t.setDaemon(true);
                t.setName(namePrefix + threadNumber.getAndIncrement());
                return t;
            }
        });
        // ECDSA handshake messages are signature-exempt but not encryption-exempt, so they travel
        // encrypted yet unsigned, while the ECDH handshake and peer seeding types are both
        // unsigned and plain.
        signatureExemption = Arrays.asList(
                P2PMessageTypes.ECDH_HANDSHAKE
                , P2PMessageTypes.ECDH_HANDSHAKE_REPLY
                , P2PMessageTypes.ECDSA_HANDSHAKE
                , P2PMessageTypes.ECDSA_HANDSHAKE_REPLY
                , P2PMessageTypes.PEER_SEEDING
                , P2PMessageTypes.PEER_SEEDING_REPLY);
        encryptionExemption = Arrays.asList(
                P2PMessageTypes.ECDH_HANDSHAKE
                , P2PMessageTypes.ECDH_HANDSHAKE_REPLY
                , P2PMessageTypes.PEER_SEEDING
                , P2PMessageTypes.PEER_SEEDING_REPLY);
    }

    /**
     * Adds the entry and schedules its removal at the message timestamp plus messageTimeout
     * seconds. For example, a message stamped 10:00:00.000 with messageTimeout 30 is dropped at
     * 10:00:30.000, after which a reply to it completes nothing, though it is still published.
     */
    private <T extends P2PMessage<?>, K extends P2PReplyMessage<?>> void scheduleMessageTimeout(MessageEntry<T, K> messageEntry) {
        messages.add(messageEntry);
        String messageId = messageEntry.message.getMessageId();
        Date timeoutTime = getTimeoutTime(messageEntry.message.getTimeStamp());
        scheduler.schedule(() -> removeMessage(messageId), timeoutTime);
        logger.debug("Message [{}] timeout scheduled at [{}].", messageEntry.message, dateTimeFormatter.format(timeoutTime.toInstant()));
    }


    /**
     * The deadline is counted from the message's own timestamp, not from when it is scheduled, so
     * a message that waited before sending gets less time.
     */
    private Date getTimeoutTime(Date timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeStamp);
        calendar.add(Calendar.SECOND, messageTimeout);
        return calendar.getTime();
    }

    /**
     * Gets a future from the context, registers the entry, encodes and sends, then wraps the same
     * future in a FutureImpl that uses messageReplyTimeout and calls peerContext.timeoutFor for
     * this peer on timeout. If sending throws, the entry stays registered until its timeout
     * removes it.
     */
    private <T extends P2PMessage<?>, K extends P2PReplyMessage<?>> NetFuture<K> sendMessage(PeerClient to, T message) throws SendMessageException, ClientConnectException, P2PHandlerException {
        logger.debug("Sending message [{}]", message);
        // Registered before sending, so a quick reply finds its entry.
        CompletableFuture<Optional<K>> completableFuture = (CompletableFuture) context.getBean("completableFuture");
        scheduleMessageTimeout(new MessageEntry(message, completableFuture));
        to.sendMessage(encode(message, to));
        // The FutureImpl wraps the same CompletableFuture stored in the entry, so a reply
        // completed in messageReceived reaches the caller through it.
        FutureImpl future = context.getBean(FutureImpl.class, completableFuture, messageReplyTimeout);
        future.setTimeoutCallback(() -> peerContext.timeoutFor(to));
        return future;
    }

    /**
     * Signature-exempt types are only serialized, then encrypted unless also encryption-exempt.
     * Every other type is signed over its JSON with a null sign, re-serialized with the signature
     * in place and always encrypted with this peer's ECDH secret and initialization vector. The
     * message object is changed in place by setSign.
     */
    private <T extends P2PMessage<?>> byte[] encode(T message, PeerClient to) throws SendMessageException {
        try {
            if (signatureExemption.contains(message.getMessageType())) {
                byte[] bytes = serialize(message);
                if (encryptionExemption.contains(message.getMessageType())) return bytes;
                return EncryptionUtil.encryptWithAES(to.getEcdhSecret(), to.getAesInitializationVector(), bytes);
            } else {
                PrivateKey senderPrivateKey = myPeer.getPrivateKey();
                // The signature covers the whole message, serialized with a null sign.
                message.setSign(null);
                byte[] signature = EncryptionUtil.makeSignature(senderPrivateKey, new String(serialize(message), "UTF-8"));
                message.setSign(signature);
                byte[] bytes = serialize(message);
                return EncryptionUtil.encryptWithAES(to.getEcdhSecret(), to.getAesInitializationVector(), bytes);
            }
        } catch (SignatureException | UnsupportedEncodingException | InvalidKeyException | NoSuchProviderException | NoSuchAlgorithmException
                | BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw new SendMessageException(e);
        }
    }

    /**
     * Serializes the message DTO rather than the message object, so the bytes on the wire, the
     * signed text and the text rebuilt on receipt all come from the same DTO form.
     */
    private <T extends P2PMessage<?>> byte[] serialize(T message) throws SendMessageException {
        try {
            return objectMapper.writeValueAsString(message.getDto()).getBytes("UTF-8");
        } catch (JsonProcessingException | UnsupportedEncodingException | MessageCreationException e) {
            throw new SendMessageException(e);
        }
    }

    /**
     * Each receiver gets its own send, encryption and pending entry, all under the same message
     * id; removeMessage takes the earliest matching entry, so replies complete these futures in
     * list order rather than by sender. An exception from one receiver ends the loop, leaving
     * earlier sends already made.
     */
    private <T extends P2PMessage<?>, K extends P2PReplyMessage<?>> List<NetFuture<K>> sendMessage(Set<PeerClient> receivers, T message) throws SendMessageException, ClientConnectException, P2PHandlerException {
        logger.debug("Group sending message [{}]...", message);
        List<NetFuture<K>> futures = new ArrayList<>();
        for (PeerClient peerClient : receivers) {
            futures.add(sendMessage(peerClient, message));
        }
        return futures;
    }

    @Override
    public void close() {
        // Interrupts the handler threads and drops any queued tasks; it does not touch pending
        // entries or scheduled timeouts.
        this.messageHandlerService.shutdownNow();
        logger.debug("[{}] closed successfully.", getClass().getName());
    }

    @Override
    public void messageReceived(byte[] messageBytes, InetAddress ip, P2PHandler receiveHandler) {
        try {
            P2PMessage<?> message = decode(messageBytes, ip);
            if (!myPeer.getPeer().getPeerId().equals(message.getPeerId())) {
                if (p2PClient != null) {
                    p2PClient.setPeerLastMessageTime(message.getPeerId(), message.getTimeStamp());
                    try {
                        p2PClient.handleDetectedPeer(message.getPeerId(), message.getPeerAddress().getIp(),
                                message.getPeerAddress().getHost(), message.getPeerAddress().getPort(),receiveHandler);
                    } catch (AddPeerException | P2PHandlerException e) {
                        logger.error("Detected peer with error [{}]", e.getMessage(), e);
                    }
                }
                messageReceived(message);
            } else {
                logger.debug("Ignored received message from current peer [{}]!", message);
            }
        } catch (ReadMessageException e) {
            logger.debug(e.getMessage());
        }
    }

    @Override
    public void messageReceived(P2PMessage<?> message) {
        logger.debug("receiving message [{}]...", message);
        if (message instanceof P2PReplyMessage) {
            MessageEntry messageEntry = removeMessage(((P2PReplyMessage) message).getReplyToMessageId());
            if (messageEntry != null) {
                logger.debug("completing future of [{}]", messageEntry.message);
                messageEntry.future.complete(Optional.of(message));
            }
            publisher.messageReceived(message);
        } else {
            // The age comes from the sender's timestamp against the local clock, so clock skew
            // between peers shifts it directly.
            long diff = System.currentTimeMillis() - message.getTimeStamp().getTime();
            if (diff < messagePublishTimeoutMillis) publisher.messageReceived(message);
            else {
                logger.debug("Message ignored because of timeout - [{}]", message);
            }
        }
    }

    /**
     * Tries each known peer's ECDH secret in turn, skipping peers without one, and returns the
     * first result that decrypts without an exception; if none does, it throws
     * DecryptMessageException, which decode takes to mean the bytes are plain text.
     */
    private byte[] decryptMessageBytes(byte[] messageBytes) throws DecryptMessageException {
        List<PeerClient> peerClients = peerContext.getAllPeerClients();
        for (PeerClient peerClient : peerClients) {
            logger.debug("Checking secret of peer client [{}]", peerClient);
            try {
                if (peerClient.getEcdhSecret() == null) continue;
                return EncryptionUtil.decryptWithAES(peerClient.getEcdhSecret(), peerClient.getAesInitializationVector(), messageBytes);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                    | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
                logger.debug("can't decrypt with key", e.getMessage());
            }
        }
        throw new DecryptMessageException();
    }

    /**
     * A missing sign throws rather than returning false. The sender is looked up by the peer id in
     * the message, and false is returned when no such peer client exists or its id differs, which
     * decode turns into a "signature is not acceptable" error.
     */
    private boolean checkSignature(P2PMessage<?> message, byte[] messageBytes) throws ReadMessageException {
        byte[] signature = message.getSign();
        if (signature == null)
            throw new ReadMessageException("signature is empty!");
        boolean isConnectMessage =
                message.getMessageType().equals(P2PMessageTypes.CONNECT) || message.getMessageType().equals(P2PMessageTypes.CONNECT_REPLY);
        PeerClient peerClient;
        // Connect and its reply are looked up with getPeerClient, while other types require the
        // peer to be found by getConnectedOrPendingPeerClient.
        if (isConnectMessage)
            peerClient = peerContext.getPeerClient(message.getPeerId());
        else
            peerClient = peerContext.getConnectedOrPendingPeerClient(message.getPeerId());
        if (peerClient == null || !peerClient.getPeer().getPeerId().equals(message.getPeerId())) return false;
        PublicKey peerPublicKey = peerClient.getEcdsaPublicKey();
        try {
            // Verifies over the received JSON with its sign set back to null, not over the raw
            // bytes, so the text matches what encode signed.
            return EncryptionUtil.verifySignature(peerPublicKey, signature, unsignedText(messageBytes));
        } catch (SignatureException | IOException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException e) {
            throw new ReadMessageException(e.getMessage());
        }
    }

    /**
     * The message as its sender signed it: the same JSON with a null sign.
     */
    private String unsignedText(byte[] messageBytes) throws IOException {
        // Jackson's ObjectNode keeps field order, and putNull on the existing sign field replaces
        // its value in place, so the re-serialized text keeps the sender's field layout.
        ObjectNode json = (ObjectNode) objectMapper.readTree(messageBytes);
        json.putNull("sign");
        return objectMapper.writeValueAsString(json);
    }


    /**
     * A decryption that succeeds but gives bytes that cannot be parsed is reported as a read error
     * without the plain-text retry. decryptedMessageByte keeps the raw bytes on the plain-text
     * path; the signature check uses whichever bytes were parsed.
     */
    private P2PMessage<?> decode(byte[] messageBytes, InetAddress ip) throws ReadMessageException {
        P2PMessage message;
        // Starts as the raw bytes so the signature check has bytes to use even when decryption is
        // skipped on the plain-text path.
        byte[] decryptedMessageByte = messageBytes;
        try {
            decryptedMessageByte = decryptMessageBytes(messageBytes);
            try {
                message = deserialize(decryptedMessageByte, ip);
            } catch (IOException | P2PMessageCreationException ex) {
                throw new ReadMessageException(ex);
            }
        } catch (DecryptMessageException e) {
            // no known peer secret decrypts it, so treat the bytes as plain text
            try {
                message = deserialize(messageBytes, ip);
            } catch (IOException ioException) {
                throw new ReadMessageException(ioException);
            } catch (P2PMessageCreationException creationException) {
                throw new ReadMessageException(creationException);
            }
            // Plain text is accepted only for encryption-exempt types; any other type arriving
            // unencrypted is rejected here even if it parsed.
            if (!encryptionExemption.contains(message.getMessageType()))
                throw new ReadMessageException("message of type " + message.getMessageType() + " must be encrypted");
        }
        if (mustCheckSignature(message)) {
            if (checkSignature(message, decryptedMessageByte)) {
                return message;
            } else
                throw new ReadMessageException("signature is not acceptable");
        } else return message;
    }

    /**
     * True for every type outside signatureExemption, including connect, data and broadcast
     * messages.
     */
    private boolean mustCheckSignature(P2PMessage message) {
        return !signatureExemption.contains(message.getMessageType());
    }

    /**
     * First reads only the common fields to learn the type, then lets the factory build the typed
     * message from the full JSON and sender address. A broadcast carries its inner message as a
     * JSON payload, which is built the same way and then wrapped together with the outer DTO.
     */
    private P2PMessage<?> deserialize(byte[] messageBytes, InetAddress ip) throws IOException,
            P2PMessageCreationException {
        String messageStr = new String(messageBytes, "UTF-8");
        GeneralP2PMessage gm = objectMapper.readValue(messageStr, GeneralP2PMessage.class);
        P2PMessageTypes messageType = gm.getMessageType();
        if (P2PMessageTypes.BROADCAST.equals(messageType)) {
            BroadCastMessage.BroadCastMessageDto broadCastMessageDto =
                    objectMapper.readValue(messageStr, BroadCastMessage.BroadCastMessageDto.class);
            GeneralP2PMessage innerGm = objectMapper.readValue(broadCastMessageDto.getPayload(), GeneralP2PMessage.class);
            P2PMessage<?> innerMessage =
                    messageFactory.getP2PMessage(innerGm.getMessageType(), new String(broadCastMessageDto.getPayload(), "UTF-8"), ip);
            return messageFactory.getBroadCastMessage(broadCastMessageDto, innerMessage);
        } else {
            return messageFactory.getP2PMessage(messageType, messageStr, ip);
        }
    }

    /**
     * Locks the list itself because iterating a Collections.synchronizedList is not atomic;
     * without it a concurrent add or timeout removal could shift indexes mid-scan. It removes at
     * most one entry, the earliest with a matching id, and returns null when none matches, for
     * example after a timeout already removed it.
     */
    private MessageEntry removeMessage(String replyToMessageId) {
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                MessageEntry messageEntry = messages.get(i);
                if (messageEntry.message.getMessageId().equals(replyToMessageId)) {
                    messages.remove(i);
                    return messageEntry;
                }
            }
        }
        return null;
    }

    @Override
    public NetFuture<ConnectReplyMessage> sendConnect(PeerClient to, List<DataInfoDto> dataFileHashesAndBlocks)
            throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException {
        logger.debug("Sending connect to [{}]...", to);
        ConnectMessage connectMessage =
                messageFactory.getConnectMessage(myPeer.getPeer(), dataFileHashesAndBlocks);
        return sendMessage(to, connectMessage);
    }

    @Override
    public void sendDisconnect(PeerClient to) throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException {
        logger.debug("Sending disconnect to [{}]...", to);
        DisconnectMessage disconnectMessage =
                messageFactory.getDisconnectMessage(myPeer.getPeer());
        sendMessage(to, disconnectMessage);
    }

    @Override
    public void replyConnect(PeerClient to, ConnectMessage replyTo, List<DataInfoDto> dataFileHashesAndBlocks)
            throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException {
        logger.debug("Sending reply connect to [{}]...", to);
        ConnectReplyMessage connectReplyMessage =
                messageFactory.getConnectReplyMessage(myPeer.getPeer(), replyTo, dataFileHashesAndBlocks);
        sendMessage(to, connectReplyMessage);
    }

    @Override
    public void sendGetPeers(Set<PeerClient> receivers) throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException {
        logger.debug("Sending get peers to [{}]...", receivers);
        GetPeersMessage getPeersMessage = messageFactory.getGetPeersMessage(myPeer.getPeer());
        sendMessage(receivers, getPeersMessage);
    }

    @Override
    public void sendSendPeers(PeerClient to, GetPeersMessage replyingMessage, Set<PeerDto> peers) throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException {
        logger.debug("Sending send peers to [{}]...", to);
        SendPeersMessage sendPeersMessage = messageFactory.getSendPeersMessage(myPeer.getPeer(), replyingMessage, peers);
        sendMessage(to, sendPeersMessage);
    }

    @Override
    public NetFuture<GetDataInfoReplyMessage> sendGetDataInfo(PeerClient to, String hash) throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException {
        logger.debug("Sending get data info to [{}]...", to);
        GetDataInfoMessage getDataInfoMessage = messageFactory.getGetDataInfoMessage(myPeer.getPeer(), hash);
        return sendMessage(to, getDataInfoMessage);
    }

    @Override
    public NetFuture<EcdhHandShakeReplyMessage> sendEcdhHandShake(PeerClient to, byte[] key) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException {
        logger.debug("Sending Ecdh HandShake to [{}]...", to);
        EcdhHandShakeMessage ecdhHandShakeMessage = messageFactory.getEcdhHandshakeMessage(myPeer.getPeer(), key);
        return sendMessage(to, ecdhHandShakeMessage);
    }

    @Override
    public void sendEcdhHandShakeReply(PeerClient to, EcdhHandShakeMessage replyTo, EcdhMessagePayloadDto payloadDto) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException {
        logger.debug("Sending Ecdh HandShake Reply [{}]...", to);
        EcdhHandShakeReplyMessage ecdhHandShakeReplyMessage = messageFactory.getEcdhHandShakeReplyMessage(myPeer.getPeer(), replyTo, payloadDto);
        sendMessage(to, ecdhHandShakeReplyMessage);
    }

    @Override
    public NetFuture<EcdsaHandShakeReplyMessage> sendEcdsaHandShake(PeerClient to, byte[] key) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException {
        logger.debug("Sending Ecdsa HandShake to [{}]...", to);
        EcdsaHandShakeMessage ecdsaHandShakeMessage = messageFactory.getEcdsaHandshakeMessage(myPeer.getPeer(), key);
        return sendMessage(to, ecdsaHandShakeMessage);
    }

    @Override
    public void sendEcdsaHandShakeReply(PeerClient to, EcdsaHandShakeMessage replyTo, byte[] key) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException {
        logger.debug("send Ecdsa HandShake Reply to [{}]...", to);
        EcdsaHandShakeReplyMessage ecdsaHandShakeReplyMessage = messageFactory.getEcdsaHandShakeReplyMessage(myPeer.getPeer(), replyTo, key);
        sendMessage(to, ecdsaHandShakeReplyMessage);
    }

    @Override
    public void replyGetDataInfo(PeerClient to, DataInfo dataInfo, GetDataInfoMessage replyTo) throws P2PMessageCreationException, P2PHandlerException, SendMessageException, ClientConnectException {
        logger.debug("Sending reply data info to [{}]...", to);
        GetDataInfoReplyMessage message = messageFactory.getGetDataInfoReplyMessage(myPeer.getPeer(), replyTo, dataInfo);
        sendMessage(to, message);
    }

    @Override
    public NetFuture<DataBlockResponseMessage> sendRequestDataBlock(PeerClient to, DataBlock dataBlock) throws P2PMessageCreationException, P2PHandlerException, SendMessageException, ClientConnectException {
        logger.debug("Sending request data block to [{}]...", to);
        DataBlockRequestMessage message = messageFactory.getDataBlockRequestMessage(myPeer.getPeer(), dataBlock);
        return sendMessage(to, message);
    }

    @Override
    public void sendDataBlockResponse(PeerClient to, byte[] blockData, DataBlockRequestMessage replyTo) throws P2PHandlerException, SendMessageException, ClientConnectException, P2PMessageCreationException {
        logger.debug("Sending data block response to [{}]...", to);
        DataBlockResponseMessage message = messageFactory.getDataBlockResponse(myPeer.getPeer(), replyTo, blockData);
        sendMessage(to, message);
        message.setPayload(null);
    }

    @Override
    public synchronized void sendMonitorData(NetAddress downloadMonitorAddress,
                                             DownloadMonitorData downloadMonitorData) throws SendMonitorException {
        logger.info("Sending monitor to [{}]...", PeerUtils.getAddressStr(downloadMonitorAddress));
        try (Socket socket = new Socket(downloadMonitorAddress.getAddress(),
                downloadMonitorAddress.getPort()); Writer writer = new OutputStreamWriter(socket.getOutputStream())) {
            objectMapper.writeValue(writer, downloadMonitorData);
            logger.debug("Monitor [{}] sent to [{}].", downloadMonitorData, PeerUtils
                    .getAddressStr(downloadMonitorAddress));
        } catch (IOException e) {
            throw new SendMonitorException(e);
        }
    }

    @Override
    public NetFuture<PeerSeedingReplyMessage> sendPeerSeedingMessage(PeerClient to) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException {
        logger.debug("Sending PeerSeeding Message to [{}]...", to);
        PeerSeedingMessage peerSeedingMessage = messageFactory.getPeerSeedingMessage(myPeer.getPeer());
        return sendMessage(to, peerSeedingMessage);
    }

    @Override
    public void sendPeerSeedingReplyMessage(PeerClient to, PeerSeedingMessage replyto, Set<PeerDto> peerDtoList) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException {
        logger.debug("send Peer Seeding Reply Message to [{}]...", to);
        PeerSeedingReplyMessage peerSeedingReplyMessage = messageFactory.getPeerSeedingReplyMessage(myPeer.getPeer(), replyto, peerDtoList);
        sendMessage(to, peerSeedingReplyMessage);
    }

    @Override
    public void sendBroadCastMessage(PeerClient to, P2PMessage message) throws P2PMessageCreationException, P2PHandlerException, ClientConnectException, SendMessageException {
        logger.debug("Sending broadcast to [{}]...", to);
        BroadCastMessage broadCastMessage;
        if (message instanceof BroadCastMessage) {
            broadCastMessage = (BroadCastMessage) message;
        } else {
            broadCastMessage = messageFactory.getBroadCastMessage(myPeer.getPeer(), message);
        }
        sendMessage(to, broadCastMessage);
    }

    @Override
    public void sendReplicationMessage(PeerClient to, ReplicationDto replicationDto) {
        try {
            ReplicationMessage message = messageFactory.getReplicationMessage(myPeer.getPeer(), replicationDto);
            sendMessage(to, message);
        } catch (ClientConnectException | P2PMessageCreationException | P2PHandlerException | SendMessageException e) {
            logger.debug("replication message dropped.", e);
        }
    }

    /**
     * Pairs a sent message with the future its reply completes; removeMessage matches the entry by
     * the message's id.
     */
    private static class MessageEntry<T extends P2PMessage<?>, K extends P2PReplyMessage<?>> {
        private T message;
        private CompletableFuture<Optional<K>> future;

        private MessageEntry(T message, CompletableFuture<Optional<K>> future) {
            this.message = message;
            this.future = future;
        }
    }

    @Override
    public void setClient(P2PClient client) {
        this.p2PClient = client;
    }

}
