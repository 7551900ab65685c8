/*
 * Lists magazine templates with a cover, a title and a download button plus progress bar driven by
 * TemplateDownloadButton. When a download is prepared, the adapter asks MagazineRequestHandler for
 * the magazine's articles and fills the download request with each article's image, background and
 * cover URLs. When a download finishes, it merges the cached magazine details into the template,
 * saves the template and its articles, and broadcasts a refresh action. Tapping a cover either
 * shows OpenAppDialog or opens the magazine detail screen, depending on a config flag. The context
 * must be a BaseActivity, because several callbacks cast it to Activity and BaseActivity.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.OpenAppDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.template.data.DownloadedTemplateStore;
import com.galnovio.wonderfie.template.download.TemplateDownloadButton;
import com.galnovio.wonderfie.template.download.task.TemplateDownloadRequest;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 下载杂志列表的adapter
 */
public final class MagazineDownloadAdapter extends BaseAdapter {

    private Context context;
    /**
     * Shared by every download button this adapter creates, so each row checks download state
     * against the same store.
     */
    private DownloadedTemplateStore templateStore;
    private List<TemplateObject> magazines;
    private ImageHelper imageLoader;

    public MagazineDownloadAdapter(Context context,
                                   List<TemplateObject> magazines, ImageHelper imageLoader) {

        this.context = context;

        this.imageLoader = imageLoader;
        this.magazines = magazines;

        templateStore = new DownloadedTemplateStore();
    }

    public final int getCount() {
        return magazines != null ? magazines.size() : 0;
    }

    public final Object getItem(int position) {
        return magazines != null ? magazines.get(position) : null;
    }

    public final long getItemId(int position) {
        return 0;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {

        DownloadViewHolder holder = null;
        // A new row inflates the layout and caches its four views in the holder; a recycled row
        // gets them back from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mag_download_item, null);
            holder = new DownloadViewHolder();
            convertView.setTag(holder);

            holder.cover = (ImageView) convertView.findViewById(R.id.iv_cover);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.downloadButton = (Button) convertView.findViewById(R.id.btn_download);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);

        } else {
            holder = (DownloadViewHolder) convertView.getTag();
        }

        // 当前项的信息
        final Magazine magazine = (Magazine) magazines.get(position);
        // 标题
        holder.title.setText(magazine.getName());
        if (imageLoader != null)
            // 封面图
            imageLoader.display(magazine.getImg(), holder.cover);

        // 下载按钮 下载是否完成 杂志配置信息

        TemplateDownloadButton downloadButton = new TemplateDownloadButton(templateStore, holder.downloadButton, holder.progressBar);

        // A new TemplateDownloadButton is built on every getView call and bound to the row's
        // current magazine, so a recycled row's button and progress bar always follow the item now
        // shown.
        downloadButton.bind(magazine, new TemplateDownloadButton.TemplateDownloadCallback() {
            @Override
            public TemplateDownloadRequest createRequest() {
                // Returned to the download button; its imageList and fsize are only filled in by
                // the result callback below.
                final TemplateDownloadRequest downloadRequest = new TemplateDownloadRequest();
                Request request = new Request(magazine);
                request.setBackground(false);
                // The id 2015052201 is the article-list request in MagazineRequestHandler, which
                // answers with a map holding "isdl" plus either "detail" or "detailList".
                new MagazineRequestHandler((Activity) context)
                        .startRequest(2015052201, request, new ResultCallback() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onResult(Result result) {
                                Map<String, Object> data = (Map<String, Object>) result.getData();

                                // "detail" is present only when the magazine was not yet
                                // downloaded and its details could be loaded.
                                MagazineInfo magItem = (MagazineInfo) data.get("detail");
                                // magItem 用于未下载的详情，detailList 用于已下载的列表
                                List<MagDetailItem> detailTemList = magItem != null ? magItem.items : (List<MagDetailItem>) data.get("detailList");

                                List<String> imageList = new ArrayList<String>();

                                // Each article adds three entries in a fixed order: image,
                                // background, then cover. For example, two articles give a list of
                                // six URLs.
                                for (int j = 0, jSize = detailTemList.size(); j < jSize; j++) {
                                    MagDetailItem detailItem = detailTemList.get(j);
                                    imageList.add((String) detailItem.getImage());
                                    imageList.add((String) detailItem.getBackground());
                                    imageList.add((String) detailItem.getCover());
                                }
                                downloadRequest.imageList = imageList;
                                // When only detailList is present, magItem is null and fsize is
                                // left unset.
                                if (magItem != null)
                                    downloadRequest.fsize = magItem.fsize;
                            }
                        });

                return downloadRequest;
            }

            // Runs when an image is chosen from a template: the host activity's extras, plus the
            // template under "magTemp", are passed to the select-image activity, which is launched
            // by class name.
            @Override
            public void onSelectImage(TemplateObject template) {

                // getExtras can return null when the host intent has no extras, so an empty Bundle
                // is used instead.
                Bundle bundle = ((BaseActivity) context).getIntent().getExtras();
                if (bundle == null)
                    bundle = new Bundle();

                bundle.putParcelable("magTemp", template);

                ActivityRequest activityReq = new ActivityRequest();
                activityReq.setBundle(bundle);

                ((BaseActivity) context).launchActivityByName(activityReq,
                        "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
            }

            @Override
            public boolean canDownload() {

                // Always returns false, whatever the magazine.
                return false;
            }

            @Override
            public void onDownloaded(final TemplateObject template) {

                // 读取已缓存的杂志详情
                MagazineInfo magItem = MagazineDetailStore.loadMagazine(
                        null, template.getSeq());
                // Loaded without an activity, so only details already stored by
                // MagazineDetailStore are used. detailList stays null when nothing is stored.
                List<MagDetailItem> detailList = magItem != null ? magItem.items : null;

                if (magItem != null) {

                    // "Rows" is dropped before merging so the article rows are not copied into the
                    // template's own row data; the articles are saved on their own through
                    // saveItems below.
                    magItem.rawData.remove("Rows");
                    template.getRowData().putAll(magItem.rawData);

                }
                /**保存 杂志主类**/
                new DownloadedTemplateStore()
                        .saveDownload(template);
				/*保存 杂志文章*/
				new MagazineDetailStore().saveItems(template.getSeq(),
						detailList);

                // Sent only after both the template and its articles have been saved, so receivers
                // that reload see the new download.
                WFApp.getInstance().broadcast("com.galnovio.wonderfie.action.mag.temp.refresh", null);
            }
        });

        holder.cover.setOnClickListener(new View.OnClickListener() { // 查看杂志详情
            @Override
            public void onClick(View v) {
                // The flag counts only when the config value is exactly the string "true"; a
                // missing value or any other text opens the detail screen.
                if ("true".equals(AppConfig
                        .getInstance()
                        .getString("WonderfieSource",
                                "disableDownloadForPaiDuoLa"))) {
                    new OpenAppDialog((Activity) context)
                            .show();
                } else {
                    Bundle bundle = ((BaseActivity) context).getIntent().getExtras();
                    if (bundle == null)
                        bundle = new Bundle();

                    // The row's magazine is passed under the same "magTemp" key that onSelectImage
                    // uses.
                    bundle.putParcelable("magTemp", magazine);

                    ActivityRequest activityReq = new ActivityRequest();
                    activityReq.setBundle(bundle);

                    ((BaseActivity) context).launchActivity(activityReq,
                            MagazineTemplateDetailActivity.class);
                }
            }
        });

        return convertView;
    }

    final class DownloadViewHolder {
        ImageView cover; // 封面
        TextView title; // 标题
        Button downloadButton; // 下载按钮
        ProgressBar progressBar;
    }
}
