// Stand-in for the customer-service chat service that the .example hosts of
// com.lanveria.customer.service.main.Constant name: an MQTT broker (Moquette) on port 3333, the agent
// responder (Agent) and the HTTP API (HttpApi: plain on 1323, TLS on 443), all on one loopback
// address of this machine. start() also sets the settings that point the client at it:
// jdk.net.hosts.file (the hosts -> that address), javax.net.ssl.trustStore (the stand-in's
// certificate) and lanveria.kefu.nonssl=true (the client's own non-SSL MQTT switch).
package standin.cs;

import io.moquette.broker.Server;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

public class ChatService {
    static final String[] HOSTS = {"cs-cn.chat.example", "cs-cn.game-cs.example", "cs-test.game-cs.example",
            "cs-pre.game-cs.example", "cs-cn-temp.game-cs.example", "cs-exp.game-cs.example", "cs-usa.game-cs.example",
            "cs-test-usa.game-cs.example", "cs-pre-usa.game-cs.example", "cs-usa-temp.game-cs.example",
            "kfapi2-test.intranet.example"};
    static final File KEY_STORE = new File("stubs/servers/standin/cs/standin-cs.p12");
    static final String PASSWORD = "standin";

    public final Agent agent = new Agent();
    public final HttpApi http;
    private Server broker;
    private Properties brokerConfig;
    public final InetAddress address;

    private ChatService(InetAddress address) throws Exception {
        this.address = address;
        http = new HttpApi(agent);
    }

    /** Points the host names at a loopback address of its own (one per JVM) and starts everything there. */
    public static ChatService start() throws Exception {
        InetAddress address = InetAddress.getByName(pointHosts());
        ChatService service = new ChatService(address);
        Properties config = new Properties();
        config.setProperty("host", address.getHostAddress());
        config.setProperty("port", "3333");
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        service.brokerConfig = config;
        service.startBroker();
        service.agent.start("tcp://" + address.getHostAddress() + ":3333");
        service.http.start(address, KEY_STORE, PASSWORD.toCharArray());
        return service;
    }

    private static void setClientSettings(String ip) {
        System.setProperty("javax.net.ssl.trustStore", KEY_STORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("lanveria.kefu.nonssl", "true");
        System.setProperty("lanveria.kefu.standin.ip", ip);
    }

    public void stop() throws Exception {
        agent.stop();
        http.stop();
        broker.stopServer();
    }

    /** (Re)starts the broker; after a restart the agent is connected again before this returns. */
    public void startBroker() throws Exception {
        broker = new Server();
        broker.startServer(brokerConfig);
        agent.reconnect();
    }

    public void stopBroker() {
        broker.stopServer();
    }

    public boolean disconnectClient(String clientId) {
        return broker.disconnectClient(clientId);
    }

    private static synchronized String pointHosts() throws Exception {
        String ip = System.getProperty("lanveria.kefu.standin.ip");
        if (ip == null && System.getProperty("jdk.net.hosts.file") != null) {
            // the JVM was started with a hosts file of its own: serve where it points the hosts
            ip = InetAddress.getByName(HOSTS[1]).getHostAddress();
            setClientSettings(ip);
        }
        if (ip == null) {
            Random random = new Random();
            ip = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(250) + "." + (1 + random.nextInt(250));
            StringBuilder hosts = new StringBuilder();
            for (String host : HOSTS) {
                hosts.append(ip).append(' ').append(host).append('\n');
            }
            File file = File.createTempFile("cs-standin-hosts", ".txt");
            file.deleteOnExit();
            Files.write(file.toPath(), hosts.toString().getBytes("UTF-8"));
            System.setProperty("jdk.net.hosts.file", file.getAbsolutePath());
            setClientSettings(ip);
        }
        String resolved = null;
        try {
            resolved = InetAddress.getByName(HOSTS[1]).getHostAddress();
        } catch (java.net.UnknownHostException e) {
            // checked below
        }
        if (!ip.equals(resolved)) {
            throw new IllegalStateException("jdk.net.hosts.file was set after this JVM first resolved a name;"
                    + " start the stand-in first or pass -Djdk.net.hosts.file");
        }
        return ip;
    }
}
