/*
 * Robolectric tests, each driving one chat job through LanveriaCustomerServiceManager and the chat
 * screen against the service from ChatTestBase. Each test prepares the server side, acts through
 * the API or a view event, waits for the asynchronous outcome with await or awaitShown, and then
 * checks both sides. On the client it checks shown messages, send status, stored rows, preferences
 * and the callback events. On the server it checks what was recorded: tokens, received messages,
 * acks, logins, logouts and uploaded logs.
 */
package com.lanveria.customer.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.utils.ConfigPrefs;

import org.json.JSONObject;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.main.LanveriaCustomerServiceManager;
import com.lanveria.customer.service.main.MessageAdapter;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import javax.imageio.ImageIO;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;

import standin.cs.Agent;

/** One test per chat job, from setEnvParams / enterChat through the chat screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ChatTestBase {
    /**
     * A robot menu with three links in order: Recharge, Account and a type 21 leave-message link.
     * robotMenuItemIsPublished relies on this order, reading child 1 as Account and child 2 as
     * leave a message.
     */
    static final String MENU = "{\"head\":\"How can we help?\",\"links\":[{\"type\":1,\"value\":1,\"text\":\"Recharge\"},"
            + "{\"type\":1,\"value\":2,\"text\":\"Account\"},{\"type\":21,\"value\":3,\"text\":\"Leave a message\"}],\"foot\":\"\"}";
    /**
     * The same bytes serve as the recorded voice file and as the clip the agent sends.
     */
    static final byte[] AMR = "#!AMR\n\u003c123456789012\u003c123456789012".getBytes();

    @Test
    public void setEnvParamsGetsTokenAndTabs() throws Exception {
        setEnv();
        // The newest token is taken because the list can hold tokens issued earlier.
        String token = service.http.tokens.get(service.http.tokens.size() - 1);
        assertTrue(Constant.FILE_UPLOAD_URI.endsWith("upload?token=" + token));
        // Callback events are recorded as strings; the dynamic-tabs event carries the service's
        // module list.
        assertTrue(events.contains("dynamic " + service.http.modules));
        assertTrue(ConfigPrefs.getDynamicTabsHistory(app).length() > 0);
    }

    @Test
    public void loginOpensSessionWithTheAgent() throws Exception {
        openSession(new JSONObject().put("nickname", "Bob"));
        // Nickname, avatar and fid come from the agent's side of the login, not from the "Bob" the
        // player passed.
        assertEquals(Agent.NICKNAME, ConversationManager.getInstance().getConfig().getNickname());
        assertEquals(Agent.AVATAR, ConversationManager.getInstance().getConfig().getAvatarUrl());
        assertEquals(Agent.FID, ConversationManager.getInstance().getDestFid());
        // Without a role the normal chat screen opens, unlike role "3" below.
        assertTrue(activity instanceof NormalChatActivity);
    }

    @Test
    public void sendText() throws Exception {
        openSession(new JSONObject());
        sendText("hello agent");
        // Waits for a sent text row, then for its status to become SUCCESS, which happens
        // asynchronously after sending.
        MqttMessage sent = awaitShown(MqttMessage.Direct.SEND, MqttMessage.Type.TXT);
        await(() -> sent.getStatus() == MqttMessage.Status.SUCCESS);
        assertEquals("hello agent", service.agent.received.get(service.agent.received.size() - 1).getMsg());
        MqttMessage reply = awaitShown(MqttMessage.Direct.RECEIVE, MqttMessage.Type.TXT);
        // The agent answers each text with "Got: " before it.
        assertEquals("Got: hello agent", reply.getTextMessageBody());
        // Two rows: the sent text and the reply.
        await(() -> storedRows() == 2);
        // a long press copies the message as it was written
        row(reply).findViewById(R.id.tv_chatcontent).performLongClick();
        // The long press opens a popup whose copy item puts the text on the clipboard.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_copy).performClick();
        assertEquals("Got: hello agent", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void enterChatOpensVipScreenForRole3AndReportsMissingIds() throws Exception {
        setEnv();
        enterChat(new JSONObject().put("role", "3"));
        assertTrue(activity instanceof VipChatActivity);
        android.os.Bundle infos = activity.getIntent().getBundleExtra("lanveria_im_infos");
        // The VIP screen receives the connection details in the lanveria_im_infos bundle, with the
        // port "3333" and the newest token.
        assertEquals("3333", infos.getString("port"));
        assertEquals(service.http.tokens.get(service.http.tokens.size() - 1), infos.getString("token"));
        // Resetting the environment with these values makes the next enterChat report "error 1"
        // through the callback.
        LanveriaCustomerServiceManager.getInstance().setEnvParams(app, new JSONObject().put("model", "official")
                .put("ssl", true).put("abroad", false).put("gameId", "").put("siteId", "2").put("stationId", "x").toString());
        LanveriaCustomerServiceManager.getInstance().enterChat(activity, "{}");
        assertTrue(events.contains("error 1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receiveTextRobotAndImageStoredAndAcked() throws Exception {
        openSession(new JSONObject());
        // Type codes as these awaits show: "1" is text, "8" a robot menu and "2" an image.
        BoyimProto.ChatMessage text = service.agent.send(fid, "chat", "1", "hi there");
        assertEquals("hi there", awaitShown(MqttMessage.Direct.RECEIVE, MqttMessage.Type.TXT).getTextMessageBody());
        service.agent.send(fid, "chat", "8", MENU);
        awaitShown(MqttMessage.Direct.RECEIVE, MqttMessage.Type.ROBOT);
        // Written before the image message so the file named by the URL's last segment exists when
        // the client downloads it.
        File png = new File(service.http.uploadDir, "pic.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        BoyimProto.ChatMessage image = service.agent.send(fid, "chat", "2", "https://cs-cn.game-cs.example/files/pic.png");
        MqttMessage shownImage = awaitShown(MqttMessage.Direct.RECEIVE, MqttMessage.Type.IMAGE);
        // The client has stored the downloaded picture as a local file.
        assertTrue(new File(shownImage.getSourceUri().getPath()).isFile());
        await(() -> service.agent.acked.contains(text.getSeqId()) && service.agent.acked.contains(image.getSeqId()));
        // Exactly two rows, though three messages arrived.
        assertEquals(2, storedRows());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendImageUploadsThenPublishesItsUrl() throws Exception {
        openSession(new JSONObject());
        File picture = new File(activity.getFilesDir(), "photo.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
        activity.findViewById(R.id.lanveria_kefu_chat_pick_picture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Delivers the picker's result to the screen as if the user had picked the file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        MqttMessage sent = awaitShown(MqttMessage.Direct.SEND, MqttMessage.Type.IMAGE);
        await(() -> sent.getStatus() == MqttMessage.Status.SUCCESS);
        // Upload progress reads 100 once the send has succeeded.
        assertEquals(100, sent.getCurUploadLenght());
        BoyimProto.ChatMessage published = service.agent.received.get(service.agent.received.size() - 1);
        assertEquals("2", published.getType());
        String remote = new JSONObject(published.getMsg()).getString("remoteUrl");
        // Takes the file name after the last slash, so a remoteUrl ending in "/abc.png" gives
        // abc.png, and checks that the upload kept it.
        File stored = new File(service.http.uploadDir, remote.substring(remote.lastIndexOf('/') + 1));
        assertTrue(stored.isFile());
    }

    @Test
    public void robotMenuItemIsPublished() throws Exception {
        openSession(new JSONObject());
        service.agent.send(fid, "chat", "8", MENU);
        View row = row(awaitShown(MqttMessage.Direct.RECEIVE, MqttMessage.Type.ROBOT));
        ViewGroup links = row.findViewById(R.id.ll_layout);
        // One child view per link in MENU.
        assertEquals(3, links.getChildCount());
        // Clicking Account publishes a type "8" message, and the agent answers "Got: Account".
        links.getChildAt(1).performClick();
        await(() -> find(MqttMessage.Direct.RECEIVE, MqttMessage.Type.TXT) != null);
        assertEquals("Got: Account", find(MqttMessage.Direct.RECEIVE, MqttMessage.Type.TXT).getTextMessageBody());
        assertEquals("8", service.agent.received.get(service.agent.received.size() - 1).getType());
        // "leave a message" opens the feedback screen
        links.getChildAt(2).performClick();
        assertEquals(LanveriaKefuCommentsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipRecordsSendsAndPlaysVoice() throws Exception {
        // Granted before the screen opens so recording is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Role "3" with record true opens the VIP screen with its voice button shown.
        openSession(new JSONObject().put("role", "3").put("record", true));
        View voice = activity.findViewById(R.id.lanveria_kefu_chat_voice);
        assertEquals(View.VISIBLE, voice.getVisibility());
        // The down event at time 0 starts recording. The file is then filled with AMR so the
        // upload has content, and the up event at 1000 ms ends recording, giving a voiceLength of
        // at least 1.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Files.write(((VipChatActivity) activity).voiceFile.toPath(), AMR);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        MqttMessage sent = awaitShown(MqttMessage.Direct.SEND, MqttMessage.Type.VOICE);
        await(() -> sent.getStatus() == MqttMessage.Status.SUCCESS);
        JSONObject published = new JSONObject(service.agent.received.get(service.agent.received.size() - 1).getMsg());
        assertTrue(published.getLong("voiceLength") >= 1);

        Files.write(new File(service.http.uploadDir, "clip.amr").toPath(), AMR);
        // Type "5" is a voice message, fetched from the upload directory like images.
        service.agent.send(fid, "chat", "5", "https://cs-cn.game-cs.example/files/clip.amr");
        MqttMessage clip = awaitShown(MqttMessage.Direct.RECEIVE, MqttMessage.Type.VOICE);
        // ShadowMediaPlayer needs media info for this data source: a duration of 2000 ms and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getSourceUri().getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        row(clip).findViewById(R.id.bubble).performClick();
        // Clicking the bubble starts playback, which MessageAdapter.playing reports.
        await(() -> MessageAdapter.playing);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void historyFromDatabaseThenServer() throws Exception {
        // the storage permission that the game asks for at its start, granted: pictures are shown
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        setEnv();
        // Queued as server history before entering, so it is reached only by the second pull.
        service.agent.send(fid, "history", "1", "old one");
        enterChat(new JSONObject());
        awaitState(ConversationManager.ConnectionState.SESSION);
        service.agent.send(fid, "chat", "1", "new one");
        awaitShown(MqttMessage.Direct.RECEIVE, MqttMessage.Type.TXT);
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", new File(service.http.uploadDir, "old.png"));
        service.agent.send(fid, "chat", "2", "https://cs-cn.game-cs.example/files/old.png");
        awaitShown(MqttMessage.Direct.RECEIVE, MqttMessage.Type.IMAGE);
        // The text and the image are stored locally before the screen closes.
        await(() -> storedRows() == 2);
        activity.onBackPressed();
        await(() -> activity.isFinishing());
        // written while the user was away: shown on return, above it the list is pulled
        service.agent.send(fid, "offline", "1", "while away");
        enterChat(new JSONObject());
        await(() -> texts().contains("while away"));
        // The first pull brings back the stored rows, such as "new one"; the second reaches the
        // server's history, "old one".
        pull();
        await(() -> texts().contains("new one"));
        // the stored picture comes back with its file
        MqttMessage picture = awaitShown(MqttMessage.Direct.RECEIVE, MqttMessage.Type.IMAGE);
        // The image's real path still points to an existing file.
        assertTrue(new File(picture.getSourceRealPath(activity)).isFile());
        pull();
        await(() -> texts().contains("old one"));
    }

    /** A user's pull on the message list: down on its top, a move down past the header, up. */
    void pull() {
        ListView list = activity.getMessageListView();
        int y = list.getChildAt(list.getChildCount() - 1).getTop() + 1;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, y + 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, y + 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, y + 400, 0));
    }

    @Test
    public void serverShiftsLogsOutAndEnds() throws Exception {
        openSession(new JSONObject());
        // The login count taken before the shift finds the new login by its index.
        int logins = service.agent.logins.size();
        // On a shift the client logs in again, naming the current agent as the old fid and
        // "9/1/200" as the new one.
        service.agent.shift(fid, "9/1/200");
        await(() -> service.agent.logins.size() > logins);
        BoyimProto.LoginRequest shift = service.agent.logins.get(logins);
        assertEquals(Agent.FID, shift.getFromServiceFid());
        assertEquals("9/1/200", shift.getDestServiceFid());
        awaitState(ConversationManager.ConnectionState.SESSION);
        // With end type 4, the logout shows its tip and the end shows the end tip with the agent's
        // nickname. The client then sends its own logout with type 4, and the screen stays open.
        service.agent.logout(fid, 4);
        await(() -> texts().contains(activity.getString(R.string.lanveria_kefu_hint_logout_tips_str)));
        service.agent.end(fid, 4);
        await(() -> texts().contains(activity.getString(R.string.lanveria_kefu_hint_end_tips_str, Agent.NICKNAME)));
        await(() -> service.agent.logouts.stream().anyMatch(l -> l.getEndType() == 4));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void userLogoutUploadsStatisticsAndCloses() throws Exception {
        openSession(new JSONObject());
        // The upload count taken before closing identifies the new statistics log.
        int uplogs = service.http.uplogs.size();
        activity.onBackPressed();
        // Back press ends the session with end type 1, and the header carries this station.
        await(() -> service.agent.logouts.stream().anyMatch(l -> l.getEndType() == 1 && l.getHeader().getStationId().equals(station)));
        await(() -> activity.isFinishing() && service.http.uplogs.size() > uplogs);
        // The first new log's first conn_log entry names the station as mid.
        assertEquals(station, service.http.uplogs.get(uplogs).getJSONArray("conn_log").getJSONObject(0).getString("mid"));
    }

    @Test
    public void offlineCountReachesTheCallback() throws Exception {
        setEnv();
        // Both offline messages are queued before the count is asked for, so the callback reports
        // "unread 2".
        service.agent.send(fid, "offline", "1", "a");
        service.agent.send(fid, "offline", "1", "b");
        LanveriaCustomerServiceManager.getInstance().getOfflineMsgNum(callBack);
        await(() -> events.contains("unread 2"));
    }
}
