package com.lanveria.lordland.sina;

import static com.lanveria.lordland.sina.GameJobsTest.count;
import static com.lanveria.lordland.sina.GameJobsTest.idle;
import static com.lanveria.lordland.sina.GameJobsTest.luaCall;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.net.SourceDownloadManager;
import com.lanveria.net.socket.Broadcast;
import com.lanveria.util.APNUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipInputStream;

import standin.http.HttpStandin;

/** The Lua bridge's network jobs through OnLuaCall, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LuaNetJobsTest
{
    /**
     * Robolectric's application supplies the system services, broadcasts and package manager
     * shadow used throughout.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    private HttpStandin http;
    private Game game;

    @Before
    public void setUp() throws Exception
    {
        // Dict and Sys are static, so they are cleared first; otherwise one test's tables and
        // heard calls would leak into the next test's counts.
        Dict.clear();
        Sys.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A sticky battery broadcast at level 50 of 100 means a battery query made during game
        // start-up finds an answer.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
        // A new temporary folder per test keeps one test's served files apart from the next.
        root = Files.createTempDirectory("luanet").toFile();
        http = HttpStandin.start(root, 0);
        // Umeng without its key stays quiet: no traffic leaves the machine
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("UMENG_APPKEY");
        shadowOf(app).grantPermissions(GameJobsTest.PERMISSIONS);
        // The game activity is built only after the permissions are granted, and idle then runs
        // the work its start-up queued.
        game = Robolectric.buildActivity(Game.class, new Intent(app, Game.class)).setup().get();
        idle();
    }

    @After
    public void tearDown()
    {
        http.stop();
        // The broadcast test sets this system property. Clearing it here keeps it from reaching
        // later tests in the same JVM.
        System.clearProperty(APNUtil.LOCAL_IP_SETTING);
    }

    private byte[] file(String name, int size) throws Exception
    {
        // Seeding Random with the size makes the bytes depend only on size, so a file is
        // reproducible. The returned array is what downloads are compared against.
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(root, name).toPath(), data);
        return data;
    }

    private static void call(String name, String... tableKeyValue)
    {
        // Arguments come in groups of three (table, key, value), each stored with Dict.setString.
        // A count that is not a multiple of three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tableKeyValue.length; i += 3)
        {
            Dict.setString(tableKeyValue[i], tableKeyValue[i + 1], tableKeyValue[i + 2]);
        }
        luaCall(name);
    }

    /** Runs the Lua thread until Lua has heard function n times. */
    private static void await(String function, int n) throws InterruptedException
    {
        // The deadline is 20 seconds, checked every 10 ms. On timeout, the failure message lists
        // every call Sys recorded, which shows what Lua heard instead.
        for (long end = System.currentTimeMillis() + 20000; count(function) < n; Thread.sleep(10))
        {
            assertTrue("waiting for " + function + " " + Sys.getCalls(), System.currentTimeMillis() < end);
            idle();
        }
    }

    private static File downloaded(String name)
    {
        return new File(SourceDownloadManager.getInstance().getDownloadDir(), name);
    }

    private void wifi(boolean connected)
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow replaces the Wi-Fi NetworkInfo. Broadcasting CONNECTIVITY_ACTION and idling
        // afterwards lets the game's receiver see the change before the caller asserts.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void job1_sourceDownloadPauseResumeByRange() throws Exception
    {
        byte[] data = file("pack.zip", 400 * 1024);
        http.setRate(200 * 1024);
        String url = http.url("/files/pack.zip?v=2");
        // The key k1 given at launch comes back in the start answer and again in the finish
        // answer.
        call("launchSourceDownloadTask", "launchSourceDownloadTask", "url", url, "launchSourceDownloadTask", "key", "k1");
        await("NativeEvent.onSourceDownloadProgressUpdate", 1);
        assertEquals(1, count("NativeEvent.onSourceDownloadStart"));
        assertEquals("k1", Dict.getString("onSourceDownloadStart", "key"));
        // the network-change hook while a task runs
        wifi(false);
        // Losing Wi-Fi pauses the running task and tells Lua once; regaining Wi-Fi raises
        // initDownload.
        assertEquals(1, count("NativeEvent.onPauseDownload"));
        wifi(true);
        assertEquals(1, count("NativeEvent.initDownload"));
        // a device without Wi-Fi pauses them as well
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(2, count("NativeEvent.onPauseDownload"));

        // Lua pauses and resumes at once: the paused task ends after the new one is running
        Dict.setString("pauseSourceDownloadTask", "url", url);
        Dict.setString("resumeSourceDownloadTask", "url", url);
        Dict.setString("LuaCallEvent", "LuaCallEvent", "pauseSourceDownloadTask");
        AppGame.getInstance().OnLuaCall();
        Dict.setString("LuaCallEvent", "LuaCallEvent", "resumeSourceDownloadTask");
        AppGame.getInstance().OnLuaCall();
        await("NativeEvent.onSourceDownloadPause", 1);
        await("NativeEvent.onSourceDownloadStart", 2);
        // the resumed task can still be paused
        call("pauseSourceDownloadTask");
        await("NativeEvent.onSourceDownloadPause", 2);
        assertEquals(0, count("NativeEvent.onSourceDownloadFinish"));
        call("querySourceDownloadStatus", "queryDownloadStatus", "url", url);
        assertEquals(SourceDownloadManager.DOWNLOAD_STATUS_PAUSED, Dict.getInt("querySourceDownloadStatus", "status", -1));
        call("querySourceDownloadProgress", "queryDownloadProgress", "url", url);
        int progress = Dict.getInt("querySourceDownloadProgress", "progress", -1);
        // A paused task reports progress strictly between 0 and 100, which shows part of the file
        // arrived and part did not.
        assertTrue(progress > 0 && progress < 100);

        // The throttle is lifted before the final resume so the rest of the file arrives within
        // the await.
        http.setRate(0);
        call("resumeSourceDownloadTask");
        await("NativeEvent.onSourceDownloadFinish", 1);
        assertEquals(url, Dict.getString("onSourceDownloadFinish", "url"));
        assertEquals("pack.zip", Dict.getString("onSourceDownloadFinish", "fileName"));
        assertEquals("k1", Dict.getString("onSourceDownloadFinish", "key"));
        // The file matches byte for byte, so the resumed bytes were placed after the ones already
        // on disk.
        assertArrayEquals(data, Files.readAllBytes(downloaded("pack.zip").toPath()));
        // The last Range header asks for an open range from a non-zero offset, showing that the
        // finish came from a resume, not a restart.
        assertTrue(http.ranges().get(http.ranges().size() - 1).matches("bytes=[1-9][0-9]*-"));
        call("querySourceDownloadStatus");
        assertEquals(SourceDownloadManager.DOWNLOAD_STATUS_FINISHED, Dict.getInt("querySourceDownloadStatus", "status", -1));
        call("querySourceDownloadProgress");
        assertEquals(100, Dict.getInt("querySourceDownloadProgress", "progress", -1));

        // Deleting a finished task removes its file and returns its status to not started.
        call("deleteSourceDownloadTask", "deleteDownloadTask", "url", url);
        assertEquals(1, Dict.getInt("deleteSourceDownloadTask", "ret", -1));
        assertFalse(downloaded("pack.zip").exists());
        call("querySourceDownloadStatus");
        assertEquals(SourceDownloadManager.DOWNLOAD_STATUS_NOT_STARTED, Dict.getInt("querySourceDownloadStatus", "status", -1));
    }

    @Test
    public void job2_resumableDownloads() throws Exception
    {
        byte[] data = file("level7.pkg", 300 * 1024);
        http.setRate(150 * 1024);
        String url = http.url("/files/level7.pkg");
        call("launchNewDownloadTask", "launchNewDownloadTask", "url", url);
        await("NativeEvent.onDownloadProgressUpdate", 1);
        // The launch answers with onDownloadStart carrying the url, before any progress is
        // counted.
        assertEquals(url, Dict.getString("onDownloadStart", "url"));
        call("pauseDownloadTask", "pauseDownloadTask", "url", url);
        await("NativeEvent.onDownloadPause", 1);
        assertEquals(url, Dict.getString("onDownloadPause", "url"));
        call("queryDownloadStatus", "queryDownloadStatus", "url", url);
        // This task API reports bare status numbers: 2 after the pause here, 3 once finished, and
        // 0 after deletion.
        assertEquals(2, Dict.getInt("queryDownloadStatus", "status", -1));
        call("queryDownloadProgress", "queryDownloadProgress", "url", url);
        assertTrue(Dict.getInt("queryDownloadProgress", "progress", -1) > 0);

        // resumed from a server that ignores Range: the whole file comes again and is written from the start
        http.setRate(0);
        http.setRangesHonoured(false);
        call("resumeDownloadTask", "resumeDownloadTask", "url", url);
        await("NativeEvent.onDownloadFinish", 1);
        assertEquals("level7.pkg", Dict.getString("onDownloadFinish", "fileName"));
        // Equal bytes show that the full body replaced the partial file rather than being appended
        // after it.
        assertArrayEquals(data, Files.readAllBytes(downloaded("level7.pkg").toPath()));
        call("queryDownloadStatus");
        assertEquals(3, Dict.getInt("queryDownloadStatus", "status", -1));
        call("queryDownloadProgress");
        assertEquals(100, Dict.getInt("queryDownloadProgress", "progress", -1));

        assertTrue(downloaded("exp2").mkdirs());
        call("getDownloadedInterExpList");
        // The list is space separated, so "exp2 " matches the folder's whole name. The downloaded
        // level7.pkg file does not appear in it.
        assertTrue(Dict.getString("getDownloadedInterExpList", "ret").contains("exp2 "));
        assertFalse(Dict.getString("getDownloadedInterExpList", "ret").contains("level7"));
        call("deleteDownloadImage", "deleteDownloadImage", "imageName", "level7.pkg");
        assertEquals(1, Dict.getInt("deleteDownloadImage", "ret", -1));
        assertFalse(downloaded("level7.pkg").exists());
        call("deleteDownloadTask", "deleteDownloadTask", "url", url);
        assertEquals(1, Dict.getInt("deleteDownloadTask", "ret", -1));
        call("queryDownloadStatus");
        assertEquals(0, Dict.getInt("queryDownloadStatus", "status", -1));
    }

    @Test
    public void job3_imageDownloads() throws Exception
    {
        byte[] head = file("head1.png", 3000);
        byte[] head2 = file("head2.png", 2000);
        call("DownloadImage", "DownloadImage", "imgUrl", http.url("/files/head1.png"), "DownloadImage", "imgName", "u1.png");
        await("NativeEvent.onImageDownloadComplete", 1);
        String path = Dict.getString("ImageDownloadComplete", "imgPath");
        // The stored path is mImagePath followed directly by the given name, and its bytes match
        // the served head1.png.
        assertEquals(game.mImagePath + "u1.png", path);
        assertArrayEquals(head, Files.readAllBytes(new File(path).toPath()));

        // the queued form answers each in turn
        final StringBuilder answers = new StringBuilder();
        // The listener records url>path for each image answer at the moment Lua is called, because
        // the next answer overwrites the ImageDownloadComplete table.
        Sys.setListener(new Sys.LuaListener()
        {
            public void onCallLua(String function, String args)
            {
                if (function.endsWith("onImageDownloadComplete")) answers.append(Dict.getString("ImageDownloadComplete", "imgUrl")).append('>')
                        .append(Dict.getString("ImageDownloadComplete", "imgPath")).append(';');
            }
        });
        call("DownloadImageExt", "DownloadImage2", "imgUrl", http.url("/files/head2.png"), "DownloadImage2", "imgName", "u2.png");
        call("DownloadImageExt", "DownloadImage2", "imgUrl", http.url("/files/head1.png"), "DownloadImage2", "imgName", "u3.png");
        // Three answers in all: the first DownloadImage plus the two queued ones, which must come
        // back in the order they were queued.
        await("NativeEvent.onImageDownloadComplete", 3);
        assertEquals(http.url("/files/head2.png") + ">" + game.mImagePath + "u2.png;"
                + http.url("/files/head1.png") + ">" + game.mImagePath + "u3.png;", answers.toString());
        assertArrayEquals(head2, Files.readAllBytes(new File(game.mImagePath + "u2.png").toPath()));
    }

    @Test
    public void job4_gzipXmlContentAndTheBundledTables() throws Exception
    {
        Files.write(new File(root, "match.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<matches>\n"
                + "  <match id=\"7\" name=\"Daily\"/>\n  <match id=\"8\" name=\"Weekly\">prize</match>\n</matches>\n")
                .getBytes(StandardCharsets.UTF_8));
        String url = http.url("/gz/match.xml");
        call("GetContentFromGZURL", "GetContentFromGZURL", "url", url);
        await("NativeEvent.onContentGZDownloadComplete", 1);
        assertEquals(url, Dict.getString("ContentGZDownloadComplete", "url"));
        // The repeated match elements become a JSON array, attributes become keys, and element
        // text lands under "content".
        JSONObject matches = new JSONObject(Dict.getString("ContentGZDownloadComplete", "result")).getJSONObject("matches");
        assertEquals("Daily", matches.getJSONArray("match").getJSONObject(0).getString("name"));
        assertEquals("prize", matches.getJSONArray("match").getJSONObject(1).getString("content"));

        // the first run copied the bundled tables as JSON
        for (long end = System.currentTimeMillis() + 10000; game.getSharedPreferences("TASKGZ", Activity.MODE_PRIVATE)
                .getString("xml", "").isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10))
        {
            idle();
        }
        JSONObject levels = new JSONObject(game.getSharedPreferences("LEVELGZ", Activity.MODE_PRIVATE).getString("xml", ""));
        assertEquals("novice", levels.getJSONObject("levels").getJSONArray("level").getJSONObject(0).getString("name"));
    }

    @Test
    public void job5_alipayUserTag() throws Exception
    {
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("member_grade", "gold");
        tags.put("is_certified", "T");
        http.setUserTags("2088001", tags);
        String url = http.url("/alipay/usertag?user_id=2088001");
        // The URL goes in the ZFB table under ZFBUserTagUrl, not in a table named after the call.
        call("GetZFBUserTag", "ZFB", "ZFBUserTagUrl", url);
        await("NativeEvent.onContentZFBComplete", 1);
        assertEquals(url, Dict.getString("ContentZFBComplete", "url"));
        JSONObject result = new JSONObject(Dict.getString("ContentZFBComplete", "result"));
        assertEquals(2, result.length());
        assertEquals("gold", result.getString("member_grade"));
        assertEquals("T", result.getString("is_certified"));
    }

    @Test
    public void job6_dumpUploadThenFeedbackPicture() throws Exception
    {
        // The dump sits in the image folder. Its bytes come from file, which also leaves a copy
        // named x in the served root.
        File dump = new File(game.mImagePath, "crash_01.dmp");
        byte[] dumpData = file("x", 5000);
        Files.write(dump.toPath(), dumpData);
        call("UpDumpFile", "UpDumpFile", "url", http.url("/upload"), "UpDumpFile", "data", "{\"mid\":42}",
                "UpDumpFile", "filepath", dump.getPath());
        await("NativeEvent.onDumpFileUpload", 1);
        assertEquals(1, Dict.getInt("onDumpFileUpload", "result", 0));
        HttpStandin.Upload up = http.uploads().get(0);
        // The data JSON is sent in the api field. The dump travels in the crashfile part as a zip
        // with a single entry named after it.
        assertEquals("{\"mid\":42}", up.fields.get("api"));
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(up.files.get("crashfile").toPath())))
        {
            assertEquals("crash_01.dmp", zip.getNextEntry().getName());
            assertArrayEquals(dumpData, zip.readAllBytes());
        }
        // The zip built for the upload is gone once the upload has answered.
        assertFalse(new File(game.mImagePath, "crash_01.zip").exists());

        // the player picks a picture
        File picture = new File(root, "my pick.png");
        // The picture is a real PNG made with AWT on the host file system and handed to the game
        // through a file URI.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", picture);
        // a thumbnail that cannot be written fails the pick, once
        File thumbnail = new File(game.mImagePath, "feedback_thumbnail.png");
        // A directory sits where the thumbnail goes, so the first pick fails. Deleting it lets the
        // second pick succeed, which gives results 0 and then 1.
        assertTrue(thumbnail.mkdirs());
        for (int pick = 1; pick <= 2; pick++)
        {
            call("choosePicture");
            // choosePicture starts a chooser for a result, wrapping a GET_CONTENT intent.
            // receiveResult feeds the file back as if the player had picked it.
            Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            await("NativeEvent.onChoosePictureComplete", pick);
            assertEquals(pick, count("NativeEvent.onChoosePictureComplete"));
            assertEquals(pick - 1, Dict.getInt("onChoosePictureComplete", "result", -1));
            if (pick == 1) thumbnail.delete();
        }
        assertEquals(1, Dict.getInt("onChoosePictureComplete", "result", 0));
        String path = Dict.getString("onChoosePictureComplete", "path");
        assertEquals(picture.getPath(), path);
        // The successful pick wrote a non-empty thumbnail file.
        assertTrue(thumbnail.length() > 0);

        call("sendFeedbackPicture", "sendFeedbackPicture", "url", http.url("/upload"), "sendFeedbackPicture", "method",
                "feedback.upPic", "sendFeedbackPicture", "data", "{\"id\":9}", "sendFeedbackPicture", "path", path);
        await("NativeEvent.onSendFeedbackPicComplete", 1);
        assertEquals(1, Dict.getInt("onSendFeedbackPicComplete", "result", 0));
        JSONObject answer = new JSONObject(Dict.getString("onSendFeedbackPicComplete", "desc"));
        assertEquals(picture.length(), answer.getJSONObject("files").getJSONObject("pic").getLong("size"));
        assertEquals("feedback.upPic", http.uploads().get(1).fields.get("method"));
        assertEquals("{\"id\":9}", http.uploads().get(1).fields.get("data"));
    }

    private static int freePort() throws Exception
    {
        // The port is free once the socket closes, though nothing reserves it until the game binds
        // it.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    @Test
    public void job7_lanBattleOverTcp() throws Exception
    {
        // Server and client run in this one process over loopback. NewServer and NewClient each
        // return a handle that later calls pass back.
        int port = freePort();
        Dict.setInt("NewServer", "port", port);
        luaCall("NewServer");
        int server = Dict.getInt("NewServer", "handle", 0);
        await("NativeNet.onServerOpen", 1);
        assertEquals(server, Dict.getInt("onServerOpen", "handle", 0));

        Dict.setString("NewClient", "ip", "127.0.0.1");
        Dict.setInt("NewClient", "port", port);
        luaCall("NewClient");
        int client = Dict.getInt("NewClient", "handle", 0);
        await("NativeNet.onClientConnect", 1);
        // A connecting client raises onClientOpen once, then onClientConnect.
        assertEquals(1, count("NativeNet.onClientOpen"));
        await("NativeNet.onServerAccept", 1);
        // The accepted connection gets a handle of its own, apart from the client's. A packet sent
        // on one end is reported under the other end's handle.
        int accepted = Dict.getInt("onServerAccept", "client", 0);
        assertEquals(server, Dict.getInt("onServerAccept", "handle", 0));

        Dict.setInt("ClientSend", "handle", client);
        call("ClientSend", "ClientSend", "packet", "{\"cmd\":\"ready\",\"seat\":2}");
        // ClientSend answers 1 at once, before the peer has received anything.
        assertEquals(1, Dict.getInt("ClientSend", "result", 0));
        await("NativeNet.onClientRecv", 1);
        assertEquals(accepted, Dict.getInt("onClientRecv", "handle", 0));
        assertEquals("{\"cmd\":\"ready\",\"seat\":2}", Dict.getString("onClientRecv", "packet"));
        Dict.setInt("ClientSend", "handle", accepted);
        // The packet carries non-ASCII card suits, so this also checks that the text survives the
        // round trip unchanged.
        call("ClientSend", "ClientSend", "packet", "{\"cmd\":\"deal\",\"cards\":\"3♠ 4♥\"}");
        await("NativeNet.onClientRecv", 2);
        assertEquals(client, Dict.getInt("onClientRecv", "handle", 0));
        assertEquals("{\"cmd\":\"deal\",\"cards\":\"3♠ 4♥\"}", Dict.getString("onClientRecv", "packet"));

        Dict.setInt("DelClient", "handle", client);
        luaCall("DelClient");
        assertEquals(1, Dict.getInt("DelClient", "result", 0));
        // Deleting the client is followed by onClientClose carrying its handle.
        await("NativeNet.onClientClose", 1);
        assertEquals(client, Dict.getInt("onClientClose", "handle", 0));
        Dict.setInt("DelServer", "handle", server);
        luaCall("DelServer");
        assertEquals(1, Dict.getInt("DelServer", "result", 0));
        await("NativeNet.onServerClose", 1);
        assertEquals(server, Dict.getInt("onServerClose", "handle", 0));
        // A second DelServer on the already closed handle answers 0. The read default of 1 makes
        // sure the 0 was actually written.
        luaCall("DelServer");
        assertEquals(0, Dict.getInt("DelServer", "result", 1));
    }

    @Test
    public void job7_lanBroadcastAnnouncesAndIsHeard() throws Exception
    {
        // Wi-Fi 127.0.0.1/8 (broadcast 127.255.255.255); the first address is a carrier "10." one,
        // so the game is announced on the Wi-Fi address
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        System.setProperty(APNUtil.LOCAL_IP_SETTING, "10.20.30.40");
        // Host and joiner share this machine: the host's sender, which on a device binds the
        // cast port, is handed a socket of its own so the joiner can bind that port.
        Field sender = Broadcast.class.getDeclaredField("mSendSocket");
        sender.setAccessible(true);
        sender.set(null, new DatagramSocket());
        int castPort = freePort();

        // The receiver starts first, so it is already listening on the cast port when the first
        // announcement goes out.
        Dict.setInt("StartRecvBroadcast", "port", castPort);
        luaCall("StartRecvBroadcast");
        // 4567 is only the port announced for the game; nothing binds it here.
        Dict.setInt("StartBroadcast", "port", 4567);
        Dict.setInt("StartBroadcast", "cast_port", castPort);
        luaCall("StartBroadcast");
        await("NativeNet.onRecvBroadcast", 1);
        JSONObject game = new JSONObject(Dict.getString("onRecvBroadcast", "packet"));
        assertEquals("127.0.0.1", game.getString("ip"));
        assertEquals(4567, game.getInt("port"));
        assertEquals(Build.MODEL, game.getString("name"));

        // Stopping sends a final packet with a closing flag. The loop polls for up to 10 seconds
        // until the latest packet holds it.
        luaCall("StopBroadcast");
        for (long end = System.currentTimeMillis() + 10000; !Dict.getString("onRecvBroadcast", "packet").contains("closing"); )
        {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
        JSONObject closing = new JSONObject(Dict.getString("onRecvBroadcast", "packet"));
        assertEquals("127.0.0.1", closing.getString("ip"));
        assertTrue(closing.getBoolean("closing"));
        luaCall("StopRecvBroadcast");
    }

    @Test
    public void rule_resumeAfterAPartialFileOfAnEarlierRun() throws Exception
    {
        byte[] data = file("patch9.bin", 200 * 1024);
        // A 70000-byte prefix of the file is placed in the download folder, as if an earlier run
        // had stopped there.
        Files.write(downloaded("patch9.bin").toPath(), java.util.Arrays.copyOf(data, 70000));
        String url = http.url("/files/patch9.bin");
        // Only resume is called, but the key is read from the launch table, and k9 comes back on
        // finish.
        call("resumeSourceDownloadTask", "resumeSourceDownloadTask", "url", url, "launchSourceDownloadTask", "key", "k9");
        await("NativeEvent.onSourceDownloadFinish", 1);
        assertEquals("bytes=70000-", http.ranges().get(1));
        assertArrayEquals(data, Files.readAllBytes(downloaded("patch9.bin").toPath()));
        assertEquals(url, Dict.getString("onSourceDownloadFinish", "url"));
        assertEquals("patch9.bin", Dict.getString("onSourceDownloadFinish", "fileName"));
        assertEquals("k9", Dict.getString("onSourceDownloadFinish", "key"));
    }

    @Test
    public void rule_a404OrAnUnknownUserAnswersLuaWithTheFailure() throws Exception
    {
        // Four failing jobs start at once, and each must still answer Lua.
        call("DownloadImage", "DownloadImage", "imgUrl", http.url("/files/none.png"), "DownloadImage", "imgName", "n.png");
        call("GetContentFromGZURL", "GetContentFromGZURL", "url", http.url("/gz/none.xml"));
        call("GetZFBUserTag", "ZFB", "ZFBUserTagUrl", http.url("/alipay/usertag?user_id=1"));
        call("launchSourceDownloadTask", "launchSourceDownloadTask", "url", http.url("/files/none.zip"));
        await("NativeEvent.onImageDownloadComplete", 1);
        await("NativeEvent.onContentGZDownloadComplete", 1);
        await("NativeEvent.onContentZFBComplete", 1);
        await("NativeEvent.onSourceDownloadError", 1);
        // The failures answer with empty strings, leave no image file, and raise an error event
        // instead of a finish.
        assertEquals("", Dict.getString("ImageDownloadComplete", "imgPath"));
        assertFalse(new File(game.mImagePath, "n.png").exists());
        assertEquals("", Dict.getString("ContentGZDownloadComplete", "result"));
        assertEquals("", Dict.getString("ContentZFBComplete", "result"));
        assertEquals(0, count("NativeEvent.onSourceDownloadFinish"));
    }

    @Test
    public void rule_aFrameSplitAcrossReadsArrivesWhole() throws Exception
    {
        // The test's own server socket on loopback lets it control exactly how bytes reach the
        // game's client.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Dict.setString("NewClient", "ip", "127.0.0.1");
            Dict.setInt("NewClient", "port", peer.getLocalPort());
            luaCall("NewClient");
            Socket socket = peer.accept();
            await("NativeNet.onClientConnect", 1);
            byte[] body = "{\"cmd\":\"play\",\"cards\":[3,3,3,4]}".getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // A frame is a four-byte big-endian length written by writeInt, followed by the body.
            // Here the body goes in two writes 300 ms apart, so the client must wait for the rest
            // before reporting.
            out.writeInt(body.length);
            out.write(body, 0, 10);
            out.flush();
            Thread.sleep(300);
            out.write(body, 10, body.length - 10);
            out.flush();
            await("NativeNet.onClientRecv", 1);
            assertEquals(new String(body, StandardCharsets.UTF_8), Dict.getString("onClientRecv", "packet"));
            // and one whose length header is split
            out.writeShort(0);
            out.flush();
            Thread.sleep(300);
            // The body is 32 bytes. Two shorts, 0 and then 32, make the same header bytes 0,0,0,32
            // that writeInt(32) would, only split across two reads.
            out.writeShort(body.length);
            out.write(body);
            out.flush();
            await("NativeNet.onClientRecv", 2);
            assertEquals(new String(body, StandardCharsets.UTF_8), Dict.getString("onClientRecv", "packet"));
            socket.close();
        }
    }

    @Test
    public void rule_aDroppedClientIsReportedAndAThirdIsTurnedAway() throws Exception
    {
        int port = freePort();
        Dict.setInt("NewServer", "port", port);
        luaCall("NewServer");
        // Two plain sockets connect and are accepted by the server.
        Socket first = new Socket("127.0.0.1", port);
        await("NativeNet.onServerAccept", 1);
        int dropped = Dict.getInt("onServerAccept", "client", 0);
        Socket second = new Socket("127.0.0.1", port);
        await("NativeNet.onServerAccept", 2);
        try (Socket third = new Socket("127.0.0.1", port); InputStream in = third.getInputStream())
        {
            // A third connection is closed by the server, so its first read returns -1 well within
            // the 5-second timeout.
            third.setSoTimeout(5000);
            assertEquals(-1, in.read());
        }
        first.close();
        // Closing the first client is reported as onClientError with that client's handle and
        // error 5.
        await("NativeNet.onClientError", 1);
        assertEquals(dropped, Dict.getInt("onClientError", "handle", 0));
        assertEquals(5, Dict.getInt("onClientError", "error", 0));
        second.close();
        // The NewServer table still holds the server handle, so it is reused to shut the server
        // down.
        Dict.setInt("DelServer", "handle", Dict.getInt("NewServer", "handle", 0));
        luaCall("DelServer");
    }
}
