/*
 * Runs numbered magazine requests for an activity; runRequest switches on the request id and
 * returns a Result, or null for an unknown id. The requests list subscribed and downloaded
 * magazines, query the magazine template list, load a magazine's articles from local storage or
 * from MagazineDetailStore, find an item's index in a list, and delete downloaded magazines.
 * Downloaded magazines are read from DownloadedTemplateStore by type 4, the same type value passed
 * to the template query. The article request answers with a map whose "isdl", "detail" and
 * "detailList" keys are read by MagazineDownloadAdapter.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.template.data.DownloadedTemplateStore;
import com.galnovio.wonderfie.template.data.TemplateQuery;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MagazineRequestHandler extends RequestRunner {

    /**
     * 加载已订阅的杂志
     */
    private static final int REQ_MAG_LIST = 2015052101;

    /**
     * 加载杂志配置
     */
    private static final int REQ_MAG_TEM_LIST = 2015052102;

    /**
     * 加载杂志详情(下载前，下载后请求)
     */
    private static final int REQ_ARTICLE_LIST = 2015052201;

    /**
     * 查找杂志在列表中的下标
     */
    private static final int REQ_ANALY_MAG_LIST = 2015031201;

    /**
     * 已下载杂志列表
     */
    private static final int REQUEST_DOWNLOADED_LIST = 2015052301;

    /**
     * 删除已下载的杂志
     */
    private static final int REQUEST_DELETE_DOWNLOADED = 2015052302;

    public MagazineRequestHandler(Activity activity) {
        super(activity);
    }

    /**
     * 查找杂志在列表中的下标：未找到时为0，没有杂志时为-1
     */
    private static Result findMagazineIndex(Request request) {
        // The request data must be a map holding "magTempList" and optionally "magDetail"; the
        // list must be non-null whenever "magDetail" is set.
        @SuppressWarnings("unchecked")
        final Map<String, Object> data = (Map<String, Object>) request.getData();
        final List<MagDetailItem> magList = (List<MagDetailItem>) data.get("magTempList");
        MagDetailItem temp = (MagDetailItem) data.get("magDetail");
        // Start at -1 for "no item given"; once an item is given, fall back to 0 if no match is
        // found. Example: a match at position 2 of three items gives 2, no match gives 0, and no
        // item gives -1.
        int temIndex = -1;
        if (temp != null) {
            temIndex = 0;
            for (int i = 0; i < magList.size(); i++) {
                MagDetailItem magTemp = magList.get(i);
                // Items are matched on getExtra, and the first match wins.
                if (temp.getExtra() == magTemp.getExtra()) {
                    temIndex = i;
                    break;
                }
            }
        }
        return new Result((Object) temIndex);
    }


    /**
     * 删除已下载的杂志，并返回剩余的已下载列表
     */
    private static Result handleDownloaded(Request request) {
        // The request data is the list of templates to delete; a null list deletes nothing but
        // still returns the current list.
        @SuppressWarnings("unchecked")
        List<TemplateObject> templateList = (List<TemplateObject>) request.getData();
        if (templateList != null) {
            int seq = 0;
            DownloadedTemplateStore store = new DownloadedTemplateStore();
            for (int i = 0, size = templateList.size(); i < size; i++) {
                TemplateObject template = templateList.get(i);
                if (template != null) {
                    // 删除
                    seq = template.getSeq();
                    // Each entry deletes its row in "downloaded_mstr" by its seq. Null entries are
                    // skipped.
                    DownloadedTemplateStore.delete("downloaded_mstr", "downloaded_temp_seq=" + seq, null);
                    // Only Magazine entries also have their stored article items removed.
                    if (template instanceof Magazine) {
                        // 删除交互内容配置
                        new MagazineDetailStore().deleteItems(seq);
                    }
                }
            }
        }
        // Returns the list as it stands after deletion, so the caller can redraw without a second
        // request.
        return loadTemplateList();
    }

    /**
     * 加载已下载的杂志
     */
    private static Result loadTemplateList() {
        List<TemplateObject> templateList = new ArrayList<TemplateObject>();
        templateList.addAll(new DownloadedTemplateStore()
                .queryByType(4));
        return new Result(templateList);
    }

    /**
     * @see RequestRunner#runRequest(int,
     * Request)
     */
    @Override
    public final Result runRequest(int requestId, Request request) {
        // Stays null for an id no case matches, and that null is what the caller gets back.
        Result result = null;
        switch (requestId) {
            case REQ_MAG_LIST:
                // 获得本地已订阅的杂志
                result = new Result();
                List<TemplateObject> magList = new ArrayList<TemplateObject>();
                // Entries from MagazineLoader come first, followed by downloaded templates of type
                // 4.
                magList.addAll(MagazineLoader.getMagazines());
                magList.addAll(new DownloadedTemplateStore()
                        .queryByType(4));
                result.setData(magList);
                break;
            case REQ_MAG_TEM_LIST:
                // 拉取杂志模版列表
                result = new Result();
                // 执行查询请求
                TemplateQuery queryAll = new TemplateQuery(Magazine.op,
                        Magazine.plugin, 4);

                // When removeFromActivity returns false, the result gets the network-error
                // message; the query's templates are still set as its data either way.
                if (!queryAll.removeFromActivity((BaseActivity) getActivity())) {
                    result.setSuccess(true);
                    result.setMessage(WFApp.getInstance().getString(
                            R.string.wf_basic_network_error));
                }
                result.setData(queryAll.queryTemplates(Magazine.kSeq));

                break;
            case REQ_ARTICLE_LIST:
                result = new Result();
                Map<String, Object> data = new HashMap<String, Object>();
                // The request data must be a Magazine.
                Magazine selectedItem = (Magazine) request.getData();
                DownloadedTemplateStore store = new DownloadedTemplateStore();
                // 是否已下载
                if (selectedItem.getType() == 1
                        || store.isDownloaded(selectedItem)) {
                    // 已下载：读取本地文章列表
                    List<MagDetailItem> detailList = new MagazineDetailStore()
                            .getItems(selectedItem.getSeq());
                    // "isdl" tells the caller which key holds the articles: "detailList" when it
                    // is true, "detail" when it is false and loading succeeded.
                    data.put("detailList", detailList);
                    data.put("isdl", true);
                } else {// 未下载：请求杂志详情
                    data.put("isdl", false);

                    // Loaded with the activity, unlike the adapter's null-activity load after
                    // download.
                    MagazineInfo magInfo = MagazineDetailStore.loadMagazine(
                            (BaseActivity) getActivity(), selectedItem.getSeq());
                    if (magInfo == null) {
                        result.setSuccess(true);
                        result.setMessage(WFApp.getInstance().getString(
                                R.string.wf_basic_network_error));
                    } else {
                        // The cached details are stale when the magazine's detail tick is newer.
                        // For example, tick 5 against a cached 3 clears the whole detail cache and
                        // loads again; equal ticks keep the cache.
                        if ((magInfo != null && selectedItem.getDetailTick() > magInfo.detailTick)) {
                            // 本地版本过时：清空detail缓存，再重读
                            MagazineDetailStore.clearCache();
                            magInfo = MagazineDetailStore.loadMagazine(
                                    (BaseActivity) getActivity(), selectedItem.getSeq());
                            if (magInfo == null) {
                                result.setSuccess(true);
                                result.setMessage(WFApp.getInstance().getString(
                                        R.string.wf_basic_network_error));
                            }
                        }
                    }
                    // When both loads fail, "detail" is left out, so the map holds only "isdl" set
                    // to false.
                    if (magInfo != null) {
                        data.put("detail", magInfo);
                    }
                }
                // The map is set even when loading failed, so the caller always receives a
                // non-null map.
                result.setData(data);
                break;
            case REQ_ANALY_MAG_LIST:
                // 定位杂志对应的列表item
                result = findMagazineIndex(request);
                break;
            // 已下载列表
            case REQUEST_DOWNLOADED_LIST:
                result = loadTemplateList();
                break;
            // 删除已下载
            case REQUEST_DELETE_DOWNLOADED:
                result = handleDownloaded(request);
                break;
        }
        return result;
    }

}
