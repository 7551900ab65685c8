/*
 * Stores the member's book tags and the books linked to each tag in two SQLite tables.
 * book_tag_mstr holds one row per tag with its name, time and owning member. book_tag_det links a
 * tag_seq to a book_seq with a sort index, and its primary key allows each book only once per tag.
 * Instance methods that write or list tags hold one ReentrantLock around their database work. Tags
 * with an empty mem_seq count as belonging to every member until claimTags assigns them to the
 * current one. Changes to tag contents stop the TagConfigSyncer schedule and send a widget refresh
 * broadcast.
 */
package com.galnovio.wonderfie.book.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.book.download.TagConfigSyncer;
import com.galnovio.wonderfie.book.object.BookFile;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.tool.MemoryHelper;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class BookTagStore extends DatabaseHelper {
    /**
     * Serializes tag and link changes across threads. getTagName reads without it.
     */
    final Lock lock = new ReentrantLock();

    @Override
    protected final void onInit() {
        // Same version walk as the link table below: below 100 the table is created and 100
        // recorded, the next pass clears hasNext, and the one after records 108.
        int version = getVersion("book_tag_mstr");
        boolean hasNext = true;
        while (version < 108) {
            Log.verbose(getClass(), "version:" + version);
            if (hasNext) {
                if (version < 100) {
                    execute(new StringBuffer().append("create table IF NOT EXISTS ").append("book_tag_mstr").append("(").append("tag_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,").append("tag_time").append(" long not null default 0,").append("mem_seq").append(" varchar NOT NULL default '',").append("tag_name").append(" varchar NOT NULL default '')").toString());
                    setVersion(100, "book_tag_mstr");
                    hasNext = true;
                    version = 100;
                } else {
                    hasNext = false;
                }
            } else {
                setVersion(108, "book_tag_mstr");
                break;
            }
        }
        // The link table is set up after the tag table on every init, so both exist before any
        // method that joins them runs.
        ensureDetTable();
        MemoryHelper.releaseMemory();
    }

    private void ensureDetTable() {
        boolean hasNext = true;
        int version = getVersion("book_tag_det");
        while (version < 108) {
            Log.verbose(getClass(), "version:" + version);
            String sql;
            if (hasNext) {
                if (version < 100) {
                    sql = new StringBuffer().append("create table IF NOT EXISTS ").append("book_tag_det").append("(").append("tag_seq").append(" int not null default 0,").append("book_seq").append(" int not null default 0,").append("book_nbr").append(" varchar NOT NULL default '',").append("tag_byIndex").append(" int not null default 0, primary key(").append("tag_seq").append(",").append("book_seq").append("))").toString();
                    execute(sql);
                    setVersion(100, "book_tag_det");
                    hasNext = true;
                    version = 100;
                } else {
                    hasNext = false;
                }
            } else {
                setVersion(108, "book_tag_det");
                return;
            }
        }
    }

    /**
     * Writes one link row of tag i to book i3 with sort index i2. It takes no lock of its own, so
     * callers that need atomic replacement wrap it in the store lock, as setTagBooks does.
     */
    public static void insertBookTag(int i, int i2, String str, int i3) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("tag_seq", Integer.valueOf(i));
        contentValues.put("book_nbr", str);
        contentValues.put("book_seq", Integer.valueOf(i3));
        contentValues.put("tag_byIndex", Integer.valueOf(i2));
        insertAndGetId("book_tag_det", contentValues, false, "");
    }

    /**
     * Removes every book link of tag i. Errors are printed and swallowed, so a failed delete does
     * not abort the caller.
     */
    private static void deleteBookTags(int i) {
        try {
            delete2("book_tag_det", "tag_seq=?", new String[]{String.valueOf(i)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a tag owned by the current member and returns the tag_seq that insertAndGetId
     * reports, or -1 if an exception is thrown.
     */
    public final int addTag(String str, long j) {
        int i;
        int i2 = -1;
        this.lock.lock();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("tag_name", str);
            contentValues.put("tag_time", Long.valueOf(j));
            contentValues.put("mem_seq", MemberManager.getInstance().getUserNbr());
            i = insertAndGetId("book_tag_mstr", contentValues, true, "tag_seq");
        } catch (Exception e) {
            e.printStackTrace();
            i = i2;
        } finally {
            this.lock.unlock();
        }
        MemoryHelper.releaseMemory();
        return i;
    }

    /**
     * Removes the tag and then its links under the same lock, so no reader sees links to a deleted
     * tag.
     */
    public final void deleteTag(int i) {
        this.lock.lock();
        try {
            delete2("book_tag_mstr", "tag_seq=?", new String[]{String.valueOf(i)});
            deleteBookTags(i);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        MemoryHelper.releaseMemory();
        TagConfigSyncer.getInstance().stopSchedule();
        AppWidgetProvider_book.sendRefreshBroadcast();
    }

    /**
     * Changes the sort index of one book within one tag. The row is matched by the (tag_seq,
     * book_seq) pair that forms the table's key.
     */
    public final void updateTagIndex(int i, int i2, int i3) {
        this.lock.lock();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("tag_byIndex", Integer.valueOf(i3));
            update2("book_tag_det", contentValues, "tag_seq=? and book_seq=?", new String[]{String.valueOf(i), String.valueOf(i2)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        AppWidgetProvider_book.sendRefreshBroadcast();
    }

    /**
     * Replaces the whole book list of tag i. It deletes the old links, then inserts one link per
     * non-null MyBook with index size - position. For three books the indexes are 3, 2 and 1, so
     * the first book in the list gets the highest index. A null entry is skipped but its index is
     * not reused. A null list only clears the tag.
     */
    public final void setTagBooks(int i, List<?> list) {
        TagConfigSyncer instance = TagConfigSyncer.getInstance();
        this.lock.lock();
        try {
            BookTagStore.deleteBookTags(i);
            if (list != null) {
                int size = list.size();
                for (int i2 = 0; i2 < size; i2++) {
                    MyBook myBook = (MyBook) list.get(i2);
                    if (myBook != null) {
                        BookTagStore.insertBookTag(i, size - i2, myBook.getAlbumNbr(), myBook.getId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        MemoryHelper.releaseMemory();
        // The push is asked for once the new links are written, so it never sends a half-written tag.
        instance.stopSchedule();
        AppWidgetProvider_book.sendRefreshBroadcast();
    }

    /**
     * The tag id is read from the BookFile's position and the new name is copied into its url,
     * which mirrors the field mapping used in getTags.
     */
    public final void renameTag(BookFile bookFile, String str) {
        if (bookFile != null) {
            this.lock.lock();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("tag_name", str);
                update2("book_tag_mstr", contentValues, "tag_seq=?", new String[]{String.valueOf(bookFile.getPosition())});
                bookFile.setUrl(str);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.lock.unlock();
            }
            MemoryHelper.releaseMemory();
        }
    }

    public final int countTags() {
        int i = 0;
        this.lock.lock();
        try {
            // Counts tags owned by the current member plus tags with an empty mem_seq.
            i = count2("book_tag_mstr", "mem_seq in ('',?)", new String[]{MemberManager.getInstance().getUserNbr()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return i;
    }

    /**
     * Returns the book_seq values linked to tag i in table order, not by tag_byIndex. A tag with
     * no links gives an empty list.
     */
    public final List<Integer> getTagBookSeqs(int i) {
        List<Integer> arrayList = new ArrayList<>();
        this.lock.lock();
        try {
            Cursor query = query("book_tag_det", "book_seq", "tag_seq=" + i, null);
            if (query != null) {
                if (query.moveToFirst()) {
                    do {
                        arrayList.add(Integer.valueOf(query.getInt(query.getColumnIndex("book_seq"))));
                    } while (query.moveToNext());
                }
                query.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        MemoryHelper.releaseMemory();
        return arrayList;
    }

    /**
     * Tag -1 is a built-in tag named from the string resource wf_book_my. Any other id is looked
     * up in book_tag_mstr, and an unknown id yields an empty string.
     */
    public final String getTagName(int i) {
        String string;
        switch (i) {
            case -1:
                string = WFApp.getInstance().getString(R.string.wf_book_my);
                break;
            default:
                string = "";
                Cursor query = query("book_tag_mstr", "tag_name", "tag_seq=" + i, null);
                if (query != null) {
                    if (query.moveToFirst()) {
                        string = query.getString(query.getColumnIndex("tag_name"));
                    }
                    query.close();
                    break;
                }
                break;
        }
        return string;
    }

    public final List<BookFile> getTags() {
        List<BookFile> arrayList = new ArrayList<>();
        this.lock.lock();
        try {
            // The left join with count(b.tag_seq) gives each tag its number of linked books. A tag
            // with no links still appears with count 0, because COUNT skips the null columns of
            // unmatched rows.
            Cursor query = query("book_tag_mstr as a left join book_tag_det as b on a.tag_seq=b.tag_seq ", "a.*,count(b.tag_seq) as count", "mem_seq in ('',?) group by a.tag_seq", new String[]{MemberManager.getInstance().getUserNbr()});
            if (query != null) {
                if (query.moveToFirst()) {
                    do {
                        BookFile bookFile = new BookFile();
                        // BookFile fields are reused for tags: position holds tag_seq, size holds
                        // tag_time, url holds the tag name, name holds mem_seq and count holds the
                        // number of linked books.
                        bookFile.setPosition(query.getInt(query.getColumnIndex("tag_seq")));
                        bookFile.setSize(query.getLong(query.getColumnIndex("tag_time")));
                        bookFile.setUrl(query.getString(query.getColumnIndex("tag_name")));
                        bookFile.setName(query.getString(query.getColumnIndex("mem_seq")));
                        bookFile.setCount(query.getInt(query.getColumnIndex("count")));
                        arrayList.add(bookFile);
                    } while (query.moveToNext());
                }
                query.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        MemoryHelper.releaseMemory();
        return arrayList;
    }

    /**
     * Assigns every tag with an empty mem_seq to the current member, after which it no longer
     * counts as shared by all members.
     */
    public final void claimTags() {
        this.lock.lock();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("mem_seq", MemberManager.getInstance().getUserNbr());
            update2("book_tag_mstr", contentValues, "mem_seq=?", new String[]{""});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }
}
