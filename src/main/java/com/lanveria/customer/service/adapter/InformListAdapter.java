/*
 * Backs an expandable list with two parallel lists, one parent entity and one child entity per
 * report, where the only child of group i is children[i]. Group rows reuse convertView and attach
 * a BadgeView to the left text once. The badge is shown when the report is unread. Child rows are
 * built anew on each call. updateData replaces or appends to both lists and then notifies the
 * list, so both lists must be passed together with matching sizes. CommentHistoryAdapter overrides
 * getChildView to show other entity fields.
 */
package com.lanveria.customer.service.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.entity.ExpandedChildEntity;
import com.lanveria.customer.service.entity.ExpandedParentEntity;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ExpandedChildLayout;
import com.lanveria.customer.service.widget.ExpandedParentLayout;
import com.lanveria.customer.service.widget.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Report history: one group (type, date, unread dot) and one child (number, player ID or time,
 * type, content, reply) per report.
 */
public class InformListAdapter extends BaseExpandableListAdapter {
	private final Activity activity;
	/**
	 * Must stay the same length as children, because index i of each list describes the same
	 * report.
	 */
	private List<ExpandedParentEntity> parents = new ArrayList<ExpandedParentEntity>();
	private List<ExpandedChildEntity> children = new ArrayList<ExpandedChildEntity>();
	/**
	 * Formats group times to the minute in the device's default time zone and locale.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public InformListAdapter(Activity activity, List<ExpandedParentEntity> parents, List<ExpandedChildEntity> children,
			int mode) {
		this.activity = activity;
		// Starts from empty lists and copies in the given entries.
		updateData(parents, children, false);
	}

	public void updateData(List<ExpandedParentEntity> parents, List<ExpandedChildEntity> children, boolean append) {
		// Replacing builds new lists, so the adapter never holds or changes the caller's lists.
		if (!append) {
			this.parents = new ArrayList<ExpandedParentEntity>();
			this.children = new ArrayList<ExpandedChildEntity>();
		}
		// Null parents adds nothing, which clear relies on; children is read only when parents is
		// non-null and is added without its own check.
		if (parents != null) {
			this.parents.addAll(parents);
			this.children.addAll(children);
		}
		// Notifies the list even when nothing was added.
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
		// Each report has exactly one child row.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return parents.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is ignored, because group i's only child is children[i].
		return children.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions and hasStableIds is false, so the list does not treat ids as fixed
		// across updates.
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
		// The cast assumes any recycled view was built by this method.
		ExpandedParentLayout layout = (ExpandedParentLayout) convertView;
		// The badge is attached only when a layout is created; recycled layouts keep theirs,
		// looked up through ViewUtils.getBadge.
		if (layout == null) {
			layout = new ExpandedParentLayout(activity, null);
			BadgeView badge = new BadgeView(activity);
			badge.setTargetView(layout.getLeftTextView());
			ViewUtils.setBadge(layout, badge);
		}
		layout.setLeftText(entity.getTitle());
		// The entity time is in seconds and is scaled by 1000 to milliseconds for Date, so 90
		// becomes 90,000 ms.
		layout.setRightText(dateFormat.format(new Date(entity.getTime() * 1000)));
		layout.setImg(isExpanded ? R.drawable.lanveria_kefu_up_icon : R.drawable.lanveria_kefu_down_icon);
		// Visibility is set on every bind, so a recycled row does not keep another report's unread
		// dot.
		ViewUtils.getBadge(layout).setCount(-1).setVisible(entity.isUnread());
		return layout;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ExpandedChildEntity entity = children.get(groupPosition);
		ExpandedChildLayout layout = new ExpandedChildLayout(activity);
		layout.setTitleComponentVisible(true);
		layout.setContentComponent(true, activity.getString(R.string.lanveria_kefu_inform_history_content_title));
		// Hides the phone row; the id row shows the entity's mid instead.
		layout.setPhoneRowVisible(false);
		layout.setThirdRowVisible(false);
		layout.setNum(entity.getId());
		layout.setId(entity.getMid());
		layout.setTitle(entity.getTitle());
		layout.setContent(entity.getContent());
		layout.setCallBack(entity.getReply());
		return layout;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
