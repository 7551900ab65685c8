/*
 * Shows a two-level list where each key of the groups map is a group heading and that key's
 * SectionHeader list supplies the children, displayed by title. groupNames copies the map keys in
 * the map's iteration order, and every position-based lookup goes through it to find the matching
 * list, so it must stay in step with the map. Both levels use plain TextViews created in code and
 * reused when recycled.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galnovio.wonderfie.photo.object.AlbumLoader.SectionHeader;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FolderExpandableAdapter extends BaseExpandableListAdapter {

	private Map<String, List<SectionHeader>> groups;
	private Context context;
	private List<String> groupNames;

	/**
	 * groups must be non-null here, since buildGroupNames iterates it immediately.
	 */
	public FolderExpandableAdapter(Context context, Map<String, List<SectionHeader>> groups) {
		this.context = context;
		this.groups = groups;
		buildGroupNames();
	}

	/**
	 * Rebuilds the position-to-key list from scratch; its order is whatever order the map's
	 * entries iterate in.
	 */
	private void buildGroupNames() {
		groupNames = new ArrayList<String>();
		for (Map.Entry<String, List<SectionHeader>> entry : groups.entrySet()) {
			groupNames.add(entry.getKey());
		}
	}

	@Override
	public final Object getChild(int groupPosition, int childPosition) {
		// Resolves the group's key by position, then indexes that key's list.
		return groups != null ? groups.get(groupNames.get(groupPosition)).get(childPosition) : null;
	}

	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		TextView textView;
		// Color and 10dp padding are applied only when creating a view; recycled views keep them
		// and only their text changes.
		if (convertView == null) {
			textView = new TextView(context);
			textView.setTextColor(Color.parseColor("#333333"));
			// pixel for padding
			int paddingPitel = CommonUtils.dpToPx(context, 10.0f);
			textView.setPadding(paddingPitel, paddingPitel, paddingPitel, paddingPitel);
		} else {
			textView = (TextView) convertView;
		}
		SectionHeader header = (SectionHeader) getChild(groupPosition, childPosition);
		textView.setText(header.getTitle());
		return textView;
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		return groups != null ? groups.get(groupNames.get(groupPosition)).size() : 0;
	}

	@Override
	public final Object getGroup(int groupPosition) {
		return groups != null ? groups.get(groupNames.get(groupPosition)) : null;
	}

	@Override
	public final int getGroupCount() {
		return groups != null ? groups.size() : 0;
	}

	@Override
	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = new TextView(context);
			textView.setTextColor(Color.BLACK);
			// Group headings get a 5dp left inset against 10dp on the other sides.
			int sideOffset = CommonUtils.dpToPx(context, 5.0f);
			int offset = CommonUtils.dpToPx(context, 10.0f);
			textView.setPadding(sideOffset, offset, offset, offset);
		} else {
			textView = (TextView) convertView;
		}
		textView.setText(String.valueOf(groupNames.get(groupPosition)));
		return textView;
	}

	@Override
	public final boolean hasStableIds() {
		// Ids are plain positions, which shift when the map changes, so they are not stable.
		return false;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public final void notifyDataSetChanged() {
		// Names are rebuilt before notifying so that counts and lookups reflect keys added to or
		// removed from the map since construction.
		buildGroupNames();
		super.notifyDataSetChanged();
	}

}
