/*
 * Backs a photo grid with sticky date headers: a builds the header view for a DateSection, b gives
 * a section's item count and f the number of sections, while getView builds one square cell per
 * ImageItem in images. Cells switch between a normal mode and a multi-selection mode. A long press
 * enters selection with the pressed photo selected, clicks then toggle checkboxes, and every click
 * also reports the photo's cached bitmap and path to the listener. selectedPaths is shared between
 * the click handlers, selectAll and the callers that read it.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.photo.loader.ImageLoader;
import com.galnovio.wonderfie.photo.object.AlbumLoader.DateSection;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class PhotoGridAdapter extends BaseAdapter implements com.tonicartos.widget.stickygridheaders.a {
	protected Activity activity;
	private List<DateSection> groups;
	private List<ImageItem> images;

	private LayoutInflater inflater;
	private int itemSize;

	/**
	 * 0 means normal browsing and 1 means selection mode; only these two values are assigned.
	 */
	private int selectionMode = 0;
	/**
	 * Stays null until the first long press or selectAll creates it; holds file paths, not
	 * positions.
	 */
	private List<String> selectedPaths;
	private SelectionListener listener;
	// number of column for GridView
	private int columnCount = 4;

	// flag for showing video duration
	private boolean showDuration = false;
	/**
	 * Whether showDuration has been decided for the current itemSize; the check runs once, on the
	 * first video cell drawn after setColumnCount.
	 */
	private boolean durationMeasured = false;

	public interface SelectionListener {
		void onSelectionModeStarted();
		void onPhotoClicked(Bitmap bitmap, String filePath);
	}

	private ImageLoader imageLoader;
	/**
	 * Taken once at construction, so headers keep using that year for as long as the adapter
	 * lives.
	 */
	private String currentYear;

	public PhotoGridAdapter(Activity activity, List<DateSection> groupList, List<ImageItem> itemList, int columnCount, ImageLoader imageLoader) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		groups = groupList;
		images = itemList;

		this.imageLoader = imageLoader;

		// current year
		currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		Log.verbose(getClass(), "year:" + currentYear);
		// Must run after activity is assigned, since it converts dp using the activity.
		setColumnCount(columnCount);
	}

	/**
	 * Header dates drop the year when the section's year string matches the current year, and the
	 * weekday and formatted photo count fill the other two text views.
	 */
	@Override
	public final View a(int position, View convertView) {
		DateHeaderHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photo_grid_header, null);
			holder = new DateHeaderHolder();
			holder.dateText = (TextView) convertView.findViewById(R.id.header_date);
			holder.titleText = (TextView) convertView.findViewById(R.id.header_title);
			holder.countText = (TextView) convertView.findViewById(R.id.header_count);
			convertView.setTag(holder);
		} else {
			holder = (DateHeaderHolder) convertView.getTag();
		}
		DateSection group = groups.get(position);

		// date text
		String yearText = group.getYear();
		String monthText = group.getMonth();
		String dayText = group.getDay();
		// A plain string comparison, so the section's year must be in the same decimal form that
		// String.valueOf produces.
		if (currentYear.equals(yearText)) {
			holder.dateText.setText(activity.getString(R.string.wf_myphoto_date_month_day, monthText, dayText));
		} else {
			holder.dateText.setText(activity.getString(R.string.wf_myphoto_date_year_month_day, yearText, monthText, dayText));
		}
		// title
		holder.titleText.setText(group.getWeekday());
		// count
		String countTitle = String.format(WFApp.getInstance().getString(R.string.wf_myphoto_photo_group_count), group.getCount());
		holder.countText.setText(countTitle);
		return convertView;
	}

	final class DateHeaderHolder {
		TextView dateText;
		TextView titleText;
		TextView countText;
	}

	/**
	 * Returns the live list rather than a copy, and null before any selection has begun.
	 */
	public final List<String> getSelectedPaths() {
		return selectedPaths;
	}

	public final void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	public final void setColumnCount(int value) {
		columnCount = value;
		// size for grid imageView
		int padding = CommonUtils.dpToPx(activity, 1.0f);
		// Each cell gets 1dp padding on both sides. At 1080 px width, density 3 and four columns:
		// (1080 - 3 * 4 * 2) / 4 = 264 px. A columnCount of zero throws ArithmeticException.
		itemSize = (SystemUtils.getScreenWidth(activity) - padding * columnCount * 2) / columnCount;
		// reset duration measured flag
		durationMeasured = false;
	}

	public final int getSelectedCount() {
		return selectedPaths != null ? selectedPaths.size() : 0;
	}

	@Override
	public final int b(int section) {
		return groups != null ? groups.get(section).getCount() : 0;
	}

	/**
	 * Leaves selectedPaths as is; the next long press clears it before starting a new selection.
	 */
	public final void exitSelectionMode() {
		selectionMode = 0;
		notifyDataSetChanged();
	}

	/**
	 * Does not change selectionMode, so checkboxes only appear if selection mode is already on.
	 */
	public final void selectAll() {
		// add all image item to selectedPaths
		if (selectedPaths == null) {
			selectedPaths = new ArrayList<String>();
		} else {
			selectedPaths.clear();
		}
		for (int i = 0, size = images.size(); i < size; i++) {
			selectedPaths.add(images.get(i).getPath());
		}
		notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged, so checkboxes already shown stay checked until the grid
	 * redraws.
	 */
	public final void clearSelectedPaths() {
		if (selectedPaths != null) {
			selectedPaths.clear();
		}
	}

	@Override
	public final int f() {
		return groups != null ? groups.size() : 0;
	}

	@Override
	public final int getCount() {
		// This returns the image count, since getView indexes images by position.
		return images != null ? images.size() : 0;
	}

	@Override
	public final Object getItem(int i) {
		return groups.get(i);
	}

	@Override
	public final long getItemId(int i) {
		return i;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		final GridViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photo_grid_item, parent, false);
			holder = new GridViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.grid_thumbnail);
			holder.videoIcon = (ImageView) convertView.findViewById(R.id.grid_video_icon);
			holder.durationText = (TextView) convertView.findViewById(R.id.grid_duration);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.grid_check_box);
			convertView.setTag(holder);
		} else {
			holder = (GridViewHolder) convertView.getTag();
		}

		// layout parameter of imageView
		ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
		// The existing params object is changed in place to make the thumbnail a square of
		// itemSize.
		params.width = itemSize;
		params.height = itemSize;

		final ImageItem item = images.get(position);
		final CheckBox checkBox = holder.checkBox;
		final ImageView thumbnail = holder.thumbnail;
		final String path = item.getPath();
		// selectedPaths is non-null here, because the long-press handler creates it in the same
		// step that sets mode 1.
		if (selectionMode == 1) {
			// selection mode
			checkBox.setVisibility(View.VISIBLE);
			if (selectedPaths.contains(path)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		} else {
			checkBox.setVisibility(View.GONE);
		}

		// toggle selection, then report the clicked photo
		thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The path is added or removed after toggling, so the list mirrors the checkbox;
				// in normal mode the click only reaches the listener.
				if (selectionMode == 1) {
					// toggle check box
					checkBox.toggle();
					if (checkBox.isChecked()) {
						selectedPaths.add(path);
					} else {
						selectedPaths.remove(path);
					}
				}

				if (listener != null) {
					Bitmap bitmap = imageLoader.getCachedBitmap(item);
					listener.onPhotoClicked(bitmap, path);
					Log.warn(getClass(), "path:" + path);
				}
			}
		});

		// long click starts selection mode
		thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public final boolean onLongClick(View v) {
				// Returning false in selection mode leaves the event unconsumed, so Android still
				// delivers the click on release and that toggles the pressed photo.
				if (selectionMode == 0) {
					if (selectedPaths == null) {
						selectedPaths = new ArrayList<String>();
					} else {
						selectedPaths.clear();
					}
					// The long-pressed photo becomes the first selected path, and the redraw shows
					// checkboxes on every cell.
					selectedPaths.add(path);
					selectionMode = 1;
					notifyDataSetChanged();
					if (listener != null) {
						listener.onSelectionModeStarted();
					}
					return true;
				}
				return false;
			}
		});

		// video icon
		if (item.isVideo()) {
			holder.videoIcon.setVisibility(View.VISIBLE);
			// duration
			if (!durationMeasured) {
				// hide the duration if its text doesn't fit into the grid item
				float textWidth = holder.durationText.getPaint().measureText("00:00");
				// The decision is made once and applies to every video cell. Example: 00:00
				// measuring 60 px plus 25dp (75 px at density 3) gives 135, which fits a 264 px
				// cell, so durations show.
				if (textWidth + CommonUtils.dpToPx(activity, 25.0f) > itemSize) {
					showDuration = false;
				} else {
					showDuration = true;
				}
				durationMeasured = true;
			}

			if (showDuration) {
				holder.durationText.setVisibility(View.VISIBLE);
				// minute
				int minute = (int) (item.getDuration() / (1000 * 60));
				// second
				int second = (int) (item.getDuration() % (1000 * 60) / 1000);
				// Duration is in milliseconds and minutes are not folded into hours: 125000 gives
				// 2:05, 3725000 gives 62:05.
				holder.durationText.setText(minute + ":" + String.format("%02d", second));
			} else {
				holder.durationText.setVisibility(View.GONE);
			}
		} else {
			holder.videoIcon.setVisibility(View.GONE);
			holder.durationText.setVisibility(View.GONE);
		}

		// load image
		if (imageLoader != null) {
			imageLoader.displayImage(thumbnail, item);
		}

		return convertView;
	}

	final class GridViewHolder {
		ImageView thumbnail;
		// icon for video thumbnail
		ImageView videoIcon;
		// duration for video thumbnail
		TextView durationText;
		CheckBox checkBox;
	}
}
