/*
 * Read-only record of one past advice entry, filled only through the nested builder. The builder
 * writes straight into the private fields of a single instance and hands that instance out from
 * build. Getters expose the values a list needs. gid, clientId, siteId and replyClock are set but
 * can only be seen through toString.
 */
package com.lanveria.customer.service.domain;

import java.util.List;

/**
 * One advice of the history list, with its replies.
 */
public class AdviseHistoryDomain {
    private String gid;
    private String clientId;
    private String siteId;
    private int id;
    private String content;
    private String mail;
    private String phone;
    private String adviseType;
    private String reply;
    private long clock;
    private long replyClock;
    private boolean unread;
    /**
     * Raw List with no element type. Whatever the caller passes to replies is stored as is, and
     * null stays null.
     */
    private List replies;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getMail() {
        return mail;
    }

    public String getPhone() {
        return phone;
    }

    public String getAdviseType() {
        return adviseType;
    }

    public List getReplies() {
        return replies;
    }

    public String getReply() {
        return reply;
    }

    public long getClock() {
        return clock;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * Prints every field except mail, phone and replies.
     */
    @Override
    public String toString() {
        return "AdviseHistoryDomain{gid=" + gid + ", clientId=" + clientId + ", siteId=" + siteId + ", id=" + id
                + ", content=" + content + ", adviseType=" + adviseType + ", reply=" + reply + ", clock=" + clock
                + ", replyClock=" + replyClock + ", unread=" + unread + "}";
    }

    /**
     * Each method sets one field and returns the builder for chaining. The set-prefixed methods
     * only forward to the short-named ones, so both spellings behave the same. Fields that are
     * never set keep Java defaults: null strings, 0 for id and clocks, and false for unread.
     */
    public static class AdviseHistoryDomainBuilder {
        /**
         * The builder owns the single domain created here. Calling build twice returns the same
         * object, and setter calls made after build still change the object already returned.
         */
        private final AdviseHistoryDomain domain = new AdviseHistoryDomain();

        /**
         * gid, clientId and siteId can be set only here, once per builder.
         */
        public AdviseHistoryDomainBuilder(String gid, String clientId, String siteId) {
            domain.gid = gid;
            domain.clientId = clientId;
            domain.siteId = siteId;
        }

        public AdviseHistoryDomainBuilder id(int id) {
            domain.id = id;
            return this;
        }

        public AdviseHistoryDomainBuilder setId(int id) {
            return id(id);
        }

        public AdviseHistoryDomainBuilder content(String content) {
            domain.content = content;
            return this;
        }

        public AdviseHistoryDomainBuilder setContent(String content) {
            return content(content);
        }

        public AdviseHistoryDomainBuilder clock(long clock) {
            domain.clock = clock;
            return this;
        }

        public AdviseHistoryDomainBuilder setClock(long clock) {
            return clock(clock);
        }

        /**
         * replyClock has no short-named form; this is its only setter.
         */
        public AdviseHistoryDomainBuilder setReplyClock(long replyClock) {
            domain.replyClock = replyClock;
            return this;
        }

        public AdviseHistoryDomainBuilder mail(String mail) {
            domain.mail = mail;
            return this;
        }

        public AdviseHistoryDomainBuilder setMail(String mail) {
            return mail(mail);
        }

        public AdviseHistoryDomainBuilder phone(String phone) {
            domain.phone = phone;
            return this;
        }

        public AdviseHistoryDomainBuilder setPhone(String phone) {
            return phone(phone);
        }

        public AdviseHistoryDomainBuilder reply(String reply) {
            domain.reply = reply;
            return this;
        }

        public AdviseHistoryDomainBuilder setReply(String reply) {
            return reply(reply);
        }

        public AdviseHistoryDomainBuilder unread(boolean unread) {
            domain.unread = unread;
            return this;
        }

        public AdviseHistoryDomainBuilder adviseType(String adviseType) {
            domain.adviseType = adviseType;
            return this;
        }

        public AdviseHistoryDomainBuilder replies(List replies) {
            domain.replies = replies;
            return this;
        }

        /**
         * Returns the instance as filled so far, without checks.
         */
        public AdviseHistoryDomain build() {
            return domain;
        }
    }
}
