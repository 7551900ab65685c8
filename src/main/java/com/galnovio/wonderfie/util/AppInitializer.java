/*
 * Keeps one lazily created instance whose init runs its steps in order: it loads the config,
 * installs the crash handler, creates the cp_ cache tables in the shared database and starts
 * RabbitmqService.
 */
package com.galnovio.wonderfie.util;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.rabbitmq.RabbitmqService;
import com.galnovio.wonderfie.runtime.DatabaseHelper;

/**
 * App-wide start-up steps run by WFApp.onCreate: reads the config, installs the crash handler,
 * creates the plugin-cache tables that PluginDataCache reads and writes and starts the push
 * service.
 */
public final class AppInitializer {

    /**
     * Each statement uses create table if not exists, so running them at every start keeps tables
     * already made and their rows. The unique clauses forbid two rows with the same key columns,
     * for example the same entityId, plugin and cacheType in cp_dict.
     */
    private static final String[] CACHE_TABLES = {
            "create table if not exists cp_dict (entityId int not null default 0, plugin varchar, cacheType varchar,"
                    + " data text, version int, isDetail int, loginRequired int, isIncrement int,"
                    + " unique (entityId, plugin, cacheType))",
            "create table if not exists cp_list_request_mstr (req integer primary key autoincrement,"
                    + " uniqueRequest varchar unique, entityId int not null default 0, plugin varchar, cacheType varchar,"
                    + " expire int, tick int, temporaryYn int default 0)",
            "create table if not exists cp_list_requestd_det (request_seq int, cache_seq int, list_order int)",
            "create table if not exists cp_list_cache (seq integer primary key autoincrement,"
                    + " entityId int not null default 0, memberId varchar, plugin varchar, cacheType varchar,"
                    + " key varchar, data text, tick int, unique (entityId, plugin, cacheType, key))",
            "create table if not exists cp_detail_cache (uniqueRequest varchar primary key,"
                    + " entityId int not null default 0, memberId varchar, plugin varchar, cacheType varchar,"
                    + " key varchar, data text, expire int, tick int, temporaryYn int default 0)",
            "create table if not exists cp_inform (entityId int not null default 0, plugin varchar,"
                    + " cacheType varchar, param text)",
    };

    private static AppInitializer instance;

    private AppInitializer() {
    }

    /**
     * Synchronized so that two threads calling it at once cannot create two instances.
     */
    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public final void init() {
        // Called only to create the config instance; the returned object is not kept.
        AppConfig.getInstance();
        CrashHandler.getInstance().install();
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // The statements run one at a time with no transaction. If one throws from execSQL, the
        // statements after it and the service start are skipped.
        for (String sql : CACHE_TABLES) {
            db.execSQL(sql);
        }
        WFApp.getInstance().startService(new Intent(WFApp.getInstance(), RabbitmqService.class));
    }
}
