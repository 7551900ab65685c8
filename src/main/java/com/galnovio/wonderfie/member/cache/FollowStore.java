/*
 * Keeps the followers of one member in the follower_mstr table and pages them to a list view as
 * User objects. A lazily built TickSync client pulls newer or older rows from the server, and its
 * SyncCallback methods wipe, delete or insert this member's rows. The offset field is the shared
 * paging cursor: getFollowers resets it to zero and each queryFollowers read advances it by the
 * rows returned, so loadMore continues after the last read. refresh and loadMore work on their own
 * threads, post results through the view's Handler and set hasMore to tell whether another page is
 * expected.
 */
package com.galnovio.wonderfie.member.cache;

import android.database.Cursor;
import android.content.ContentValues;
import android.os.Handler;

import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.callback.SyncCallback;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.db.DbManager;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves a single member, fixed by memberSeq at construction; every read, delete and
 * insert here filters on or writes follower_mem_seq with that value.
 */
public final class FollowStore extends DatabaseHelper implements SyncCallback
{
    /**
     * Starts true and is rewritten by refresh and loadMore, either from the size of the last page
     * read or from the sync client's isNext flag.
     */
    private boolean hasMore;
    private String memberSeq;
    /**
     * Row offset for the next queryFollowers read; as an int it is appended to the SQL text, while
     * the page size is bound as a ? argument.
     */
    private int offset;
    /**
     * Rows per page, 30; a page of exactly this size is taken to mean that more rows may follow.
     */
    private int pageSize;
    /**
     * Created on first use by getSyncClient and reused for every later pull.
     */
    private TickSync syncClient;
    private final String syncName;
    
    public FollowStore(final String memberSeq) {
        this.syncName = "follow";
        this.pageSize = 30;
        this.offset = 0;
        this.hasMore = true;
        this.memberSeq = memberSeq;
    }
    
    /**
     * Synchronized on this store, so the worker threads of refresh and loadMore cannot each build
     * their own client; TickSync gets the name "follow" and this store as its callback.
     */
    private synchronized TickSync getSyncClient() {
        if (this.syncClient == null) {
            this.syncClient = new TickSync("follow", (SyncCallback)this);
        }
        return this.syncClient;
    }
    
    /**
     * Reads one page of this member's followers, newest follower_added first, starting at offset.
     * Each row's follower_user_nbr is looked up in UserCache; a miss falls back to a User holding
     * only the id, and all misses go to refreshUsers in one batch. Returns null when the cursor is
     * null or the page is empty, so callers must check for null as well as size.
     */
    private List<User> queryFollowers() {
        final Cursor query = this.query("follower_mstr", "*", "follower_mem_seq=? order by follower_added desc limit ? offset " + this.offset, new String[] { this.memberSeq, new StringBuilder().append(this.pageSize).toString() });
        List<User> list;
        if (query != null) {
            if (query.moveToFirst()) {
                list = new ArrayList<User>();
                final ArrayList<User> uncached = new ArrayList<User>();
                do {
                    final User user = new User();
                    user.setUserId(query.getString(query.getColumnIndex("follower_user_nbr")));
                    // users missing from the user cache are fetched afterwards
                    User cached = new UserCache().getUser(user.getUserId());
                    if (cached == null) {
                        uncached.add(user);
                        cached = user;
                    }
                    list.add(cached);
                } while (query.moveToNext());
                new UserCache().refreshUsers(null, uncached);
                // Advancing by the actual row count keeps the cursor right on a short last page: a
                // read at offset 30 that returns 12 rows leaves offset at 42.
                this.offset += list.size();
            }
            else {
                list = null;
            }
            query.close();
        }
        else {
            list = null;
        }
        return list;
    }
    
    @Override
    protected final void onInit() {
        // Upgrade loop: a table below version 100 is created and set to 100; the next pass finds
        // nothing to do and clears upgraded, and the pass after that stamps version 108. Starting
        // from 0 this takes three passes and ends at 108; starting at 108 or above, the loop body
        // never runs.
        int version = this.getVersion("follower_mstr");
        int upgraded = 1;
        while (version < 108) {
            Log.verbose(this.getClass(), "version:" + version);
            // nothing left to upgrade: mark the table as current
            if (upgraded == 0) {
                this.setVersion(108, "follower_mstr");
                break;
            }
            if (version < 100) {
                this.execute(new StringBuffer().append("create table IF NOT EXISTS follower_mstr(").append("follower_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,").append("follower_mem_seq").append(" varchar NOT NULL default '',").append("follower_follow_seq").append(" int not null default 0,").append("follower_added").append(" long NOT NULL default 0,").append("follower_user_nbr").append(" varchar not null default '')").toString());
                this.setVersion(100, "follower_mstr");
                upgraded = 1;
                version = 100;
                continue;
            }
            upgraded = 0;
        }
        DbManager.releaseMemory();
    }
    
    /**
     * Reloads from the first page: shows the locally stored page at once, then asks the server for
     * newer rows through pullNewer("followerNewList") with UserNbr set to this member. If the pull
     * reports success, the first page is reread and handed to appendItems; if not, the loading
     * indicator is hidden. A null Handler skips every UI post, but the server pull still runs.
     */
    public final void refresh(final ListSyncView<User> listSyncView) {
        final Handler handler = listSyncView.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (handler != null) {
                        final List<User> followers = getFollowers();
                        // At this point hasMore reflects only the local table: exactly 30 rows
                        // means a further page may exist.
                        if (followers != null && followers.size() == pageSize) {
                            hasMore = true;
                        }
                        else {
                            hasMore = false;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listSyncView != null) {
                                    listSyncView.showItems(followers);
                                }
                            }
                        });
                    }
                    final Map<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("UserNbr", memberSeq);
                    // The tick prefix carries the member id and is set again before every pull, as
                    // loadMore also does.
                    getSyncClient().setTickPrefix("follower_mstr_" + memberSeq);
                    if (!getSyncClient().pullNewer("followerNewList", hashMap)) {
                    	if (handler != null) {
                    		handler.post(new Runnable() {
                    			@Override
                    			public void run() {
                    				if (listSyncView != null) {
                    					listSyncView.hideLoading();
                    				}
                    			}
                    		});
                    	}
                    }
                    else {
                    	// Rereading through getFollowers resets offset to zero again, so paging
                    	// restarts from the top after new rows arrive.
                    	final List<User> followers2 = getFollowers();
                    	if (followers2 != null && followers2.size() == pageSize) {
                    		hasMore = true;
                    	}
                    	else {
                    		hasMore = false;
                    	}
                    	
                        // A short local page does not end paging on its own: the sync client's
                        // isNext then decides hasMore.
                        if (!hasMore) {
                        	hasMore = getSyncClient().isNext();
                        }
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listSyncView != null) {
                                        listSyncView.appendItems(followers2);
                                    }
                                }
                            });
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                	if (handler != null) {
                		handler.post(new Runnable() {
                			@Override
                			public void run() {
                				if (listSyncView != null) {
                					listSyncView.showLoading();
                				}
                			}
                		});
                	}
                }
            }
        }).start();
    }
    
    /**
     * Returns the value last written by refresh or loadMore on their worker threads.
     */
    public final boolean hasMore() {
        return this.hasMore;
    }
    
    /**
     * Removes this member's rows whose follower_follow_seq is in the array. The IN list gets one ?
     * per element; for ["5","9"] the clause becomes follower_mem_seq=? and follower_follow_seq in
     * (?,?) with arguments memberSeq, "5", "9". A null or empty array deletes nothing.
     */
    @Override
    public final void onDeleted(final JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {}
        else {
            String s = "follower_mem_seq=? and follower_follow_seq in (";
            final List<String> args = new ArrayList<String>();
            args.add(this.memberSeq);
            final int length = jsonArray.length();
            for (int i = 0; i < length; ++i) {
                try {
                    args.add(jsonArray.getString(i));
                    s = s + "?";
                    if (i != length - 1) {
                        s = s + ",";
                    }
                    else {
                        s = s + ")";
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            this.delete2("follower_mstr", s, args.toArray(new String[0]));
        }
    }
    
    /**
     * Deletes every stored follower row of this member, whatever the map holds.
     */
    @Override
    public final void onSynced(final Map<String, String> map) {
        this.delete2("follower_mstr", "follower_mem_seq=?", new String[] { this.memberSeq });
    }
    
    /**
     * Inserts one row per element of the Rows array, bound to this member. FollowSeq defaults to 0
     * and UserNbr to an empty string when absent; a row that throws is printed and skipped without
     * stopping the rest. A response without Rows, or with an empty array, changes nothing.
     */
    @Override
    public final void onSyncedWithData(final Map<String, String> map, final JSONObject jsonObject) {
        if (!jsonObject.has("Rows")) {}
        else {
            try {
                final JSONArray jsonArray = jsonObject.getJSONArray("Rows");
                if (jsonArray != null) {
                    if (jsonArray.length() == 0) {
                    }
                    else {
                        for (int length = jsonArray.length(), i = 0; i < length; ++i) {
                            try {
                                final JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                final ContentValues contentValues = new ContentValues();
                                contentValues.put("follower_mem_seq", this.memberSeq);
                                contentValues.put("follower_follow_seq", CommonUtils.optInt(jsonObject2, "FollowSeq", 0));
                                // The added value is stored multiplied by 1000, so 1700000000 is
                                // kept as 1700000000000; the ORDER BY on follower_added sorts on
                                // this stored number.
                                contentValues.put("follower_added", CommonUtils.optLong(jsonObject2, "added") * 1000L);
                                contentValues.put("follower_user_nbr", CommonUtils.optString(jsonObject2, "UserNbr", ""));
                                this.insert2("follower_mstr", contentValues);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Resets the paging cursor, so the list returned is always the first page and the next
     * loadMore continues right after it.
     */
    public final List<User> getFollowers() {
        this.offset = 0;
        return this.queryFollowers();
    }
    
    /**
     * Continues paging from offset. It first counts the local rows left at that offset; a full
     * page of 30 is shown straight from the table with hasMore kept true. With fewer, say 12 rows
     * at offset 30, it pulls older rows through pullOlder("followerOldList"), sets hasMore from
     * isNext and appends the page read from the same offset; a pull that returns false only hides
     * the loading indicator.
     */
    public final void loadMore(final ListSyncView<User> listSyncView) {
        final Handler handler = listSyncView.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int n = 0;
                    // Only follower_seq is selected because this query just counts rows; the LIMIT
                    // caps the count at pageSize, so n can be at most 30.
                    final Cursor query = FollowStore.this.query("follower_mstr", "follower_seq", "follower_mem_seq=? order by follower_added desc limit ? offset " + FollowStore.this.offset, new String[] { FollowStore.this.memberSeq, new StringBuilder().append(FollowStore.this.pageSize).toString() });
                    if (query != null) {
                        n = query.getCount();
                        query.close();
                    }
                    Log.verbose(this.getClass(), "next list count:" + n);
                    if (n < FollowStore.this.pageSize) {
                        final Map<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("UserNbr", FollowStore.this.memberSeq);
                        getSyncClient().setTickPrefix("follower_mstr_" + FollowStore.this.memberSeq);
                        if (!FollowStore.this.getSyncClient().pullOlder("followerOldList", hashMap)) {
                        	if (handler != null) {
                        		handler.post(new Runnable() {
                        			@Override
                        			public void run() {
                        				if (listSyncView != null) {
                        					listSyncView.hideLoading();
                        				}
                        			}
                        		});
                        	}
                        }
                        else {
                        	FollowStore.this.hasMore = FollowStore.this.getSyncClient().isNext();
                            final List<User> followers = FollowStore.this.queryFollowers();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listSyncView != null) {
                                            listSyncView.appendItems(followers);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else {
                    	FollowStore.this.hasMore = true;
                        final List<User> followers2 = FollowStore.this.queryFollowers();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listSyncView != null) {
                                        listSyncView.showItems(followers2);
                                    }
                                }
                            });
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                	if (handler != null) {
                		handler.post(new Runnable() {
                			@Override
                			public void run() {
                				if (listSyncView != null) {
                					listSyncView.showLoading();
                				}
                			}
                		});
                	}
                }
            }
        }).start();
    }
}
