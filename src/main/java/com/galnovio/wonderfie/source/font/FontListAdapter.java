/*
 * Binds a list of Font objects to horizontal list cells and keeps one selected index, shown by
 * making that cell's preview image visible. Type 1 fonts show their name in the matching asset
 * typeface and become selected when tapped. Other fonts show a remote icon and a download button;
 * a tap starts the download, and the selection changes only when onDownloaded fires. Completed
 * downloads are saved in one DownloadedTemplateStore shared by every cell of this adapter.
 * selectByFile hashes URL files the same way Font.getFinalPath does for type 2.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.template.data.DownloadedTemplateStore;
import com.galnovio.wonderfie.template.download.TemplateCacheManager;
import com.galnovio.wonderfie.template.download.TemplateDownloadButton;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public final class FontListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Font> fonts;
	/**
	 * Position of the highlighted font. It defaults to 0, which in FontListProvider's list is the
	 * gallery entry placed first.
	 */
	private int selectedIndex = 0;
	private OnFontSelectedListener listener;

    private int itemWidth;
	private ImageHelper imageLoader;
    private DownloadedTemplateStore templateManager;

	/**
	 * Clears the process-wide TemplateCacheManager instance, not only this adapter's state;
	 * release is an alias.
	 */
	public static void clearTemplateCache() {
		TemplateCacheManager.getInstance().clear();
	}
	public static void release() { clearTemplateCache(); }

	public interface OnFontSelectedListener {
		void onFontSelected(Font font);
	}

	public FontListAdapter(Context context, List<Font> fonts) {
		this.context = context;
		this.fonts = fonts;
		this.inflater = LayoutInflater.from(context);
        this.itemWidth = CommonUtils.dpToPx(context, 60);
		// One image loader and one download store per adapter, shared by every cell it binds.
		imageLoader = new ImageHelper((byte) 0);
        templateManager = new DownloadedTemplateStore();
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}
	public final int getSelectedPosition() { return getSelectedIndex(); }

	public final void setOnFontSelectedListener(OnFontSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Files that are valid URLs are converted to their hashed local path before comparing, so for
	 * downloaded fonts the argument must be that local path; other files are compared as stored. A
	 * non-empty file with no match keeps the selection, and an empty or null file resets it to 0.
	 */
	public final void selectByFile(String file) {
		if (!TextUtils.isEmpty(file)) {
			for (int position = 0, len = fonts.size(); position < len; position++) {
				String selectedFile = fonts.get(position).getFile();
				if (URLUtil.isValidUrl(selectedFile)) {
					selectedFile = FileUtils.hashedPath(FileUtils.getFontDir(), selectedFile);
				}
				if (file.equals(selectedFile)) {
					selectedIndex = position;
					break;
				}
			}
		} else {
			selectedIndex = 0;
		}
	}
	public final void setSelectedFont(String file) { selectByFile(file); }

	@Override
	public final int getCount() {
        return fonts != null ? fonts.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
        return fonts != null ? fonts.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		FontViewHolder holder;
		if (convertView == null) {
			holder = new FontViewHolder();
			// Because it is inflated without a parent, the XML root's layout params are not
			// applied; the explicit params below (60 dp wide, full list height) replace them. The
			// cast requires the layout's root to be a LinearLayout.
			convertView = inflater.inflate(R.layout.font_list_item, null);
			holder.previewImage = (ImageView) convertView.findViewById(R.id.preview_image);
			holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
			holder.iconImage = (ImageView) convertView.findViewById(R.id.icon_image);
			holder.applyButton = (Button) convertView.findViewById(R.id.apply_button);
			convertView.setTag(holder);
			((LinearLayout) convertView).setLayoutParams(new AbsHListView.LayoutParams(itemWidth, AbsHListView.LayoutParams.MATCH_PARENT));
		} else {
			holder = (FontViewHolder) convertView.getTag();
		}

		// The marker is set on every bind, recycled or not, so a recycled cell never keeps an old
		// highlight.
		if (selectedIndex == position) {
			holder.previewImage.setVisibility(View.VISIBLE);
		} else {
			holder.previewImage.setVisibility(View.INVISIBLE);
		}

		final Font font = fonts.get(position);
		final int fontType = font.getType();

		// Type 1 covers both the gallery entry and the asset fonts. The label uses the asset
		// typeface named by the font name, which falls back to the default typeface for an empty
		// name.
		if (fontType == 1) {
			holder.nameText.setText(WFApp.getInstance().getString(R.string.font_display));
			holder.nameText.setTypeface(FontUtils.loadTypeface(font.getName()));
			holder.nameText.setVisibility(View.VISIBLE);
			holder.iconImage.setVisibility(View.GONE);
			// INVISIBLE, unlike GONE, keeps the button's space in the cell.
			holder.applyButton.setVisibility(View.INVISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = position;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onFontSelected(font);
                    }
                }
            });
		} else {
			holder.nameText.setVisibility(View.GONE);
			holder.iconImage.setVisibility(View.VISIBLE);
			holder.applyButton.setVisibility(View.VISIBLE);
			imageLoader.display(font.getIcon(), holder.iconImage);
            // A fresh TemplateDownloadButton is created on every bind and bound to this position's
            // font, so a recycled cell's button follows the font it now shows.
            TemplateDownloadButton downloadButton = new TemplateDownloadButton(templateManager, holder.applyButton, null);
            int btnBackground = R.drawable.basic_btn_blue_bg;
            downloadButton.setBackgrounds(btnBackground, btnBackground, btnBackground);
            // Selects the position captured at bind time and passes on the object the download
            // hands back, cast to Font.
            downloadButton.bind(font, new TemplateDownloadButton.TemplateDownloadCallback() {
                @Override
                public void onDownloaded(TemplateObject object) {
                    selectedIndex = position;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onFontSelected((Font) object);
                    }
                }

                @Override
                public TemplateCacheManager.TemplateDownloadRequest createRequest() {
                    // The request carries the font's size and its single file value, both taken
                    // from parseData.
                    TemplateCacheManager.TemplateDownloadRequest request = new TemplateCacheManager.TemplateDownloadRequest();
                    request.size = font.getFsize();
                    List<String> files = new ArrayList<>();
                    files.add(font.getFile());
                    request.files = files;
                    return request;
                }

                @Override
                public void onSave(TemplateObject object) {
                    // Saved through the adapter's shared store, the same one given to the button.
                    templateManager.saveDownload(object);
                }

                @Override
                public boolean isDownloadable() {
                    return true;
                }
            });
			// Tapping anywhere on the cell starts the same download as the button. downloadButton
			// is effectively final, which lets the anonymous class capture it.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    downloadButton.download();
				}
			});
		}

		return convertView;
	}

	final class FontViewHolder {
		ImageView previewImage;
		TextView nameText;
		ImageView iconImage;
		Button applyButton;
	}

}
