/*
 * Keeps a local SQLite table of the accounts one member follows, fills it from the server through
 * TickSync, and reads it back page by page as User objects. refresh shows the cached first page at
 * once, pulls newer rows with "followingNewList", then reloads the first page. loadMore serves the
 * next page from the table when a full page is stored past the current offset; otherwise it pulls
 * older rows with "followingOldList". The SyncCallback methods clear, insert and delete this
 * member's rows. The offset and finished fields are shared by the worker threads and queryUsers,
 * and every result is posted to the view's Handler.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;

import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.callback.SyncCallback;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.runtime.DatabaseManager;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FollowingCache extends DatabaseHelper implements SyncCallback {

    /**
     * Kind label handed to the TickSync constructor; it is the same for every instance.
     */
    private final String kind = "follow";
    private TickSync sync;

    private int pageSize = 30;
    /**
     * Row offset of the next page to read. loadFirstPage resets it to 0, and queryUsers advances
     * it by the number of users it returned, so it goes from 0 to 30 after a full page.
     */
    private int offset = 0;
    private String memberSeq;
    /**
     * Written by refresh and loadMore from the page size and TickSync.isNext(), and read back
     * through isFinished.
     */
    private boolean finished = true;

    public FollowingCache(String memberSeq) {
        this.memberSeq = memberSeq;
    }

    /**
     * Creates the TickSync on first use. The method is synchronized so that worker threads from
     * refresh and loadMore share one instance.
     */
    private synchronized TickSync getSync() {
        if (null == sync) {
            sync = new TickSync(kind, this);
        }
        return sync;
    }

    /**
     * Brings the table to version 108. With a stored version of 0, the first pass creates the
     * table and records 100. The second pass finds nothing below 100 and clears b. The third pass
     * records 108 and leaves the loop. A stored 100 takes only the last two passes.
     */
    @Override
    protected void onInit() {
        boolean b = true;

        int version = getVersion("following_mstr");

        // Create the table when missing, then record the current version
        while (version < 108) {
            Log.verbose(getClass(), "version:" + version);
            if (!b) {
                setVersion(108, "following_mstr");
                break;
            }

            if (version < 100) {
                execute(new StringBuffer()
                        .append("create table IF NOT EXISTS following_mstr(")
                        .append("following_seq INTEGER PRIMARY KEY AUTOINCREMENT,")
                        .append("following_mem_seq varchar NOT NULL default '',")
                        .append("following_follow_seq int not null default 0,")
                        .append("following_added long NOT NULL default 0,")
                        .append("following_user_nbr varchar not null default ''")
                        .append(")")
                        .toString());
                setVersion(100, "following_mstr");
                version = 100;
                b = true;
                continue;
            }
            b = false;
        }
        DatabaseManager.releaseMemory();
    }

    /**
     * Runs on a new thread. It posts the cached first page, syncs newer rows, then appends the
     * reloaded first page. The view is captured by the inner runnables and must not be null,
     * because its handler is read first.
     */
    public void refresh(ListSyncView<User> view) {
        final Handler handler = view.getHandler();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    if (null != handler) {
                        // The cached page is shown before any network call, so the list appears
                        // even if the sync later fails.
                        final List<User> list = loadFirstPage();
                        if (list != null && list.size() == pageSize) {
                            finished = true;
                        } else {
                            finished = false;
                        }
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (null != view) {
                                    view.showItems(list);
                                }
                            }
                        });
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("UserNbr", memberSeq);

                    // The tick prefix includes memberSeq, so each member's following list keeps
                    // its own sync position.
                    getSync().setTickPrefix("following_mstr_" + memberSeq);
                    // On a failed pull, loading is hidden and the method returns without
                    // reloading. The finally block still posts showLoading.
                    boolean success = getSync().pullNewer("followingNewList", params);
                    if (!success) {
                        if (null != handler) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (null != view) {
                                        view.hideLoading();
                                    }
                                }
                            });
                        }
                        return;
                    }
                    // Reloads from offset 0, because the sync may have replaced or added rows at
                    // the top of the newest-first order.
                    final List<User> list = loadFirstPage();
                    if (list != null && list.size() == pageSize) {
                        finished = true;
                    } else {
                        finished = false;
                    }

                    // A short page is not taken as the end on its own; TickSync's isNext decides
                    // then.
                    if (!finished) {
                        finished = getSync().isNext();
                    }

                    if (null != handler) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (null != view) {
                                    view.appendItems(list);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Errors are only printed. The finally block still posts to the view, so the
                    // UI gets a final callback either way.
                    e.printStackTrace();
                } finally {
                    if (null != handler) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (null != view) {
                                    view.showLoading();
                                }
                            }
                        });

                    }
                }
            }
        });

        thread.start();
    }

    @Override
    public void onSynced(Map<String, String> params) {
        // Removes every cached row of this member, leaving an empty table for the rows that
        // follow.
        delete2("following_mstr", "following_mem_seq=?", new String[]{memberSeq});
    }

    /**
     * Inserts one row per element of "Rows", always under this instance's memberSeq. A malformed
     * element is skipped by the inner catch and the rest are still inserted. A missing or empty
     * array inserts nothing.
     */
    @Override
    public void onSyncedWithData(Map<String, String> params, JSONObject data) {
        if (!data.has("Rows")) {
            return;
        }
        try {
            JSONArray rows = data.getJSONArray("Rows");
            if (null == rows || rows.length() == 0) {
                return;
            }
            int size = rows.length();
            JSONObject obj = null;

            for (int i = 0; i < size; i++) {
                try {
                    obj = rows.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("following_mem_seq", memberSeq);
                    values.put("following_follow_seq", CommonUtils.optInt(obj, "FollowSeq", 0));
                    // Server time is in seconds and is stored in milliseconds, so an "added" of 5
                    // becomes 5000.
                    values.put("following_added", CommonUtils.optLong(obj, "added") * 1000L);
                    values.put("following_user_nbr", CommonUtils.optString(obj, "UserNbr", ""));
                    insert2("following_mstr", values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDeleted(JSONArray deleteIds) {
        if (null == deleteIds || deleteIds.length() == 0) {
            return;
        }
        // Builds a quoted IN list. For ids "7" and "9" the clause ends with "in ('7','9')",
        // because sqlEscapeString wraps each value in single quotes. Only memberSeq is bound as an
        // argument.
        String where = "following_mem_seq=? and following_follow_seq in (";
        int size = deleteIds.length();
        for (int i = 0; i < size; i++) {
            try {
                where += DatabaseUtils.sqlEscapeString(deleteIds.getString(i));
                if (i != size - 1) {
                    where += ",";
                } else {
                    where += ")";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        delete2("following_mstr", where, new String[]{memberSeq});
    }

    /**
     * Resets the offset so queryUsers reads the newest page. Later loadMore calls continue from
     * the offset this call leaves.
     */
    public List<User> loadFirstPage() {
        offset = 0;

        return queryUsers();
    }

    /**
     * Fetches the page after the current offset on a new thread. It uses the table alone when a
     * full page is already stored there; otherwise it syncs older rows first.
     */
    public void loadMore(ListSyncView<User> view) {
        final Handler handler = view.getHandler();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    int count = 0;
                    // Only the row count is used here. It counts stored rows from the current
                    // offset, up to one page.
                    Cursor cursor = query("following_mstr", "following_seq",
                            "following_mem_seq=? order by following_added desc limit ? offset " + offset,
                            new String[]{memberSeq, String.valueOf(pageSize)});
                    if (null != cursor) {
                        count = cursor.getCount();
                        cursor.close();
                    }
                    Log.verbose(getClass(), "next list count:" + count);

                    // A full stored page is served without a network call, and it is posted with
                    // showItems rather than appendItems.
                    if (count >= pageSize) {
                        finished = true;
                        final List<User> list = queryUsers();

                        if (null != handler) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (null != view) {
                                        view.showItems(list);
                                    }
                                }
                            });
                        }
                        return;
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("UserNbr", memberSeq);

                    getSync().setTickPrefix("following_mstr_" + memberSeq);
                    // Asks the server for rows older than the saved tick. On success they are
                    // inserted through onSyncedWithData before queryUsers reads them.
                    boolean success = getSync().pullOlder("followingOldList", params);
                    if (!success) {
                        if (null != handler) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (null != view) {
                                        view.hideLoading();
                                    }
                                }
                            });
                        }
                        return;
                    }
                    // After an older-page sync, TickSync alone decides the finished flag.
                    finished = getSync().isNext();
                    final List<User> list = queryUsers();

                    if (null != handler) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (null != view) {
                                    view.appendItems(list);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != handler) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (null != view) {
                                    view.showLoading();
                                }
                            }
                        });

                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Reads one page at the current offset, newest first, and returns null when there is no cursor
     * or no row. Each row becomes the cached User for its number. When UserCache has none, a
     * placeholder holding only the id is used and collected. All placeholders are then handed to
     * UserCache.refreshUsers in one call. The offset grows by the rows returned.
     */
    private List<User> queryUsers() {
        Cursor cursor = null;
        String order = "following_added desc";
        cursor = query("following_mstr", "*",
                "following_mem_seq=? order by " + order + " limit ? offset " + offset,
                new String[]{memberSeq, String.valueOf(pageSize)});

        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        List<User> userList = new ArrayList<User>();
        List<User> unknownList = new ArrayList<User>();
        do {
            User user = new User();
            user.setUserId(cursor.getString(cursor.getColumnIndex("following_user_nbr")));
            UserCache userCache = new UserCache();
            User knownUser = userCache.getUser(user.getUserId());
            // The placeholder stays in the returned list, so the list keeps one entry per row even
            // for users not yet cached.
            if (knownUser == null) {
                unknownList.add(user);
                knownUser = user;
            }
            userList.add(knownUser);
        } while (cursor.moveToNext());
        UserCache userCache = new UserCache();
        userCache.refreshUsers(null, unknownList);
        cursor.close();

        // A page of 12 rows at offset 30 moves the offset to 42.
        offset += userList.size();
        return userList;
    }

    public boolean isFinished() {
        return finished;
    }
}
