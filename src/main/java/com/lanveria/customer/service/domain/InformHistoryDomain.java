/*
 * Read-only record of one past report entry, built only through the nested builder. The builder
 * writes into the private fields of one instance and returns that instance from build. The getters
 * serve the history list. gid, clientId and siteId come only from the builder constructor and can
 * only be seen in toString.
 */
package com.lanveria.customer.service.domain;

/**
 * One report of the history list.
 */
public class InformHistoryDomain {
    private String gid;
    private String clientId;
    private String siteId;
    private int id;
    private String mid;
    /**
     * Stores the type as label text, not as a numeric code.
     */
    private String typeName;
    private String content;
    private String pictures;
    /**
     * The clock is stored exactly as given; no unit conversion happens here.
     */
    private long clock;
    private String reply;
    private boolean unread;

    public int getId() {
        return id;
    }

    public String getMid() {
        return mid;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getContent() {
        return content;
    }

    public String getPictures() {
        return pictures;
    }

    public long getClock() {
        return clock;
    }

    public String getReply() {
        return reply;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * Prints typeName under the name type and includes every field.
     */
    @Override
    public String toString() {
        return "InformHistoryDomain{gid=" + gid + ", clientId=" + clientId + ", siteId=" + siteId + ", id=" + id
                + ", mid=" + mid + ", type=" + typeName + ", content=" + content + ", pictures=" + pictures
                + ", clock=" + clock + ", reply=" + reply + ", unread=" + unread + "}";
    }

    /**
     * Each short-named method sets one field and returns the builder. The set-prefixed methods,
     * named like the InformData getters, forward to them, so either spelling has the same effect.
     * Fields that are never set keep Java defaults: null strings, 0 for id and clock, and false
     * for unread.
     */
    public static class InformHistoryDomainBuilder {
        /**
         * One instance per builder: a second build returns the same object, and later setter calls
         * still change it.
         */
        private final InformHistoryDomain domain = new InformHistoryDomain();

        public InformHistoryDomainBuilder(String gid, String clientId, String siteId) {
            domain.gid = gid;
            domain.clientId = clientId;
            domain.siteId = siteId;
        }

        public InformHistoryDomainBuilder id(int id) {
            domain.id = id;
            return this;
        }

        public InformHistoryDomainBuilder setId(int id) {
            return id(id);
        }

        public InformHistoryDomainBuilder mid(String mid) {
            domain.mid = mid;
            return this;
        }

        public InformHistoryDomainBuilder setReportMid(String mid) {
            return mid(mid);
        }

        public InformHistoryDomainBuilder type(String typeName) {
            domain.typeName = typeName;
            return this;
        }

        public InformHistoryDomainBuilder setReportType(String typeName) {
            return type(typeName);
        }

        public InformHistoryDomainBuilder content(String content) {
            domain.content = content;
            return this;
        }

        public InformHistoryDomainBuilder setReportContent(String content) {
            return content(content);
        }

        public InformHistoryDomainBuilder pictures(String pictures) {
            domain.pictures = pictures;
            return this;
        }

        public InformHistoryDomainBuilder setReportPics(String pictures) {
            return pictures(pictures);
        }

        public InformHistoryDomainBuilder clock(long clock) {
            domain.clock = clock;
            return this;
        }

        public InformHistoryDomainBuilder setClock(long clock) {
            return clock(clock);
        }

        public InformHistoryDomainBuilder reply(String reply) {
            domain.reply = reply;
            return this;
        }

        public InformHistoryDomainBuilder setReply(String reply) {
            return reply(reply);
        }

        /**
         * unread has no set-prefixed alias.
         */
        public InformHistoryDomainBuilder unread(boolean unread) {
            domain.unread = unread;
            return this;
        }

        /**
         * Returns the instance as filled so far, with no checks.
         */
        public InformHistoryDomain build() {
            return domain;
        }
    }
}
