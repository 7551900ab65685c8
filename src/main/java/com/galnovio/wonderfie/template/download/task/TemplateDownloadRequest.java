package com.galnovio.wonderfie.template.download.task;

import com.galnovio.wonderfie.template.download.TemplateCacheManager;

import java.util.List;

/**
 * A magazine's download: its image URLs and declared size, under the names the magazine list
 * fills in.
 */
public class TemplateDownloadRequest extends TemplateCacheManager.TemplateDownloadRequest {
    public List<String> imageList;
    public long fsize;

    @Override
    public List<String> getUrls() {
        // Copies the magazine's fields into the base fields, so the URLs are its images; files
        // stay as set.
        images = imageList;
        size = fsize;
        return super.getUrls();
    }
}
