/*
 * Reads cached template rows for one operation and plugin through CacheResult and turns them into
 * TemplateObjects of a fixed type. It also lets callers clear that cache or check it through
 * CacheLoader. Rows are sorted in descending order by a given column, and only the first row for
 * each seq is kept.
 */
package com.galnovio.wonderfie.template.data;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.CacheLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.template.object.TemplateObjectFactory;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.ArrayList;
import java.util.List;

public class TemplateQuery {
	private int type;
	private String operation = "", plugin = "";
	private Object lock = new Object();

	public TemplateQuery(String operation, String plugin, int type) {
		this.operation = operation;
		this.type = type;
		this.plugin = plugin;
	}

	private List<TemplateObject> buildTemplates(CacheResult cacheResult) {
		List<TemplateObject> items = new ArrayList<TemplateObject>();
		TemplateObject template;
		if (null != cacheResult) {
			List<Integer> seqs = new ArrayList<Integer>();
			// Rows arrive already sorted, so keeping the first of each seq keeps the one that
			// ranks highest. Rows with seqs 5, 3, 5 give templates 5 and 3.
			while (cacheResult.moveToNext()) {
				template = TemplateObjectFactory.create(type);
				template.setRowData(cacheResult.toMap());
				template.parseData();

				// skip duplicates of the same template
				if (!seqs.contains(template.getSeq())) {
					items.add(template);
					seqs.add(template.getSeq());
				}
			}
		}
		return items;
	}

	public final List<TemplateObject> queryTemplates(String order) {
		// The order value is joined into the SQL text as a column name, and "1=1" stands as a
		// WHERE clause that matches every row.
		CacheResult cacheResult = CacheResult.fromDatabase("1=1 order by " + order + " desc", operation, plugin);
		return buildTemplates(cacheResult);
	}

	public final void clearCache() {
		CacheLoader.clearCache(plugin, operation);
	}

	/**
	 * Returns CacheLoader.isCacheReady for this operation and plugin under the instance lock.
	 */
	public final boolean removeFromActivity(BaseActivity activity) {
		synchronized (lock) {
			return CacheLoader.isCacheReady(activity, operation, plugin);
		}
	}
}
