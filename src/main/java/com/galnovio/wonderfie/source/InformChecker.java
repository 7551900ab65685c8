/*
 * Reacts to a cache notification by matching the "Plugin" and "cacheType" entries of the extra map
 * against the font, scene and magazine identifiers to choose a template type. On a match it clears
 * that template query's cache. When removeFromActivity then reports true, it records the plugin
 * and cache type through a new CacheLoader. Pairs that match nothing leave the type at zero and
 * change nothing.
 */
package com.galnovio.wonderfie.source;

import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.IInformChecker;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.template.data.TemplateQuery;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.Map;

public class InformChecker implements IInformChecker {

    @Override
    public void inform(Map<String, Object> extra) {
        String plugin = CommonUtils.getStringValue(extra, "Plugin", "");
        String cacheType = CommonUtils.getStringValue(extra, "cacheType", "");
        // Zero means no match. For example, plugin equal to Font.plugin and cacheType "fontList"
        // gives 5, the same value Font.getTempType returns.
        int templateType = 0;
        if (plugin.equals(Font.plugin) && cacheType.equals(Font.op)) {
            templateType = 5;
        } else if (plugin.equals(Scene.plugin) && cacheType.equals(Scene.op)) {
            templateType = 1;
        } else if (plugin.equals(Magazine.plugin) && cacheType.equals(Magazine.op)) {
            templateType = 4;
        }
        if (templateType != 0) {
            TemplateQuery query = new TemplateQuery(cacheType, plugin, templateType);
            query.clearCache();
            if (query.removeFromActivity((BaseActivity) null)) {
                new CacheLoader().setDictEntry(plugin, cacheType);
            }
        }
    }
}
