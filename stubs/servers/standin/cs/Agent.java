// Stand-in for the customer-service agent side of the MQTT chat (the "kefu" responder): answers
// {P}/act/login with {P}/msg/loginresp, {S}/msg/chatready with {P}/msg/chatreadyresp and each
// {S}/msg/chat with a reply on {P}/msg/chat; sends offline batches on {P}/msg/chatoff; shifts, ends
// and logs out sessions on command; records acks, logouts and every chat message for chat/history.
package standin.cs;

import com.lanveria.customer.service.domain.BoyimProto;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class Agent implements MqttCallbackExtended {
    /** The agent's own fid (S): game / site / station. Site "0" would be the default (robot-less) role. */
    public static final String GID = "9", SITE = "1", STATION = "100";
    public static final String FID = GID + "/" + SITE + "/" + STATION;
    public static final String NICKNAME = "Agent Lan";
    /** The agent's avatar, served by HttpApi. */
    public static final String AVATAR = "https://cs-cn.game-cs.example/files/agent.png";

    /** Codes answered to the next logins, in order; 1 (logged in) once they are used up. */
    public final LinkedBlockingQueue<Integer> loginCodes = new LinkedBlockingQueue<>();
    public volatile int waitCount = 3;
    public final List<BoyimProto.LoginRequest> logins = new CopyOnWriteArrayList<>();
    public final List<Long> acked = new CopyOnWriteArrayList<>();
    public final List<BoyimProto.LogoutMessage> logouts = new CopyOnWriteArrayList<>();
    public final List<BoyimProto.ChatMessage> received = new CopyOnWriteArrayList<>();
    private final Map<String, List<BoyimProto.ChatMessage>> offline = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> history = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());
    private final AtomicLong ids = new AtomicLong();
    private MqttClient client;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cs-standin-agent");
        t.setDaemon(true);
        return t;
    });

    public void start(String brokerUri) throws Exception {
        client = new MqttClient(brokerUri, "kefu-" + FID, new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        client.connect(options);
        subscribe();
    }

    /** Connects again at once (after a broker restart) instead of waiting for the automatic retry. */
    public void reconnect() throws Exception {
        if (client == null || client.isConnected()) {
            return;
        }
        client.reconnect();
        long end = System.currentTimeMillis() + 5000;
        while (!client.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        subscribe();
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (reconnect) {
            worker.execute(() -> {
                try {
                    subscribe();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void subscribe() throws Exception {
        client.subscribe(new String[]{"+/+/+/act/login", "+/+/+/act/chatack", "+/+/+/act/logout",
                FID + "/msg/chatready", FID + "/msg/chat"}, new int[]{1, 1, 1, 1, 1});
    }

    public void stop() throws Exception {
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    @Override
    public void messageArrived(final String topic, final MqttMessage message) {
        worker.execute(() -> {
            try {
                handle(topic, message.getPayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void handle(String topic, byte[] payload) throws Exception {
        if (topic.endsWith("/act/login")) {
            BoyimProto.LoginRequest request = BoyimProto.LoginRequest.parseFrom(payload);
            logins.add(request);
            answerLogin(fid(request.getHeader()));
        } else if (topic.endsWith("/msg/chatready")) {
            BoyimProto.ChatReadyRequest request = BoyimProto.ChatReadyRequest.parseFrom(payload);
            String p = fid(request.getHeader());
            JSONObject info = new JSONObject().put("nickname", NICKNAME).put("avatarUri", AVATAR).put("ext", "");
            publish(p + "/msg/chatreadyresp", BoyimProto.ChatReadyResponse.newBuilder().setHeader(header())
                    .setCode(1).setSessionId(session(p)).setServiceInfo(info.toString()).build().toByteArray());
        } else if (topic.endsWith("/msg/chat")) {
            BoyimProto.ChatMessage chat = BoyimProto.ChatMessage.parseFrom(payload);
            received.add(chat);
            String p = fid(chat.getHeader());
            remember(p, chat, 1);
            String text = chat.getMsg();
            if ("8".equals(chat.getType())) {
                text = new JSONObject(text).optString("text");
            }
            send(p, "chat", "1", "Got: " + text);
        } else if (topic.endsWith("/act/chatack")) {
            acked.addAll(BoyimProto.ChatMessageAck.parseFrom(payload).getSeqIdsList());
        } else if (topic.endsWith("/act/logout")) {
            BoyimProto.LogoutMessage logout = BoyimProto.LogoutMessage.parseFrom(payload);
            logouts.add(logout);
            sessions.remove(fid(logout.getHeader()));
        }
    }

    /** Answers a login of client P (also pushed unasked, e.g. a new queue position). */
    public void answerLogin(String p) throws Exception {
        Integer next = loginCodes.poll();
        int code = next == null ? 1 : next;
        List<BoyimProto.ChatMessage> pending = offline(p);
        BoyimProto.LoginResponse.Builder response = BoyimProto.LoginResponse.newBuilder().setHeader(header())
                .setCode(code).setReturnMsg("ok").setServiceGid(GID).setServiceSiteId(SITE)
                .setServiceStationId(STATION).setSessionId(session(p)).setOffmsgNum(pending.size());
        if (code == 4) {
            response.setWaitCount(waitCount);
        }
        publish(p + "/msg/loginresp", response.build().toByteArray());
        List<BoyimProto.ChatMessage> batch = new ArrayList<>(pending);
        pending.clear();
        for (BoyimProto.ChatMessage chat : batch) {
            publish(p + "/msg/chatoff", chat.toByteArray());
        }
    }

    /** Messages kept for a client that is not in a session; sent as chatoff at its next login. */
    public List<BoyimProto.ChatMessage> offline(String p) {
        return offline.computeIfAbsent(String.valueOf(p), k -> new CopyOnWriteArrayList<>());
    }

    /** Every chat message of the client, oldest first, in the chat/history format. */
    public List<JSONObject> history(String p) {
        return history.computeIfAbsent(p, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public String session(String p) {
        return sessions.computeIfAbsent(p, k -> "s" + seq.incrementAndGet());
    }

    /**
     * A chat message to client P (type as MqttMessage.Type value: 1 text, 2 image, 5 voice, 8 robot):
     * kind "chat" sends it now, "offline" keeps it for the next login, "history" only records it
     * as exchanged earlier.
     */
    public BoyimProto.ChatMessage send(String p, String kind, String type, String msg) throws Exception {
        BoyimProto.ChatMessage chat = BoyimProto.ChatMessage.newBuilder().setHeader(header()).setSessionId(session(p))
                .setSeqId(seq.incrementAndGet()).setType(type).setMsg(msg).build();
        remember(p, chat, 0);
        if ("offline".equals(kind)) {
            offline(p).add(chat);
        } else if ("chat".equals(kind)) {
            publish(p + "/msg/chat", chat.toByteArray());
        }
        return chat;
    }

    public void shift(String p, String toFid) throws Exception {
        publish(p + "/msg/shift", BoyimProto.ShiftSession.newBuilder().setHeader(header()).setSessionId(session(p))
                .setShiftToFid(toFid).build().toByteArray());
    }

    public void end(String p, int endType) throws Exception {
        String[] ids = p.split("/");
        publish(p + "/msg/end", BoyimProto.EndSession.newBuilder().setHeader(header()).setSessionId(session(p))
                .setClientGid(ids[0]).setClientSiteId(ids[1]).setClientStationId(ids[2]).setEndType(endType)
                .build().toByteArray());
        sessions.remove(p);
    }

    public void logout(String p, int endType) throws Exception {
        publish(p + "/msg/logout", BoyimProto.LogoutMessage.newBuilder().setHeader(header()).setSessionId(session(p))
                .setServiceGid(GID).setServiceSiteId(SITE).setServiceStationId(STATION)
                .setClock(System.currentTimeMillis()).setEndType(endType).build().toByteArray());
    }

    private void remember(String p, BoyimProto.ChatMessage chat, int fromClient) throws Exception {
        history(p).add(new JSONObject().put("id", ids.incrementAndGet()).put("session_id", chat.getSessionId())
                .put("service_id", FID).put("from_client", fromClient).put("seq_id", chat.getSeqId())
                .put("msg_type", Integer.parseInt(chat.getType())).put("msg", chat.getMsg())
                .put("clock", System.currentTimeMillis() / 1000));
    }

    private static String fid(BoyimProto.Header h) {
        return h.getGid() + "/" + h.getSiteId() + "/" + h.getStationId();
    }

    private static BoyimProto.Header header() {
        return BoyimProto.Header.newBuilder().setGid(GID).setSiteId(SITE).setStationId(STATION).setRole("3").build();
    }

    private synchronized void publish(String topic, byte[] payload) throws Exception {
        client.publish(topic, payload, 1, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
