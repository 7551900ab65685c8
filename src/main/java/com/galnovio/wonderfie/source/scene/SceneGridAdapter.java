/*
 * Feeds a grid of scene thumbnails, one per item of the list it is given, each with a download
 * button and progress bar bound through TemplateDownloadButton. Tapping a thumbnail does the same
 * as pressing the button. Once a scene is chosen, the adapter returns it to the calling Activity
 * as the "selectedBg" parcelable and finishes that Activity. After a download it records the
 * template in DownloadedTemplateStore and broadcasts a refresh action. The list is held by
 * reference, so the owner changes its contents and then calls notifyDataSetChanged.
 */
package com.galnovio.wonderfie.source.scene;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.template.data.DownloadedTemplateStore;
import com.galnovio.wonderfie.template.download.TemplateCacheManager;
import com.galnovio.wonderfie.template.download.TemplateDownloadButton;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfiesource.R;

import java.util.List;

public final class SceneGridAdapter
        extends BaseAdapter {
    /**
     * One store is shared by every row's button and is also used to save finished downloads.
     */
    private DownloadedTemplateStore templateLoader;

    /**
     * Every element must be a Scene, because getView casts each one.
     */
    private List<TemplateObject> items;
    private LayoutInflater inflater;
    private Drawable placeholder;
    private ImageHelper imageLoader;
    private int itemWidth, itemHeight;
    private int pageType;
    private Context context;

    /**
     * Thumbnails are sized 80 by 120 dp, converted to pixels once here. A gray drawable shows
     * while an image loads. Any construction error is printed and swallowed.
     */
    public SceneGridAdapter(Context context, List<TemplateObject> items, final int pageType) {
        try {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
            placeholder = new ColorDrawable(Color.GRAY);
            itemWidth = CommonUtils.dpToPx(context, 80.0F);
            itemHeight = CommonUtils.dpToPx(context, 120.0F);
            templateLoader = new DownloadedTemplateStore();
            this.pageType = pageType;

            imageLoader = new ImageHelper(placeholder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled row keeps its holder in the view tag, so view lookups and size setup run only
        // when a row is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.item_scene, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.iv_thumb);
            holder.imageView.getLayoutParams().width = itemWidth;
            holder.imageView.getLayoutParams().height = itemHeight;
            holder.button = (Button) view.findViewById(R.id.btn_download);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Scene scene = (Scene) items.get(position);
        imageLoader.display(scene.getThumb().toString(), holder.imageView);

        // A new binder is made on every call, including for recycled views, so the holder's button
        // and progress bar are rebound to the scene now shown.
        final TemplateDownloadButton downloadButton = new TemplateDownloadButton(templateLoader, holder.button, holder.progressBar);
        downloadButton.bind(scene, new TemplateDownloadButton.TemplateDownloadCallback() {
            @Override
            public boolean isMultiSelect() {
                return false;
            }

            @Override
            public TemplateCacheManager.TemplateDownloadRequest createRequest() {
                // The request carries the file size and the two image names from
                // getDownloadImages.
                TemplateCacheManager.TemplateDownloadRequest request = new TemplateCacheManager.TemplateDownloadRequest();
                request.fileSize = scene.getFsize();
                request.images = scene.getDownloadImages();
                return request;
            }

            @Override
            public void onSelected(final TemplateObject template) {
                // context must be an Activity. The caller receives RESULT_OK with the scene stored
                // under "selectedBg".
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("selectedBg", template);
                intent.putExtras(bundle);
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                ((Activity) context).finish();
            }

            @Override
            public void onDownloaded(final TemplateObject template) {
                // The download is saved before the broadcast so that listeners of the refresh
                // action find it.
                templateLoader.saveDownload(template);
                WFApp.getInstance().sendBroadcast("com.galnovio.wonderfie.action.scene.temp.refresh", (Bundle) null);
            }
        });

        // A thumbnail tap goes through the same click handling as the download button.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadButton.handleClick();
            }
        });
        return view;
    }

    final class ViewHolder {
        ImageView imageView;
        Button button;
        ProgressBar progressBar;
    }
}
