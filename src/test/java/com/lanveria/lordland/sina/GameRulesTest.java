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
import android.os.Looper;

import com.lanveria.engine.made.Dict;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The rules the start jobs rest on: timeout ids and the permission branches. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest
{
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
        AppGame.SetTimeout(1500, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, count("OSTimeoutCallback"));
    }

    @Test
    public void permissionBranches()
    {
        // only what is not granted yet is asked for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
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
