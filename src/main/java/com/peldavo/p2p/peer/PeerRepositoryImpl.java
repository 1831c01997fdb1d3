/*
 * Keeps an in-memory map of known peers, keyed by peer id. It saves that map as JSON to the peers
 * file and answers counting queries over it. loadFromFile fills the map from the file and marks
 * every loaded peer disconnected. Only after that does it start a single daemon thread that
 * rewrites the file every minute, while add and remove also write the file at once. add and put
 * both keep the local client's own peer out of the map, and the per-peer key pairs stay in memory
 * and are never written to the file.
 */
package com.peldavo.p2p.peer;

import com.peldavo.p2p.peer.entity.Peer;
import com.peldavo.p2p.peer.entity.PeerFactory;
import com.peldavo.p2p.peer.error.PeerCreationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
final class PeerRepositoryImpl implements PeerRepository {

    private static final Logger logger = LoggerFactory.getLogger(PeerRepositoryImpl.class);
    private final MyPeer myPeer;
    private final File peersFile;
    private final ObjectMapper objectMapper;
    /**
     * Sorted by peer id. Single calls lock the map themselves, but iteration, such as the JSON
     * write in flush, must hold the map's own monitor.
     */
    private final Map<String, Peer> peerMap = Collections.synchronizedMap(new TreeMap<>());
    /**
     * One scheduler thread, so periodic flushes run one after another; its daemon threads do not
     * keep the JVM alive on their own.
     */
    private final ScheduledExecutorService worker;
    /**
     * Key pairs per peer id, filled only through addEcdhKeys and kept out of the peers file.
     */
    private Map<String, KeyPair> ecdhKeys;

    @Autowired
    PeerRepositoryImpl(MyPeer myPeer,
                       File peersFile,
                       ObjectMapper objectMapper) {
        this.myPeer = myPeer;
        this.peersFile = peersFile;
        this.objectMapper = objectMapper;
        // Threads are named peersInfoFlusher1, peersInfoFlusher2 and so on, from a counter private
        // to this factory.
        this.worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private final String namePrefix = "peersInfoFlusher";

            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                t.setName(namePrefix + this.threadNumber.getAndIncrement());
                return t;
            }
        });
        ecdhKeys = new HashMap<>();
    }

    private void startWorker() {
        // The first flush runs at once, then one minute after each previous flush ends. A runtime
        // exception escaping flush would cancel later runs, as the scheduler drops a task that
        // throws.
        this.worker.scheduleWithFixedDelay(new TimerTask() {
            @Override
            public void run() {
                flush();

            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    private void flush() {
        try {
            // An empty map is not written, so after the last peer is removed the file keeps its
            // previous content.
            if (peerMap.isEmpty()) {
                logger.debug("******************************************peer map" +
                        " is empty!!! *************************");
            } else {
                // Holds the map's lock, as its iteration must, while callers add and remove peers.
                synchronized (peerMap) {
                    objectMapper.writeValue(peersFile, peerMap);
                }
            }

            logger.debug("Peers flushed! peer map : [{}]", peerMap);

        } catch (IOException e) {
            // Write failures are only logged, so callers of add, remove and close see no error
            // from the write.
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void add(Peer peer) {
        logger.info("Adding peer [{}]...", PeerUtils.getAddressStr(peer.getPeerAddress()));
        // Equality is by peer id, so any peer carrying the local id is refused.
        if (!this.myPeer.getPeer().equals(peer)) {
            put(peer);
            // The whole map is rewritten to disk on every accepted add.
            flush();
        } else {
            logger.error("Can't add peer of current client!");
        }
    }

    @Override
    public List<Peer> addAll(Set<Peer> peers) {
        logger.debug("Adding peers [{}]", peers);
        List<Peer> peerList = new ArrayList<>();
        for (Peer peer : peers) {
            // containsValue matches by peer id through Peer.equals, so known peers are skipped.
            // The returned list holds every peer handed to add, including one refused as the local
            // peer.
            if (!this.peerMap.containsValue(peer)) {
                add(peer);
                peerList.add(peer);
            }
        }
        return peerList;
    }

    @Override
    public List<Peer> loadFromFile(PeerFactory factory) throws PeerCreationException {

        logger.info("Loading peers from file...");
        List<Peer> loadedPeers = new ArrayList<>();
        Map<String, Peer> map = new HashMap<>();
        try {
            // The file's keys are not used; put re-keys each peer by its own id.
            map = objectMapper.readValue(peersFile, new TypeReference<TreeMap<String, Peer>>() {
            });
            map.forEach((key, value) -> {
                // Saved states are discarded, so every peer starts disconnected after a load.
                value.setConnectionState(Peer.State.disconnected);
                put(value);
                loadedPeers.add(value);
            });
        } catch (IOException e) {
            // A missing or unreadable file leaves map empty, so the check below throws.
            logger.error("Can't load peers file: [{}]", e.getMessage(), e.getMessage());
        }
        logger.debug("Peers loaded from file.");
        // On empty content or a read failure, the worker is never started and the caller gets
        // PeerCreationException.
        if (map.isEmpty()) {
            throw new PeerCreationException(new Throwable());
        }
        startWorker();
        return loadedPeers;
    }


    @Override
    public Peer getPeer(String peerId) {
        return this.peerMap.get(peerId);
    }

    private void put(Peer peer) {
        if (!peer.equals(this.myPeer.getPeer())) {
            // The first Peer object stored for an id stays. A later object with the same id, even
            // with a newer address or state, is ignored.
            this.peerMap.putIfAbsent(peer.getPeerId(), peer);
            logger.debug("Peer added to map [{}]", peer.getPeerAddress());
        }
    }

    @Override
    public int getValidUpdateTimePeerCount(LocalDateTime minimumValidUpdateTime) {
        // Copying the values takes a snapshot under the map's lock, so the stream then runs
        // without holding it.
        List<Peer> peerList = new ArrayList<>(this.peerMap.values());
        return (int) peerList.stream().filter((peer) -> {
            // Converts the Date to local time so it can be compared with the caller's value. For
            // example, a last message at 10:00 against a minimum of 09:00 counts, while equal
            // times do not, since isAfter is strict.
            LocalDateTime lastUpdateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(peer.getLastMessageTime().getTime()), ZoneId.systemDefault());
            return lastUpdateTime.isAfter(minimumValidUpdateTime);
        }).count();
    }

    private Stream<Peer> getConnectedPeersStream() {
        List<Peer> peerList = new ArrayList<>(this.peerMap.values());
        // States are compared by name, so only connected peers count, not pending ones.
        return peerList.stream().filter((peer) -> Peer.State.connected.toString().equals(peer.getConnectionState().toString()));
    }

    @Override
    public int getConnectedPeersCount() {
        return (int) getConnectedPeersStream().count();
    }

    @Override
    public int getPeersCount() {
        return this.peerMap.size();
    }

    @Override
    public void close() {
        logger.info("Closing peer repository...");
        try {
            // Stops the periodic flush first, interrupting one that is running, then writes once
            // more on the calling thread.
            this.worker.shutdownNow();
            flush();

        } catch (Exception e) {
            logger.error("[{}] closed with error: [{}]", getClass().getName(), e.getMessage(), e);
            throw e;
        }
        logger.debug("[{}] closed successfully.", getClass().getName());
    }

    @Override
    public void remove(Peer peer) {
        // Removal is by id, so any object with the same id removes the stored entry.
        this.peerMap.remove(peer.getPeerId());
        flush();
    }

    @Override
    public KeyPair getEcdhKeys(String peerId) {
        return ecdhKeys.get(peerId);
    }

    @Override
    public void addEcdhKeys(String peerId, KeyPair keyPair) {
        ecdhKeys.put(peerId, keyPair);
    }

    @Override
    public boolean isInPeerMap(Peer peer) {
        return peerMap.containsValue(peer);
    }


}
