/*
 * Drives the report form activity under Robolectric through helpers inherited from FormsTestBase.
 * Each test opens the chat and then the form, and fills fields by typing, by picking a type on the
 * wheel dialog, or by setting text directly, checking after each step whether submit is enabled.
 * Submitted reports are read back as the last entry of forms.reports. The history list is checked
 * by expanding its first group and reading the child row's texts. The time-mode test flips a
 * static flag in ModeUtils by reflection and restores it in finally; the draft test finishes the
 * form and reopens it to see the typed values return.
 */
package com.lanveria.customer.service.inform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.lanveria.customer.service.FormsTestBase;
import com.lanveria.customer.service.R;
import com.lanveria.customer.service.utils.ModeUtils;
import com.lanveria.customer.service.widget.ExpandedParentLayout;
import com.lanveria.customer.service.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The report screen: player ID or time, type, content, screenshot where needed; draft; history. */
@RunWith(RobolectricTestRunner.class)
public class InformJobTest extends FormsTestBase {
    /**
     * The activity under test, assigned by each test; draftIsRestored replaces it with a second
     * instance.
     */
    LanveriaKefuInformActivity screen;

    /**
     * Looked up on every call rather than kept, so it always belongs to the current screen, which
     * the draft test swaps.
     */
    View submit() {
        return screen.findViewById(R.id.lanveria_kefu_id_inform_submit);
    }

    /**
     * Sends one freshly obtained ACTION_UP at (0,0) with zero times straight to the field, which
     * is how the form's picker dialogs are opened here.
     */
    void touch(int editTextId) {
        ((EditText) screen.findViewById(editTextId)).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Opens the type picker, turns its wheel to index and confirms; both lookups take the latest
     * dialog, so the picker must be the newest one shown. Index 0 gives CHEAT and index 1 gives
     * ABUSE, as the assertions below show.
     */
    void pickType(int index) {
        touch(R.id.lanveria_kefu_id_inform_type_value);
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.lanveria_kefu_dialog_inform_type)).setCurrentItem(index);
        ShadowDialog.getLatestDialog().findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn).performClick();
    }

    /**
     * Expands group 0 and lays the list out so child views exist; child 1 is then the first row
     * under the header at index 0, whose texts the callers match as "|"-bounded pieces.
     */
    String childTexts(ExpandableListView list) {
        list.expandGroup(0);
        layout(list);
        return texts(list.getChildAt(1));
    }

    @Test
    public void reportWithScreenshotIsSubmittedAndShownWithThePlayerId() throws Exception {
        openChat();
        screen = openForm(LanveriaKefuInformActivity.class).get();
        // "55a" is not a valid ID, so submit stays off even once type and content are set.
        type(screen, R.id.lanveria_kefu_id_inform_id_value, "55a");
        pickType(0);
        ((EditText) screen.findViewById(R.id.lanveria_kefu_id_inform_content)).setText("wall hack");
        assertFalse(submit().isEnabled());
        // A valid ID alone is still not enough: the type picked at index 0 needs a screenshot
        // before submit enables.
        type(screen, R.id.lanveria_kefu_id_inform_id_value, "5566");
        assertFalse(submit().isEnabled());
        screen.findViewById(R.id.lanveria_kefu_id_pick_picture_btn).performClick();
        // The picker's intent is taken from the started-for-result queue and answered OK with
        // pickedImage(), as a gallery would.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, pickedImage());
        // Enabling does not follow the result synchronously, so the test polls for it before
        // clicking.
        await(() -> submit().isEnabled());
        submit().performClick();

        // Waits until the history list holds one row.
        ExpandableListView list = history(screen, R.id.lanveria_kefu_id_inform_listview, 1);
        JSONObject sent = forms.reports.get(forms.reports.size() - 1);
        assertEquals("5566", sent.getString("report_mid"));
        // The wire value is one more than the wheel index: index 0 is sent as 1.
        assertEquals(1, sent.getInt("report_type"));
        assertEquals("wall hack", sent.getString("report_content"));
        // report_pics is a JSON array carried as a string; its first entry ends with the picked
        // file's name.
        assertTrue(new JSONArray(sent.getString("report_pics")).getString(0).endsWith("shot.png"));
        String child = childTexts(list);
        // The row must show the typed ID and the id the report got, each as a whole "|"-bounded
        // piece; the full text is the failure message.
        assertTrue(child, child.contains("ID:|5566|") && child.contains("|" + sent.getInt("id") + "|"));
        assertTrue(child.contains(InformType.CHEAT.toString()));
        // the row's header text shows in the default colour
        assertEquals(255, Color.alpha(((ExpandedParentLayout) list.getChildAt(0)).getRightTextView().getCurrentTextColor()));

        // the next report, without a picture, carries none of the first one's
        screen.setCurrentPage(0);
        // The same screen is reused after going back to page 0, so nothing from the first report
        // may carry over.
        type(screen, R.id.lanveria_kefu_id_inform_id_value, "7788");
        pickType(1);
        ((EditText) screen.findViewById(R.id.lanveria_kefu_id_inform_content)).setText("rude");
        // The type at index 1 needs no picture, so submit enables at once.
        assertTrue(submit().isEnabled());
        submit().performClick();
        history(screen, R.id.lanveria_kefu_id_inform_listview, 2);
        sent = forms.reports.get(forms.reports.size() - 1);
        assertEquals("7788", sent.getString("report_mid"));
        // An empty list is sent as the string "[]", not left out.
        assertEquals("[]", sent.getString("report_pics"));
    }

    @Test
    public void timeModeReportsByTimeAndShowsItsDate() throws Exception {
        // timeMode is a private static field, so it is set with a null target after setAccessible.
        Field mode = ModeUtils.class.getDeclaredField("timeMode");
        mode.setAccessible(true);
        mode.set(null, true);
        try {
            openChat();
            screen = openForm(LanveriaKefuInformActivity.class).get();
            // In time mode the player ID field is hidden and not required.
            assertEquals(View.GONE, screen.findViewById(R.id.lanveria_kefu_id_inform_id_value).getVisibility());
            pickType(0);
            ((EditText) screen.findViewById(R.id.lanveria_kefu_id_inform_content)).setText("bad words");
            // The typed time lies far in the future, so submit stays off until the date dialog
            // supplies one.
            type(screen, R.id.lanveria_kefu_id_inform_time_value, "2999-01-01 10:00");
            assertFalse(submit().isEnabled());
            touch(R.id.lanveria_kefu_inform_et_stolen_date);
            // OK without turning the wheels takes the dialog's default, today, which report_data
            // is checked against below.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            assertTrue(submit().isEnabled());
            submit().performClick();

            ExpandableListView list = history(screen, R.id.lanveria_kefu_id_inform_listview, 1);
            JSONObject sent = forms.reports.get(forms.reports.size() - 1);
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            assertTrue(sent.getString("report_data").startsWith(today));
            // In time mode report_mid is sent as an empty string rather than left out.
            assertEquals("", sent.getString("report_mid"));
            assertTrue(childTexts(list).contains("时间:|" + today + "|"));
        } finally {
            // Reset in finally so a failed assertion does not leave time mode on for later tests.
            mode.set(null, false);
        }
    }

    @Test
    public void draftIsRestored() throws Exception {
        openChat();
        screen = openForm(LanveriaKefuInformActivity.class).get();
        type(screen, R.id.lanveria_kefu_id_inform_id_value, "4321");
        pickType(1);
        ((EditText) screen.findViewById(R.id.lanveria_kefu_id_inform_content)).setText("rude");
        // Closed without submitting; the draft must already be kept at this point for the reopen
        // below.
        screen.finish();

        screen = openForm(LanveriaKefuInformActivity.class).get();
        // The ID field is a composite view; its text lives in the inner et_validited_input.
        assertEquals("4321", ((EditText) screen.findViewById(R.id.lanveria_kefu_id_inform_id_value)
                .findViewById(R.id.et_validited_input)).getText().toString());
        assertEquals(InformType.ABUSE.toString(), ((EditText) screen.findViewById(R.id.lanveria_kefu_id_inform_type_value)).getText().toString());
        assertEquals("rude", ((EditText) screen.findViewById(R.id.lanveria_kefu_id_inform_content)).getText().toString());
        // The restored values are complete for this type, which needs no picture, so submit is on
        // without further input.
        assertTrue(submit().isEnabled());
    }
}
