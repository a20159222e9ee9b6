/*
 * Tests the feedback screen on top of FormsTestBase, whose forms server keeps each submitted
 * advise as JSON in forms.advises. pickType opens the type picker by a touch-up on the type field,
 * sets the wheel of the newest dialog and confirms it. One test fills contact, type, text and a
 * picked screenshot, submits, and checks the sent JSON and the history row with its badge and
 * reply; it then sends a second feedback without a picture. Another seeds an advise through
 * forms.answer and rates its reply with hearts. A third checks that a finished screen restores its
 * draft.
 */
package com.lanveria.customer.service.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanveria.customer.service.FormsTestBase;
import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.IMCommentRateActivity;
import com.lanveria.customer.service.entity.ExpandedParentEntity;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;
import com.lanveria.customer.service.widget.ViewUtils;
import com.lanveria.customer.service.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The feedback screen (contact, type, description, screenshot; history) and rating a reply. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobTest extends FormsTestBase {
    LanveriaKefuCommentsActivity screen;

    View submit() {
        return screen.findViewById(R.id.lanveria_kefu_id_comment_submit);
    }

    void pickType(int index) {
        EditText type = screen.findViewById(R.id.lanveria_kefu_id_comment_type_value);
        // A touch-up on the type field is what opens the picker dialog.
        type.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.lanveria_kefu_dialog_inform_type)).setCurrentItem(index);
        ShadowDialog.getLatestDialog().findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn).performClick();
    }

    @Test
    public void feedbackWithScreenshotIsSubmittedAndItsReplyShown() throws Exception {
        openChat();
        screen = openForm(LanveriaKefuCommentsActivity.class).get();
        pickType(1);
        ((EditText) screen.findViewById(R.id.lanveria_kefu_id_content_value)).setText("cannot pay");
        type(screen, R.id.bvitem_control_id, "not a contact");
        // An invalid contact keeps submit disabled; a valid address enables it.
        assertFalse(submit().isEnabled());
        type(screen, R.id.bvitem_control_id, "bob@mail.test");
        assertTrue(submit().isEnabled());
        screen.findViewById(R.id.lanveria_kefu_id_pick_picture_btn_comment).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The request count is taken first, so only an upload after the picked image counts.
        int uploads = service.http.requests.size();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, pickedImage());
        await(() -> service.http.requests.stream().skip(uploads).anyMatch(r -> r.path.equals("upload")));
        // Submitting waits until no dialog is showing after the upload.
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        submit().performClick();

        ExpandableListView list = history(screen, R.id.lanveria_kefu_id_inform_listview, 1);
        JSONObject sent = forms.advises.get(forms.advises.size() - 1);
        assertEquals("cannot pay", sent.getString("content"));
        // Wheel index 1 picked above arrives as advise_type 2.
        assertEquals(2, sent.getInt("advise_type"));
        assertEquals("bob@mail.test", sent.getString("mail"));
        // The pic field is a JSON array in a string; its first entry must be a URL under files
        // ending in shot.png.
        assertTrue(new JSONArray(sent.getString("pic")).getString(0).matches("http.*/files/.*shot.png"));
        View group = list.getChildAt(0);
        // The badge is visible before the group is clicked, and clicking clears the record's
        // unreadable flag.
        assertTrue(ViewUtils.getBadge(group).isVisible());
        list.performItemClick(group, 0, 0);
        assertFalse(((ExpandedParentEntity) list.getExpandableListAdapter().getGroup(0)).isUnreadable());
        layout(list);
        assertTrue(texts(list.getChildAt(1)).contains("已收到您的留言：cannot pay"));
        assertTrue(texts(list.getChildAt(1)).contains("bob@mail.test"));

        // the next feedback, without a screenshot, sends none of the first one's
        screen.setCurrentPage(0);
        // Back on the first page, a second feedback without a screenshot must send an empty pic
        // array.
        pickType(0);
        ((EditText) screen.findViewById(R.id.lanveria_kefu_id_content_value)).setText("second");
        type(screen, R.id.bvitem_control_id, "bob@mail.test");
        submit().performClick();
        history(screen, R.id.lanveria_kefu_id_inform_listview, 2);
        sent = forms.advises.get(forms.advises.size() - 1);
        assertEquals("second", sent.getString("content"));
        assertEquals(0, new JSONArray(sent.getString("pic")).length());
    }

    @Test
    public void replyIsRatedWithHeartsAndShownRated() throws Exception {
        openChat();
        // The advise is created on the server with the config's client id before the screen opens,
        // so history shows it.
        forms.answer("POST", new String[] {"advise"}, null, new JSONObject().put("gid", "7")
                .put("client_id", ConversationManager.getInstance().getConfig().getClientId())
                .put("content", "lag").put("advise_type", 4).toString());
        // The rating is later read from this reply JSON as held by the server.
        JSONObject reply = forms.advises.get(forms.advises.size() - 1).getJSONArray("replies").getJSONObject(0);
        screen = openForm(LanveriaKefuCommentsActivity.class).get();
        screen.setCurrentPage(1);
        ExpandableListView list = history(screen, R.id.lanveria_kefu_id_inform_listview, 1);
        list.expandGroup(0);
        layout(list);
        assertTrue(texts(list.getChildAt(1)).contains("评价"));
        clickText(list.getChildAt(1), "评价");

        IMCommentRateActivity rate = Robolectric.buildActivity(IMCommentRateActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The third heart shows the third rating text, and submitting finishes the rating screen
        // and stores rating 3.
        rate.findViewById(R.id.lanveria_kefu_rate_heart3).performClick();
        assertEquals(rate.getString(R.string.lanveria_kefu_rate_content3),
                ((TextView) rate.findViewById(R.id.lanveria_kefu_rate_show)).getText().toString());
        rate.findViewById(R.id.lanveria_kefu_rate_submit).performClick();
        await(rate::isFinishing);
        assertEquals(3, reply.getInt("rating"));
        layout(list);
        // Once rated, the row offers a different action in place of the rating one.
        assertTrue(texts(list.getChildAt(1)).contains("追问"));
    }

    @Test
    public void draftIsRestoredWithItsContact() throws Exception {
        openChat();
        screen = openForm(LanveriaKefuCommentsActivity.class).get();
        type(screen, R.id.bvitem_control_id, "ann@mail.test");
        // Index 3 must come back as the fourth type label when the screen reopens.
        pickType(3);
        ((EditText) screen.findViewById(R.id.lanveria_kefu_id_content_value)).setText("draft text");
        // Finishing and opening the form again must bring back contact, type and text, with submit
        // enabled.
        screen.finish();

        screen = openForm(LanveriaKefuCommentsActivity.class).get();
        assertEquals("ann@mail.test", ((LanveriaValiditedItemLayout) screen.findViewById(R.id.bvitem_control_id)).getText());
        assertEquals(screen.getString(R.string.lanveria_kefu_picker_dialog_comment_type4),
                ((EditText) screen.findViewById(R.id.lanveria_kefu_id_comment_type_value)).getText().toString());
        assertEquals("draft text", ((EditText) screen.findViewById(R.id.lanveria_kefu_id_content_value)).getText().toString());
        assertTrue(submit().isEnabled());
    }
}
