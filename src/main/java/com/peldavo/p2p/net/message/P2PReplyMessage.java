/*
 * Base for messages that answer an earlier message: it adds the id of the answered message and the
 * id of the peer that sent it. The factory fills both after creating the reply. The DTO
 * constructor and setParentFields carry them between the message and its JSON form, alongside the
 * base fields.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;

public abstract class P2PReplyMessage<T> extends P2PMessage<T> {

    private String replyToPeerId;
    private String replyToMessageId;

    P2PReplyMessage(Peer peer, String messageId, P2PMessageTypes messageType) {
        super(peer, messageId, messageType);
    }

    P2PReplyMessage(P2PReplyMessageDto<T> dto) {
        super(dto);
        replyToPeerId = dto.getReplyToPeerId();
        replyToMessageId = dto.getReplyToMessageId();
    }


    public String getReplyToPeerId() {
        return replyToPeerId;
    }

    public void setReplyToPeerId(String replyToPeerId) {
        this.replyToPeerId = replyToPeerId;
    }

    public String getReplyToMessageId() {
        return replyToMessageId;
    }

    public void setReplyToMessageId(String replyToMessageId) {
        this.replyToMessageId = replyToMessageId;
    }

    /**
     * Overloads rather than overrides the base method. A call with a P2PReplyMessageDto resolves
     * here at compile time, copies the base fields through super and then the two reply ids.
     */
    void setParentFields(P2PReplyMessageDto<T> dto) {
        super.setParentFields(dto);
        dto.setReplyToPeerId(this.getReplyToPeerId());
        dto.setReplyToMessageId(this.getReplyToMessageId());
    }

    @Override
    public String toString() {
        // Only marks the reply layer; the reply ids themselves are not printed.
        return "P2PReplyMessage{" +
                '}' + " -|> " + super.toString();
    }

    abstract static class P2PReplyMessageDto<T> extends P2PMessageDto<T> {

        private String replyToPeerId;
        private String replyToMessageId;

        public String getReplyToPeerId() {
            return replyToPeerId;
        }

        public void setReplyToPeerId(String replyToPeerId) {
            this.replyToPeerId = replyToPeerId;
        }

        public String getReplyToMessageId() {
            return replyToMessageId;
        }

        public void setReplyToMessageId(String replyToMessageId) {
            this.replyToMessageId = replyToMessageId;
        }
    }
}
