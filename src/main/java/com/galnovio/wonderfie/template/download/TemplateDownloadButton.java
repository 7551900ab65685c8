/*
 * Drives one download button, with an optional progress bar, for the template passed to bind,
 * moving it among a download state, a paused state offering to continue, a running or waiting
 * state showing a percentage, and a use state. bind picks the starting state from
 * DownloadedTemplateStore, a "template_status" shared-preferences entry and TemplateCacheManager.
 * Clicks then enqueue a download, cancel back to the paused state, or call the callback's onUse.
 * Progress comes in through callbacks made by createDownloadCallback, which switch to the use
 * state at 100. bind must run before performAction or any click, since it sets the template,
 * downloadKey and listener.
 */
package com.galnovio.wonderfie.template.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.OpenAppDialog;
import com.galnovio.wonderfie.template.data.DownloadedTemplateStore;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfiesource.R;

public final class TemplateDownloadButton {
    /**
     * Each default forwards to the next, so an implementer must supply only createRequest and may
     * override any link. onDownload runs onSave then onDownloaded, and onUse reaches onSelectImage
     * through onSelected. getDownloadState returns createRequest(), and isTemplateDownloaded
     * passes through isMultiSelect and canDownload to isDownloadable, which returns false.
     */
    public interface TemplateDownloadCallback{
        default void onDownload(TemplateObject template) { onSave(template); onDownloaded(template); }
        default void onDownloaded(TemplateObject template) {}
        default void onSave(TemplateObject template) {}
        default void onUse(TemplateObject obj) { onSelected(obj); }
        default void onSelected(TemplateObject obj) { onSelectImage(obj); }
        default void onSelectImage(TemplateObject obj) {}
        default TemplateCacheManager.TemplateDownloadRequest getDownloadState() { return createRequest(); }
        TemplateCacheManager.TemplateDownloadRequest createRequest();
        default boolean isTemplateDownloaded() { return isMultiSelect(); }
        default boolean isMultiSelect() { return canDownload(); }
        default boolean canDownload() { return isDownloadable(); }
        default boolean isDownloadable() { return false; }
    }

    private ProgressBar progressBar;
    private Button button;
    private String useText;
    private TemplateDownloadCallback listener;
    private DownloadedTemplateStore checker;
    /**
     * Set in bind as "dltemplate_" + type name + "_" + seq, e.g. "dltemplate_poster_12" for type
     * name poster and seq 12. It names the download in TemplateCacheManager and is the entry
     * looked up in the template_status preferences.
     */
    private String downloadKey;
    /**
     * Zero, the default, makes applyNormalBackground clear the background to transparent;
     * showUseButton treats useBackground the same way.
     */
    private int normalBackground;
    private int downloadBackground = R.drawable.basic_btn_blue_bg;
    private int useBackground;

    public TemplateDownloadButton(DownloadedTemplateStore checker, Button button
            , ProgressBar progressBar){
        this.checker = checker;
        this.button = button;
        this.progressBar = progressBar;
    }
    private TemplateObject template;

    /**
     * Shows the paused state and makes the next click resume from progress. A negative progress
     * leaves the bar and text as they were and only rewires the click. E.g. 37.5 sets the bar to
     * 37 and shows the continue text, and a click calls startDownload(37.5).
     */
    private void showPartialDownload(final float progress){
        applyNormalBackground();
        if (progress >= 0){
            updateProgress((int) progress);
            button.setText(R.string.wf_source_download_continue);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(progress);
            }
        });
    }

    private void updateProgress(int value){
        if (progressBar != null){
            progressBar.setProgress(value);
        }

    }
    private void showDownloadButton() {
        updateProgress(0);
        button.setBackgroundResource(downloadBackground);
        button.setText(WFApp.getInstance().getText(R.string.wf_source_download));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(0);
            }
        });
    }

    /**
     * When the config value read here is the string "true", only an OpenAppDialog is shown, which
     * needs the button's context to be an Activity. Otherwise the button switches to the running
     * look, its next click cancels, and the download is enqueued starting from progress truncated
     * to int.
     */
    private void startDownload(float progress) {
        String disableVal = AppConfig.getInstance().getString("WonderfieSource", "disableDownloadForPaiDuoLa");
        if ("true"
                .equals(disableVal)){
            new OpenAppDialog(((Activity)button.getContext())).show();
        }else {
            applyNormalBackground();
            if (progress >= 0){
                updateProgress((int) progress);
                // Read before this download is enqueued, so a count above zero means other
                // downloads are active and this one will wait.
                int count = TemplateCacheManager.getInstance().getDownloadingCount();
                if (count > 0){
                    button.setText(
                            WFApp.getInstance().getText(R.string.wf_source_download_waiting));
                }else {
                    button.setText((int)progress + "%");
                }
            }
            final float initProgress = progress;
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The current progress is read before cancelling so the paused state, and a
                    // later resume, start where this download stopped.
                    int progress = TemplateCacheManager.getInstance().getProgress(
                            downloadKey);
                    showPartialDownload(progress);
                    TemplateCacheManager.getInstance().cancelDownload(downloadKey);
                }
            });
            TemplateCacheManager.getInstance().enqueue(template.getName(), downloadKey
                    ,createDownloadCallback(), template.dlBasePath(), (int)initProgress);
        }
    }

    private void applyNormalBackground() {
        if (normalBackground == 0){
            button.setBackgroundColor(Color.TRANSPARENT);
        }else {
            button.setBackgroundResource(normalBackground);
        }
    }
    /**
     * Dereferences listener without a check, so bind must have set a non-null callback first. When
     * isTemplateDownloaded returns true, the button and bar are hidden instead of turned into a
     * use button.
     */
    private void showUseButton() {
        if(true == this.listener.isTemplateDownloaded())
        {
            button.setVisibility(View.GONE);
            if (progressBar != null){
                progressBar.setVisibility(View.GONE);
            }
            return ;
        }
        if (useBackground == 0){
            button.setBackgroundColor(Color.TRANSPARENT);
        }else {
            button.setBackgroundResource(useBackground);
        }

        if(false == TextUtils.isEmpty(useText))
            button.setText(useText);
        else
            button.setText(R.string.wf_source_use);
        updateProgress(100);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUse(template);
            }
        });
    }
    /**
     * boundTemplate is captured now so onProgress can tell whether the button still shows the
     * template this download was started for.
     */
    private TemplateCacheManager.DownloadCallback createDownloadCallback() {
        final TemplateObject boundTemplate = template;
        return new TemplateCacheManager.DownloadCallback() {
            @Override
            public void onStart() {
                if (listener != null){
                    listener.onDownload(template);
                }
            }

            @Override
            public void onProgress(int progress) {
                // Identity check against the tag set in bind: once a recycled button is rebound to
                // another template, progress from the old download no longer changes its text or
                // bar.
                if (button.getTag() == boundTemplate){
                    // At 100 the button goes straight to the use state; other values show as a
                    // percent, e.g. 42 shows "42%".
                    if (progress == 100){
                        showUseButton();
                    }else {
                        button.setText(progress + "%");
                        updateProgress(progress);
                    }
                }
            }

            @Override
            public void onFailure() {
                showDownloadButton();
            }

            @Override
            public TemplateCacheManager.TemplateDownloadRequest
            getDownloadState() {
                return listener != null ? listener.getDownloadState():null;
            }
        };
    }

    /**
     * An already downloaded template goes to onUse. Otherwise a download starts from the stored
     * pending progress, unless one for this key is already running, in which case nothing happens.
     */
    public final void performAction() {
        if (checker.isDownloaded(template)){
            listener.onUse(template);
        }else{
            if (!TemplateCacheManager.getInstance().isDownloading(downloadKey)){
                int progress = (int)TemplateCacheManager.getInstance()
                        .getPendingProgress(
                        downloadKey);
                startDownload(progress);
            }
        }
    }

    public final void handleClick() { performAction(); }
    public final void download() { performAction(); }

    /**
     * Zero for normalBg or useBg means a transparent background. The values apply at the next
     * state change, not to the current look.
     */
    public final void setBackgrounds(int downloadBg, int normalBg, int useBg) {
        this.downloadBackground = downloadBg;
        this.normalBackground = normalBg;
        this.useBackground = useBg;
    }

    public final void bind(TemplateObject template, TemplateDownloadCallback callback){
        this.template = template;
        this.downloadKey = "dltemplate_" +
                this.template.getTempTypeName() + "_" + this.template.getSeq();
        this.listener = callback;
        // The tag is set before any state is shown so callbacks made below match this template in
        // their identity check.
        button.setTag(template);
        if (checker.isDownloaded(template)){
            showUseButton();
        }else{
            TemplateCacheManager.getInstance();
            // An entry under downloadKey sends the button to the paused state, resuming from the
            // manager's pending progress.
            boolean cont = WFApp.getInstance().getSharedPreferences("template_status", Context.MODE_PRIVATE)
                    .contains(downloadKey);
            if (cont){
                float progress = (float)TemplateCacheManager.getInstance().getPendingProgress(
                    downloadKey);
                showPartialDownload(progress);
            }else {
                if (TemplateCacheManager.getInstance().isDownloading(downloadKey)) {
                    applyNormalBackground();
                    int progress = TemplateCacheManager.getInstance().getProgress(
                            downloadKey);
                    updateProgress(progress);
                    if (TemplateCacheManager.getInstance().isQueued(downloadKey)){
                        button.setText(WFApp.getInstance()
                                .getText(R.string.wf_source_download_waiting));
                    }else {
                        button.setText(progress + "%");
                    }
                    // Adds a callback so a download already in flight also updates this button
                    // after rebinding.
                    TemplateCacheManager.getInstance().registerCallback(downloadKey,
                            createDownloadCallback());
                } else {
                    showDownloadButton();
                }
            }

        }
    }

    public final void setUseText(String useText) {
        this.useText = useText;
    }
}
