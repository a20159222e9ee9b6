/*
 * Shows complaint records in an expandable list where each record is a group with exactly one
 * child, and both rows are backed by the same record. Group rows show the date, an up or down
 * arrow that follows the expansion state, and a badge on the title when the record has a new
 * reply. The child row shows the number and the reply. When extra info exists, it also shows an
 * underlined link; a click on it goes to the listener set by setChildClickListener, with the
 * record as the view's tag. setItems either appends to the backing list or replaces it.
 */
package com.lanveria.customer.service.complain;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.model.ComplainRecord;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ComplainListAdapter extends BaseExpandableListAdapter {
	private List<ComplainRecord> items;
	private Context context;
	private int groupLayoutId;
	private int childLayoutId;
	private LayoutInflater inflater;
	private View.OnClickListener childClickListener;

	public ComplainListAdapter(Context context, int groupLayoutId,
			int childLayoutId, List<ComplainRecord> items) {
		this.context = context;
		this.groupLayoutId = groupLayoutId;
		this.childLayoutId = childLayoutId;
		// A null list becomes an empty one, so getGroupCount starts at 0.
		this.items = items == null ? new ArrayList<ComplainRecord>() : items;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Empties the list in place without notifying the view. When the list was handed in by a
	 * caller, that caller's list is emptied too.
	 */
	public void clear() {
		if (items != null) {
			items.clear();
		}
	}
	
	public void setChildClickListener(View.OnClickListener listener) {
		childClickListener = listener;
	}

	/**
	 * With appended false, the caller's list object itself becomes the backing list, so later
	 * outside changes to it show up here.
	 */
	public void setItems(List<ComplainRecord> items, boolean appended) {
		if (this.items == null) {
			this.items = new ArrayList<ComplainRecord>();
		}
		if (appended) {
			this.items.addAll(items);
		} else {
			this.items = items;
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(childLayoutId, null);

			holder = new ViewHolder();
			holder.numberView = (TextView) convertView.findViewById(R.id.tv_number);
			holder.complainView = (TextView) convertView.findViewById(R.id.tv_re_complain);
			holder.replyView = (TextView) convertView.findViewById(R.id.tv_reply);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ComplainRecord record = (ComplainRecord) getChild(groupPosition,
				childPosition);
		holder.numberView.setText(record.getNumber() + "");
		holder.replyView.setText(record.getReply());
		if(!TextUtils.isEmpty(record.getAdditionInfo())) {
			holder.complainView.setVisibility(View.VISIBLE);
			holder.complainView.setText(Html.fromHtml(context.getString(R.string.lanveria_kefu_inform_additon)));
			// setFlags replaces all paint flags with the underline flag, which clears
			// anti-aliasing, so the next line turns it back on.
			holder.complainView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		    holder.complainView.getPaint().setAntiAlias(true);
		    try {
				// The color state list is parsed from XML on every bind. The parser is closed in
				// finally, and if parsing fails the text keeps its current color.
				XmlResourceParser parser = context.getResources().getXml(R.drawable.lanveria_kefu_menu_msg_text_color);
				try {
					holder.complainView.setTextColor(ColorStateList.createFromXml(context.getResources(), parser));
				} finally {
					parser.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The record is stored as the tag so the shared click listener can tell which
			// complaint was tapped.
			holder.complainView.setTag(record);
			holder.complainView.setOnClickListener(childClickListener);
		}
		else {
			// A recycled child row may still show the link from an earlier record, so the link is
			// hidden explicitly here.
			holder.complainView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		BadgeView badgeView = null;
		// A badge is created and attached only when a row is first inflated. Recycled rows fetch
		// their badge back through ViewUtils.getBadge.
		if (convertView == null) {
			convertView = inflater.inflate(groupLayoutId, null);
			// 显示新回复
			badgeView = new BadgeView(context);
			ViewUtils.setBadge(convertView, badgeView);
		}

		if (badgeView == null) {
			badgeView = ViewUtils.getBadge(convertView);
		}

		ComplainRecord record = (ComplainRecord) getGroup(groupPosition);
		TextView tvTitle = (TextView) ViewUtils.findView(convertView, R.id.tv_title);
		TextView textView = (TextView) ViewUtils.findView(convertView, R.id.tv_date);
		ImageView iconView = (ImageView) ViewUtils.findView(convertView, R.id.iv_arrow);

		textView.setText(record.getDate());
		// The arrow is set on every bind because row views are reused across groups.
		if (isExpanded) {
			iconView.setBackgroundResource(R.drawable.lanveria_kefu_up_icon);
		} else {
			iconView.setBackgroundResource(R.drawable.lanveria_kefu_down_icon);
		}

		if (badgeView != null) {
			//显示新回复数
			if (record.hasNewReply()) {
				// 设置数量，显示
				badgeView.setTargetView(tvTitle);
				badgeView.setCount(-1).setVisible(true);
			}
			else if (badgeView.isVisible()) {
				badgeView.setVisible(false);
			}
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public class ViewHolder {
		TextView numberView;
		TextView complainView;
		TextView replyView;
	}
}
