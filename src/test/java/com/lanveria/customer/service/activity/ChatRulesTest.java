/*
 * Runs the chat end to end against the ChatService that ChatTestBase starts once per class. Each
 * test opens a fresh station through setEnv and enterChat (or openSession, which does both and
 * waits for SESSION). The agent side is driven through service.agent: login codes queued in
 * loginCodes are consumed by its login answers, and its logins, logouts, acks and received lists
 * record what the client sent. The screen is driven with the base helpers, and every wait goes
 * through await, which advances the main looper so delayed work posted on it runs.
 */
package com.lanveria.customer.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.utils.IMPullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rules the chat jobs rest on: login answers, publish timeout and resend, acks, history paging, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends ChatTestBase {

    @Test
    public void loginAnswersQueueSessionAndRetry() throws Exception {
        setEnv();
        // The code is queued before entering the chat, so the first login answer carries it; with
        // it the screen shows the waiting-in-line text with position 3.
        service.agent.loginCodes.add(4);
        enterChat(new JSONObject());
        String waiting = activity.getString(R.string.lanveria_kefu_waiting_in_line, "3");
        await(() -> texts().contains(waiting));
        // Lowering waitCount to 1 and answering again with the same code must move the shown
        // position from 3 to 1.
        service.agent.waitCount = 1;
        service.agent.loginCodes.add(4);
        service.agent.answerLogin(fid);
        await(() -> texts().contains(activity.getString(R.string.lanveria_kefu_waiting_in_line, "1")));
        // Two queue answers have now arrived, yet exactly one robot message may be shown.
        assertEquals(1, shown().stream().filter(m -> m.getType() == MqttMessage.Type.ROBOT).count());
        // The login count is taken before the next answers, so the later wait can demand exactly
        // one more login.
        int polls = service.agent.logins.size();
        service.agent.loginCodes.add(3);
        service.agent.loginCodes.add(4);
        service.agent.answerLogin(fid);
        // Advancing the main looper clock by 31 seconds lets a retry posted with a delay run; the
        // test then expects exactly polls + 1 logins.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        await(() -> service.agent.logins.size() == polls + 1);
        // A code 5 answer must bring the state to SESSION.
        service.agent.loginCodes.add(5);
        service.agent.answerLogin(fid);
        awaitState(ConversationManager.ConnectionState.SESSION);
        // The count is taken once the session is open, so the wait below proves that a code 2
        // answer leads to a new login request.
        int logins = service.agent.logins.size();
        service.agent.loginCodes.add(2);
        service.agent.answerLogin(fid);
        await(() -> service.agent.logins.size() > logins);
    }

    @Test
    public void refusedAvatarUploadStillOpensTheSession() throws Exception {
        // A three-byte file is enough to stand as the avatar path that the session opening reads.
        java.io.File avatar = new java.io.File(app.getFilesDir(), "me.png");
        java.nio.file.Files.write(avatar.toPath(), new byte[] {1, 2, 3});
        // The upload route answers code 1 with a refusal text; openSession still waits for
        // SESSION, so the test fails if the refusal blocks the session.
        service.http.route("upload", r -> new JSONObject().put("code", 1).put("desc", "refused").toString());
        openSession(new JSONObject().put("avatarUri", avatar.getAbsolutePath()));
    }

    @Test
    public void unsentMessageFailsAfterTimeoutAndResendsAfterReconnect() throws Exception {
        openSession(new JSONObject());
        // The broker is stopped and DISCONNECTED awaited before sending, so the text cannot be
        // published and must reach FAIL by its timeout, within await's 40-second limit.
        service.stopBroker();
        awaitState(ConversationManager.ConnectionState.DISCONNECTED);
        sendText("are you there");
        MqttMessage sent = awaitShown(MqttMessage.Direct.SEND, MqttMessage.Type.TXT);
        await(() -> sent.getStatus() == MqttMessage.Status.FAIL);
        service.startBroker();
        awaitState(ConversationManager.ConnectionState.SESSION);
        // Clicking the status icon of the failed row opens a confirm dialog, and its confirm
        // button starts the resend.
        row(sent).findViewById(R.id.msg_status).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.lanveria_kefu_back_confirm).performClick();
        // the row stays on screen, so it is bound again and resends
        await(() -> row(sent) != null && sent.getStatus() == MqttMessage.Status.SUCCESS);
        // The newest message the agent received must be the resent text.
        assertEquals("are you there", service.agent.received.get(service.agent.received.size() - 1).getMsg());
    }

    @Test
    public void offlineBatchIsShownThenAckedWithTheNextLiveMessage() throws Exception {
        setEnv();
        // Both messages are sent before enterChat, so they reach the client as an offline batch
        // rather than live.
        BoyimProto.ChatMessage first = service.agent.send(fid, "offline", "1", "while you were away 1");
        BoyimProto.ChatMessage second = service.agent.send(fid, "offline", "1", "while you were away 2");
        enterChat(new JSONObject());
        await(() -> texts().contains(activity.getString(R.string.lanveria_kefu_hint_tips_after_offmsg)));
        // The batch keeps its sending order on screen.
        assertTrue(texts().indexOf("while you were away 1") < texts().indexOf("while you were away 2"));
        awaitState(ConversationManager.ConnectionState.SESSION);
        BoyimProto.ChatMessage live = service.agent.send(fid, "chat", "1", "hello again");
        // The live message's ack is awaited first, then the acks of both offline seqIds.
        await(() -> service.agent.acked.contains(live.getSeqId()));
        await(() -> service.agent.acked.contains(first.getSeqId()) && service.agent.acked.contains(second.getSeqId()));
    }

    @Test
    public void storedHistoryIsPagedNewestFirstWithoutGapsOrRepeats() throws Exception {
        openSession(new JSONObject());
        // Each agent message is stored, so 25 rows m1 to m25 are expected in the database.
        for (int i = 1; i <= 25; i++) {
            service.agent.send(fid, "chat", "1", "m" + i);
        }
        await(() -> storedRows() == 25);
        // Leaving and entering again starts an empty list, so the refreshes below can only show
        // stored rows.
        activity.onBackPressed();
        await(() -> activity.isFinishing());
        enterChat(new JSONObject());
        awaitState(ConversationManager.ConnectionState.SESSION);
        IMPullToRefreshListView list = (IMPullToRefreshListView) activity.getMessageListView();
        // The first refresh must show m6 to m25, a page of 20 newest rows; the second adds the 5
        // older ones, giving m1 to m25 with no gap or repeat.
        list.refreshListener.onRefresh();
        await(() -> texts().contains("m25"));
        assertEquals(expected(6, 25), stored());
        list.refreshListener.onRefresh();
        await(() -> texts().contains("m1"));
        assertEquals(expected(1, 25), stored());
    }

    @Test
    public void droppedConnectionReconnectsAndLogsInAgain() throws Exception {
        openSession(new JSONObject());
        int logins = service.agent.logins.size();
        // disconnectClient must report that it dropped this client.
        assertTrue(service.disconnectClient(fid));
        // The agent must log a logout with end type 2 for this station, then a new login, before a
        // fresh text is sent with SUCCESS.
        await(() -> service.agent.logouts.stream().anyMatch(l -> l.getEndType() == 2 && l.getHeader().getStationId().equals(station)));
        await(() -> service.agent.logins.size() > logins);
        awaitState(ConversationManager.ConnectionState.SESSION);
        sendText("back again");
        MqttMessage sent = awaitShown(MqttMessage.Direct.SEND, MqttMessage.Type.TXT);
        await(() -> sent.getStatus() == MqttMessage.Status.SUCCESS);
    }

    /**
     * Builds "m" texts for an inclusive range; expected(6, 25) gives 20 strings, m6 to m25.
     */
    private static List<String> expected(int from, int to) {
        List<String> texts = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            texts.add("m" + i);
        }
        return texts;
    }

    /** The texts of the shown messages that came from storage, in list order. */
    private List<String> stored() {
        List<String> texts = new ArrayList<>();
        for (String text : texts()) {
            // Only texts of the form m followed by digits are kept, so null bodies and hint or
            // robot texts drop out.
            if (text != null && text.matches("m\\d+")) {
                texts.add(text);
            }
        }
        return texts;
    }
}
