package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Stand-in for StickyGridHeadersGridView (com.tonicartos:stickygridheaders), under the short names
 * the app calls. A GridView that shows the sections of an {@link a} adapter: each section is a
 * header row (the header view across the grid, then empty cells) followed by its items, the last
 * row padded with empty cells. Grid positions count every cell, so a section of n items at c
 * columns takes c + ceil(n / c) * c positions. a() makes the headers sticky: the header of the
 * section at the top is drawn pinned over the grid, pushed up by the next header.
 */
public class StickyGridHeadersGridView extends GridView {
    private int columns = 1;
    private boolean sticky;
    private Sections sections;
    private View stickyHeader;

    public StickyGridHeadersGridView(Context context) {
        super(context);
        setClipChildren(false);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);
    }

    /** Sticky headers on. */
    public void a() {
        sticky = true;
        invalidate();
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // AUTO_FIT (-1) is not resolved in this stub: the old column count stays, where the
        // library works out the count from the grid's width.
        if (numColumns > 0) {
            columns = numColumns;
        }
        if (sections != null) {
            sections.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof a) {
            sections = new Sections((a) adapter);
            super.setAdapter(sections);
        } else {
            sections = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!sticky || sections == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        int section = sections.sectionAt(first);
        if (section < 0 || (sections.isHeader(first) && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        stickyHeader = sections.inner.a(section, stickyHeader);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        stickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = stickyHeader.getMeasuredHeight();
        stickyHeader.layout(0, 0, width, height);
        int offset = 0;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            int position = first + i;
            if (sections.isHeader(position) && sections.sectionAt(position) == section + 1) {
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - height);
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        stickyHeader.draw(canvas);
        canvas.restore();
    }

    /** The cells of the grid, worked out from the sections of the app's adapter. */
    private final class Sections extends BaseAdapter {
        final a inner;
        View lastSeen;

        Sections(a inner) {
            this.inner = inner;
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int cells(int header) {
            return columns + (inner.b(header) + columns - 1) / columns * columns;
        }

        /** {kind, value}: kind 0 header (value section), 1 empty cell, 2 item (value item index). */
        private int[] locate(int position) {
            int item = 0;
            for (int h = 0, count = inner.f(); h < count; h++) {
                int size = cells(h);
                if (position < size) {
                    if (position == 0) {
                        return new int[] {0, h};
                    }
                    int index = position - columns;
                    return index >= 0 && index < inner.b(h) ? new int[] {2, item + index} : new int[] {1, h};
                }
                position -= size;
                item += inner.b(h);
            }
            return new int[] {1, -1};
        }

        int sectionAt(int position) {
            int[] place = locate(position);
            if (place[0] != 2) {
                return place[1];
            }
            int item = place[1];
            for (int h = 0, count = inner.f(); h < count; h++) {
                item -= inner.b(h);
                if (item < 0) {
                    return h;
                }
            }
            return -1;
        }

        /** Whether the position is in a header row (sections start on whole rows). */
        boolean isHeader(int position) {
            return locate(position - position % columns)[0] == 0;
        }

        @Override
        public int getCount() {
            int count = 0;
            for (int h = 0, n = inner.f(); h < n; h++) {
                count += cells(h);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            int[] place = locate(position);
            return place[0] == 2 ? inner.getItem(place[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int[] place = locate(position);
            return place[0] == 2 ? inner.getItemViewType(place[1]) : inner.getViewTypeCount() + place[0];
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return locate(position)[0] == 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] place = locate(position);
            if (place[0] == 0) {
                HeaderCell cell = convertView instanceof HeaderCell ? (HeaderCell) convertView
                        : new HeaderCell(getContext());
                View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                View header = inner.a(place[1], old);
                if (header != old) {
                    cell.removeAllViews();
                    cell.addView(header);
                }
                lastSeen = cell;
                return cell;
            }
            if (place[0] == 1) {
                Filler filler = convertView instanceof Filler ? (Filler) convertView : new Filler(getContext());
                filler.reference = lastSeen;
                filler.forceLayout();
                return filler;
            }
            View item = inner.getView(place[1], convertView, parent);
            lastSeen = item;
            return item;
        }
    }

    /** The header view of a section, laid across the whole grid from the first column. */
    private final class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
            setClipChildren(false);
        }

        private int fullWidth(int widthMeasureSpec) {
            int width = StickyGridHeadersGridView.this.getWidth() - StickyGridHeadersGridView.this.getPaddingLeft()
                    - StickyGridHeadersGridView.this.getPaddingRight();
            return width > 0 ? width : MeasureSpec.getSize(widthMeasureSpec) * columns;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                child.measure(MeasureSpec.makeMeasureSpec(fullWidth(widthMeasureSpec), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = child.getMeasuredHeight();
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    /** An empty cell as high as the cell before it in its row. */
    private static final class Filler extends View {
        View reference;

        Filler(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    reference != null ? reference.getMeasuredHeight() : 0);
        }
    }
}
