package com.lanveria.customer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.NormalChatActivity;
import com.lanveria.customer.service.complain.LanveriaKefuComlainActivity;
import com.lanveria.customer.service.inform.LanveriaKefuInformActivity;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.main.LanveriaCustomerServiceManager;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.cs.ChatService;
import standin.cs.FormsApi;

/**
 * Starts the customer-service stand-in with the forms' endpoints, opens the chat as the game does
 * (setEnvParams, enterChat) and opens a form screen with the intent its menu entry sends.
 */
public abstract class FormsTestBase {
    protected static ChatService service;
    protected static FormsApi forms;
    private static int stations;
    protected BaseActivity chat;

    @BeforeClass
    public static void startService() throws Exception {
        service = ChatService.start();
        forms = FormsApi.install(service.http);
    }

    @AfterClass
    public static void stopService() throws Exception {
        service.stop();
    }

    /** The user leaves the chat, so that it cannot answer into the next test. */
    @After
    public void leaveChat() {
        if (chat != null && !chat.isFinishing()
                && ConversationManager.getInstance().getState() != ConversationManager.ConnectionState.FINSHED) {
            chat.onBackPressed();
            await(chat::isFinishing);
        }
    }

    /** setEnvParams and enterChat as KefuFeedbackSys calls them; waits for the chat session. */
    protected void openChat() throws Exception {
        String station = "f" + (++stations) + System.nanoTime() % 100000;
        LanveriaCustomerServiceManager.getInstance().setEnvParams(RuntimeEnvironment.getApplication(),
                new JSONObject().put("model", "official").put("ssl", true).put("abroad", false).put("gameId", "7")
                        .put("siteId", "2").put("stationId", station).toString());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LanveriaCustomerServiceManager.getInstance().enterChat(game, "{}");
        Intent intent = shadowOf(game).getNextStartedActivity();
        chat = Robolectric.buildActivity(NormalChatActivity.class, intent).setup().get();
        await(() -> ConversationManager.getInstance().getState() == ConversationManager.ConnectionState.SESSION);
    }

    /** The form screen started from its entry in the chat screen's menu, which the client settings switch on. */
    protected <T extends FragmentActivity> ActivityController<T> openForm(Class<T> screen) {
        int entry = screen == LanveriaKefuComlainActivity.class ? R.id.lanveria_kefu_chat_complain
                : screen == LanveriaKefuInformActivity.class ? R.id.lanveria_kefu_chat_inform
                : R.id.lanveria_kefu_chat_leave_message;
        View button = chat.findViewById(entry);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals("normal", intent.getCharSequenceExtra("m_menu_activity_type"));
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        layout(controller.get().getWindow().getDecorView());
        return controller;
    }

    /** Runs the main looper until the condition holds (HTTP answers come back on it). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    protected static void type(Activity activity, int itemId, String text) {
        ((LanveriaValiditedItemLayout) activity.findViewById(itemId)).setEditText(text);
    }

    protected static ExpandableListView history(Activity activity, int listId, int groups) {
        ExpandableListView list = activity.findViewById(listId);
        await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == groups);
        layout(list);
        return list;
    }

    /** The texts of a view tree, each followed by "|". */
    protected static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((android.view.ViewGroup) view).getChildAt(i))).append('|');
        }
        return all.toString();
    }

    protected static boolean clickText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A picked screenshot: the content URI the picker hands back, served by ImageProvider. */
    protected static Intent pickedImage() throws Exception {
        Robolectric.setupContentProvider(ImageProvider.class, "standin.images");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://standin.images/shot.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return new Intent().setData(uri);
    }

    /** Stands in for the gallery's content provider (its rows; the content is registered above). */
    public static class ImageProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name"});
            cursor.addRow(new Object[] {1, uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }
}
