/*
 * Immutable value for one reply: the constructor sets every field once and the getters only read
 * them back, with adviseId tying the reply to its advice and fromClient marking who wrote it.
 */
package com.lanveria.customer.service.model;

/**
 * One reply in an advice's conversation (from the agent, or a follow-up from the client).
 */
public class AdditionCommentDomain {
    private final int additionalCommentId;
    private final int adviseId;
    private final String reply;
    private final long clock;
    /**
     * Kept as the raw int given to the constructor; nothing here maps it to a direction.
     */
    private final int fromClient;

    public AdditionCommentDomain(int additionalCommentId, int adviseId, String reply, long clock, int fromClient) {
        this.additionalCommentId = additionalCommentId;
        this.adviseId = adviseId;
        this.reply = reply;
        this.clock = clock;
        this.fromClient = fromClient;
    }

    public int getAdditionalCommentId() {
        return additionalCommentId;
    }

    public int getAdviseId() {
        return adviseId;
    }

    public String getReply() {
        return reply;
    }

    public long getClock() {
        return clock;
    }

    public int getFromClient() {
        return fromClient;
    }
}
