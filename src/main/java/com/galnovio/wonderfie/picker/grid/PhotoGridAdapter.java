/*
 * Grid adapter over a list of image files that builds each cell in code as a square image with an
 * optional check box. Selection is kept as a list of file paths, not positions, and two
 * choice-mode codes decide whether the check boxes show. The mutators that change what is drawn
 * call notifyDataSetChanged, except clearSelection, which leaves the refresh to the caller.
 */
package com.galnovio.wonderfie.picker.grid;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PhotoGridAdapter extends BaseAdapter {

	public final class ViewHolder {

		ImageView image;
		CheckBox checkBox;

	}

	private Context context;
	private List<File> files;
	/**
	 * Paths of the selected files; it can hold the empty string from getPathAt and is handed out
	 * live by getSelectedPaths.
	 */
	private List<String> mSelectedPaths;

	private int imageSize;
	private int paddingH;
	private int paddingV;
	private int margin;
	private ImageHelper imageLoader;

	/**
	 * -1 means no rotation is applied to cells.
	 */
	private int rotation;
	// 2015012201 means multiple selection, 2015012200 is the default mode
	private int choiceMode;

	public PhotoGridAdapter(Context context) {
		rotation = -1;
		choiceMode = 2015012200;

		// The context must be an Activity. Four cells fit the screen width; a 1080 px screen gives
		// 270 px squares.
		int screenWidth = SystemUtils.getScreenWidth((Activity) context);
		int iconSize = (int) (screenWidth / 4);
		imageSize = iconSize;
		this.context = context;
		paddingH = CommonUtils.dpToPx(this.context, 5.0F);
		paddingV = CommonUtils.dpToPx(this.context, 3.0F);
		margin = CommonUtils.dpToPx(this.context, 10.0F);
		mSelectedPaths = new ArrayList<String>();
		// getPathAt returns an empty string when no files are set, without checking the index.
		imageLoader = new ImageHelper((byte) 0);

	}

	public String getPathAt(int index) {
		return files == null ? "" : files.get(index).getPath();
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}

	public boolean isSelectionMode() {
		return choiceMode == 2015012201;
	}

	/**
	 * Replaces the selection with every current file path, selecting all; with no files the
	 * selection ends up empty.
	 */
	public void syncSelection() {
		mSelectedPaths.clear();
		if (files != null) {
			for (int i = 0, n = files.size(); i < n; i++) {
				mSelectedPaths.add(getPathAt(i));
			}
		}
		notifyDataSetChanged();
	}

	public void setChoiceMode(int choiceMode) {
		this.choiceMode = choiceMode;
		notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged, so visible check boxes keep their state until the next
	 * refresh.
	 */
	public void clearSelection() {
		if (mSelectedPaths != null) {
			mSelectedPaths.clear();
		}
	}

	/**
	 * Adds the path if absent, removes it if present, then redraws.
	 */
	public void toggleSelection(int position) {
		String path = getPathAt(position);
		if (mSelectedPaths.contains(path)) {
			mSelectedPaths.remove(path);
		} else {
			mSelectedPaths.add(path);
		}
		notifyDataSetChanged();
	}

	public List<String> getSelectedPaths() {
		return mSelectedPaths;
	}

	/**
	 * Adds without checking, so calling it twice on one item stores the path twice and one toggle
	 * then leaves it selected.
	 */
	public void selectItem(int position) {
		mSelectedPaths.add(getPathAt(position));
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedPaths != null ? mSelectedPaths.size() : 0;
	}

	public int getCount() {
		return files == null ? 0 : files.size();
	}

	public Object getItem(int position) {
		return files == null ? null : files.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = new RelativeLayout(context);
			convertView.setTag(holder);

			holder.image = new ImageView(context);
			holder.image.setPadding(paddingH, paddingV, paddingH, paddingV);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					imageSize, imageSize);
			((RelativeLayout) convertView).addView(holder.image, layoutParams);

			RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			checkBoxParams.topMargin = margin;
			checkBoxParams.leftMargin = margin;
			// The check box is neither clickable nor focusable, so it only shows state and does
			// not take touches or focus from the grid cell.
			holder.checkBox = new CheckBox(context);
			holder.checkBox
					.setButtonDrawable(R.drawable.basic_checkbox_style_blank);
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);
			holder.checkBox.setFocusableInTouchMode(false);
			holder.checkBox.setVisibility(View.GONE);
			((RelativeLayout) convertView).addView(holder.checkBox,
					checkBoxParams);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled cells keep a rotation set earlier, since -1 skips the call.
		if (rotation != -1) {
			convertView.setRotation(rotation);
		}

		// Reads files directly; getCount returns 0 when files is null, so the grid does not ask
		// for positions then.
		String path = this.files.get(position).getPath();
		// Multiple-selection mode shows the check box checked when the path is selected; any other
		// mode hides it.
		if (choiceMode == 2015012201) {
			holder.checkBox.setVisibility(View.VISIBLE);

			if (mSelectedPaths.contains(path)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		imageLoader.display(path, holder.image);
		return convertView;
	}

}
