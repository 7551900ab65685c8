/*
 * Keeps a per-member local cache of album messages in the bookmsg_mstr table and pages it into a
 * ListSyncView. loadNewMessages and loadOldMessages each run on a new thread and post results
 * through the view's Handler. The shared TickSync pulls rows from the server and calls back into
 * onSyncedWithData, onDeleted and onSynced, which write or remove cached rows. loadMessages then
 * reads one page joined with user_mstr and resolves each album through BookStore. Both loaders
 * share one read position, offset, and one flag, hasMore. reloadMessages resets offset to the
 * first page, and each page read advances it.
 */
package com.galnovio.wonderfie.book.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.message.ApnStore;
import com.galnovio.wonderfie.book.object.BookDetail;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.callback.SyncCallback;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.tool.MemoryHelper;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookMsgStore extends DatabaseHelper implements SyncCallback {
    private final String msgType = "album";
    /**
     * Page size for every read and the threshold for hasMore: a page of exactly 20 rows counts as
     * "maybe more", fewer counts as the end.
     */
    private int pageSize = 20;
    /**
     * Read position into the cached rows, ordered by bookmsg_seq descending. reloadMessages resets
     * it to 0, loadMessages advances it, and loadOldMessages reads it to count what is left
     * locally.
     */
    private int offset = 0;
    /**
     * Written from the loader threads and read by isHasMore, so a caller may see the value from
     * before the current load finishes.
     */
    private boolean hasMore = true;
    private TickSync syncHelper;

    /**
     * Gathers the User of every detail and asks UserCache to refresh them in one call. An empty
     * list skips the call and returns true; otherwise the result of refreshUsers is returned.
     */
    private static boolean verifyUsers(List<BookDetail> bookDetails) {
        boolean z = true;
        boolean success;
        if (bookDetails.size() == 0) {
            success = true;
        } else {
            List<User> users = new ArrayList<>();
            int size = bookDetails.size();
            for (int i = 0; i < size; i++) {
                users.add(bookDetails.get(i).getUser());
            }
            success = new UserCache().refreshUsers(null, users);
        }
        if (!success) {
            z = false;
        }
        return z;
    }

    /**
     * Reads apn_isread from the first apn_mstr row of type wfAlbum for the current member, then
     * inverts the flag at the end. The result is true only when such a row exists and its
     * apn_isread is not 1. If there is no row, or the first row holds 1, the result is false.
     */
    public static boolean hasUnread() {
        boolean z = true;
        ApnStore apnStore = new ApnStore();
        Cursor query = apnStore.query("apn_mstr", "apn_isread", "apn_mem_seq='" + MemberManager.getInstance().getUserNbr() + "' and apn_type='wfAlbum'", null);
        if (query != null) {
            if (query.moveToFirst()) {
                if (query.getInt(query.getColumnIndex("apn_isread")) != 1) {
                    z = false;
                }
            }
            query.close();
        }
        if (z) {
            z = false;
        } else {
            z = true;
        }
        return z;
    }

    /**
     * Sets apn_isread to 1 on every unread wfAlbum row of the current member, then sends a local
     * broadcast on the book message action so listeners can refresh their unread state.
     */
    public static void markAllRead() {
        new ApnStore();
        ContentValues contentValues = new ContentValues();
        contentValues.put("apn_isread", Integer.valueOf(1));
        ApnStore.update2("apn_mstr", contentValues, "apn_mem_seq='" + MemberManager.getInstance().getUserNbr() + "' and apn_isread=0 and apn_type='wfAlbum'", null);
        MemoryHelper.releaseMemory();
        WFApp.getInstance().sendLocalBroadcast("com.galnovio.wonderfie.action.book.msg", (Bundle) null);
    }

    public BookMsgStore() {
        super();
    }

    /**
     * Synchronized lazy creation, so both loader threads share a single TickSync for the "album"
     * type with this store as its callback.
     */
    private synchronized TickSync getLoader() {
        if (this.syncHelper == null) {
            this.syncHelper = new TickSync(this.msgType, this);
        }
        return this.syncHelper;
    }

    @Override
    protected final void onInit() {
        // The queries join the member table, which UserCache creates.
        new UserCache();
        // Walks the stored schema version up to 108. From below 100 it creates the table and
        // records 100. The next pass sees 100 and clears hasNext, and the pass after that records
        // 108 and stops. A table already at 108 or above is left as is.
        int version = getVersion("bookmsg_mstr");
        boolean hasNext = true;
        while (version < 108) {
            Log.verbose(getClass(), "version:" + version);
            if (hasNext) {
                String sql;
                if (version < 100) {
                    sql = new StringBuffer().append("create table IF NOT EXISTS ").append("bookmsg_mstr").append("(").append("bookmsg_seq").append(" INTEGER PRIMARY KEY,").append("bookmsg_nbr").append(" varchar NOT NULL default '',").append("bookmsg_mem_seq").append(" varchar NOT NULL default '',").append("bookmsg_type").append(" varchar NOT NULL default '',").append("bookmsg_content").append(" varchar NOT NULL default '',").append("bookmsg_added").append(" long NOT NULL default 0,").append("bookmsg_userNbr").append(" varchar NOT NULL default '',").append("bookmsg_userTick").append(" long NOT NULL default 0)").toString();
                    execute(sql);
                    setVersion(100, "bookmsg_mstr");
                    hasNext = true;
                    version = 100;
                } else {
                    hasNext = false;
                }
            } else {
                setVersion(108, "bookmsg_mstr");
                break;
            }
        }
        MemoryHelper.releaseMemory();
    }

    /**
     * Runs off the calling thread. It first shows the cached first page, then pulls newer rows
     * from the server and appends a fresh first page only if the pull reported success. getHandler
     * is called on the argument before any null check, so the view must not be null.
     */
    public final void loadNewMessages(ListSyncView<BookDetail> listSyncView) {
        final ListSyncView<BookDetail> listSyncView2 = listSyncView;
        final Handler handler = listSyncView2.getHandler();
        new Thread(new Runnable() {
            public final void run() {
                try {
                    if (handler != null) {
                        final List<BookDetail> reloadMessages = BookMsgStore.this.reloadMessages();
                        // A full page, e.g. 20 of 20 rows, leaves hasMore true. A short page or
                        // null, when nothing is cached, sets it false.
                        if (reloadMessages != null && reloadMessages.size() == BookMsgStore.this.pageSize) {
                            BookMsgStore.this.hasMore = true;
                        } else {
                            BookMsgStore.this.hasMore = false;
                        }
                        handler.post(new Runnable() {
                            public final void run() {
                                if (listSyncView2 != null) {
                                    listSyncView2.showItems(reloadMessages);
                                }
                            }
                        });
                    }
                    // The tick prefix includes the member number, so sync positions are kept apart
                    // for each member. It is set before every pull because the same TickSync
                    // serves all members.
                    BookMsgStore.this.getLoader().setTickPrefix("bookmsg_mstr_" + MemberManager.getInstance().getUserNbr());
                    boolean pullNewer = BookMsgStore.this.getLoader().pullNewer("msgNewList", null);
                    if (!pullNewer) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    if (listSyncView2 != null) {
                                        listSyncView2.hideLoading();
                                    }
                                }
                            });
                        }
                    } else {
                        // Re-read from offset 0 after the pull, so the rows that onSyncedWithData
                        // just wrote appear at the top of the page.
                        final List<BookDetail> reloadMessages2 = BookMsgStore.this.reloadMessages();
                        if (reloadMessages2 != null && reloadMessages2.size() == BookMsgStore.this.pageSize) {
                            BookMsgStore.this.hasMore = true;
                        } else {
                            BookMsgStore.this.hasMore = false;
                        }
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    if (listSyncView2 != null) {
                                        listSyncView2.appendItems(reloadMessages2);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                if (listSyncView2 != null) {
                                    listSyncView2.showLoading();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public final void onSynced(Map<String, String> map) {
        // Deletes from bookmsg_mstr with an empty where clause and ignores the map.
        delete2("bookmsg_mstr", "", (String[]) null);
    }

    @Override
    public final void onSyncedWithData(Map<String, String> map, JSONObject jSONObject) {
        // Each entry in Rows becomes one cached row keyed by its MsgSeq, tagged with the current
        // member number. A payload without Rows, or with an empty array, writes nothing.
        if (jSONObject.has("Rows")) {
            try {
                JSONArray jSONArray = jSONObject.getJSONArray("Rows");
                if (jSONArray != null && jSONArray.length() != 0) {
                    int length = jSONArray.length();
                    for (int i = 0; i < length; i++) {
                        // Each row has its own try, so one malformed entry is skipped without
                        // stopping the rest of the batch.
                        try {
                            JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                            ContentValues contentValues = new ContentValues();
                            // bookmsg_seq is the table's INTEGER PRIMARY KEY, so the server's
                            // MsgSeq becomes the local row key. A missing MsgSeq maps to 0.
                            contentValues.put("bookmsg_seq", Integer.valueOf(CommonUtils.optInt(jSONObject2, "MsgSeq", 0)));
                            contentValues.put("bookmsg_mem_seq", MemberManager.getInstance().getUserNbr());
                            contentValues.put("bookmsg_type", CommonUtils.optString(jSONObject2, "Type", ""));
                            contentValues.put("bookmsg_nbr", CommonUtils.optString(jSONObject2, "AlbumNbr", ""));
                            contentValues.put("bookmsg_content", CommonUtils.optString(jSONObject2, "Msg", ""));
                            // The server's added value is multiplied by 1000 before storing, so 5
                            // is stored as 5000. loadMessages hands this stored value to
                            // setTimestamp unchanged.
                            contentValues.put("bookmsg_added", Long.valueOf(CommonUtils.optLong(jSONObject2, "added") * 1000L));
                            contentValues.put("bookmsg_userNbr", CommonUtils.optString(jSONObject2, "UserNbr", ""));
                            contentValues.put("bookmsg_userTick", Long.valueOf(CommonUtils.optLong(jSONObject2, "UserTick")));
                            replace2("bookmsg_mstr", contentValues);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public final void onDeleted(JSONArray jSONArray) {
        // Builds a single IN clause from the deleted sequence numbers: for [3, 7, 9] the condition
        // is "bookmsg_seq in (3,7,9)". A null or empty array deletes nothing.
        if (jSONArray != null) {
            if (jSONArray.length() != 0) {
                String str = "bookmsg_seq in (";
                int length = jSONArray.length();
                for (int i = 0; i < length; i++) {
                    try {
                        str = str + jSONArray.getInt(i);
                        if (i != length - 1) {
                            str = str + ",";
                        } else {
                            str = str + ")";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                delete2("bookmsg_mstr", str, null);
            }
        }
    }

    /**
     * Starts paging again from the newest cached message by resetting the shared offset before
     * reading one page.
     */
    public final List<BookDetail> reloadMessages() {
        this.offset = 0;
        return loadMessages();
    }

    private List<BookDetail> loadMessages() {
        List<BookDetail> list = null;
        // Selects the current member's rows, newest bookmsg_seq first, limited to pageSize and
        // starting at offset. The left join keeps messages whose sender has no user_mstr row, and
        // their user columns come back null.
        Cursor query = query("bookmsg_mstr as a left join user_mstr as b on a.bookmsg_userNbr=b.user_nbr", "a.*,b.*", new StringBuilder("bookmsg_mem_seq='").append(MemberManager.getInstance().getUserNbr()).append("' order by ").append("bookmsg_seq").append(" desc limit ? offset ").append(this.offset).toString(), new String[]{String.valueOf(this.pageSize)});
        if (query != null) {
            if (query.moveToFirst()) {
                int count;
                list = new ArrayList<>();
                BookStore bookStore = new BookStore();
                do {
                    BookDetail bookDetail = new BookDetail();
                    // Rows whose album number has no MyBook in BookStore are left out of the list.
                    MyBook bookByNbr = bookStore.getBookByNbr(query.getString(query.getColumnIndex("bookmsg_nbr")));
                    if (bookByNbr != null) {
                        bookDetail.setBook(bookByNbr);
                        bookDetail.setBookId(query.getInt(query.getColumnIndex("bookmsg_seq")));
                        bookDetail.setAuthor(query.getString(query.getColumnIndex("bookmsg_content")));
                        bookDetail.setTimestamp(query.getLong(query.getColumnIndex("bookmsg_added")));
                        bookDetail.setTitle(query.getString(query.getColumnIndex("bookmsg_type")));
                        User user = new User();
                        user.setUserId(query.getString(query.getColumnIndex("bookmsg_userNbr")));
                        user.setTimestamp(query.getLong(query.getColumnIndex("bookmsg_userTick")));
                        user.setUserName(query.getString(query.getColumnIndex("user_name")));
                        user.setPhoto(query.getString(query.getColumnIndex("user_photo")));
                        user.setToken(query.getString(query.getColumnIndex("user_vip")));
                        bookDetail.setUser(user);
                        list.add(bookDetail);
                    }
                } while (query.moveToNext());
                count = list.size();
                // offset advances by the number of details added, not by the number of rows read.
                // With offset 0 and 20 rows that all resolve, offset becomes 20.
                this.offset += count;
            }
            query.close();
        }
        if (list != null && list.size() > 0) {
            verifyUsers(list);
        }
        // Returns null when the query yields no rows. Callers treat that like a short page.
        return list;
    }

    /**
     * Decides between local and server paging. If at least a full page is still cached past
     * offset, it shows that page. Otherwise it pulls older rows, sets hasMore from the loader, and
     * appends what is then cached past offset.
     */
    public final void loadOldMessages(ListSyncView<BookDetail> listSyncView) {
        final ListSyncView<BookDetail> listSyncView2 = listSyncView;
        final Handler handler = listSyncView2.getHandler();
        new Thread(new Runnable() {
            public final void run() {
                try {
                    // Counts only the cached rows past the current offset, up to pageSize. With
                    // offset 20 and 25 cached rows the count is 5, which triggers a server pull.
                    Cursor query = BookMsgStore.this.query("bookmsg_mstr", "bookmsg_seq", "bookmsg_mem_seq='" + MemberManager.getInstance().getUserNbr() + "' order by " + "bookmsg_seq" + " desc limit ? offset " + BookMsgStore.this.offset, new String[]{String.valueOf(BookMsgStore.this.pageSize)});
                    int i = 0;
                    if (query != null) {
                        i = query.getCount();
                        query.close();
                    }
                    // Less than a page cached locally: ask the server for older messages.
                    if (i < BookMsgStore.this.pageSize) {
                        BookMsgStore.this.getLoader().setTickPrefix("bookmsg_mstr_" + MemberManager.getInstance().getUserNbr());
                        boolean pullOlder = BookMsgStore.this.getLoader().pullOlder("msgOldList", null);
                        if (pullOlder) {
                            // After a server pull, hasMore comes from the loader's isNext rather
                            // than from the page size.
                            BookMsgStore.this.hasMore = BookMsgStore.this.getLoader().isNext();
                            final List<BookDetail> olderMessages = BookMsgStore.this.loadMessages();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        if (listSyncView2 != null) {
                                            listSyncView2.appendItems(olderMessages);
                                        }
                                    }
                                });
                            }
                        } else if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    if (listSyncView2 != null) {
                                        listSyncView2.hideLoading();
                                    }
                                }
                            });
                        }
                    } else {
                        BookMsgStore.this.hasMore = true;
                        final List<BookDetail> messages = BookMsgStore.this.loadMessages();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    if (listSyncView2 != null) {
                                        listSyncView2.showItems(messages);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                if (listSyncView2 != null) {
                                    listSyncView2.showLoading();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Reports the hasMore flag most recently set by a loader thread.
     */
    public final boolean isHasMore() {
        return this.hasMore;
    }
}
