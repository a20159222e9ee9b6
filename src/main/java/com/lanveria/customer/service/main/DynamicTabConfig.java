/*
 * Converts between an integer bit mask and five tab flags: appeal, report, advise, bot and chat,
 * with bit values 1, 2, 4, 8 and 16 in that order. loadTabs reads the stored mask into tabValues,
 * updateTabs decodes it into the flags, and getTabValues encodes the flags back into the same mask
 * as a decimal string. All flags and the mask are static, so every instance reads the same shared
 * values and constructing any instance overwrites them.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.util.Log;

import com.lanveria.customer.service.utils.ConfigPrefs;

import org.json.JSONObject;

public class DynamicTabConfig{
    private static boolean appeal;

    private static boolean report;

    private static boolean advise;

    private static boolean bot;

    private static boolean chat;

    /**
     * Raw mask last set by loadTabs; until then it is zero, which decodes to every tab off.
     */
    private static int tabValues;

    private DynamicTabConfig(boolean appeal, boolean report, boolean advise, boolean bot, boolean chat) {
        this.appeal = appeal;
        this.report = report;
        this.advise = advise;
        this.bot = bot;
        this.chat = chat;
    }

    private DynamicTabConfig(Builder b) {
        this.appeal = b.appeal;
        this.report = b.report;
        this.advise = b.advise;
        this.bot = b.bot;
        this.chat = b.chat;
    }

    /**
     * Example: tabValues 13 (8+4+1) sets appeal, advise and bot and clears report and chat. With b
     * true a new instance is returned, and its constructor stores the same flags in the shared
     * fields; with b false the shared fields are set directly and null is returned, so both paths
     * leave identical shared state.
     */
    public static DynamicTabConfig updateTabs(boolean b){
        boolean isAppear = false;
        boolean isInform = false;
        boolean isAdvise = false;
        boolean isBot = false;
        boolean isChat = false;

        if ((tabValues & 1)==1){
            isAppear = true;
        }
        if ((tabValues & 2) == 2){
            isInform = true;
        }
        if ((tabValues & 4) == 4){
            isAdvise = true;
        }
        if ((tabValues & 8) == 8){
            isBot = true;
        }
        if ((tabValues & 16) == 16){
            isChat = true;
        }
        Log.d("DynamicInfoConfig", "setDynamicTabsShow: tabValues: " + tabValues + ",isAppear: " + isAppear + ",isInform: " + isInform
                + ",isAdvise: " + isAdvise + ",isBot: " + isBot + ",isChat: " + isChat);

        if (b){
            return new DynamicTabConfig(isAppear, isInform, isAdvise, isBot, isChat);
        }
        appeal = isAppear;
        report = isInform;
        advise = isAdvise;
        bot = isBot;
        chat = isChat;
       return null;
    }

    /**
     * Returns false and leaves tabValues unchanged when the stored value is the empty string; a
     * non-numeric stored value makes Integer.valueOf throw NumberFormatException.
     */
    public static boolean loadTabs(Context context){
        String v = ConfigPrefs.getDynamicTabsHistory(context);
        if (!"".equals(v)){
            tabValues = Integer.valueOf(v);
            return true;
        }
        return false;
    }

    private int adviseBit(){
        return isAdvise() ? 1<<2 : 0;
    }

    private int appealBit(){
        return isAppeal() ? 1 : 0;
    }

    private int botBit(){
        return isBot() ? 1<<3 : 0;
    }

    private int chatBit(){
        return isChat() ? 1<<4 : 0;
    }

    private int reportBit(){
        return isReport() ? 1<<1 : 0;
    }

    private int computeTabValues(){
        // Addition acts as bitwise OR because each flag owns a distinct bit; all five flags true
        // gives 31, and the result reverses what updateTabs decodes.
        int result = appealBit() + reportBit() + adviseBit() + botBit() + chatBit();
        return result;
    }

    public String getTabValues(){
        return String.valueOf(computeTabValues());
    }

    public boolean isAppeal() {
        return appeal;
    }

    public boolean isBot() {
        return bot;
    }

    public boolean isChat() {
        return chat;
    }

    public boolean isAdvise() {
        return advise;
    }

    public boolean isReport() {
        return report;
    }

    @Override
    public String toString() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("appeal",isAppeal());
            object.put("report",isReport());
            object.put("advise",isAdvise());
            object.put("bot",isBot());
            object.put("chat",isChat());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Starts with every tab enabled. Each setter takes an int and treats only exactly 1 as true,
     * so 0, 2 or -1 all disable that tab.
     */
    public static class Builder {
        private boolean appeal = true;

        private boolean report = true;

        private boolean advise = true;

        private boolean bot = true;

        private boolean chat = true;

        public Builder(){}

        public Builder setAppeal(int appeal) {
            this.appeal = appeal == 1;
            return this;
        }

        public Builder setReport(int report) {
            this.report = report == 1;
            return this;
        }

        public Builder setAdvise(int advise) {
            this.advise = advise == 1;
            return this;
        }

        public Builder setBot(int bot) {
            this.bot = bot == 1;
            return this;
        }

        public Builder setChat(int chat) {
            this.chat = chat == 1;
            return this;
        }

        /**
         * Building writes these flags into the shared static fields, replacing whatever updateTabs
         * last decoded.
         */
        public DynamicTabConfig build() {
            return new DynamicTabConfig(this);
        }
    }
}
