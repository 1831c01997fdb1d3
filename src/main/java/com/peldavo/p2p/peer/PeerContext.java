/*
 * Tracks the peer clients this node knows and sorts each one into exactly one of three sets:
 * connected, pending or disconnected. The add methods move an entry between sets by removing it
 * from the other sets before adding it to the target. A peer with no entry yet gets a new
 * PeerClient from the Spring context when it enters the disconnected set. Each peer's
 * PeerClientEntry carries repetition and timeout counters plus the blocks that peer reported per
 * file hash. A shared map from file hash to entries answers which connected peers can serve a
 * file, which peer to drop, and which disconnected peers to try again, drawn at random and
 * weighted by last message time.
 */
package com.peldavo.p2p.peer;

import com.peldavo.p2p.datafile.entity.DataFile;
import com.peldavo.p2p.net.TransportProtocol;
import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.Peer;
import com.peldavo.p2p.peer.error.PeerClientNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.EnumeratedIntegerDistribution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Spring service that holds all peer-state bookkeeping; the three sets are plain HashSets and are
 * changed without locking.
 */
@Service
public final class PeerContext{

    private static final Logger logger = LoggerFactory.getLogger(PeerContext.class);
    private final        ApplicationContext            context;
    private final        TransportProtocol             transportProtocol;
    private final        MyPeer                        myPeer;
    /**
     * Membership in these sets is the peer's state here; the Peer's own state flag is set to match
     * whenever an entry is moved.
     */
    private final        Set<PeerClientEntry>          connectedPeerClients;
    private final        Set<PeerClientEntry>          pendingPeerClients;
    private final        Set<PeerClientEntry>          disconnectedPeerClients;
    /**
     * Maps a file hash to the entries of peers that reported or were said to hold it. Only the
     * outer map is synchronized; each value is a plain HashSet.
     */
    private final        Map<String, Set<PeerClientEntry>> peerHashFileMap = Collections.synchronizedMap(new HashMap<>());
    private final PeerRepository repository;

    @Autowired
    PeerContext(ApplicationContext context, TransportProtocol transportProtocol, MyPeer myPeer, PeerRepositoryImpl repository) {
        this.context = context;
        this.transportProtocol = transportProtocol;
        this.myPeer = myPeer;
        this.repository = repository;
        connectedPeerClients = new HashSet<>();
        pendingPeerClients = new HashSet<>();
        disconnectedPeerClients = new HashSet<>();
    }

    /**
     * Builds a new set each call, so later changes to the entry sets do not show up in the result.
     */
    private Set<PeerClient> getPeerClientsOfPeerClientEntry(Set<PeerClientEntry> peerClientEntries) {
        return peerClientEntries.stream().map(PeerClientEntry::getPeerClient).collect(Collectors.toSet());
    }

    int getConnectedPeersCount() {
        return connectedPeerClients.size();
    }

    /**
     * Read-only wrapper around a fresh copy, so callers get a snapshot they cannot change.
     */
    public Set<PeerClient> getConnectedPeers() {
        return Collections.unmodifiableSet(getPeerClientsOfPeerClientEntry(connectedPeerClients));
    }

    private Set<PeerClient> getDisconnectedPeers() {
        return Collections.unmodifiableSet(getPeerClientsOfPeerClientEntry(disconnectedPeerClients));
    }

    private Set<PeerClient> getPendingPeers() {
        return Collections.unmodifiableSet(getPeerClientsOfPeerClientEntry(pendingPeerClients));
    }

    /**
     * Joins connected, disconnected and pending clients in that order into a new mutable list.
     */
    public List<PeerClient> getAllPeerClients() {
        List<PeerClient> peerClients = new ArrayList<>(getConnectedPeers());
        peerClients.addAll(getDisconnectedPeers());
        peerClients.addAll(getPendingPeers());
        return peerClients;
    }

    public boolean existsConnected(Peer peer) {
        return exists(peer, connectedPeerClients);
    }

    public boolean existsPending(Peer peer) {
        return exists(peer, pendingPeerClients);
    }

    private boolean existsDisconnected(Peer peer) {
        return exists(peer, disconnectedPeerClients);
    }

    /**
     * Matches by peer id through PeerClient.isHandlerFor, so a peer whose id is null is never
     * found.
     */
    private boolean exists(Peer peer, Set<PeerClientEntry> clients) {
        return getPeerClientOfPeerInPeers(peer.getPeerId(), clients) != null;
    }

    /**
     * Takes the entry from pending first, then from disconnected. When it came from pending,
     * removeDisconnectedPeer is still called so no disconnected copy is left behind. The exception
     * is thrown only when both lookups yield nothing.
     */
    void addConnectedPeer(Peer peer) throws PeerClientNotFoundException {
        if (!existsConnected(peer)) {
            PeerClientEntry peerClientEntry = removePendingPeer(peer);
            if (peerClientEntry == null) {
                peerClientEntry = removeDisconnectedPeer(peer);
            }
            else {
                removeDisconnectedPeer(peer);
            }
            if(peerClientEntry == null){
                throw new PeerClientNotFoundException();
            }
            // The state is set on the Peer held by the stored client, which can be a different
            // object than the argument that shares its id.
            peerClientEntry.getPeerClient().getPeer().setConnectionState(Peer.State.connected);
            logger.debug("added [{}] peer [{}]", peerClientEntry.getPeerClient().getPeer().getConnectionState(), PeerUtils.getAddressStr(peer.getPeerAddress()));
            connectedPeerClients.add(peerClientEntry);
        }
        else {
            // A repeat call changes nothing; it only logs.
            logger.debug("[{}] peer [{}] already exists!", Peer.State.connected, PeerUtils.getAddressStr(peer.getPeerAddress()));
        }

        logger.debug("Connected ------> {}", connectedPeerClients);
        logger.debug("Pending --------> {}", pendingPeerClients);
        logger.debug("Disconnected ---> {}", disconnectedPeerClients);
    }

    /**
     * Mirrors addConnectedPeer, but takes the entry from connected first and then from
     * disconnected.
     */
    void addPendingPeer(Peer peer) throws PeerClientNotFoundException {
        if (!existsPending(peer)) {
            PeerClientEntry peerClientEntry = removeConnectedPeer(peer);
            if (peerClientEntry == null) {
                peerClientEntry = removeDisconnectedPeer(peer);
            }
            else {
                removeDisconnectedPeer(peer);
            }
            if(peerClientEntry == null){
                throw new PeerClientNotFoundException();
            }
            peerClientEntry.getPeerClient().getPeer().setConnectionState(Peer.State.pending);
            logger.debug("added [{}] peer [{}]", peerClientEntry.getPeerClient().getPeer().getConnectionState(), PeerUtils.getAddressStr(peer.getPeerAddress()));
            pendingPeerClients.add(peerClientEntry);
        }
        else {
            logger.debug("[{}] peer [{}] already exists!", Peer.State.pending, PeerUtils.getAddressStr(peer.getPeerAddress()));
        }

        logger.debug("Connected ------> {}", connectedPeerClients);
        logger.debug("Pending --------> {}", pendingPeerClients);
        logger.debug("Disconnected ---> {}", disconnectedPeerClients);
    }

    /**
     * Peers that are already connected or pending are skipped, so a bulk list cannot demote a live
     * or in-progress connection.
     */
    void addDisconnectedPeers(List<Peer> peers) {
        for (Peer peer : peers) {
            if (!existsConnected(peer) && !existsPending(peer)) {
                addDisconnectedPeer(peer);
            }
        }
    }

    /**
     * Reuses the client of a connected or pending entry. If there is none, it asks the context for
     * a new PeerClient built from the context, the transport and this peer. A new entry is always
     * created around the client, so file-block records held by an old entry are not carried over.
     */
    void addDisconnectedPeer(Peer peer) {
        if (!existsDisconnected(peer)) {
            PeerClientEntry peerClientEntry = removeConnectedPeer(peer);
            if (peerClientEntry == null) {
                peerClientEntry = removePendingPeer(peer);
            }
            else {
                removePendingPeer(peer);
            }
            PeerClient peerClient;
            if (peerClientEntry == null) {
                peerClient = context.getBean(PeerClient.class, context, transportProtocol, peer);
            }
            else {
                peerClient = peerClientEntry.getPeerClient();
            }
            createPeerClientEntry(peerClient);
            // This runs after the entry is added, so the log line inside prepareDisconnectedPeer
            // shows the state the peer had before this call.
            peerClient.getPeer().setConnectionState(Peer.State.disconnected);
        }
        else {
            // The peer is already disconnected, so only the ECDH secret, ECDSA public key and AES
            // initialization vector are cleared. This leaves no session key material from an
            // earlier connection on the client.
            PeerClientEntry peerClientEntry = getPeerClientEntry(peer);
            if(peerClientEntry != null) {
                peerClientEntry.getPeerClient().setEcdhSecret(null);
                peerClientEntry.getPeerClient().setEcdsaPublicKey(null);
                peerClientEntry.getPeerClient().setAesInitializationVector(null);
            }
            logger.debug("[{}] peer [{}] already exists!", Peer.State.disconnected, PeerUtils.getAddressStr(peer.getPeerAddress()));
        }

        logger.debug("Connected ------> {}", connectedPeerClients);
        logger.debug("Pending --------> {}", pendingPeerClients);
        logger.debug("Disconnected ---> {}", disconnectedPeerClients);
    }

    /**
     * Counters start at zero. The returned entry is reachable through the disconnected set, which
     * prepareDisconnectedPeer adds it to.
     */
    private PeerClientEntry createPeerClientEntry(PeerClient peerClient) {
        PeerClientEntry peerClientEntry = new PeerClientEntry(0, peerClient);
        prepareDisconnectedPeer(peerClient, peerClientEntry, peerClient.getPeer());
        return peerClientEntry;
    }

    /**
     * Removal from connected matches by Peer.equals, while removal from pending and disconnected
     * looks the entry up by id first.
     */
    private PeerClientEntry removeConnectedPeer(Peer peer) {
        return removeFromPeerClientEntries(peer, connectedPeerClients);
    }

    private PeerClientEntry removePendingPeer(Peer peer) {
        return removeFromPeerClients(peer, pendingPeerClients);
    }

    /**
     * If the peer is absent, it is first placed in the disconnected set through
     * addDisconnectedPeer and the removal is retried. The caller therefore gets an entry even for
     * a peer that had none, and the peer is pulled out of connected or pending along the way.
     */
    PeerClientEntry removeDisconnectedPeer(Peer peer) {
        PeerClientEntry client = removeFromPeerClients(peer, disconnectedPeerClients);
        if(client != null){
            return client;
        }
        addDisconnectedPeer(peer);
        return removeDisconnectedPeer(peer);
    }

    /**
     * Finds the entry by id but removes by Peer.equals. The entry returned is the one found by id,
     * or null when no entry handles that id.
     */
    private PeerClientEntry removeFromPeerClients(Peer peer, Set<PeerClientEntry> clients) {
        PeerClientEntry peerClientEntry = getPeerClientOfPeerInPeers(peer.getPeerId(), clients);
        if (peerClientEntry != null) {
            clients.removeIf(e -> e.getPeerClient().getPeer().equals(peer));
        }
        return peerClientEntry;
    }

    private PeerClientEntry removeFromPeerClientEntries(Peer peer, Set<PeerClientEntry> peerClientEntries) {
        PeerClientEntry peerClientEntryToRemove = null;

        // Walks an array snapshot and keeps the first entry whose Peer equals the argument.
        for (PeerClientEntry peerClientEntry : peerClientEntries.toArray(new PeerClientEntry[0])) {
            PeerClient peerClient = peerClientEntry.getPeerClient();
            if (peerClient.getPeer().equals(peer)) {
                peerClientEntryToRemove = peerClientEntry;
                break;
            }
        }
        if (peerClientEntryToRemove != null) {
            peerClientEntries.remove(peerClientEntryToRemove);
            logger.debug("removed [{}] peer [{}]", peerClientEntryToRemove.getPeerClient().getPeer().getConnectionState(), PeerUtils.getAddressStr(peer.getPeerAddress()));
            logger.debug("Connected ------> {}", connectedPeerClients);
            logger.debug("Pending --------> {}", pendingPeerClients);
            logger.debug("Disconnected ---> {}", disconnectedPeerClients);
            return peerClientEntryToRemove;
        }

        return null;
    }

    /**
     * Searches connected, then pending, then disconnected. Unlike the plain lookups, a miss
     * registers the peer as disconnected and returns that new entry, so calling this creates
     * state.
     */
    private PeerClientEntry getPeerClientEntry(Peer peer){
        PeerClientEntry peerClientEntry;

        peerClientEntry = getPeerClientEntryOfConnectedPeer(peer);

        if (peerClientEntry == null) {
            peerClientEntry = getPeerClientEntryOfPendingPeer(peer);
        }

        if (peerClientEntry == null) {
            peerClientEntry = getPeerClientEntryOfDisconnectedPeer(peer);
        }

        if (peerClientEntry == null) {
            addDisconnectedPeer(peer);
            peerClientEntry = getPeerClientEntryOfDisconnectedPeer(peer);
        }
        return peerClientEntry;
    }

    private PeerClientEntry getPeerClientEntryOfConnectedPeer(Peer peer) {
        return getPeerClientOfPeerInPeers(peer.getPeerId(), connectedPeerClients);
    }
    private PeerClientEntry getPeerClientEntryOfPendingPeer(Peer peer) {
        return getPeerClientOfPeerInPeers(peer.getPeerId(), pendingPeerClients);
    }
    private PeerClientEntry getPeerClientEntryOfDisconnectedPeer(Peer peer) {
        return getPeerClientOfPeerInPeers(peer.getPeerId(), disconnectedPeerClients);
    }
    /**
     * Uses the same connected, pending, disconnected order as getPeerClientEntry, but returns null
     * on a miss instead of creating an entry.
     */
    public PeerClient getPeerClient(String peerId) {
        PeerClientEntry peerClientEntry = getPeerClientOfConnectedPeer(peerId);
        if (peerClientEntry == null) {
            peerClientEntry = getPeerClientOfPendingPeer(peerId);
        }
        if (peerClientEntry == null) {
            peerClientEntry = getPeerClientOfDisconnectedPeer(peerId);
        }


        if (peerClientEntry != null) {
            return peerClientEntry.getPeerClient();
        }
        else {
            return null;
        }
    }

    private PeerClientEntry getPeerClientOfConnectedPeer(String peerId) {
        return getPeerClientOfPeerInPeers(peerId, connectedPeerClients);
    }

    private PeerClientEntry getPeerClientOfPendingPeer(String peerId) {
        return getPeerClientOfPeerInPeers(peerId, pendingPeerClients);
    }

    private PeerClientEntry getPeerClientOfDisconnectedPeer(String peerId) {
        return getPeerClientOfPeerInPeers(peerId, disconnectedPeerClients);
    }

    /**
     * A null id returns null at once. Otherwise the first entry whose client claims the id wins;
     * HashSet iteration order is unspecified.
     */
    private PeerClientEntry getPeerClientOfPeerInPeers(String peerId, Set<PeerClientEntry> peerList) {
        if (peerId == null) {
            return null;
        }

        for (PeerClientEntry peerClientEntry : peerList.toArray(new PeerClientEntry[0])) {
            if (peerClientEntry.getPeerClient().isHandlerFor(peerId)) {
                return peerClientEntry;
            }
        }

        return null;
    }

    /**
     * Looks only at connected, then pending; disconnected peers are not considered.
     */
    public PeerClient getConnectedOrPendingPeerClient(String peerId) {
        PeerClientEntry peerClientEntry = getPeerClientOfConnectedPeer(peerId);
        if (peerClientEntry == null) {
            peerClientEntry = getPeerClientOfPendingPeer(peerId);
        }
        return peerClientEntry.getPeerClient();
    }

    /**
     * Compares this node's own peer id with the argument. Because String.equals(null) is false, a
     * null argument is never treated as this node.
     */
    public boolean isMyPeer(String peerId) {
        return myPeer.getPeer().getPeerId().equals(peerId);
    }

    /**
     * Closes clients set by set, iterating copies so a close that changes the sets cannot disturb
     * the loop. The first exception is logged and rethrown, and clients after it are not closed.
     */
    public void close() {
        logger.info("Closing [{}]...", this.getClass().getName());
        try {
            for (PeerClientEntry connectedPeerClientEntry : connectedPeerClients.toArray(new PeerClientEntry[0])) {
                connectedPeerClientEntry.getPeerClient().close();
            }
            for (PeerClientEntry pendingPeerClientEntry : pendingPeerClients.toArray(new PeerClientEntry[0])) {
                pendingPeerClientEntry.getPeerClient().close();
            }
            for (PeerClientEntry disconnectedPeerClientEntry : disconnectedPeerClients.toArray(new PeerClientEntry[0])) {
                disconnectedPeerClientEntry.getPeerClient().close();
            }
        }
        catch (Exception e) {
            logger.error("[{}] closed with error: [{}]", this.getClass().getName(), e.getMessage(), e);
            throw e;
        }

        logger.debug("[{}] closed successfully.", this.getClass().getName());
    }

    /**
     * Picks up to count distinct connected peers. Each round folds every not-yet-chosen entry
     * through peerSelector, then records the winner and passes it to afterSelectionAction.
     * Example: count 5 with 3 connected gives 3 rounds and at most 3 peers. The returned list
     * comes from a HashSet, so it is not in pick order.
     */
    List<Peer> getConnectedPeers(int count, BiFunction<PeerClientEntry, PeerClientEntry, PeerClientEntry> peerSelector, Consumer<PeerClientEntry> afterSelectionAction)
    {
        int connectedPeersCount = count > connectedPeerClients.size()
                                  ? connectedPeerClients.size()
                                  : count;
        // The snapshot is taken once, so entries added during selection are not candidates.
        PeerContext.PeerClientEntry[] peerClientEntries = connectedPeerClients.toArray(new PeerContext.PeerClientEntry[0]);
        Set<PeerClient> peerClients = new HashSet<>();

        for (int i = 0; i < connectedPeersCount; i++)
        {
            PeerClientEntry entry = findProperNotIn(peerClientEntries, peerClients, peerSelector);

            // A round adds nothing when the selector ends on null.
            if (entry != null)
            {
                peerClients.add(entry.peerClient);
                afterSelectionAction.accept(entry);
            }
        }

        return peerClients.stream().map(PeerClient::getPeer).collect(Collectors.toList());
    }

    /**
     * Folds the array with result as the accumulator. The first call is apply(null, candidate), so
     * the selector must accept a null current value and return the preferred of the two.
     */
    private PeerClientEntry findProperNotIn(PeerContext.PeerClientEntry[] peerClientEntries, Set<PeerClient> notIn, BiFunction<PeerClientEntry, PeerClientEntry, PeerClientEntry> peerSelector)
    {
        PeerClientEntry result = null;
        for (PeerContext.PeerClientEntry entry : peerClientEntries)
        {
            if(!notIn.contains(entry.peerClient))
            {
                result = peerSelector.apply(result, entry);
            }
        }
        return result;
    }

    /**
     * Only connected entries are affected, matched by PeerClient.equals. Each call adds one to
     * that entry's timeout and so to its compare factor.
     */
    public void timeoutFor(PeerClient peerClient)
    {
        for (PeerClientEntry entry : connectedPeerClients.toArray(new PeerClientEntry[0]))
        {
            if(entry.getPeerClient().equals(peerClient))
            {
                entry.increaseTimeout();
            }
        }
    }

    /**
     * The set compares entries by peer, so adding is a no-op when an equal entry is already
     * disconnected. The crypto fields are cleared in both cases.
     */
    private void prepareDisconnectedPeer(PeerClient peerClient, PeerClientEntry peerClientEntry, Peer peer) {
        peerClientEntry.resetPeerClientEntry();
        disconnectedPeerClients.add(peerClientEntry);
        peerClient.setEcdhSecret(null);
        peerClient.setEcdsaPublicKey(null);
        peerClient.setAesInitializationVector(null);
        logger.debug("added [{}] peer [{}]", peerClient.getPeer().getConnectionState(), PeerUtils.getAddressStr(peer.getPeerAddress()));
    }

    /**
     * Linear search by Peer.equals over whichever set is passed; returns null when the peer is
     * absent.
     */
    public PeerClientEntry getPeerClientEntryOfPeer(Peer peer, Set<PeerClientEntry> peerClientEntries) {
        Optional<PeerClientEntry> peerClientEntry = peerClientEntries.stream().filter(e -> e.getPeerClient().getPeer().equals(peer)).findFirst();
        return peerClientEntry.orElse(null);
    }

    // Each long holds availability flags for 63 consecutive blocks.
    private List<Long> getAvailableHashBlockIndexes(List<Long> dataFileBlockStates) {
        // Bit i of the k-th long marks block k*63+i as available; the sign bit is never read.
        // Example: [5, 1] has bits 0 and 2 set in the first long and bit 0 in the second, giving
        // [0, 2, 63]. A null list gives an empty list.
        List<Long> blockIndexes = new ArrayList<>();
        int longBlockCount = 0;

        if (dataFileBlockStates == null) {
            return blockIndexes;
        }

        for (Long blocks : dataFileBlockStates) {

            long i = 0L;
            long result = blocks;
            long mask = 1L;
            while (i < 63L) {
                if ((result & mask) != 0L) {
                    blockIndexes.add(i + longBlockCount * 63);
                }
                mask <<= 1;
                i++;
            }
            longBlockCount++;
        }
        return blockIndexes;
    }

    /**
     * Applies one connected peer's report of which files it holds and which of their blocks it
     * has. For hashes already mapped, the peer is added or kept if it reports the hash and removed
     * if it does not. Reported hashes not yet in the map become new keys. Peers that are not
     * connected are ignored. The input list is modified.
     */
    public void addPeerHashFiles(List<DataInfoDto> fileHashesAndBlocks, Peer peer) {
        if(fileHashesAndBlocks != null) {
            PeerClientEntry peerClientEntry = getPeerClientEntryOfPeer(peer, connectedPeerClients);
            if (peerClientEntry != null) {
                for (String hash : peerHashFileMap.keySet()) {

                    // Once every reported hash has been matched, the loop stops; the remaining
                    // known hashes are not checked, so this peer is not removed from them.
                    if (fileHashesAndBlocks.isEmpty())
                        break;

                    DataInfoDto hashFileInfo = fileHashesAndBlocks.stream().filter(e -> e.getFileHash().equals(hash)).findFirst().orElse(null);

                    if (hashFileInfo != null) {
                        peerClientEntry.putHashAndBlock(hash, getAvailableHashBlockIndexes(hashFileInfo.getAvailableFileBlocks()), hashFileInfo.getAvailableFileBlocksPercentage());
                        // Replaces an entry the peer had before it reconnected.
                        peerHashFileMap.get(hash).remove(peerClientEntry);
                        // HashSet.add keeps an equal element that is already present, so without
                        // the removal the stale entry object would stay.
                        peerHashFileMap.get(hash).add(peerClientEntry);
                        logger.debug(" **peer [{}] has hash : [{}] with this blocks : [{}]", peer.getPeerAddressStr(), hash, getAvailableHashBlockIndexes(hashFileInfo.getAvailableFileBlocks()).toString());
                        // Dropping the matched DTO leaves only hashes not yet in the map for the
                        // loop below.
                        fileHashesAndBlocks.removeIf(e -> e.getFileHash().equals(hash));
                    }
                    else {
                        logger.debug("**peer [{}] doesn't has hash : [{}] ", peer.getPeerAddressStr(), hash);
                        // Removal matches by Peer.equals, so any entry for this peer is dropped
                        // from that hash's set.
                        peerHashFileMap.get(hash).removeIf(e -> e.getPeerClient().getPeer().equals(peer));
                    }
                }

                // Each leftover hash gets a new set that holds only this peer's entry.
                if (!fileHashesAndBlocks.isEmpty()) {
                    for (DataInfoDto newFileHash : fileHashesAndBlocks) {
                        peerClientEntry.putHashAndBlock(newFileHash.getFileHash(), getAvailableHashBlockIndexes(newFileHash.getAvailableFileBlocks()), newFileHash.getAvailableFileBlocksPercentage());

                        Set<PeerClientEntry> peerHashEntrySet = new HashSet<>();
                        peerHashEntrySet.add(peerClientEntry);
                        logger.debug("**peer [{}] has hash : [{}] with this blocks : [{}]", peer.getPeerAddressStr(), newFileHash, getAvailableHashBlockIndexes(newFileHash.getAvailableFileBlocks()).toString());
                        peerHashFileMap.put(newFileHash.getFileHash(), peerHashEntrySet);
                    }
                }

                logger.info("**peer hashfile map updated : [{}]", peerHashFileMap);
            }else{
                logger.debug("**peerClientEntry not found for [{}]", peer.getPeerAddressStr());
            }
        }
        logger.info("**peer has no hash : [{}]", peer.getPeerAddressStr());
    }

    /**
     * Registers peers said to hold fileHash before they report blocks. Each peer is added to the
     * repository if needed and gets an entry, possibly a new disconnected one. The hash is
     * recorded with an empty block list and 0 percent, so hasHash is true but hasBlock is false.
     * An existing block list for this hash is overwritten with the empty list.
     */
    public void addPeerHashFiles(String fileHash, Set<Peer> peers) {
        Set<PeerClientEntry> peerClientEntries = new HashSet<>();
        for (Peer peer : peers) {
            if(!repository.isInPeerMap(peer)){
                logger.debug("peer added to peer map to connect : [{}]", peer);
                repository.add(peer);
            }
            PeerClientEntry peerClientEntry = getPeerClientEntry(peer);
            peerClientEntry.putHashAndBlock(fileHash, new ArrayList<>(), 0);
            peerClientEntries.add(peerClientEntry);
        }
        // addAll keeps entries already in the set that are equal by peer, rather than the ones
        // just looked up.
        if (peerHashFileMap.containsKey(fileHash)) {
            peerHashFileMap.get(fileHash).addAll(peerClientEntries);
        }
        else {
            peerHashFileMap.put(fileHash, peerClientEntries);
        }
        logger.info("peer hashfile map updated : [{}]", peerHashFileMap);
    }

    /**
     * Picks a connected peer that is not serving any of the downloading files, choosing at random
     * among those left. If no such peer remains, null is returned.
     */
    public Peer getPeerCandidateForDisconnection(List<DataFile> downloadingDataFiles) {
        // A new mutable list, so removeAll below leaves the entry sets untouched.
        List<Peer> connectedPeers = getConnectedPeers().stream().map(PeerClient::getPeer).collect(Collectors.toList());
        Peer resultPeer = null;
        int hashCount = 0;

        // Any peer serving at least one downloading file is excluded from the candidates.
        List<Peer> downloadingPeers = getDownloadingPeers(downloadingDataFiles);
        connectedPeers.removeAll(downloadingPeers);

        for (Peer peer : connectedPeers) {
            List<Peer> peerList = peerHashFileMap.values().stream().flatMap(Collection::stream).map(e -> e.getPeerClient().getPeer()).collect(Collectors.toList());
            if (Collections.frequency(peerList, peer) < hashCount) {
                resultPeer = peer;
            }
        }
        if (resultPeer == null && !connectedPeers.isEmpty()) {
            Random random = new Random();
            int index = random.nextInt(connectedPeers.size());
            resultPeer = connectedPeers.get(index);
        }

        return resultPeer;
    }

    /**
     * Each downloading file's hash is expected to be a key in peerHashFileMap. Peers serving
     * several files appear once per file.
     */
    private List<Peer> getDownloadingPeers(List<DataFile> downloadingDataFiles) {
        List<Peer> resultPeers = new ArrayList<>();

        for (DataFile datafile : downloadingDataFiles) {
            resultPeers.addAll(peerHashFileMap.get(datafile.getHash()).stream().map(e -> e.getPeerClient().getPeer()).collect(Collectors.toSet()));
        }
        return resultPeers;
    }

    /**
     * Filters on the Peer's state flag rather than set membership. Entries are unique per peer, so
     * toMap meets no duplicate keys. An unknown hash gives an empty mutable map.
     */
    public Map<Peer, List<Long>> getPeersWithHash(String hash) {
        Set<PeerClientEntry> peerHashEntries = peerHashFileMap.get(hash);
        if (peerHashEntries == null)
            return new HashMap<>();
        return peerHashEntries.stream()
                              .filter(e -> e.getPeerClient().getPeer().getConnectionState() == Peer.State.connected)
                              .collect(Collectors.toMap(e -> e.getPeerClient().getPeer(), e -> e.getBlocksOfAvailableHash(hash)));
    }

    /**
     * Same selection as getPeersWithHash, but each value is the percentage that peer last reported
     * for the hash.
     */
    public Map<Peer, Integer> getPeersWithHashBlockPercent(String hash) {
        Set<PeerClientEntry> peerHashEntries = peerHashFileMap.get(hash);
        if (peerHashEntries == null)
            return new HashMap<>();
        return peerHashEntries.stream()
                              .filter(e -> e.getPeerClient().getPeer().getConnectionState() == Peer.State.connected)
                              .collect(Collectors.toMap(e -> e.getPeerClient().getPeer(), e -> e.availableFileBlocksPercentage(hash)));
    }

    /**
     * Draws min(count, number disconnected) distinct peers without replacement, each draw weighted
     * by getSample. Example: count 3 with 2 disconnected peers returns both; count 0 returns an
     * empty set.
     */
    public Set<Peer> getDisconnectedPeers(int count) {
        logger.debug("Preparing for recover [{}] peers...", count);

        Set<Peer> result = new HashSet<>();

        List<Peer> disconnectedPeers = disconnectedPeerClients.stream().map(e -> e.peerClient.getPeer()).collect(Collectors.toList());

        int handful = Math.min(count, Math.max(disconnectedPeers.size(), 0));
        logger.debug("Only [{}] could be recovered!", handful);

        while (handful > 0)
        {
            int sample = getSample(disconnectedPeers);
            // Removing the drawn peer prevents it from being drawn twice and keeps the indexes in
            // line with the shrinking list.
            Peer peer = disconnectedPeers.remove(sample);
            logger.debug("[{}] selected.", peer.toString());
            result.add(peer);
            handful--;
        }

        logger.debug("Disconnected peers [{}].", disconnectedPeers);

        return result;
    }

    /**
     * Each peer's weight is its last message time minus the reference date, divided by the sum of
     * those offsets, so peers heard from more recently are likelier. Example: offsets 100 and 300
     * give a sum of 400 and probabilities 0.25 and 0.75. A single peer returns index 0 without
     * sampling.
     */
    private int getSample(List<Peer> disconnectedPeers) {
        if(disconnectedPeers.size() == 1) {
            return 0;
        }

        long sumOfLastMessageTimes = 0;

        for (Peer peer : disconnectedPeers) {
            sumOfLastMessageTimes += (peer.getLastMessageTime().getTime() - PeerUtils.getReferenceDate().getTime());
        }

        int[] peerIds = new int[disconnectedPeers.size()];
        double[] discreteProbabilities = new double[disconnectedPeers.size()];

        int index = 0;
        for (Peer peer : disconnectedPeers) {
            // indexOf returns the first equal peer's position, which equals index when no two
            // peers in the list are equal.
            peerIds[index] = disconnectedPeers.indexOf(peer);
            discreteProbabilities[index] = calculateProbabilityOfPeer(peer.getLastMessageTime().getTime() - PeerUtils.getReferenceDate().getTime(), sumOfLastMessageTimes);
            index++;
        }

        EnumeratedIntegerDistribution distribution = new EnumeratedIntegerDistribution(peerIds, discreteProbabilities);
        return distribution.sample();
    }

    /**
     * The cast to double keeps the fraction from being truncated to zero by integer division.
     */
    private double calculateProbabilityOfPeer(long messageTimeStamp, long sumOfMessageTimeStamps) {
        return ((double) messageTimeStamp) / sumOfMessageTimeStamps;
    }


    /**
     * Per-peer bookkeeping: a repetition counter and a timeout counter, whose sum is the compare
     * factor, and the block availability reported for each file hash. Equality and hashCode depend
     * only on the wrapped peer, so a hash set holds one entry per peer.
     */
    public static class PeerClientEntry
    {
        private AtomicLong                             repetition;
        private AtomicLong                             timeout;
        private PeerClient                             peerClient;
        /**
         * Holds one container per file hash, since putHashAndBlock updates an existing hash
         * instead of adding a second one.
         */
        private List<DataFileHashAndBlocksContainer> hashAndBlocks;

        /**
         * Both counters start from the same argument, which is 0 for every entry created here.
         */
        private PeerClientEntry(Integer repetition, PeerClient peerClient) {
            this.repetition = new AtomicLong(repetition);
            this.timeout = new AtomicLong(repetition);
            this.peerClient = peerClient;
            this.hashAndBlocks = new ArrayList<>();
        }

        /**
         * Swaps in new AtomicLong objects instead of setting the old ones to zero.
         */
        public void resetPeerClientEntry() {
            this.repetition = new AtomicLong(0);
            this.timeout = new AtomicLong(0);
        }

        PeerClient getPeerClient() {
            return peerClient;
        }

        /**
         * If the count wraps past Long.MAX_VALUE into negatives, it is set back to 0.
         */
        void increaseRepetition() {
            repetition.incrementAndGet();
            if(repetition.get() < 0)
            {
                repetition.set(0);
            }
        }

        void increaseTimeout() {
            timeout.incrementAndGet();
            if(timeout.get() < 0)
            {
                timeout.set(0);
            }
        }

        /**
         * Combines selection count and timeouts into one number; higher means the peer has been
         * picked or timed out more often.
         */
        long getCompareFactor() {
            return repetition.get() + timeout.get();
        }

        @Override
        public String toString() {
            return peerClient.toString();
        }

        /**
         * Returns the live list, so changes by the caller affect this entry.
         */
        public List<DataFileHashAndBlocksContainer> getHashAndBlocks() {
            return hashAndBlocks;
        }

        public Set<String> getHashes()
        {
            return hashAndBlocks.stream().map(DataFileHashAndBlocksContainer::getFileHash).collect(Collectors.toSet());
        }

        /**
         * For an unknown hash, the default container's block list is returned, which is null.
         */
        public List<Long> getBlocksOfAvailableHash(String hash) {
            return hashAndBlocks.stream().filter(e -> e.getFileHash().equals(hash)).findFirst().orElse(new DataFileHashAndBlocksContainer()).getAvailableFileBlocks();
        }

        /**
         * The given list object is stored as is, not copied.
         */
        public void updateHashAndBlock(String hash, List<Long> availableBlockNumbers, int blockPercentage) {
            for (int index = 0; index < hashAndBlocks.size(); index++) {
                if (hashAndBlocks.get(index).getFileHash().equals(hash)) {
                    hashAndBlocks.get(index).setAvailableFileBlocks(availableBlockNumbers);
                    hashAndBlocks.get(index).setAvailableFileBlocksPercentage(blockPercentage);
                }
            }
        }

        /**
         * Inserts a container for a new hash or updates the existing one, keeping one container
         * per hash.
         */
        public void putHashAndBlock(String hash, List<Long> availableBlockNumbers, int blockPercentage) {
            if (hashAndBlocks.stream().noneMatch(e -> e.getFileHash().equals(hash))) {
                DataFileHashAndBlocksContainer dataInfoDto = new DataFileHashAndBlocksContainer();
                dataInfoDto.setFileHash(hash);
                dataInfoDto.setAvailableFileBlocks(availableBlockNumbers);
                dataInfoDto.setAvailableFileBlocksPercentage(blockPercentage);
                hashAndBlocks.add(dataInfoDto);
            }
            else {
                updateHashAndBlock(hash, availableBlockNumbers, blockPercentage);
            }
        }

        public long getTimeout() {
            return timeout.get();
        }

        /**
         * Equality uses only the wrapped Peer; counters and block lists are ignored, so sets treat
         * old and new entries for a peer as the same.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            PeerClientEntry that = (PeerClientEntry) o;

            return peerClient != null
                   ? peerClient.getPeer().equals(that.peerClient.getPeer())
                   : that.peerClient == null;
        }

        @Override
        public int hashCode() {
            return peerClient != null ? peerClient.getPeer().hashCode() : 0;
        }

        public boolean hasHash(String hash)
        {
            return hashAndBlocks.stream().anyMatch(e -> e.getFileHash().equals(hash));
        }

        /**
         * The block number is widened to long because the list holds Long values; a boxed Integer
         * would never be equal to any of them.
         */
        public boolean hasBlock(String hash, int blockNumber)
        {
            if(hasHash(hash))
            {
                return getBlocksOfAvailableHash(hash).contains((long) blockNumber);
            }
            return false;
        }

        /**
         * Returns 0 for a hash this entry does not hold, which is the default container's int
         * value.
         */
        public int availableFileBlocksPercentage(String hash) {
            return hashAndBlocks.stream().filter(e->e.getFileHash().equals(hash)).findFirst().orElse(new DataFileHashAndBlocksContainer()).getAvailableFileBlocksPercentage();
        }
    }

    /**
     * Plain mutable holder for one file hash, its available block indexes and a reported
     * percentage; the block list is null until set.
     */
    public static class DataFileHashAndBlocksContainer{
        private List<Long> availableFileBlocks;
        private String fileHash;
        private int availableFileBlocksPercentage;

        public DataFileHashAndBlocksContainer() {

        }

        public String getFileHash() {
            return fileHash;
        }

        public void setFileHash(String fileHash) {
            this.fileHash = fileHash;
        }

        public List<Long> getAvailableFileBlocks() {
            return availableFileBlocks;
        }

        public void setAvailableFileBlocks(List<Long> availableFileBlocks) {
            this.availableFileBlocks = availableFileBlocks;
        }

        public int getAvailableFileBlocksPercentage() {
            return availableFileBlocksPercentage;
        }

        public void setAvailableFileBlocksPercentage(int availableFileBlocksPercentage) {
            this.availableFileBlocksPercentage = availableFileBlocksPercentage;
        }
    }
}
