/*
 * Shows a grid of page images, reading each item through getItem as a URL string and loading it
 * into the cell's background. editMode decides whether each cell shows its delete icon.
 * selectedPosition decides which single cell gets a white background. The setters only store
 * state, so a change shows up the next time getView binds the cells.
 */
package com.galnovio.wonderfie.book.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfiebook.R;

import java.util.List;

public final class BookPageAdapter extends org.askerov.dynamicgrid.b {

  final class ViewHolder {
    ImageView background;
    ImageView deleteIcon;
  }


  private LayoutInflater inflater;

  /**
   * Starts at 0, so the first cell is highlighted until another position is set.
   */
  private int selectedPosition = 0;
  private ImageHelper imageLoader;
  private int editMode = 0 ; // 设置编辑模式， 0： 浏览模式， 其他：显示删除图标；

  public BookPageAdapter(Context context, List<String> items) {
    super(context, items);
    // Unlike the other adapters, this loader is built with no directory and no placeholder.
    this.imageLoader = new ImageHelper((byte) 0);
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * @return the selectedPosition
   */
  public int getSelectedPosition() {
    return selectedPosition;
  }

  public void setEditMode(int mode){
    this.editMode = mode;

  }

  /**
   * @param selectedPosition the selectedPosition to set
   */
  public void setSelectedPosition(int selectedPosition) {
    this.selectedPosition = selectedPosition;
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder = null;


    if (convertView == null) {
      convertView = inflater.inflate(R.layout.book_page_item, null);
      holder = new ViewHolder();
      holder.background = (ImageView) convertView.findViewById(R.id.iv_page);
      holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);

      convertView.setTag(holder);
    }else{
      holder = (ViewHolder)convertView.getTag();
    }

    // Any non-zero editMode shows the delete icon.
    if(editMode == 0){
      holder.deleteIcon.setVisibility(View.GONE);
    }else {
      holder.deleteIcon.setVisibility(View.VISIBLE);
    }

    // In edit mode every cell is gray, the selected one included.
    if(selectedPosition == position && editMode == 0){

      holder.background.setBackgroundColor(Color.WHITE);
    }else{

      holder.background.setBackgroundColor(Color.GRAY);
    }



    if (imageLoader != null) {
      // The cast requires every item in the grid to be a String.
      String url = (String) getItem(position);


      this.imageLoader.display(url, holder.background);
    }

    return convertView;
  }

}
