/*
 * Base for every peer-to-peer message. It holds the sender's id and address, a message id, the
 * message type, a creation time, a typed payload and a signature, and converts to and from a flat
 * DTO used for JSON. Outgoing messages start from the Peer constructor, and their payload and
 * signature are set afterwards. Incoming messages are rebuilt from a DTO through the dto
 * constructor. Subclasses implement getDto by creating their own DTO subtype and calling
 * setParentFields to copy the shared fields into it.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.net.error.MessageCreationException;
import com.peldavo.p2p.peer.PeerUtils;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.peldavo.p2p.peer.entity.Peer;

import java.io.Serializable;
import java.util.Date;

public abstract class P2PMessage<T> implements Serializable {

        private String peerId;
        private NetAddress peerAddress;
        private String messageId;
        private P2PMessageTypes messageType;
        private Date timeStamp;
        private T payload;
        private byte[] sign;


        /**
         * Used for outgoing messages: the timestamp is taken from the local clock now, while
         * payload and sign stay null until setPayload and setSign are called.
         */
        P2PMessage(Peer peer, String messageId, P2PMessageTypes messageType) {
            this.peerId = peer.getPeerId();
            this.peerAddress = peer.getPeerAddress();
            this.messageId = messageId;
            this.timeStamp = new Date();
            this.messageType = messageType;
        }

        /**
         * Rebuilds a message from a deserialized DTO. A null dto gives a message whose fields are
         * all null instead of failing here. Timestamp and signature come from the DTO, not from
         * the local clock.
         */
        P2PMessage(P2PMessageDto<T> dto) {
            this(
                    dto == null ? null : dto.getPeerId(),
                    dto == null ? null : dto.getPeerAddress(),
                    dto == null ? null : dto.getMessageId(),
                    dto == null ? null : dto.getMessageType(),
                    dto == null ? null : dto.getTimeStamp(),
                    dto == null ? null : dto.getPayload(),
                    dto == null ? null : dto.getSign()
            );
        }

        /**
         * Sets every field exactly as given, with no checks; the dto constructor funnels into this
         * one.
         */
        P2PMessage(String peerId, NetAddress peerAddress, String messageId, P2PMessageTypes messageType, Date timeStamp, T payload, byte[] sign) {
            this.peerId = peerId;
            this.peerAddress = peerAddress;
            this.messageId = messageId;
            this.messageType = messageType;
            this.timeStamp = timeStamp;
            this.payload = payload;
            this.sign = sign;
        }

        public P2PMessageTypes getMessageType() {
            return messageType;
        }

        public String getPeerId() {
            return peerId;
        }

        public NetAddress getPeerAddress() {
            return peerAddress;
        }

        public String getMessageId() {
            return messageId;
        }

        public Date getTimeStamp() {
            return timeStamp;
        }

        public T getPayload() {
            return payload;
        }

        public void setPayload(T payload) {
            this.payload = payload;
        }

        /**
         * Each subclass returns its own DTO subtype, so Jackson writes the type-specific fields
         * alongside the shared ones.
         */
        public abstract P2PMessageDto<?> getDto() throws MessageCreationException;

        /**
         * Copies all seven shared fields into the DTO, including the current signature, so setSign
         * must run before getDto if the DTO is to carry it.
         */
        void setParentFields(P2PMessageDto<T> dto) {
            dto.setMessageId(this.getMessageId());
            dto.setMessageType(this.getMessageType());
            dto.setPayload(this.getPayload());
            dto.setPeerAddress(this.getPeerAddress());
            dto.setPeerId(this.getPeerId());
            dto.setSign(this.getSign());
            dto.setTimeStamp(this.getTimeStamp());
        }

        @Override
        public String toString() {
            // Signature and timestamp are left out, and peerAddress is rendered through
            // PeerUtils.getAddressStr.
            return "P2PMessage{" +
                    "messageType='" + getMessageType() + '\'' +
                    "messageId='" + messageId + '\'' +
                    ", peerAddress=" + PeerUtils.getAddressStr(peerAddress) +
                    ", payload=" + payload +
                    '}';
        }

        public byte[] getSign() {
            return sign;
        }

        public void setSign(byte[] sign) {
            this.sign = sign;
        }

        /**
         * Plain bean mirror of the message fields, with public getters and setters that Jackson
         * uses to read and write JSON; each message type extends it with its own DTO class.
         */
        abstract static class P2PMessageDto<T> {

            private String peerId;
            private NetAddress peerAddress;
            private String messageId;
            private P2PMessageTypes messageType;
            private Date timeStamp;
            private T payload;
            private byte[] sign;

            public String getPeerId() {
                return peerId;
            }

            public void setPeerId(String peerId) {
                this.peerId = peerId;
            }

            public NetAddress getPeerAddress() {
                return peerAddress;
            }

            public void setPeerAddress(NetAddress peerAddress) {
                this.peerAddress = peerAddress;
            }

            public String getMessageId() {
                return messageId;
            }

            public void setMessageId(String messageId) {
                this.messageId = messageId;
            }

            public P2PMessageTypes getMessageType() {
                return messageType;
            }

            public void setMessageType(P2PMessageTypes messageType) {
                this.messageType = messageType;
            }

            public Date getTimeStamp() {
                return timeStamp;
            }

            public void setTimeStamp(Date timeStamp) {
                this.timeStamp = timeStamp;
            }

            public T getPayload() {
                return payload;
            }

            public void setPayload(T payload) {
                this.payload = payload;
            }

            public byte[] getSign() {
                return sign;
            }

            public void setSign(byte[] sign) {
                this.sign = sign;
            }
        }
}
