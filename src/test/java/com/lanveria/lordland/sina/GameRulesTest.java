/*
 * Checks rules the game's start-up code relies on: which timeout ids fire their callback, how a
 * channel symbol read from the packaged config rewrites the platform, app id, key and product
 * name, and how permission results start the game. It borrows a GameJobsTest instance for its
 * setup and start helpers, and uses that class's count and idle helpers to read the calls passed
 * to Lua. The parse helper resets the static platform and product name before each run, so each
 * symbol starts from the same defaults.
 */
package com.lanveria.lordland.sina;

import static com.lanveria.lordland.sina.GameJobsTest.count;
import static com.lanveria.lordland.sina.GameJobsTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import com.lanveria.engine.made.Dict;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the start jobs rest on: timeout ids, the channel symbol, the permission branches. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest
{
    /**
     * Used only for its setUp and startGame helpers, so this test shares the same prepared
     * environment.
     */
    private final GameJobsTest jobs = new GameJobsTest();

    @Before
    public void setUp() throws Exception
    {
        jobs.setUp();
    }

    @Test
    public void timeoutIdsFrom1000To1999FireOnceWithTheirId()
    {
        jobs.startGame();
        // The ids sit on both sides of each end of 1000 to 1999. Only 1000 and 1999 should fire,
        // so the count is 2 and the id left in the Dict is 1999, the last one armed.
        for (int id : new int[] {999, 1000, 1999, 2000})
        {
            AppGame.SetTimeout(id, 100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, count("OSTimeoutCallback"));
        assertEquals(1999, Dict.getInt("OSTimeout", "id", 0));
        // a message under a fired id is no timeout any more
        AppGame.sendMessage(1000, "");
        idle();
        assertEquals(2, count("OSTimeoutCallback"));
        // clearing an id never armed changes nothing
        AppGame.ClearTimeout(1500);
        // Arming the same id again after the clear still fires once, which takes the count from 2
        // to 3.
        AppGame.SetTimeout(1500, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, count("OSTimeoutCallback"));
    }

    /** A Game whose assets hold a GodSDK configuration with the given channel symbol. */
    public static class SymbolGame extends Game
    {
        /**
         * Static because getAssets runs while Robolectric builds the activity, before any instance
         * field could be set. parse writes it first.
         */
        static String symbol;

        @Override
        public AssetManager getAssets()
        {
            try
            {
                // Each call writes a new zip that holds only the config asset. The JSON is built
                // by concatenation, so the symbol is inserted as raw text.
                File apk = File.createTempFile("symbol", ".apk");
                apk.deleteOnExit();
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
                {
                    zip.putNextEntry(new ZipEntry("assets/godsdk_config.json"));
                    zip.write(("{\"channel_symbol\": \"" + symbol + "\"}").getBytes("UTF-8"));
                }
                // A fresh AssetManager that sees only this zip, so the config read at start-up
                // comes from the symbol under test.
                AssetManager assets = new AssetManager();
                assets.addAssetPath(apk.getPath());
                return assets;
            } catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    private static SymbolGame parse(String symbol) throws Exception
    {
        // The platform and product name are static and are rewritten by a successful parse.
        // Resetting them here keeps each case in channelSymbolParsing independent of the one
        // before.
        SymbolGame.symbol = symbol;
        AppGame.targetPlatform = "sina";
        AppGame.productName = "ddz_android_sina_zh";
        SymbolGame game = Robolectric.buildActivity(SymbolGame.class).create().get();
        // initAppinfo is not public, so it is reached by reflection and run on the built activity.
        Method initAppinfo = Game.class.getDeclaredMethod("initAppinfo");
        initAppinfo.setAccessible(true);
        initAppinfo.invoke(game);
        return game;
    }

    @Test
    public void channelSymbolParsing() throws Exception
    {
        // The spaces around the symbol are trimmed. The three dash-separated parts become
        // platform, app id and app key, and the key is lower-cased. The product name is then
        // rebuilt from the new platform.
        SymbolGame game = parse(" abc-123-XYZ ");
        assertEquals("abc", AppGame.targetPlatform);
        assertEquals("123", game.getAppID());
        assertEquals("xyz", game.getAppKEY());
        assertEquals("ddz3_android_abc", AppGame.productName);
        // dashes but not three parts (trailing empty parts dropped): the platform stays
        game = parse("a-b-");
        assertEquals("sina", AppGame.targetPlatform);
        assertEquals("", game.getAppID());
        assertEquals("ddz3_android_sina", AppGame.productName);
        // no dash: the whole symbol is the platform
        parse("plain");
        assertEquals("plain", AppGame.targetPlatform);
        assertEquals("ddz3_android_plain", AppGame.productName);
        // none: the defaults stay
        parse("");
        assertEquals("sina", AppGame.targetPlatform);
        assertEquals("ddz_android_sina_zh", AppGame.productName);
    }

    @Test
    public void permissionBranches()
    {
        // only what is not granted yet is asked for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_STATE was granted just above, so the request holds only the two storage
        // permissions.
        Game game = jobs.startGame(new Intent(RuntimeEnvironment.getApplication(), Game.class), false).get();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);
        // another request code does not start the game
        game.onRequestPermissionsResult(241, GameJobsTest.PERMISSIONS, new int[0]);
        idle();
        assertNull(game.getGLView());
        // an empty result counts as all granted
        game.onRequestPermissionsResult(1001, new String[0], new int[0]);
        idle();
        assertNotNull(game.getGLView());
    }
}
