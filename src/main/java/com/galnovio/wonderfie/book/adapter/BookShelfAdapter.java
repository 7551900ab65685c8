/*
 * Shows the user's books as a grid of cover cells with titles, plus an optional footer cell after
 * the last book, and tracks which books are chosen. mode controls the cells: 1 shows the mode
 * icon, 2 allows several choices through checkboxes kept in selectedBooks, and 3 allows one choice
 * kept as selectedPosition and selectedCheckBox. selectAll, selectBook, selectByIds and
 * clearSelection set the selection, and getView reads it when it binds each cell. The click
 * handlers created in getView update the selection and pass the affected book to listener in a
 * Message.
 */
package com.galnovio.wonderfie.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的书本架列表用的适配器
 */
public final class BookShelfAdapter extends BaseAdapter {

    /**
     * Holds the child views of one book cell so a reused cell can skip findViewById.
     */
    final class ViewHolder {
        LinearLayout container;
        ImageView cover;
        TextView   title;
        ImageView  modeIcon;
        CheckBox   checkBox;
        ImageView  cloudIcon;
    }

    private Context        context;
    private List<MyBook>   books;
    private LayoutInflater inflater;
    /**
     * Called from cell clicks in modes 2 and 3 only.
     */
    private MessageHandler listener;

    private int            mode         = 0;                     //行为  0:default,1:显示状态图标,2:多选,3:单选

    // 封面大小：屏幕宽度减去6个15dp的边距和3个1dp的间隙后均分为三份；
    private int            cellWidth;
    /**
     * Set once in the constructor and applied to every newly inflated cover.
     */
    private int            cellHeight;

    /**
     * -1 means there is no single choice. In mode 3 it is paired with selectedCheckBox, the
     * checkbox view of that row.
     */
    private int            selectedPosition = -1;
    private CheckBox       selectedCheckBox;
    private List<MyBook>   selectedBooks;
    /**
     * Starts false and becomes true once any position other than 0 is bound, and it is never
     * reset. Until then, position 0 is rebound only when the parent has no children, so repeated
     * calls for the first cell skip rebinding.
     */
    private boolean        fullRebind = false;


    private ImageHelper coverLoader;
    /**
     * Used for books with exactly one page; it reads from getBookDir(1) instead of the root
     * directory.
     */
    private ImageHelper placeholderLoader;

    private boolean        showFooter   = false;

    /**
     * 全选，接口
     * */
    public void selectAll() {
        // Creates the list on first use. addAll then copies every book, so books must not be null
        // here.
        if (selectedBooks == null) {
            selectedBooks = new ArrayList<MyBook>();
        }
        selectedBooks.clear();
        selectedBooks.addAll(books);
    }

    /**
     * 设置模式， 0:default,1:显示状态图标,2:多选,3:单选
     * */
    public void setMode(int mode) {
        this.mode = mode;
    }
    public int getMode() {
        return mode;
    }
    /**
     * 选择一本书
     * */
    public void selectBook(MyBook book) {
        // Matches books by id and adds only the first match. No duplicate check is made, so
        // selecting the same book twice adds it twice. book must not be null.
        if (books == null)
            return;
        int max = books.size();
        MyBook nextBook = null;
        for (int i = 0; i < max; i++) {
            nextBook = books.get(i);
            if (nextBook != null && book.getId() == nextBook.getId()) {
                this.getSelectedBooks().add(nextBook);
                return;
            }
        }
    }

    /**
     * 构造函数
     * 
     * @param context：环境上下文
     * @param books：要显示的书本列表
     * */
    public BookShelfAdapter(Context context, List<MyBook> books) {
        this.context = context;
        this.books = books;
        this.inflater = LayoutInflater.from(context);

        int defaultPadding = CommonUtils.dpToPx(context, 15);
        // Example: on a 1080 px screen at 3 px per dp, the padding is 45 px and 1080 − 270 − 9 =
        // 801, giving a cellWidth of 267. cellHeight is then (int)(1.5 × 267) = 400.
        cellWidth = SystemUtils.getScreenWidth((Activity) context)
                - (defaultPadding * 6) - (CommonUtils.dpToPx(context, 1) * 3);
        cellWidth /= 3;
        // 书本封面的宽高比 960:640
        cellHeight = (int) (((float) 960 / (float) 640) * cellWidth);

        Drawable placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));

        coverLoader = new ImageHelper(BookStore.getBookRootDir(), placeholder, (byte) 0);
        placeholderLoader = new ImageHelper(BookStore.getBookDir(1), placeholder, (byte) 0);
    }

    /**
     * 设置监听器，当用户在编辑模式下点击列表某一项时回调
     * 
     * @param listener： Message.obj = 选中或取消选中的书本，单选取消时为null;
     * */
    public void setListener(MessageHandler listener) {
        this.listener = listener;
    }

    /** 是否要显示footer */
    public void setShowFooter(boolean flag) {
        this.showFooter = flag;
    }
    /**设置选择的书本
     * @param ids: 书本id;
     * */
    public void selectByIds(List<Integer> ids) {

        // The old selection is always replaced, even when ids is null. The single choice is reset
        // so that getView works it out again from the new list.
        selectedBooks = new ArrayList<MyBook>();
        selectedPosition = -1;
        selectedCheckBox = null;
        if(ids == null) return ;
        if(books == null) return ;

        int max = books.size();
        MyBook nextBook = null;
        for (int i = 0; i < max; i++) {
            nextBook = books.get(i);
            if (nextBook != null && ids.contains(nextBook.getId())) {
                selectedBooks.add(nextBook);
            }
        }

    }

    /** 清空已选择的书本列表
     */
    public void clearSelection(){
        // Clears in place, so any caller still holding the list from getSelectedBooks sees it
        // empty.
        if(selectedBooks != null){
            selectedBooks.clear();
        }
        selectedPosition = -1;
        selectedCheckBox = null;

    }
    /** 返回已经选择的图书列表
     * @return: 如果未选中时， 则返回size 为0 的list
     * */
    public List<MyBook> getSelectedBooks() {
        // Never returns null; callers may add to the returned list directly.
        if (selectedBooks == null) {
            selectedBooks = new ArrayList<MyBook>();
        }
        return selectedBooks;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (books != null)
            count = books.size();
        // The footer comes after the books, so its position equals books.size().
        if (showFooter) {
            ++count;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the footer position, which getItemViewType relies on.
        if (books != null && books.size() > position) {
            return books.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry inside books also counts as type 1 and gets the footer layout.
        return (getItem(position) == null) ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;

        if (this.getItemViewType(position) == 0) {
            ViewHolder holder;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.book_shelf_item, parent, false);
                holder = new ViewHolder();
                holder.container = (LinearLayout) rowView.findViewById(R.id.ll_book);
                holder.cover = (ImageView) rowView.findViewById(R.id.iv_cover);
                // The cover size is set only when a cell is inflated; reused cells keep it.
                holder.cover.getLayoutParams().width = cellWidth;
                holder.cover.getLayoutParams().height = cellHeight;

                holder.title = (TextView) rowView.findViewById(R.id.tv_name);
                holder.modeIcon = (ImageView) rowView.findViewById(R.id.iv_delete);
                holder.checkBox = (CheckBox) rowView.findViewById(R.id.cb_select);
                holder.cloudIcon = (ImageView) rowView.findViewById(R.id.iv_status);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            /**
             * fullRebind 为true时， 所有ui元素需要重新绘制一遍；
             * childCount == position 时，说明此childView为新的childView
             */

            if (position != 0) {
                fullRebind = true;
            }
            // A child count equal to position means this view is about to be added as a new child.
            if (fullRebind || parent.getChildCount() == position) {
                /** 管理模式开关图标 **/
                if (mode != 1) {
                    holder.modeIcon.setVisibility(View.GONE);
                } else {
                    holder.modeIcon.setVisibility(View.VISIBLE);
                }
                final MyBook book = (MyBook) getItem(position);
                if (mode == 2 || mode == 3) {

                    holder.checkBox.setVisibility(View.VISIBLE);
                    if (mode == 2) {
                        // In mode 2 the checked state comes from membership in selectedBooks,
                        // which is tested with equals.
                        if (book != null && selectedBooks != null && selectedBooks.contains(book)) {

                            holder.checkBox.setChecked(true);
                        } else {

                            holder.checkBox.setChecked(false);
                        }

                    } else {
                        // Mode 3 swaps in a different checkbox drawable.
                        holder.checkBox.setButtonDrawable(R.drawable.basic_checkbox_style_blank);
                        // A single choice made by id is turned into a position the first time its
                        // row is bound. Example: after selectByIds([7]), binding the book with id
                        // 7 at position 4 sets selectedPosition to 4 and stores that checkbox.
                        if (selectedBooks != null &&
                                selectedBooks.contains(book) && selectedPosition == -1) {

                            selectedCheckBox = holder.checkBox;
                            selectedPosition = position;
                        }

                        // Only the row at selectedPosition is checked; setting the state every
                        // time resets a reused checkbox.
                        if (selectedPosition == position) {
                            holder.checkBox.setChecked(true);
                        } else {
                            holder.checkBox.setChecked(false);
                        }

                    }
                } else {
                    holder.checkBox.setVisibility(View.GONE);

                }

                // 如果没有读取到图书的信息，将书本设置为隐藏。使其不可见。
                if (book == null) {
                    holder.container.setVisibility(View.GONE);
                    holder.container.setClickable(false);

                } else {

                    holder.container.setVisibility(View.VISIBLE);
                    Log.verbose(getClass(),position+",nbr:"+book.getAlbumNbr()); /**半透明*/
                    // A book with a non-empty album number that is not hidden is drawn at half
                    // opacity.
                    if(!TextUtils.isEmpty(book.getAlbumNbr()) && !book.isHidden()){
                        holder.cover.setAlpha((float) 0.5);
                    }else{
                        holder.cover.setAlpha((float) 1);
                    }

                    /**云端图标 */
                    if (MemberManager.getInstance().isLoggedIn() && book.isEditable()) {
                        holder.cloudIcon.setVisibility(View.VISIBLE);
                        holder.cloudIcon.setImageResource(R.drawable.book_ic_list_status_cloud);
                    } else {
                        holder.cloudIcon.setVisibility(View.GONE);
                    }
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(book.getTitle());
                    // The getAuthor value is used as the image source, and the getLanguage value
                    // is used when it is empty.
                    String cover = book.getAuthor();
                    if(TextUtils.isEmpty(cover)){
                        cover = book.getLanguage();
                    }
                    // A book with exactly one page takes its image from book directory 1; every
                    // other book uses the root directory.
                    if (book.getPageTotal() == 1) {

                        placeholderLoader.displayImage(cover, holder.cover);
                    } else {

                        coverLoader.displayImage(cover, holder.cover);

                    }

                }

                // The handler captures this book, position and checkbox, and it is replaced each
                // time the cell is bound.
                if (mode == 2 || mode == 3) {

                    final CheckBox checkBox = holder.checkBox;
                    holder.container.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The checkbox is toggled first, and the code below reads its new
                            // state.
                            checkBox.toggle();
                            if (mode == 2) {

                                if (selectedBooks == null) {
                                    selectedBooks = new ArrayList<MyBook>();
                                }
                                if (checkBox.isChecked()) {

                                    selectedBooks.add(book);
                                } else {

                                    // Removal uses equals, the same test used when binding.
                                    selectedBooks.remove(book);
                                }

                                if (listener != null) {
                                    Message msg = new Message();
                                    msg.obj = book;
                                    // handleMessage is called directly, so the listener runs at
                                    // once inside the click.
                                    listener.handleMessage(msg);
                                }

                            } else {

                                if (checkBox.isChecked()) {

                                    if (selectedCheckBox != null && selectedCheckBox != checkBox) {

                                        // Unchecks the previously selected row so that at most one
                                        // checkbox stays checked; if that view has since been
                                        // reused for another row, it was already bound unchecked.
                                        selectedCheckBox.setChecked(false);
                                    }

                                    // Remembers this row so the next choice can uncheck it.
                                    selectedCheckBox = checkBox;
                                    selectedPosition = position;

                                    if (listener != null) {

                                        Message msg = new Message();
                                        msg.obj = book;
                                        listener.handleMessage(msg);

                                    }

                                } else {
                                    // Unchecking the chosen row clears the single choice and sends
                                    // the listener a message whose obj is null.
                                    selectedPosition = -1;
                                    selectedCheckBox = null;
                                    if (listener != null) {
                                        Message msg = new Message();
                                        msg.obj = null;
                                        listener.handleMessage(msg);

                                    }

                                }
                            }
                        }
                    });

                } else {
                    holder.container.setClickable(false);
                }

            }
        } else {
            // 创建一个footer，作为最后一个item出现
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.book_shelf_footer, parent, false);
                // The footer takes the height of the first child so it lines up with the book
                // cells. A reused footer keeps the height it was given when inflated.
                View child = parent.getChildAt(0);
                if (child != null) {
                    rowView.getLayoutParams().height = child.getHeight();
                } else {
                    // With no child to copy, the height is estimated as cellHeight plus 29 dp plus
                    // the default padding.
                    rowView.getLayoutParams().height =
                            cellHeight + (int) (CommonUtils.dpToPx(context, 29f))
                                    + CommonUtils.getDefaultPadding(context);
                }
            }
        }

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a book cell and type 1 is the footer, so the list passes a view of one type
        // back only for that same type.
        return 2;
    }

}
