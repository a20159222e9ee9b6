/*
 * Holds one history message, filled only through ChatMessageDomainBuilder because the class has no
 * setters. The getters rename fields for display code: getType reads msgType, getMsgTime reads
 * seqId, getContent reads msg, and getDirect turns fromClient into a send or receive value.
 */
package com.lanveria.customer.service.model;

/**
 * One chat message of the server's history (chat/history); seq_id is in milliseconds.
 */
public class ChatMessageDomain {
    private int id;
    private String sessionId;
    private String serviceId;
    private int fromClient;
    /**
     * Handed out by getMsgTime as the message time; clock is kept as well but only shows up in
     * toString.
     */
    private long seqId;
    private int msgType;
    private String msg;
    private long clock;

    public int getId() {
        return id;
    }

    public int getType() {
        return msgType;
    }

    public long getMsgTime() {
        return seqId;
    }

    /**
     * 0 (SEND) for the client's own messages, else 1 (RECEIVE).
     */
    public int getDirect() {
        // Only exactly 1 counts as the client's: fromClient 1 gives 0, while 0, 2 or any other
        // value gives 1.
        return fromClient == 1 ? 0 : 1;
    }

    public String getContent() {
        return msg;
    }

    @Override
    public String toString() {
        return "ChatMessageDomain{id=" + id + ", sessionId=" + sessionId + ", serviceId=" + serviceId + ", fromClient="
                + fromClient + ", seqId=" + seqId + ", msgType=" + msgType + ", msg=" + msg + ", clock=" + clock + "}";
    }

    /**
     * Each setter writes straight into the wrapped object and returns the builder for chaining.
     */
    public static class ChatMessageDomainBuilder {
        private final ChatMessageDomain domain = new ChatMessageDomain();

        public ChatMessageDomainBuilder setId(int id) {
            domain.id = id;
            return this;
        }

        public ChatMessageDomainBuilder setSessionId(String sessionId) {
            domain.sessionId = sessionId;
            return this;
        }

        public ChatMessageDomainBuilder setServiceId(String serviceId) {
            domain.serviceId = serviceId;
            return this;
        }

        public ChatMessageDomainBuilder setFromClient(int fromClient) {
            domain.fromClient = fromClient;
            return this;
        }

        public ChatMessageDomainBuilder setSeqId(long seqId) {
            domain.seqId = seqId;
            return this;
        }

        public ChatMessageDomainBuilder setMsgType(int msgType) {
            domain.msgType = msgType;
            return this;
        }

        public ChatMessageDomainBuilder setMsg(String msg) {
            domain.msg = msg;
            return this;
        }

        public ChatMessageDomainBuilder setClock(long clock) {
            domain.clock = clock;
            return this;
        }

        /**
         * Returns the one object the builder has been filling, so builder calls after build still
         * change it.
         */
        public ChatMessageDomain build() {
            return domain;
        }
    }
}
