/*
 * Reuses the report-history adapter for feedback items and replaces the child row, which shows
 * number, type, email or phone, content and reply, plus a link for the newest agent reply. The
 * link either rates that reply or asks a follow-up. Which one depends on whether the advice id
 * appears in the comma-separated list of scored ids kept in ConfigPrefs. Rating opens
 * IMCommentRateActivity with the advice and reply ids. A follow-up opens a comment dialog, submits
 * its text through IMFileUploadHelper and, on success, has the fragment request the history again.
 * Each constructor call stores the new adapter in a static field.
 */
package com.lanveria.customer.service.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.IMCommentRateActivity;
import com.lanveria.customer.service.comments.CommentFragment;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.entity.ExpandedChildEntity;
import com.lanveria.customer.service.entity.ExpandedParentEntity;
import com.lanveria.customer.service.model.AdditionCommentDomain;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ConfigPrefs;
import com.lanveria.customer.service.utils.DialogUtils;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.widget.ExpandedChildLayout;

import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

/**
 * Feedback history: the report list's group (content, date, unread dot) and its own child (number,
 * type, contact, content, reply) per advice. An advice with a reply links to rating that reply, and once rated to
 * a follow-up question.
 */
public class CommentHistoryAdapter extends InformListAdapter {
	/**
	 * Holds the most recently constructed adapter; each new one overwrites it.
	 */
	public static CommentHistoryAdapter instance;

	private final CommentFragment fragment;
	private final LanveriaKefuCommentsActivity activity;
	/**
	 * Chooses the email field over the phone number for the contact row.
	 */
	private final boolean isEmailMode;

	public CommentHistoryAdapter(CommentFragment fragment, List<ExpandedParentEntity> parents,
			List<ExpandedChildEntity> children, LanveriaKefuCommentsActivity activity, boolean isEmailMode) {
		// The parent copies the given entries into new lists of its own and refreshes the list.
		super(activity, parents, children, 0);
		this.fragment = fragment;
		this.activity = activity;
		this.isEmailMode = isEmailMode;
		instance = this;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ExpandedChildEntity entity = (ExpandedChildEntity) getChild(groupPosition, childPosition);
		// A new layout is built on every call; convertView is not reused here.
		ExpandedChildLayout layout = new ExpandedChildLayout(activity);
		List replies = entity.getAddtionalDomain();
		// An advice without additional replies gets no link.
		if (replies != null && !replies.isEmpty()) {
			// The link acts on the newest reply not sent by the client; in [agent, client, client]
			// it is the first entry.
			final AdditionCommentDomain reply = lastAgentReply(replies);
			// Exact string match on the split list: with "12,45", id 45 matches but 4 does not.
			if (Arrays.asList(ConfigPrefs.getCommentScoredNum(activity).split(",")).contains("" + reply.getAdviseId())) {
				layout.setLinkComponent(true, activity.getString(R.string.lanveria_kefu_comment_history_addition),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								askFollowUp(reply);
							}
						});
			} else {
				layout.setLinkComponent(true, activity.getString(R.string.lanveria_kefu_comment_history_rate),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(activity, IMCommentRateActivity.class);
								// Both ids go to the rating screen so the rating is tied to this
								// advice and this reply.
								intent.putExtra("advise_id", reply.getAdviseId());
								intent.putExtra("reply_id", reply.getAdditionalCommentId());
								activity.startActivity(intent);
							}
						});
			}
		}
		// Shows only the type in the title row, with the feedback content heading, and hides the
		// third row.
		layout.setTitleComponentVisible(true);
		layout.setOnlyShowTypeComponent(true);
		layout.setContentComponent(true, activity.getString(R.string.lanveria_kefu_comment_history_content_title));
		layout.setThirdRowVisible(false);
		layout.setNum(entity.getShowNum());
		layout.setTitle(entity.getShowType());
		if (isEmailMode) {
			layout.setEmail(entity.getShowEmail());
		} else {
			layout.setPhoneNum(entity.getShowPhoneNum());
		}
		layout.setContent(entity.getShowContent());
		layout.setCallBack(entity.getShowCallBack());
		return layout;
	}

	/**
	 * Walks back from the end for the newest reply whose getFromClient is not 1; if every reply is
	 * from the client, it returns the last one. The list must not be empty, which the only caller
	 * checks.
	 */
	private static AdditionCommentDomain lastAgentReply(List replies) {
		for (int i = replies.size() - 1; i >= 0; i--) {
			AdditionCommentDomain reply = (AdditionCommentDomain) replies.get(i);
			if (reply.getFromClient() != 1) {
				return reply;
			}
		}
		return (AdditionCommentDomain) replies.get(replies.size() - 1);
	}

	private void askFollowUp(final AdditionCommentDomain reply) {
		DialogUtils.createCommentDialog(activity, activity.getString(R.string.lanveria_kefu_submit),
				activity.getString(R.string.lanveria_kefu_cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The follow-up text is read from the tag of the clicked dialog view.
						new IMFileUploadHelper(activity).submitAdditionalComment(reply, (String) v.getTag(),
								new StringCallback() {
									@Override
									public void onResponse(String response) {
										// After a successful submit, the history is requested
										// again so the new follow-up appears.
										fragment.requestHistory(true);
									}

									@Override
									public void onError(Call call, Exception e) {
										// On failure only a toast is shown.
										Toast.makeText(activity, R.string.lanveria_kefu_submit_complain_fail,
												Toast.LENGTH_SHORT).show();
									}
								});
					}
				}, null);
	}
}
