package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.inform.InformType;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.MessageAdapter;
import com.lanveria.customer.service.model.AdditionCommentDomain;
import com.lanveria.customer.service.domain.AdviseDomain;
import com.lanveria.customer.service.domain.AdviseHistoryDomain;
import com.lanveria.customer.service.model.ChatMessageDomain;
import com.lanveria.customer.service.model.ComplainRecord;
import com.lanveria.customer.service.model.ConnectionInfo;
import com.lanveria.customer.service.domain.InformData;
import com.lanveria.customer.service.domain.InformHistoryDomain;
import com.lanveria.customer.service.model.RatingDomain;
import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.FileCallBack;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.okhttp.request.RequestCall;
import com.google.protobuf.GeneratedMessage;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协助发起和提交文件的类
 */

public class IMFileUploadHelper {
    /**
     * Shared by every helper instance, not kept per message. 0 means a failed voice upload may
     * still be retried once. UploadCallback.onError raises it to 1 when it retries, and a success
     * or a final failure puts it back to 0.
     */
    private static int voiceRetryCount = 0;//语音上传失败重传次数
    private    Activity activity;
    /**
     * Singleton obtained for the Activity. Its config supplies the gid, site id, client id,
     * session id and token used by most requests built here.
     */
    protected ConversationManager          chatManager;
    /**
     * Stays null unless the Activity given to the constructor is a BaseActivity. Upload progress,
     * publishMessage, createPublishMessage, downloads and history display all dereference it, so
     * those paths need a BaseActivity host.
     */
    private   MessageAdapter               chatAdapter;

    /**
     * Binds the helper to one Activity, which is used for toasts, preferences, the UI thread and
     * the casts to BaseActivity or VipChatActivity.
     */
    public IMFileUploadHelper(Activity ac){
        activity = ac;
        chatManager = ConversationManager.getInstance(ac);
        if(activity instanceof BaseActivity){
            chatAdapter = ((BaseActivity)activity).getMessageAdapter();
        }
    }
    /**
     * Per-upload callback that carries one chat row through its lifecycle. Progress marks the row
     * INPROGRESS, and success turns the server's file name into a remote URL and builds the
     * payload. Failure either retries a voice upload once or marks the row FAIL, and onAfter
     * removes a temporary compressed image. message is null when the upload came from
     * uploadFileWithoutMessage, and onBefore then creates the row.
     */
    private  class UploadCallback extends StringCallback{

        /**
         * Server-side name taken from the response's "file" field. It is cleared again when the
         * response body is not JSON.
         */
        private String remoteFileName = "";
        private MqttMessage message;
        private MqttMessage.Type type;
        private String localPath;
        /**
         * Path of the file actually sent. It equals localPath when no separate compressed copy was
         * made, and onAfter relies on that to keep the original.
         */
        private String compressedPath;


        /**
         * message may be null here; see onBefore for how the row is then created.
         */
        public UploadCallback(MqttMessage message, String localPath, String compressedPath, MqttMessage.Type type){
            this.message = message;
            this.type = type;
            this.localPath = localPath;
            this.compressedPath = compressedPath;
        }
        /**
         * Success needs both code 0 and a non-empty "file". For example, {"code":0,"file":"x.jpg"}
         * gives remoteUrl FILE_UPLOAD_HOST + "x.jpg". Every other outcome, including a body that
         * is not JSON, goes to onError(null, null). With a null exception the voice retry branch
         * is skipped, so the row goes straight to FAIL.
         */
        @Override
        public void onResponse(String response) {
            Log.e("IMFileUploadHelper", "FileUploadCallback onResponse:" + response);
            JSONObject obj;
            try {
                obj = new JSONObject(response);
                int errorcode = obj.optInt("code",-1);
                if(0 == errorcode){

                    remoteFileName = obj.optString("file");
                    Log.d("IMFileUploadHelper", "FileUploadCallback onResponse desc:" + obj.optString("desc"));
                    if (!TextUtils.isEmpty(remoteFileName)) {
                        message.setUploadUrl(Constant.FILE_UPLOAD_HOST + remoteFileName);
                        JSONObject uriMsg = new JSONObject();
                        //直接用文件来播放
                        uriMsg.put("localUri", message.getSourceUri().toString());
                        //替换为远程目标文件
                        uriMsg.put("remoteUrl", Constant.FILE_UPLOAD_HOST + remoteFileName);
                        // voiceLength is written for every type; for an image it carries whatever
                        // value the message already holds.
                        uriMsg.put("voiceLength",message.getVoiceLength());
                        publishMessage(message, uriMsg.toString());
                        // The counter is cleared only once a usable file name has arrived, so a
                        // later voice failure again gets its single retry.
                        voiceRetryCount = 0;
                    }else{
                        Log.e("IMFileUploadHelper", "FileUploadCallback filename is empty:");
                        onError(null,null);
                    }
                }else {
                    Log.e("IMFileUploadHelper", "FileUploadCallback return code :" + errorcode);
                    onError(null,null);
                }
            } catch (JSONException e) {
                remoteFileName = "";
                e.printStackTrace();
                onError(null, null);
            }
        }

        /**
         * progress is multiplied by 100 and truncated to int before it is stored, so 0.427 becomes
         * 42. Each update redraws the whole list.
         */
        @Override
        public void inProgress(float progress) {
            message.setStatus(MqttMessage.Status.INPROGRESS);
            message.setCurUploadLenght((int)(progress * 100));
            chatAdapter.notifyDataSetChanged();
        }

        /**
         * Runs after both success and failure. For images it deletes the compressed copy at
         * compressedPath, when one was sent instead of the original.
         */
        @Override
        public void onAfter() {
            Log.d("IMFileUploadHelper","FileUploadCallback onAfter, fileCompPath = " + compressedPath);
            // Only images can have a separate compressed copy. Voice files are sent as they are,
            // so nothing is deleted for them.
            if(type.equals(MqttMessage.Type.IMAGE)) {
                File comp = new File(compressedPath);
                // When compression failed, uploadFileInternal sent the original, which makes both
                // paths equal; the equality check keeps that original on disk.
                if (comp.exists() && !compressedPath.equals(localPath)) {
                    comp.delete();
                    Log.d("IMFileUploadHelper", "delete compressed image.");
                }
            }
        }

        /**
         * Creates the chat row only for uploads started without one. The row is built inside
         * runOnUiThread with localPath as content, so createPublishMessage sets the row's source
         * URI from that local file.
         */
        @Override
        public void onBefore(Request request) {
            if(message == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        message = createPublishMessage(localPath, MqttMessage.Status.INPROGRESS, type);
                    }
                });
            }
        }

        /**
         * A first voice failure with a real exception removes the failed row and restarts the
         * upload through uploadFileWithoutMessage, whose onBefore adds a fresh row. Trace: the
         * counter is 0, a network error arrives, the counter becomes 1 and the upload restarts. If
         * that also fails, the else branch resets the counter to 0 and marks the new row FAIL.
         * Failures reported from onResponse pass a null exception and always end in FAIL.
         */
        @Override
        public void onError(Call call, Exception e) {
            Log.e("IMFileUploadHelper", "FileUploadCallback onError:"+e);
            //语音上传失败重试1次
                if (e != null && type == MqttMessage.Type.VOICE && voiceRetryCount == 0) {
                    voiceRetryCount++;
                    chatAdapter.removeMessage(message);
                    chatAdapter.notifyDataSetChanged();
                    // The restart passes the original local path rather than the sent path; for
                    // voice the two are the same file.
                    uploadFileWithoutMessage(new File(localPath), type);
                } else {
                    voiceRetryCount = 0;
                    message.setStatus(MqttMessage.Status.FAIL);
                    chatAdapter.notifyDataSetChanged();
                }
            }
    }
    /**
     * Builds one connection entry, appends it to the "conn_log" array kept in ConfigPrefs, and
     * saves the combined JSON back before posting it. The built-in callback clears the saved
     * history on code 0, so entries pile up across calls until one upload succeeds. Example: after
     * two failed submits, a third posts an array of three entries. With a caller callback,
     * clearing the history is left to the caller.
     */
    public void submitStatisticsInfo(ConnectionInfo info, StringCallback userCallback){

       JSONObject oldObjs = null;
       JSONObject objs = null;
       JSONArray array = null;
       // Set only when the saved history already held a conn_log array. It lets a stored backlog
       // still be sent when building the current entry failed.
       boolean zKey = false;
        /**
         * 构造当前connection entry
         */
        try {
            objs = new JSONObject();
            // Seconds, truncated by integer division: 5999 ms gives 5.
            objs.put("clock",System.currentTimeMillis()/1000);
            objs.put("gid",chatManager.getConfig().getGid());
            objs.put("sid",chatManager.getConfig().getSiteId());
            objs.put("mid",chatManager.getConfig().getClientId());
            objs.put("connectivity", NetworkUtils.getNetworkType(activity));
            objs.put("ip",NetworkUtils.getIpAddress());
            objs.put("deviceType","Android");
            objs.put("deviceDetail",DeviceUtils.getDeviceBrand() + " " + DeviceUtils.getDeviceModel());
            objs.put("osVersion",DeviceUtils.getOsVersion());
            objs.put("sdkVersion",chatManager.getLanveriaSdkVersion());
            objs.put("success",chatManager.isPaused()?1:0);
            objs.put("retries",chatManager.getSequence());
            objs.put("exceptionInfo",chatManager.getLastError());
        }catch (Exception e){
            Log.d("IMFileUploadHelper", "------submitStatisticsInfo create current Conn Entiry error:"+e.getMessage());
            // A failed build drops only the current entry; the saved history can still be sent.
            objs = null;
        }
        /**
         * 从缓存构建历史记录 JSONObject
         */
        String  statisticHistory = ConfigPrefs.getConnectStatisticalHistory(activity);
        Log.d("IMFileUploadHelper","------submitStatisticsInfo statisticHistory:"+statisticHistory);
        try{
            if(!TextUtils.isEmpty(statisticHistory)){
                //obtain history if have
                oldObjs = new JSONObject(statisticHistory);
                // getJSONArray throws when the key is missing or is not an array. Such saved
                // history lands in the catch, is replaced by an empty object and array, and is
                // overwritten by the next save.
                array = oldObjs.getJSONArray("conn_log");
                if(array != null){
                    zKey = true;
                }else{
                    array = new JSONArray();
                }
            }else{
                oldObjs = new JSONObject();
                array = new JSONArray();
            }

        }catch (Exception e){
            Log.d("IMFileUploadHelper", "------submitStatisticsInfo obtain history record error:" + e.getMessage());
            oldObjs = new JSONObject();
            array = new JSONArray();
        }

        /**
         * 如果当前无历史记录也无connection entry 则不上报
          */
        if(objs == null && !zKey){
            // Nothing is saved or posted in this case, so the preferences stay exactly as they
            // were.
            Log.d("IMFileUploadHelper","------submitStatisticsInfo excetpion sence,no history and current ocure excetption");
            return;
        }
        /**
         * 合并总Entity
         */
        if(objs != null){
            //非异常条件组装成jsonobject
            array.put(objs);
       }
        // The current entry, when built, is already in the array; the combined object is both what
        // gets saved and what gets posted.
        try {
            oldObjs.put("conn_log",array);
            String configString = oldObjs.toString();


            //上传
            StringCallback callback;
            if (userCallback != null) {
                callback = userCallback;
            } else {
                callback = new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("IMFileUploadHelper", "submitStatisticsInfo onResponse:" + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            int errorcode = obj.optInt("code", -1);
                            Log.d("IMFileUploadHelper", "submitStatisticsInfo onResponse desc:" + obj.optString("desc"));
                            if (0 == errorcode) {
                                Log.d("IMFileUploadHelper", "submitStatisticsInfo success");
                                ConfigPrefs.clearStatisticalHistory(activity);//删除缓存历史纪录
                            }else{
                                Log.d("IMFileUploadHelper", "submitStatisticsInfo failed");
                            }

                        } catch (Exception e) {
                            Log.d("IMFileUploadHelper", "submitStatisticsInfo onResponse exception:"+e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d("IMFileUploadHelper", "submitStatisticsInfo onError:" + e);
                    }
                };
            }
            /**
             * 缓存当前配置好的contentString
             */
            Log.d("IMFileUploadHelper","submitStatisticsInfo ready json:"+configString);
            // Saving before the request means a post that fails or gets no answer keeps this entry
            // for the next call.
            ConfigPrefs.setConnectStatisticalHistory(activity, configString);
            OkHttpUtils.postString()
                    .url(Constant.HTTP_SUBMIT_STATISTICAL_MESSAGE_URI)
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(configString)
                    .build()
                    .execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts a follow-up reply to an existing comment. The comment id goes into the path and the
     * token into the query string. The body carries the reply text, the advise id and from_client
     * 1. The built-in callback only logs the result. record must be non-null, because it is
     * dereferenced for the log and for both ids.
     */
    public void submitAdditionalComment(AdditionCommentDomain record, String feedback, StringCallback userCallback){
        Log.d("IMFileUploadHelper", "submitUserCommentRating ready IMUserCommentAdditionDomain:" + record.toString()+",feedback: "+feedback);
        int additionalCommentId = record.getAdditionalCommentId();
        int adviceId = record.getAdviseId();
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("reply",feedback);
            jsonObj.put("advise_id", adviceId);
            jsonObj.put("from_client", 1);


            //上传
            StringCallback callback;
            if (userCallback != null) {
                callback = userCallback;
            } else {
                callback = new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("IMFileUploadHelper", "submitAdditionalComment onResponse:"+response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            int errorcode = obj.optInt("code",-1);
                            Log.d("IMFileUploadHelper", "submitAdditionalComment onResponse desc:" + obj.optString("desc"));
                            if (0 == errorcode) {
                                Log.d("IMFileUploadHelper", "submitAdditionalComment success");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d("IMFileUploadHelper", "submitAdditionalComment onError:"+e);
                    }
                } ;
            }
            // Example: comment id 12 gives HTTP_SUBMIT_ADDITION_COMMENT_URI + "/12?token=" +
            // token, with the token appended as plain text.
            String reportUri = Constant.HTTP_SUBMIT_ADDITION_COMMENT_URI+"/"+additionalCommentId+"?token="+chatManager.getConfig().getToken();
            OkHttpUtils.postString()
                    .url(reportUri)
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(jsonObj.toString())
                    .build()
                    .execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Requests dynamic info keyed by fid "gid/siteId/clientId", for example "1/13/abc". Over HTTPS
     * a token is needed: a cached Constant.token is sent directly. Otherwise an auth POST runs,
     * and fetchTokenAndGetDynamicInfo caches the token and then sends the same GET. Without HTTPS
     * the GET goes out with no token.
     */
    public static void getDynamicInfo(String gid,String siteId,String clientId, StringCallback callback){
        Log.d("IMFileUploadHelper","getDynamicInfo, gid: "+gid+";site_id: "+siteId+";station_id: "+clientId);
        StringBuilder fid = new StringBuilder();
        fid.append(gid);
        fid.append("/");
        fid.append(siteId);
        fid.append("/");
        fid.append(clientId);

        if (Constant.isHttps) {
            if (hasToken()) {
                OkHttpUtils.get()
                        .url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
                        .addParams("fid", fid.toString())
                        .addParams("token", Constant.token)
                        .build()
                        .execute(callback);
            } else {
                // If this token request fails, the error is passed to the caller's callback.
                OkHttpUtils.post()
                        .url(Constant.HTTPS_AUTH_URL)
                        .addParams("gid", gid)
                        .addParams("site_id", siteId)
                        .addParams("station_id", clientId)
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                // fid is captured as the StringBuilder itself and is read again
                                // only after the auth reply arrives.
                                fetchTokenAndGetDynamicInfo(response, fid, callback);
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                Log.e("IMFileUploadHelper", "getDynamicInfo, getToken onError");
                                if (callback != null) {
                                    callback.onError(call, e);
                                }
                            }
                        });

            }
        } else {
            OkHttpUtils.get()
                    .url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
                    .addParams("fid", fid.toString())
                    .build()
                    .execute(callback);

        }
    }

    /**
     * Uses the same fid and endpoint as getDynamicInfo, but sends the given token directly,
     * ignores Constant.isHttps and leaves the cached Constant.token untouched.
     */
    public static void getDynamicInfoWithToken(String gid,String siteId,String clientId,String token,StringCallback callback){
        Log.d("IMFileUploadHelper", "gid: " + gid + ";site_id: " + siteId + ";station_id: " + clientId);
        StringBuilder fid = new StringBuilder();
        fid.append(gid);
        fid.append("/");
        fid.append(siteId);
        fid.append("/");
        fid.append(clientId);

        OkHttpUtils.get()
                .url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
                .addParams("fid", fid.toString())
                .addParams("token", token)
                .build()
                .execute(callback);
    }
    /**
     * Arguments are mapped by position, not by name: gid2 goes to gid, gid to sid, serverNode to
     * cid and lang to role. gid2, gid and lang are parsed as integers. A non-numeric value throws
     * inside the try and is dropped by the empty catch. visible picks serverNode "HK" or an empty
     * string. The built JSON is only logged, and both callbacks are empty, so the reply is
     * discarded.
     */
    public static void sendTestH5Login(String gid2,String gid,String serverNode,String lang,boolean visible,String nickName,String avatarUrl){

        JSONObject sJsonObject = new JSONObject();
        try {
            sJsonObject.put("gid",Integer.valueOf(gid2));
            sJsonObject.put("sid",Integer.valueOf(gid));
            sJsonObject.put("cid",serverNode);
            sJsonObject.put("role",Integer.valueOf(lang));
            if(visible){
                sJsonObject.put("serverNode", "HK");
            }else {
                sJsonObject.put("serverNode", "");
            }
            sJsonObject.put("showBack", true);
            sJsonObject.put("lang", "zh-cn");
            JSONObject clientObject = new JSONObject();
            clientObject.put("nickName",nickName);
            clientObject.put("avatarUri",avatarUrl);
            sJsonObject.put("clientInfo", clientObject);
            Log.d("GodSDK", "jsonObject: " + sJsonObject.toString());

        }catch (Exception e){}
        // The request URL is built from a fixed params literal plus fixed sign and t values. None
        // of the method's arguments and none of the JSON built above reach it.
        String  url = Constant.HTTP_URL_TEST_H5_LOGIN+"&params="+ URLEncoder.encode("{\"gid\":1,\"sid\":13,\"cid\":\"11211\",\"role\":2,\"clientInfo\":{\"nickname\":\"demo_user\"}}")+"&sign=0a9d393873a08c005e0bcdb6c6270be5&t=1608607386";
        Log.d("GodSDK","url: "+url);
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {

            }
        });
    }
    /**
     * Requests the offline message count for fid "gid/siteId/clientId". With no caller callback,
     * the count is read from "num" (0 when absent) and only logged.
     */
    public static void getOfflineMsgNum(String gid,String siteId,String clientId,StringCallback callback){

        StringBuilder fid = new StringBuilder();
        fid.append(gid);
        fid.append("/");
        fid.append(siteId);
        fid.append("/");
        fid.append(clientId);
        StringCallback userCallback = null;
        // A caller callback replaces the built-in one entirely, so the caller must parse "num"
        // itself.
        if (callback != null){
            userCallback = callback;
        }else {
            userCallback = new StringCallback() {

                @Override
                public void onError(Call call, Exception e) {
                    Log.d("IMFileUploadHelper", "getOfflineMsgNum onError:" + e);
                }

                @Override
                public void onResponse(String response) {
                    Log.d("IMFileUploadHelper", "getOfflineMsgNum onResponse:" + response);
                    JSONObject obj;
                    try {
                        obj = new JSONObject(response);
                        int errorcode = obj.optInt("code",-1);
                        Log.d("IMFileUploadHelper", "getOfflineMsgNum onResponse desc:" + obj.optString("desc"));
                        if (0 == errorcode) {
                            int offlineMsgNum = obj.optInt("num",0);
                            Log.d("IMFileUploadHelper", "getOfflineMsgNum onResponse offlineMsgNum:" + offlineMsgNum);
                         }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            };
        }

        OkHttpUtils.get()
                .url(Constant.HTTP_OBTAIN_OFFLINE_MESSAGES)
                .addParams("fid",fid.toString())
                .build()
                .execute(userCallback);

    }

    /**
     * A non-empty token is cached in Constant.token, so later hasToken() calls skip the auth round
     * trip. The dynamic-info request is then sent. An empty or missing token, or a body that is
     * not JSON, is passed to callback as an error.
     */
    private static void fetchTokenAndGetDynamicInfo(String response, StringBuilder fid, StringCallback callback) {
        Log.d("IMFileUploadHelper", "getSecretToken onResponse");
        JSONObject obj;
        try {
            obj = new JSONObject(response);
            String token = obj.optString("token", "");
            Log.d("IMFileUploadHelper", "getSecretToken onResponse token length:" + token.length());
            if (!"".equals(token)) {
                Log.d("IMFileUploadHelper", "getSecretToken success");
                Constant.token = token;

                Constant.setSecurityAccessToken(token);

                OkHttpUtils.get()
                        .url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
                        .addParams("fid", fid.toString())
                        .addParams("token", Constant.token)
                        .build()
                        .execute(callback);
            } else {
                Log.d("IMFileUploadHelper", "getSecretToken failed");
                if (callback != null) {
                    callback.onError(null, new IllegalStateException("no token"));
                }
            }
        } catch (Exception e) {
            Log.d("IMFileUploadHelper", "getSecretToken onResponse exception:" + e.getMessage());
            if (callback != null) {
                callback.onError(null, e);
            }
        }
    }

    /**
     * Sends the raw auth request with form fields gid, site_id and station_id. Unlike
     * getDynamicInfo, it neither parses the reply nor caches a token; both are left to callback.
     */
    public static void requestAuthToken(String gid,String siteId,String clientId,StringCallback callback){
        Log.d("IMFileUploadHelper","gid: "+gid+";siteId: "+siteId+";stationId: "+clientId);
        OkHttpUtils.post()
                .url(Constant.HTTPS_AUTH_URL)
                .addParams("gid",gid)
                .addParams("site_id", siteId)
                .addParams("station_id", clientId)
                .build().execute(callback);
    }

    //检查当前token是否已经缓存了
    public static boolean hasToken() {
        // Null and the empty string both count as no cached token.
        return !TextUtils.isEmpty(Constant.token);
    }
    /**
     * Appends gid, sid and cid to the base URL by plain string concatenation, and forwards both
     * outcomes to callback. With a null callback the request still goes out and its result is
     * ignored.
     */
    public static void getUnreadMessageNum(String gid,String sid,String cid,StringCallback callback){
        String url = Constant.HTTP_URL_TEST_CHECK_UNREAD_MESSAGE_NUM+"&gid="+gid+"&sid="+sid+"&cid="+cid;
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                if (callback != null) {
                    callback.onError(call, e);
                }
            }

            @Override
            public void onResponse(String response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

    /**
     * Fills an existing row with its wire form: a protobuf ChatMessage carrying the shared header,
     * the session id, the type's numeric value as a decimal string and jsonMsg as the body. One
     * current-time reading serves as both seqId and msgTime, so the two always match for a
     * message. The status is reset to CREATE, the direction to SEND, the sender to the handle key,
     * and the list is redrawn.
     */
    public MqttMessage publishMessage(MqttMessage msg,String jsonMsg){
        Log.d("IMFileUploadHelper","publish message: "+jsonMsg+";adapter="+chatAdapter);
        BoyimProto.Header header = chatManager.getHeader();
        long datetime = System.currentTimeMillis();
        // The type goes out as text; a type value of 3 would become "3".
        GeneratedMessage message = BoyimProto.ChatMessage.newBuilder()
                .setHeader(header)
                .setSeqId(datetime)
                .setType("" + msg.getType().getValue())
                .setMsg(jsonMsg)
                .setSessionId(chatManager.getConfig().getSessionId())//设置会话ID
                .build();

        msg.setStatus(MqttMessage.Status.CREATE);
        msg.setPayload(message.toByteArray());
        msg.setMsgTime(datetime);
        msg.direct = MqttMessage.Direct.SEND;
        msg.setFrom(chatManager.getHandleKey());
        chatAdapter.notifyDataSetChanged();
        return msg;
    }
    /**
     * Creates a new outgoing row and adds it to the adapter. jsonMsg is a file path for IMAGE and
     * VOICE, and becomes the source URI. For TXT and any other type it is the text body. The row
     * gets the given status, the current time and SEND direction, but no payload yet;
     * publishMessage adds that later.
     */
    public MqttMessage createPublishMessage(String jsonMsg,MqttMessage.Status status,MqttMessage.Type type){
        Log.d("IMFileUploadHelper","createPublishMessage publish message: "+jsonMsg);
        MqttMessage msg = new MqttMessage();
        switch (type){
            case IMAGE:
                msg.setSourceUri(Uri.fromFile(new File(jsonMsg)));
                break;
            case VOICE:
                msg.setSourceUri(Uri.fromFile(new File(jsonMsg)));
                // VOICE rows read the recorded length from the host Activity, so they can only be
                // created when that Activity is a VipChatActivity; any other host throws
                // ClassCastException here.
                msg.setVoiceLength(((VipChatActivity)activity).getRecordVoiceLength());
                break;
            case TXT:
                msg.setTextMessageBody(jsonMsg);
                break;
            default:
                msg.setType(MqttMessage.Type.TXT);
                msg.setTextMessageBody(jsonMsg);
                break;
        }
        msg.setType(type);
        msg.setStatus(status);
        msg.setMsgTime(System.currentTimeMillis());
        msg.direct = MqttMessage.Direct.SEND;
        // Each call adds a row, so two calls for one file show two rows.
        chatAdapter.addMessage(msg);
        chatAdapter.notifyDataSetChanged();
        return msg;
    }
    /**
     * Loads one page of the user's advice history, selected by start and limit. The built-in
     * callback hands the "data" array to parseAdviseList, whose AdviseHistoryDomain objects are
     * only logged. A caller who needs the data must pass its own callback.
     */
    public void obtainUserAdviceHistory(int start,int limit,StringCallback userCallback){
        Log.d("IMFileUploadHelper","obtainUserAdviceHistroy ready config:"+chatManager.getConfig());
        //上传
        StringCallback callback;
        if (userCallback != null) {
            callback = userCallback;
        } else {
            callback = new StringCallback() {
                @Override
                public void onResponse(String response) {
                    Log.d("IMFileUploadHelper", "obtainUserAdviceHistroy onResponse:" + response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        int errorcode = obj.optInt("code",-1);
                        Log.d("IMFileUploadHelper", "obtainUserAdviceHistroy onResponse desc:" + obj.optString("desc"));
                        if (0 == errorcode) {
                            JSONArray advisesArray = obj.optJSONArray("data");
                            Log.d("IMFileUploadHelper", "obtainUserAdviceHistroy success data="+advisesArray);
                            parseAdviseList(advisesArray);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(Call call, Exception e) {
                    Log.d("IMFileUploadHelper", "obtainUserAdviceHistroy onError:"+e);
                }
            } ;
        }
        OkHttpUtils.get()
                .url(Constant.HTTP_SUBMIT_ADVISE_HISTORY_URI)
                .addParams("gid", chatManager.getConfig().getGid())
                .addParams("site_id", chatManager.getConfig().getSiteId())
                .addParams("client_id", chatManager.getConfig().getClientId())
                .addParams("start", ""+start)
                .addParams("limit", ""+limit)
                .addParams("token", chatManager.getConfig().getToken())
                .build()
                .execute(callback);
    }

    /**
     * A null or empty array returns without work. Each entry is parsed in its own try: for a
     * non-object entry optJSONObject gives null, the following optString throws, and the loop
     * moves on to the next entry.
     */
    private void parseAdviseList(JSONArray advisesArray) {
        if(advisesArray == null ){
            return ;
        }
        int size = advisesArray.length();
        if(size > 0){
            for(int i=0;i < size; i++){
                try{
                    JSONObject obj = advisesArray.optJSONObject(i);
                    String gid = obj.optString("gid");
                    String client_id = obj.optString("client_id");
                    String site_id = obj.optString("site_id");

                    int id = obj.optInt("id");
                    String content = obj.optString("content");
                    String phone = obj.optString("phone");
                    String mail = obj.optString("mail");
                    // clock and reply_clock are read as longs and default to 0 when absent.
                    long clock = obj.optLong("clock");
                    String reply = obj.optString("reply");
                    long reply_clock = obj.optLong("reply_clock");

                    AdviseHistoryDomain domain = new AdviseHistoryDomain
                            .AdviseHistoryDomainBuilder(gid,client_id,site_id)
                            .setId(id).setContent(content)
                            .setPhone(phone).setMail(mail)
                            .setClock(clock).setReplyClock(reply_clock)
                            .setReply(reply).build();
                    Log.d("IMFileUploadHelper","obtainUserAdviceHistroy domain="+domain);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Posts a report as JSON with the configured ids, the record's fields and generated client
     * info. userCallback goes straight to execute, with no built-in fallback. Only a JSONException
     * raised while building the body is caught.
     */
    public void submitReport(InformData record,StringCallback userCallback,Context context){

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("gid", chatManager.getConfig().getGid());
            jsonObj.put("site_id", chatManager.getConfig().getSiteId());
            jsonObj.put("client_id", chatManager.getConfig().getClientId());
            //被举报人的用户id
            jsonObj.put("report_mid",record.getReportMid());
            //举报时间
            jsonObj.put("report_data", record.getReportData());
            jsonObj.put("report_type", record.getReportType());
            //举报内容
            jsonObj.put("report_content", record.getReportContent());
            //举报截图URL
            jsonObj.put("report_pics", record.getReportPics());
            // client_info is whatever generateClientInfo returns for an empty first argument and
            // the given context.
            jsonObj.put("client_info", chatManager.generateClientInfo("",context));
            OkHttpUtils.postString()
                    .url(Constant.HTTP_SUBMIT_REPORT_URI)
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(jsonObj.toString())
                    .build()
                    .execute(userCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts an appeal with the record's fields, device_type 2 and client info. A new appeal goes
     * to the base URI. A reply (isReply true) goes to the base URI plus "/" and the record id, so
     * id 57 gives ".../57?token=...". Both forms append the token to the query string.
     */
    public void submitAppeal(ComplainRecord record, boolean isReply,StringCallback userCallback,Context context){

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("gid", chatManager.getConfig().getGid());
            jsonObj.put("site_id", chatManager.getConfig().getSiteId());
            jsonObj.put("client_id", chatManager.getConfig().getClientId());
            jsonObj.put("device_type", 2);
            jsonObj.put("lost_mid",record.getLostMid());
            jsonObj.put("lost_time", record.getLostTime());
            jsonObj.put("lost_chip",record.getLostChip());
            jsonObj.put("first_login_time", record.getFirstLoginTime());
            jsonObj.put("last_login_time", record.getLastLoginTime());
            jsonObj.put("ip",record.getIp());
            jsonObj.put("last_chip", record.getLastChip());
            jsonObj.put("bank", record.getBank());
            jsonObj.put("client_info", chatManager.generateClientInfo("", context));
                if(!isReply){
                    OkHttpUtils.postString()
                            .url(Constant.HTTP_SUBMIT_APPEAL_URI+"?token="+chatManager.getConfig().getToken())
                            .mediaType(MediaType.parse("application/json; charset=utf-8"))
                            .content(jsonObj.toString())
                            .build()
                            .execute(userCallback);
                }else{
                    OkHttpUtils.postString()
                            .url(Constant.HTTP_SUBMIT_APPEAL_URI+"/"+record.getId()+"?token="+chatManager.getConfig().getToken())
                            .mediaType(MediaType.parse("application/json; charset=utf-8"))
                            .content(jsonObj.toString())
                            .build()
                            .execute(userCallback);
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 对服务提交回评
     * @param record
     * @param userCallback
     */
    public void submitServiceRating(RatingDomain record,StringCallback userCallback){
        Log.d("IMFileUploadHelper","submitUserRating ready config:"+chatManager.getConfig());

        // Besides the three rating values, the body carries the session id and chatManager's
        // destination fid, tying the rating to the current session.
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("gid", chatManager.getConfig().getGid());
            jsonObj.put("site_id", chatManager.getConfig().getSiteId());
            jsonObj.put("client_id", chatManager.getConfig().getClientId());
            jsonObj.put("session_id",chatManager.getConfig().getSessionId());
            jsonObj.put("service_fid", chatManager.getDestFid());
            jsonObj.put("respond_rating", record.getRespondRating());
            jsonObj.put("attitude_rating", record.getAttitudeRating());
            jsonObj.put("experience_rating",record.getExperienceRating());

            //上传
            StringCallback callback ;
            if(userCallback != null){
                callback = userCallback;
            }else{
                callback = new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d("IMFileUploadHelper", "submitUserRating onError:" + e);
                    }
        
                    @Override
                    public void onResponse(String response) {
                        Log.d("IMFileUploadHelper", "submitUserRating onResponse:" + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            int errorcode = obj.optInt("code", -1);
                            Log.d("IMFileUploadHelper", "submitUserRating onResponse desc:" + obj.optString("desc"));
                            if (0 == errorcode) {
                                Log.d("IMFileUploadHelper", "submitUserRating success");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
        
                    }
                } ;
            }
            OkHttpUtils.postString()
                    .url(Constant.HTTP_SUBMIT_RATING_URI)
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(jsonObj.toString())
                    .build()
                    .execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks an advice reply as resolved and rates it with a PUT request. reply_id and advise_id
     * come from the Bundle; Bundle.getInt returns 0 for a missing key, so a Bundle without them
     * builds a path of zeros. is_resolved is always 1.
     */
    public void submitAdviseRating(int rating,Bundle record,StringCallback userCallback){
        Log.d("IMFileUploadHelper","submitUserCommentRating ready infos:"+record.toString() +",rate: "+rating);
            int replyId = record.getInt("reply_id");
            int adviseId = record.getInt("advise_id");
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("is_resolved",1);
            jsonObj.put("rating",rating);
            //上传
            StringCallback callback ;
            if(userCallback != null){
                callback = userCallback;
            }else{
                callback = new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d("IMFileUploadHelper", "submitUserRating onError:" + e);
                    }
        
                    @Override
                    public void onResponse(String response) {
                        Log.d("IMFileUploadHelper", "submitUserRating onResponse:" + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            int errorcode = obj.optInt("code", -1);
                            Log.d("IMFileUploadHelper", "submitUserRating onResponse desc:" + obj.optString("desc"));
                            if (0 == errorcode) {
                                Log.d("IMFileUploadHelper", "submitUserRating success");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
        
                    }
                } ;
            }
            // Example: advise 8 and reply 3 give HTTP_SUBMIT_COMMENT_RATING_URI + "/8/3?token=" +
            // token.
            String reportUri = Constant.HTTP_SUBMIT_COMMENT_RATING_URI+"/"+adviseId+"/"+replyId+"?token="+chatManager.getConfig().getToken();
            OkHttpUtils.put()
                    .url(reportUri)
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .requestBody(jsonObj.toString())
                    .build()
                    .execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts new advice with its content, contact fields, type, picture and client info;
     * userCallback goes straight to execute.
     */
    public void submitAdvise(AdviseDomain record,StringCallback userCallback,Context context){
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("gid", chatManager.getConfig().getGid());
            jsonObj.put("site_id", chatManager.getConfig().getSiteId());
            jsonObj.put("client_id", chatManager.getConfig().getClientId());
            jsonObj.put("content",record.getContent());
            jsonObj.put("phone", record.getPhone());
            jsonObj.put("advise_type", record.getAdviseType());
            jsonObj.put("mail",record.getMail());
            jsonObj.put("pic", record.getPic());
            jsonObj.put("client_info", chatManager.generateClientInfo("", context));

            //上传
            Log.d("IMFileUploadHelper","submitUserAdvise content:"+jsonObj.toString());
            OkHttpUtils.postString()
                    .url(Constant.HTTP_SUBMIT_ADVISE_URI)
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(jsonObj.toString())
                    .build()
                    .execute(userCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //玩家发送图片或语音信息的HTTP提交
    public synchronized void uploadFile(MqttMessage message,File file, MqttMessage.Type type){
        // Uploads for a row that already exists. Like uploadFileWithoutMessage and
        // uploadFileInternal, it is synchronized on the helper, so only one upload is prepared at
        // a time.
        uploadFileInternal(message,file,type);

    }


    /**
     * Uploads an avatar with the form fields fid, session_id and sign, where sign is the topic
     * prefix, the same value as fid. A missing file shows a toast and returns. When
     * Constant.isAbroad is set, a compressed sibling is sent if compression succeeds, otherwise
     * the original. The multipart part always carries the original file's name. The result goes
     * only to userCallback, and no chat row is involved.
     */
    public void uploadAvatarImage(File file, StringCallback userCallback) {
        Log.d("IMFileUploadHelper", "uploadAvatarImage FileUploadCallback file:" + file.getName());
        if (!file.exists()) {
            Toast.makeText(activity, "文件不存在，请修改文件路径", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> jobj = new HashMap<String, String>();
        // fid here is the topic prefix, not the "gid/siteId/clientId" string built by the static
        // methods.
        jobj.put("fid", chatManager.getTopicPrefix());
        jobj.put("session_id", chatManager.getConfig().getSessionId());
        jobj.put("sign",chatManager.getTopicPrefix());
        Log.d("IMFileUploadHelper", "uploadAvatarImage jobj=" + new JSONObject(jobj).toString());
        String url = Constant.FILE_UPLOAD_URI ;
        if (Constant.isAbroad) {

            Log.d("IMFileUploadHelper", "uploadFile file:" + file.getName());
            // Here the extension is the last dot-separated part.
            // E.g. "photo.jpg" becomes "photo_compressd.jpg".
            String[] fileds = file.getName().split("\\.");
            // The base keeps only the text before the first dot, so "a.b.jpg" gives
            // "a_compressd.jpg". A name with no dot, such as "photo", gives
            // "photo_compressd.photo".
            File fileComp = new File(file.getParent() + "/" + fileds[0] + "_compressd." + fileds[fileds.length - 1]);
            if (!ImageUtils.compressPicture(file.getAbsolutePath(), fileComp.getAbsolutePath())) {
                fileComp = file;
            }

            OkHttpUtils.post()
                    .addFile("file", file.getName(), fileComp)
                    .url(url)
                    .params(jobj)
                    .headers(null)
                    .build().execute(userCallback);
        } else {
            OkHttpUtils.post()
                    .addFile("file", file.getName(), file)
                    .url(url)
                    .params(jobj)
                    .headers(null)
                    .build().execute(userCallback);
        }
    }

    /**
     * Uploads a file that has no row yet; UploadCallback.onBefore creates one when the request
     * starts. The voice retry in UploadCallback.onError goes through this entry point.
     */
    public synchronized void uploadFileWithoutMessage(File file, MqttMessage.Type type){
        uploadFileInternal(null,file,type);

    }

    /**
     * Picks the file to send and starts a multipart POST with fid and session_id. Images are
     * compressed into a sibling file, falling back to the original when compression fails, while
     * voice files are sent unchanged. Only IMAGE and VOICE assign tempFile, so type must be one of
     * them. A missing file only shows a toast: no callback runs, and an existing row keeps its
     * status.
     */
    public synchronized void uploadFileInternal(MqttMessage message,File file, MqttMessage.Type type){
        if(!file.exists()){
            Toast.makeText(activity,"文件不存在，请修改文件路径",Toast.LENGTH_SHORT).show();
            return ;
        }

        Map<String,String> jobj = new HashMap<String,String>();
        jobj.put("fid", chatManager.getTopicPrefix());
        jobj.put("session_id",chatManager.getConfig().getSessionId());
        Log.d("IMFileUploadHelper", "uploadFile jobj=" + new JSONObject(jobj).toString()+";file="+file+";service fid="+chatManager.getDestFid());
        File tempFile = null ;
        //Bitmap图片
        if(type.equals(MqttMessage.Type.IMAGE)){
            /**
             * 压缩图片，失败则上传原图
             */
            Log.d("IMFileUploadHelper","uploadFile file:"+file.getName());
            String[] fileds = file.getName().split("\\.");
            // The compressed copy sits in the same directory: "IMG.png" becomes
            // "IMG_compressd.png".
            File fileComp = new File(file.getParent()+"/"+fileds[0]+"_compressd."+fileds[fileds.length-1]);
            if(ImageUtils.compressPicture(file.getAbsolutePath(), fileComp.getAbsolutePath())){
                tempFile = fileComp;
            }else{
                tempFile = file ;
            }
        }else if(type.equals(MqttMessage.Type.VOICE)) {
            /**
             * 语音直接上传文件本身
             */
            tempFile = file;
        }
        String url = Constant.FILE_UPLOAD_URI;
        // The part name is the sent file's name, so a compressed image is uploaded under its
        // _compressd name. The callback gets both the original path and the sent path, so onAfter
        // deletes only a separate compressed copy.
        OkHttpUtils.post()
                .addFile("file",tempFile.getName(),tempFile)
                .url(url)
                .params(jobj)
                .headers(null)
                .build().execute(new UploadCallback(message,file.getAbsolutePath(),tempFile.getAbsolutePath(),type));
    }
    /**
     * Sends the same auth POST as requestAuthToken, taking gid, site id and client id from the
     * current config instead of from arguments.
     */
    public void requestAuthWithConfig(StringCallback callback){

    String gid = chatManager.getConfig().getGid();
    String siteId = chatManager.getConfig().getSiteId();
    String clientId = chatManager.getConfig().getClientId();

    Log.d("IMFileUploadHelper", "gid: " + gid + ";site_id: " + siteId + ";station_id: " + clientId);
    OkHttpUtils.post()
            .url(Constant.HTTPS_AUTH_URL)
            .addParams("gid", gid)
            .addParams("site_id", siteId)
            .addParams("station_id", clientId)
            .build().execute(callback);
}

    /**
     * Acknowledges one received message. It builds a protobuf ChatMessageAck with the shared
     * header, the session id and this single seqId, and publishes it on the ack topic through the
     * ConversationManager singleton.
     */
    private void  sendAck(long seqId){

        GeneratedMessage message = BoyimProto.ChatMessageAck.newBuilder()
                .setHeader(chatManager.getHeader())
                .setSessionId(chatManager.getConfig().getSessionId())
                .addSeqIds(seqId).build();
        MqttMessage msg = new MqttMessage();
        msg.setPayload(message.toByteArray());
        //向服务器发送消息确认
            ConversationManager.getInstance().publish(activity, chatManager.getClientHandle(), chatManager.getAckTopic(), msg, null);
        }


    /**
     * Downloads the media of a received message into the picture or voice directory, named from
     * the uri, with fid and session_id as query parameters. Only IMAGE and VOICE messages are
     * fetched; for other types the call is built but never executed. An empty uri shows a toast
     * and requests nothing, so no ack is sent.
     */
    public void downloadFile(long seqId,String uri, MqttMessage mqttMessage) {
        Log.d("IMFileUploadHelper","downloadFile ------uri="+uri +";type="+mqttMessage);
        if (TextUtils.isEmpty(uri)) {
            Toast.makeText(activity, "uri is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("fid", chatManager.getTopicPrefix());
        params.put("session_id", chatManager.getConfig().getSessionId());
        RequestCall requestCall = OkHttpUtils.get()
                .tag("downloadFile")
                .url(uri)
                .params(params)
                .build();
        switch (mqttMessage.getType()){
            case IMAGE:
                requestCall.execute(new DownloadCallback(seqId,IMFileHelper.getPictureDir(activity).getAbsolutePath(), IMFileHelper.getFileNameByUri(uri),mqttMessage));
                break;
            case VOICE:
                requestCall.execute(new DownloadCallback(seqId,IMFileHelper.getVoiceDir(activity).getAbsolutePath(), IMFileHelper.getFileNameByUri(uri),mqttMessage));
                break;
        }
    }
    /**
     * Finishes a received media message. On success it points the message at the saved file,
     * counts frames for voice, adds the row and acknowledges seqId. Errors are only logged, so a
     * failed download adds no row and sends no ack.
     */
    protected class DownloadCallback extends FileCallBack {
        private long seqId;
        private MqttMessage message;
        public DownloadCallback(long seqId,String destFileDir, String destFileName,MqttMessage message) {
            super(destFileDir, destFileName);
            this.seqId = seqId;
            this.message = message;
            // where the file lands: the row stored before the download ends keeps it
            message.setSourceUri(Uri.fromFile(new File(destFileDir, destFileName)));
        }
        @Override
        public void onBefore(Request request) {
            super.onBefore(request);
        }
        /**
         * Progress is ignored; a received row appears only once its file is complete.
         */
        @Override
        public void inProgress(float progress, long total) {
        }
        @Override
        public void onError(Call call,Exception e) {
            Log.e("IMFileUploadHelper", "onError :" + e.getMessage());
        }
        @Override
        public void onResponse(File file) {
            Log.e("IMFileUploadHelper", "onResponse :" + file.getAbsolutePath());
            switch(message.getType()){
                case IMAGE:
                    message.setSourceUri(Uri.fromFile(file));
                    break;
                case VOICE:
                    message.setSourceUri(Uri.fromFile(file));
                    // The voice length comes from FrameCounter.countFrames on the saved file, not
                    // from any value sent by the other side.
                    message.setVoiceLength( FrameCounter.countFrames(file));
                    break;
            }
            chatAdapter.addMessage(message);
            chatAdapter.notifyDataSetChanged();
            // The ack follows the row insert, so a download that never succeeds leaves its seqId
            // unacknowledged.
            sendAck(seqId);
        }
    }

    /**
     * Loads a page of server chat history starting at seq_id startTime, with the given limit. With
     * no caller callback, code 0 sends the "data" array to parseNetworkList for display at
     * position. Any other code, a non-JSON body or a network error calls refreshChat on the
     * BaseActivity, so the view is refreshed whatever the outcome.
     */
    public void obtainNetworkHistory(String startTime,int limit,StringCallback userCallback,int position){
        Log.d("IMFileUploadHelper","obtainNetworkHistroy ready start:"+startTime+";time="+System.currentTimeMillis());
        //上传
        StringCallback callback;
        if (userCallback != null) {
            callback = userCallback;
        } else {
            callback = new StringCallback() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject obj = new JSONObject(response);
                        int errorcode = obj.optInt("code",-1);
                        Log.d("IMFileUploadHelper", "obtainNetworkHistroy onResponse desc:" + obj.optString("desc"));
                        if (0 == errorcode) {
                            JSONArray networkMessagesArray = obj.optJSONArray("data");
                            parseNetworkList(networkMessagesArray,position);
                        }else{
                            ((BaseActivity)activity).refreshChat();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((BaseActivity)activity).refreshChat();
                    }
                }
                @Override
                public void onError(Call call, Exception e) {
                    ((BaseActivity)activity).refreshChat();
                    Log.d("IMFileUploadHelper", "obtainNetworkHistroy onError:"+e);
                }
            } ;
        }
        OkHttpUtils.get()
                .url(Constant.HTTP_NETWORK_HISTORY_MESSAGE_URI)
                .addParams("gid", chatManager.getConfig().getGid())
                .addParams("site_id", chatManager.getConfig().getSiteId())
                .addParams("client_id", chatManager.getConfig().getClientId())
                .addParams("seq_id", startTime)
                .addParams("limit", ""+limit)
                .addParams("token", chatManager.getConfig().getToken())
                .build()
                .execute(callback);
     }

    /**
     * Converts each entry to an MqttMessage with MessageConverter.fromChatRecord and hands the
     * list to showMessages at position. A null array calls refreshChat instead. An empty array
     * leaves msgList null, and showMessages receives that null. Entries that are not objects are
     * skipped, and an entry whose conversion throws is dropped while the loop continues.
     */
    private void parseNetworkList(JSONArray networkMessagesArray,int position) {

        List<MqttMessage> msgList = null;
        if(networkMessagesArray == null ){
            ((BaseActivity)activity).refreshChat();
            return ;
        }
        int size = networkMessagesArray.length();
        if(size > 0){
            msgList = new ArrayList<MqttMessage>();
        }
        for(int i=0;i < size; i++){
                try{
                    JSONObject obj = networkMessagesArray.optJSONObject(i);
                    if(obj != null){
                        int id = obj.optInt("id");
                        String session_id = obj.optString("session_id");
                        String service_id = obj.optString("service_id");
                        int from_client = obj.optInt("from_client");
                        long seq_id = obj.optLong("seq_id");
                        int msgtype = obj.optInt("msg_type");
                        String content = obj.optString("msg");
                        long clock = obj.optLong("clock");

                        ChatMessageDomain chatMessageDomain = new ChatMessageDomain.ChatMessageDomainBuilder()
                                .setId(id).setSessionId(session_id).setServiceId(service_id)
                                .setFromClient(from_client).setSeqId(seq_id).setMsgType(msgtype)
                                .setMsg(content).setClock(clock).build();
                        Log.d("IMFileUploadHelper","obtainNetworkHistroy i="+i+"; domain="+chatMessageDomain);
                        MqttMessage message = MessageConverter.fromChatRecord(activity,chatMessageDomain);
                        msgList.add(message);
                        // Each entry with msg_type 2 triggers a READ_EXTERNAL_STORAGE check with
                        // request code 101, unless Constant.isPermissionControl is set.
                        if(msgtype==2 && !Constant.isPermissionControl){
                            PermissionUtils.checkPermissionFromContext(activity, "android.permission.READ_EXTERNAL_STORAGE", 101, true);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
        }
        // The paging cursor comes from the last element in server order, before sorting. Example:
        // msgTime values 30, 20, 10, as returned, set the cursor to "10", and the rows are shown
        // as 10, 20, 30.
        if(msgList != null) {
            MqttMessage headMessage = msgList.get(msgList.size() - 1);
            chatAdapter.setCursor("" + headMessage.getMsgTime());
            Collections.sort(msgList, new Comparator<MqttMessage>() {
                @Override
                public int compare(MqttMessage lhs, MqttMessage rhs) {
                    return Long.valueOf(lhs.getMsgTime()).compareTo(Long.valueOf(rhs.getMsgTime()));
                }
            });
        }
        ((BaseActivity)activity).showMessages(msgList,position);
    }

    /**
     * Posts a read-back for one advice entry, with gid, sid, cid and advice_id concatenated into
     * the URL. The reply's ret, data and msg fields are only logged. The raw response is forwarded
     * to callback even when it is not JSON, and errors are forwarded as well.
     */
    public void sendCommentsMsgReadBack(String adviceId, StringCallback callback){
        String gid = chatManager.getConfig().getGid();
        String siteId = chatManager.getConfig().getSiteId();
        String clientId = chatManager.getConfig().getClientId();
        String url = Constant.HTTP_URL_TEST_SEND_COMMENT_MESSAGE_BACK+"&gid="+gid+"&sid="+siteId+"&cid="+clientId+"&advice_id="+adviceId;
        OkHttpUtils.post().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.d("GodSDK", "sendCommentsMsgReadBack ,onError: " + e.getMessage());
                if (callback != null) {
                    callback.onError(call, e);
                }
            }

            @Override
            public void onResponse(String response) {
                Log.d("GodSDK", "sendCommentsMsgReadBack ,onResponse: " + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    Log.d("GodSDK", "sendCommentsMsgReadBack onResponse,ret: " + obj.optInt("ret")
                            + " ;data: " + obj.optBoolean("data")
                            + " ; msg " + obj.optString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

    /**
     * Loads a page of the user's report history. The built-in callback parses "data" with
     * parseInformList, whose InformHistoryDomain objects are only logged.
     */
    public void obtainUserInformHistory(int start,int limit,StringCallback userCallback){
        Log.d("IMFileUploadHelper","obtainUserInformHistroy ready config:"+chatManager.getConfig());

        //上传
        StringCallback callback;
        if (userCallback != null) {
            callback = userCallback;
        } else {
            callback = new StringCallback() {
                @Override
                public void onResponse(String response) {
                    Log.d("IMFileUploadHelper", "obtainUserInformHistroy onResponse:" + response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        int errorcode = obj.optInt("code",-1);
                        Log.d("IMFileUploadHelper", "obtainUserInformHistroy onResponse desc:" + obj.optString("desc"));
                        if (0 == errorcode) {
                            JSONArray informsArray = obj.optJSONArray("data");
                            Log.d("IMFileUploadHelper", "obtainUserInformHistroy success data="+informsArray);
                            parseInformList(informsArray);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(Call call, Exception e) {
                    Log.d("IMFileUploadHelper", "obtainUserInformHistroy onError:"+e);
                }
            } ;
        }
        OkHttpUtils.get()
                .url(Constant.HTTP_SUBMIT_REPORT_HISTORY_URI)
                .addParams("gid", chatManager.getConfig().getGid())
                .addParams("site_id", chatManager.getConfig().getSiteId())
                .addParams("client_id", chatManager.getConfig().getClientId())
                .addParams("start", ""+start)
                .addParams("limit", ""+limit)
                .addParams("token", chatManager.getConfig().getToken())
                .build()
                .execute(callback);

    }

    /**
     * Uses the same per-entry try pattern as parseAdviseList. report_type is passed through
     * InformType.fromCode and stored as the string form of its result, not as the raw code.
     */
    private void parseInformList(JSONArray informsArray) {
        if(informsArray == null ){
            return ;
        }
        int size = informsArray.length();
        if(size > 0){
            for(int i=0;i < size; i++){
                try{
                    JSONObject obj = informsArray.optJSONObject(i);
                    String gid = obj.optString("gid");
                    String client_id = obj.optString("client_id");
                    String site_id = obj.optString("site_id");

                    int id = obj.optInt("id");
                    String report_mid = obj.optString("report_mid");
                    int report_type = obj.optInt("report_type");
                    String report_content = obj.optString("report_content");
                    String report_pics = obj.optString("report_pics");
                    long clock = obj.optLong("clock");

                    String reply = obj.optString("reply");

                    InformHistoryDomain domain = new InformHistoryDomain
                            .InformHistoryDomainBuilder(gid,client_id,site_id)
                            .setId(id).setReportMid(report_mid)
                            .setReportType(InformType.fromCode(report_type).toString())
                            .setReportContent(report_content).setReportPics(report_pics)
                            .setClock(clock).setReply(reply).build();
                    Log.d("IMFileUploadHelper","obtainUserInformHistroy domain="+domain);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Fetches complaint replies for gid and site_id. The token is added only when the config has
     * tokens enabled, and no client id is sent.
     */
    public void getServiceComplainReply(StringCallback callback){

        if (chatManager.getConfig().isTokenEnabled()) {
            OkHttpUtils.get()
                    .url(Constant.HTTP_GET_SERVICE_COMPLAIN_REPLY)
                    .addParams("gid", chatManager.getConfig().getGid())
                    .addParams("site_id", chatManager.getConfig().getSiteId())
                    .addParams("token", chatManager.getConfig().getToken())
                    .build()
                    .execute(callback);
        } else {
            OkHttpUtils.get()
                    .url(Constant.HTTP_GET_SERVICE_COMPLAIN_REPLY)
                    .addParams("gid", chatManager.getConfig().getGid())
                    .addParams("site_id", chatManager.getConfig().getSiteId())
                    .build()
                    .execute(callback);
        }

    }
    /**
     * Loads a page of the user's appeal history. The built-in callback passes "data" to
     * parseAppealList, which fills ComplainRecord objects that are only logged.
     */
    public void obtainUserAppealHistory(int start,int limit,StringCallback userCallback){
        Log.d("IMFileUploadHelper","obtainUserAppealHistroy ready config:"+chatManager.getConfig());

        //上传
        StringCallback callback;
        if (userCallback != null) {
            callback = userCallback;
        } else {
            callback = new StringCallback() {
                @Override
                public void onResponse(String response) {
                    Log.d("IMFileUploadHelper", "obtainUserAppealHistroy onResponse:" + response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        int errorcode = obj.optInt("code",-1);
                        Log.d("IMFileUploadHelper", "obtainUserAppealHistroy onResponse desc:" + obj.optString("desc"));
                        if (0 == errorcode) {
                            JSONArray appealsArray = obj.optJSONArray("data");
                            Log.d("IMFileUploadHelper", "obtainUserAppealHistroy success data="+appealsArray);
                            parseAppealList(appealsArray);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(Call call, Exception e) {
                    Log.d("IMFileUploadHelper", "obtainUserAppealHistroy onError:"+e);
                }
            } ;
        }
        OkHttpUtils.get()
                .url(Constant.HTTP_SUBMIT_APPEAL_HISTORY_URI)
                .addParams("gid", chatManager.getConfig().getGid())
                .addParams("site_id", chatManager.getConfig().getSiteId())
                .addParams("client_id", chatManager.getConfig().getClientId())
                .addParams("start", ""+start)
                .addParams("limit", ""+limit)
                .addParams("token",chatManager.getConfig().getToken())
                .build()
                .execute(callback);
    }



    /**
     * Null or empty arrays return at once, and each entry is parsed in its own try. Absent numeric
     * fields become 0 and absent strings become "", following optInt and optString.
     */
    private void parseAppealList(JSONArray appealsArray) {
        if(appealsArray == null ){
            return ;
        }
        int size = appealsArray.length();
        if(size > 0){
            for(int i=0;i < size; i++){
                try{
                    JSONObject obj = appealsArray.optJSONObject(i);
                    String gid = obj.optString("gid");
                    String client_id = obj.optString("client_id");
                    String site_id = obj.optString("site_id");
                    int id = obj.optInt("id");
                    int device_type = obj.optInt("device_type");
                    int lost_mid = obj.optInt("lost_mid");
                    String lost_time = obj.optString("lost_time");
                    int lost_chip = obj.optInt("lost_chip");
                    String first_login_time = obj.optString("first_login_time");
                    String last_login_time = obj.optString("last_login_time");
                    String ip = obj.optString("ip");
                    int last_chip = obj.optInt("last_chip");
                    int bank = obj.optInt("bank");
                    String reply = obj.optString("reply");
                    ComplainRecord domain = new ComplainRecord();
                    domain.setGid(gid);
                    domain.setClientId(client_id);
                    domain.setSiteId(site_id);
                    domain.setId(id);
                    domain.setDeviceType(device_type);
                    domain.setLostMid(lost_mid);
                    domain.setLostTime(lost_time);
                    domain.setLostChip(lost_chip);
                    domain.setFirstLoginTime(first_login_time);
                    domain.setLastLoginTime(last_login_time);
                    domain.setIp(ip);
                    domain.setLastChip(last_chip);
                    // bank is read with optInt and widened to long for setBank.
                    domain.setBank((long) bank);
                    domain.setReply(reply);
                    Log.d("IMFileUploadHelper","obtainUserAppealHistroy setReply="+domain);

            }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }

}
