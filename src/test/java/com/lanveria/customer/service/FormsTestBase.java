/*
 * Provides Robolectric helpers for tests of the form screens (complain, inform, leave a message),
 * built on ChatTestBase's shared service, activity and await helpers. Once per class, the forms
 * API is installed on the service's HTTP side. A test calls openChat first, because openForm
 * clicks a button in the chat screen held in activity and then builds the form screen from the
 * intent that click records. The remaining helpers lay views out at a fixed size, fill validated
 * fields, wait for history lists, read or click texts by walking a view tree, and build a
 * picked-image result whose content URI can be opened through the content resolver.
 */
package com.lanveria.customer.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanveria.customer.service.activity.ChatTestBase;
import com.lanveria.customer.service.complain.LanveriaKefuComlainActivity;
import com.lanveria.customer.service.inform.LanveriaKefuInformActivity;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import standin.cs.FormsApi;

/**
 * Starts the customer-service stand-in with the forms' endpoints, opens the chat as the game does
 * (setEnvParams, enterChat) and opens a form screen with the intent its menu entry sends.
 */
public abstract class FormsTestBase extends ChatTestBase {
    /**
     * Set once per test class by installForms and shared by every test in it.
     */
    protected static FormsApi forms;

    @BeforeClass
    public static void installForms() {
        forms = FormsApi.install(service.http);
    }

    /** setEnvParams and enterChat as KefuFeedbackSys calls them; waits for the chat session. */
    protected void openChat() throws Exception {
        // An empty JSON object passes no extra player fields to the session.
        openSession(new JSONObject());
    }

    /** The form screen started from its entry in the chat screen's menu, which the client settings switch on. */
    protected <T extends FragmentActivity> ActivityController<T> openForm(Class<T> screen) {
        // The complain and inform screens map to their own menu buttons, and any other class maps
        // to the leave-message button; passing LanveriaKefuInformActivity.class clicks
        // R.id.lanveria_kefu_chat_inform.
        int entry = screen == LanveriaKefuComlainActivity.class ? R.id.lanveria_kefu_chat_complain
                : screen == LanveriaKefuInformActivity.class ? R.id.lanveria_kefu_chat_inform
                : R.id.lanveria_kefu_chat_leave_message;
        View button = activity.findViewById(entry);
        // Fails here, before the click, if the client settings left this entry hidden.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Robolectric only records the started intent, so the screen is built below from that same
        // intent, which keeps its extras such as m_menu_activity_type.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals("normal", intent.getCharSequenceExtra("m_menu_activity_type"));
        // setup() takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        layout(controller.get().getWindow().getDecorView());
        return controller;
    }

    /**
     * EXACTLY specs force a 1080 by 4000 size whatever the content asks for, and the tall height
     * gives lists room to lay out many rows.
     */
    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /**
     * Throws ClassCastException if itemId is not a LanveriaValiditedItemLayout.
     */
    protected static void type(Activity activity, int itemId, String text) {
        ((LanveriaValiditedItemLayout) activity.findViewById(itemId)).setEditText(text);
    }

    protected static ExpandableListView history(Activity activity, int listId, int groups) {
        ExpandableListView list = activity.findViewById(listId);
        // Waits until an adapter is set and reports exactly the expected group count; with groups
        // 2, an adapter still at 1 group keeps the wait going.
        await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == groups);
        // Laid out after the wait so the list creates rows for the loaded groups.
        layout(list);
        return list;
    }

    /** The texts of a view tree, each followed by "|". */
    protected static String texts(View view) {
        // TextView subclasses such as Button and EditText also end the walk here, without their
        // own separator.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        // The instanceof test in the loop condition makes a leaf that is not a TextView, such as
        // an ImageView, yield an empty string. Example: a layout holding TextView "A" and a group
        // holding TextView "B" gives "A|" then "B|" plus "|", so "A|B||".
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((android.view.ViewGroup) view).getChildAt(i))).append('|');
        }
        return all.toString();
    }

    protected static boolean clickText(View view, String text) {
        // The whole text must match exactly; the search is depth-first, and a match whose
        // performClick returns false (no click listener) lets the search go on to later siblings.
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
        // Registers ImageProvider under the standin.images authority so queries on the URI below
        // reach it.
        Robolectric.setupContentProvider(ImageProvider.class, "standin.images");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://standin.images/shot.png");
        // Each open gets a new FileInputStream, so the screen can read the same URI more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (java.io.FileNotFoundException e) {
                // The supplier cannot throw a checked exception, so a missing file surfaces as
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        });
        // Only the data URI is set, as a picker's result carries it.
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
