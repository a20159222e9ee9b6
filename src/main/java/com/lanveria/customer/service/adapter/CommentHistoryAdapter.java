package com.lanveria.customer.service.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ExpandedChildLayout;
import com.lanveria.customer.service.widget.ExpandedParentLayout;
import com.lanveria.customer.service.widget.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * Feedback history: one group (content, date, unread dot) and one child (number, type, contact,
 * content, reply) per advice. An advice with a reply links to rating that reply, and once rated to
 * a follow-up question.
 */
public class CommentHistoryAdapter extends BaseExpandableListAdapter {
	public static CommentHistoryAdapter instance;

	private final CommentFragment fragment;
	private final LanveriaKefuCommentsActivity activity;
	private final boolean isEmailMode;
	private List<ExpandedParentEntity> parents = new ArrayList<ExpandedParentEntity>();
	private List<ExpandedChildEntity> children = new ArrayList<ExpandedChildEntity>();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public CommentHistoryAdapter(CommentFragment fragment, List<ExpandedParentEntity> parents,
			List<ExpandedChildEntity> children, LanveriaKefuCommentsActivity activity, boolean isEmailMode) {
		this.fragment = fragment;
		this.activity = activity;
		this.isEmailMode = isEmailMode;
		updateData(parents, children, false);
		instance = this;
	}

	public void updateData(List<ExpandedParentEntity> parents, List<ExpandedChildEntity> children, boolean append) {
		if (!append) {
			this.parents = new ArrayList<ExpandedParentEntity>();
			this.children = new ArrayList<ExpandedChildEntity>();
		}
		if (parents != null) {
			this.parents.addAll(parents);
			this.children.addAll(children);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		updateData(null, null, false);
	}

	@Override
	public int getGroupCount() {
		return parents.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return parents.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ExpandedParentEntity entity = parents.get(groupPosition);
		ExpandedParentLayout layout = (ExpandedParentLayout) convertView;
		if (layout == null) {
			layout = new ExpandedParentLayout(activity, null);
			BadgeView badge = new BadgeView(activity);
			badge.setTargetView(layout.getLeftTextView());
			ViewUtils.setBadge(layout, badge);
		}
		layout.setLeftText(entity.getMsg());
		layout.setRightText(dateFormat.format(new Date(entity.getDate() * 1000)));
		layout.setImg(isExpanded ? R.drawable.lanveria_kefu_up_icon : R.drawable.lanveria_kefu_down_icon);
		ViewUtils.getBadge(layout).setCount(-1).setVisible(entity.isUnreadable());
		return layout;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ExpandedChildEntity entity = children.get(groupPosition);
		ExpandedChildLayout layout = new ExpandedChildLayout(activity);
		List replies = entity.getAddtionalDomain();
		if (replies != null && !replies.isEmpty()) {
			final AdditionCommentDomain reply = lastAgentReply(replies);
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
								intent.putExtra("advise_id", reply.getAdviseId());
								intent.putExtra("reply_id", reply.getAdditionalCommentId());
								activity.startActivity(intent);
							}
						});
			}
		}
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
						new IMFileUploadHelper(activity).submitAdditionalComment(reply, (String) v.getTag(),
								new StringCallback() {
									@Override
									public void onResponse(String response) {
										fragment.requestHistory(true);
									}

									@Override
									public void onError(Call call, Exception e) {
										Toast.makeText(activity, R.string.lanveria_kefu_submit_complain_fail,
												Toast.LENGTH_SHORT).show();
									}
								});
					}
				}, null);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
