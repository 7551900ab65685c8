/*
 * Binds a list of BookDetail records to rows that show a user avatar and nickname, a time, an
 * action label, a book title, comment text and a book cover. getView reuses each inflated row
 * through a ViewHolder kept as the view's tag, then fills it from the item at that position. The
 * cover loader and the avatar view both report finished image loads to refreshListener.
 * refreshListener calls notifyDataSetChanged at most once per second, so a burst of downloads does
 * not redraw the list once for each image.
 */
package com.galnovio.wonderfie.book.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.BookDetail;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.util.Date;
import java.util.List;

/**
 * 显示喜欢此书及评论列表的适配器
 */
public final class BookActivityAdapter extends BaseAdapter {
    /**
     * Holds the child views of one inflated row so that a reused row does not have to look them up
     * again.
     */
    final class ViewHolder {
        UserPhotoView avatar;
        TextView nickname;
        TextView time;
        TextView actionLabel;
        TextView bookTitle;
        TextView commentText;
        ImageView bookCover;
    }

    private List<BookDetail> messages;
    private ImageHelper imageLoader;
    private Drawable placeholder;
    /** 下载图片后跟新界面 --防抖动 */
    long lastRefreshTime = 0;
    /**
     * A message that arrives inside the 1000 ms window is dropped, not queued. For example, the
     * first message refreshes at time T, one at T+600 ms does nothing, and one at T+1200 ms
     * refreshes again.
     */
    private MessageHandler refreshListener = new MessageHandler(){

        @Override
        public void handleMessage(Message msg) {
            //每秒最多刷新一次
            if(lastRefreshTime == 0 || (System.currentTimeMillis() - lastRefreshTime) > 1000){
                notifyDataSetChanged();
                lastRefreshTime = System.currentTimeMillis();
            }
        }

    };

    public BookActivityAdapter(List<BookDetail> messages){
        this.messages = messages;
        // This light gray drawable is shared by the image loader, which shows it while a cover
        // loads, and by rows that have no book.
        this.placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
        // The cover loader reads images from the book root directory.
        this.imageLoader = new ImageHelper(BookStore.getBookRootDir(),placeholder, (byte) 0);
    }

    @Override
    public int getCount() {
        return (this.messages != null) ? this.messages.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        // Returns null only when the list itself is null; an index out of range still throws from
        // List.get.
        return this.messages != null ? this.messages.get(pos) : null;
    }

    @Override
    public long getItemId(int pos) {
        // Every item reports id 0, so row ids cannot tell items apart.
        return 0;
    }


    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(WFApp.getContext()).inflate(R.layout.book_activity_item, null);
            holder.avatar = (UserPhotoView) convertView.findViewById(R.id.user_photo);
            holder.nickname = (TextView) convertView.findViewById(R.id.tv_name);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.actionLabel = (TextView) convertView.findViewById(R.id.tv_action);
            holder.bookTitle = (TextView) convertView.findViewById(R.id.tv_book_title);
            holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.bookCover = (ImageView) convertView.findViewById(R.id.iv_book_cover);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getCount returns 0 when the list is null, so reaching this line implies a non-null list.
        BookDetail message = messages.get(pos);
        MyBook book = message.getBook();
        if(book != null) {
            // The book's getAuthor value is what gets passed to the loader as the image source.
            // refreshListener lets the list redraw once the download finishes.
            this.imageLoader.displayWithCallbacks(book.getAuthor(), holder.bookCover,refreshListener,null);
        } else {
            // Resets a reused row, which may still show the cover of the item it held before.
            holder.bookCover.setImageDrawable(this.placeholder);
        }
        holder.time.setText(WFApp.formatDate(new Date(message.getTimestamp())));
        holder.bookTitle.setText(book != null ? book.getTitle() : "");
        // A title of exactly "C" marks a comment, and message.getAuthor() is shown as its text.
        // Any other value, including null, is shown as a like, and the text is cleared so a reused
        // row keeps no old comment.
        if("C".equals(message.getTitle())) {
            holder.actionLabel.setText(R.string.wf_book_msg_comment);
            holder.commentText.setText(message.getAuthor());
        } else {
            holder.actionLabel.setText(R.string.wf_book_msg_like);
            holder.commentText.setText("");
        }

        // The user is used without a null check, so every item must carry a non-null user.
        User user = message.getUser();
        holder.nickname.setText(user.getUserName());
        // The avatar load also goes through the throttled refreshListener.
        holder.avatar.loadUser(user,refreshListener);

        return convertView;
    }

}
