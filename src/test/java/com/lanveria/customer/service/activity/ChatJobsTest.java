package com.lanveria.customer.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.utils.ConfigPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cs.Agent;

/** One test per chat job, from setEnvParams / enterChat through the chat screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ChatTestBase {

    @Test
    public void setEnvParamsGetsTokenAndTabs() throws Exception {
        setEnv();
        String token = service.http.tokens.get(service.http.tokens.size() - 1);
        assertTrue(Constant.FILE_UPLOAD_URI.endsWith("upload?token=" + token));
        assertTrue(events.contains("dynamic " + service.http.modules));
        assertTrue(ConfigPrefs.getDynamicTabsHistory(app).length() > 0);
    }

    @Test
    public void loginOpensSessionWithTheAgent() throws Exception {
        openSession(new JSONObject().put("nickname", "Bob"));
        assertEquals(Agent.NICKNAME, ConversationManager.getInstance().getConfig().getNickname());
        assertEquals(Agent.FID, ConversationManager.getInstance().getDestFid());
        assertTrue(activity instanceof NormalChatActivity);
    }

    @Test
    public void sendText() throws Exception {
        openSession(new JSONObject());
        sendText("hello agent");
        MqttMessage sent = awaitShown(MqttMessage.Direct.SEND, MqttMessage.Type.TXT);
        await(() -> sent.getStatus() == MqttMessage.Status.SUCCESS);
        assertEquals("hello agent", service.agent.received.get(service.agent.received.size() - 1).getMsg());
        MqttMessage reply = awaitShown(MqttMessage.Direct.RECEIVE, MqttMessage.Type.TXT);
        assertEquals("Got: hello agent", reply.getTextMessageBody());
    }
}
