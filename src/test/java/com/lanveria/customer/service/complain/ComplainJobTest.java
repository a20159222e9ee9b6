/*
 * Tests the three-step complaint form on top of FormsTestBase, whose server keeps each appeal as
 * JSON in forms.appeals. field returns the EditText inside a validated item, and next is the
 * button that moves through the steps and finally submits. One test fills the steps with a numeric
 * check on the amount, submits, and checks the sent JSON, the history reply, unread clearing and
 * the emptied form. Another starts a re-complaint from a seeded record, where unchanged fields are
 * marked and next stays disabled until they change. The last two cover failing reply templates and
 * the day count of the date picker.
 */
package com.lanveria.customer.service.complain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanveria.customer.service.FormsTestBase;
import com.lanveria.customer.service.R;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.model.ComplainRecord;
import com.lanveria.customer.service.widget.ViewUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The complaint screen: three steps, submit, history with its status reply; re-complaint. */
@RunWith(RobolectricTestRunner.class)
public class ComplainJobTest extends FormsTestBase {
    LanveriaKefuComlainActivity screen;

    Button next() {
        return screen.findViewById(R.id.btn_next);
    }

    EditText field(int itemId) {
        return ((com.lanveria.customer.service.widget.LanveriaValiditedItemLayout) screen.findViewById(itemId)).getEidtText();
    }

    @Test
    public void complaintIsSubmittedAndShownWithItsStatusReply() throws Exception {
        openChat();
        screen = openForm(LanveriaKefuComlainActivity.class).get();
        type(screen, R.id.bvitem_stolen_id, "10086");
        // A touch-up on the date field opens the picker, and OK keeps its preset value.
        field(R.id.bvitem_stolen_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Focus moves away from the amount after typing, so the invalid "12a" is validated, shows
        // its error and disables next.
        field(R.id.bvitem_stolen_amount).requestFocus();
        type(screen, R.id.bvitem_stolen_amount, "12a");
        field(R.id.bvitem_stolen_id).requestFocus();
        assertFalse(next().isEnabled());
        assertEquals("请输入数字", ((TextView) screen.findViewById(R.id.bvitem_stolen_amount)
                .findViewById(R.id.tv_validited_error)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bvitem_stolen_amount).findViewById(R.id.lay_validited_result).getVisibility());
        field(R.id.bvitem_stolen_amount).requestFocus();
        type(screen, R.id.bvitem_stolen_amount, "500");
        assertTrue(next().isEnabled());
        next().performClick();
        type(screen, R.id.bvitem_common_ip, "10.0.0.8");
        type(screen, R.id.bvitem_last_amount, "20");
        type(screen, R.id.bvitem_first_login_date, "2024-01-02 08:00");
        type(screen, R.id.bvitem_last_login_date, "2024-03-04 09:30");
        next().performClick();
        // The agreement step repeats the entered id as "ID:10086".
        assertTrue(((TextView) screen.findViewById(R.id.tv_complain_agreements)).getText().toString().contains("ID:10086"));
        next().performClick();

        ExpandableListView list = history(screen, R.id.exList_complain_history, 1);
        JSONObject sent = forms.appeals.get(forms.appeals.size() - 1);
        // Numeric text fields are sent as numbers.
        assertEquals(10086, sent.getLong("lost_mid"));
        assertEquals(500, sent.getLong("lost_chip"));
        assertEquals("10.0.0.8", sent.getString("ip"));
        ComplainRecord record = (ComplainRecord) list.getExpandableListAdapter().getGroup(0);
        // The record holds the literal reply text that its status maps to.
        assertEquals("资料不全，请点击补充资料", record.getReply());
        View group = list.getChildAt(0);
        assertTrue(ViewUtils.getBadge(group).isVisible());
        list.performItemClick(group, 0, 0);
        assertFalse(record.isUnread());
        // After submitting, the first step's fields are empty again.
        assertEquals("", field(R.id.bvitem_stolen_id).getText().toString());
    }

    @Test
    public void reComplaintMarksUnchangedFieldsAndHoldsNextUntilTheyChange() throws Exception {
        openChat();
        int appeals = forms.appeals.size();
        // A seeded appeal with known values lets the re-complaint prefill them.
        forms.answer("POST", new String[] {"appeal"}, null, new JSONObject().put("gid", "7")
                .put("client_id", ConversationManager.getInstance().getConfig().getClientId()).put("lost_mid", 777)
                .put("lost_time", "2024-05-06 07:08").put("lost_chip", 90).put("ip", "1.2.3.4").put("last_chip", 5)
                .put("first_login_time", "").put("last_login_time", "").put("bank", 0).toString());
        screen = openForm(LanveriaKefuComlainActivity.class).get();
        screen.setCurrentPage(1);
        ExpandableListView list = history(screen, R.id.exList_complain_history, 1);
        list.expandGroup(0);
        layout(list);
        // The re-complain link sits in the expanded child row, so the group is expanded and laid
        // out first.
        list.getChildAt(1).findViewById(R.id.tv_re_complain).performClick();
        layout(screen.getWindow().getDecorView());

        assertEquals("777", field(R.id.bvitem_stolen_id).getText().toString());
        // A prefilled value left unchanged is shown in red.
        assertEquals(Color.RED, field(R.id.bvitem_stolen_id).getCurrentTextColor());
        assertFalse(next().isEnabled());
        // Changing only the id keeps next disabled; after date and amount also change it enables.
        type(screen, R.id.bvitem_stolen_id, "778");
        assertFalse(next().isEnabled());
        type(screen, R.id.bvitem_stolen_date, "2024-05-06 07:09");
        type(screen, R.id.bvitem_stolen_amount, "91");
        assertTrue(next().isEnabled());
        next().performClick();
        // The second step marks its prefilled ip in red too.
        assertEquals(Color.RED, field(R.id.bvitem_common_ip).getCurrentTextColor());
        type(screen, R.id.bvitem_common_ip, "1.2.3.5");
        type(screen, R.id.bvitem_last_amount, "6");
        type(screen, R.id.bvitem_safe_box_amount, "300");
        next().performClick();
        next().performClick();

        JSONObject appeal = forms.appeals.get(forms.appeals.size() - 1);
        // N appeals before seeding give N + 1 after it and still N + 1 after re-complaining, so
        // the seeded record was updated, now with lost_mid 778, bank 300 and status "1".
        await(() -> "1".equals(appeal.optString("status")));
        assertEquals(778, appeal.getLong("lost_mid"));
        assertEquals(300, appeal.getLong("bank"));
        assertEquals(appeals + 1, forms.appeals.size());
    }

    @Test
    public void historyKeepsItsRecordsWhenTheReplyTemplatesFail() throws Exception {
        openChat();
        forms.answer("POST", new String[] {"appeal"}, null, new JSONObject().put("gid", "7")
                .put("client_id", ConversationManager.getInstance().getConfig().getClientId()).put("lost_mid", 1)
                .put("bank", 0).toString());
        // a settled one, whose reply needs the status5 template
        forms.answer("POST", new String[] {"appeal"}, null, new JSONObject().put("gid", "7")
                .put("client_id", ConversationManager.getInstance().getConfig().getClientId()).put("lost_mid", 2)
                .put("bank", 0).toString());
        // The status is set to "5" on the stored record, so its reply needs the status5 template.
        forms.appeals.get(forms.appeals.size() - 1).put("status", "5");
        // tagsDown makes the template requests fail; it is reset in finally so later tests get
        // templates again.
        forms.tagsDown = true;
        try {
            screen = openForm(LanveriaKefuComlainActivity.class).get();
            ExpandableListView list = history(screen, R.id.exList_complain_history, 2);
            for (int i = 0; i < 2; i++) {
                // Both records fall back to the default reply text instead of being dropped.
                assertEquals(screen.getString(R.string.lanveria_kefy_mqtt_menu_replay_default),
                        ((ComplainRecord) list.getExpandableListAdapter().getGroup(i)).getReply());
            }
        } finally {
            forms.tagsDown = false;
        }
    }

    @Test
    public void timePickerDaysFollowTheMonthAndMidnightIsPickable() throws Exception {
        openChat();
        screen = openForm(LanveriaKefuComlainActivity.class).get();
        field(R.id.bvitem_stolen_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        // When isDefaultRole is true the day wheel is R.id.day; otherwise the day list sits in the
        // wheel with id R.id.year.
        boolean yearFirst = ConversationManager.getInstance().getConfig().isDefaultRole();
        com.lanveria.customer.service.widget.wheel.WheelView month = picker.findViewById(R.id.month);
        com.lanveria.customer.service.widget.wheel.WheelView days = picker.findViewById(yearFirst ? R.id.day : R.id.year);
        // Index 1 is February; the down and up touches make the picker recount the days, expected
        // 29 when the year divides by 4, else 28.
        month.setCurrentItem(1);
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        assertEquals(year % 4 == 0 ? 29 : 28, days.getViewAdapter().getItemsCount());
        // Index 27 is day 28, and with both time wheels at 0 the field must read the year followed
        // by -02-28 00:00.
        days.setCurrentItem(27);
        ((com.lanveria.customer.service.widget.wheel.WheelView) picker.findViewById(R.id.min)).setCurrentItem(0);
        ((com.lanveria.customer.service.widget.wheel.WheelView) picker.findViewById(R.id.sec)).setCurrentItem(0);
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(year + "-02-28 00:00", field(R.id.bvitem_stolen_date).getText().toString());
    }
}
