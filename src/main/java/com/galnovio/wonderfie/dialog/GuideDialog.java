/*
 * Shows a full-screen dimmed dialog that steps through guide pages, each page a map of resource
 * ids and display options keyed by the KEY_ constants. The constructor sizes the layout to the
 * screen, renders page 0 through showPage, and installs a click listener on the whole container.
 * Each tap advances index and redraws, and a tap on the last page dismisses the dialog. The
 * context must be an Activity because it is cast to get the screen size.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiebasic.R;

import java.util.List;
import java.util.Map;

/**
 * 引导提示框。<br>
 * 引导的内容包括图片和文字。<br>
 * 使用方式：<br>
 * 自定义要显示的图片和文字。<br>
 * {@code List<Map<String, Integer>> list = new ArrayList<Map<String,Integer>>();<br>
 * Map<String, Integer> data1 = new HashMap<String, Integer>();<br>
 * data1.put(GuideDialog.KEY_IMAGE, R.drawable.firstrun_1_bg);<br>
 * data1.put(GuideDialog.KEY_DESC, R.string.wfacera_firstrun_guide_1_desc);<br>
 * data1.put(GuideDialog.KEY_DESC_COLOR, 0xFFffffff);<br>
 * data1.put(GuideDialog.KEY_DESC_GRAVITY, Gravity.NO_GRAVITY);<br>
 * <br>
 * Map<String, Integer> data2 = new HashMap<String, Integer>();<br>
 * data2.put(GuideDialog.KEY_IMAGE, R.drawable.firstrun_1_bg);<br>
 * data2.put(GuideDialog.KEY_DESC, R.string.wfacera_firstrun_guide_2_desc);<br>
 * data2.put(GuideDialog.KEY_DESC_COLOR, 0xFF000000);<br>
 * data2.put(GuideDialog.KEY_DESC_GRAVITY, Gravity.CENTER_HORIZONTAL);<br>
 * <br>
 * list.add(data1);<br>
 * list.add(data2);<br>
 * <br>
 * GuideDialog dialog = new GuideDialog(activity, list);<br>
 * dialog.show();}
 */
public final class GuideDialog extends Dialog{

	/**
	 * 用于存放图片资源Id的key值，该值对应的数据类型为参数为int类型的资源Id。
	 */
	public static String KEY_IMAGE = "image";
	
	/**
	 * 用于存放文字资源Id的key值，该值对应的数据类型为参数为int类型的资源Id。
	 */
	public static String KEY_DESC = "desc";
	
	/**
	 * 用于存放文字显示集中位置的key值，该值对应的数据类型为数字表示的方向。
	 */
	public static String KEY_DESC_GRAVITY = "desc_gravity";
	
	/**
	 * 用于存放文字颜色的key值，该值对应的数据类型为16进制显示的RGB色。
	 */
	public static String KEY_DESC_COLOR = "desc_color";
	
	private Context context;
	private View container;
	private ImageView imageView;
	private TextView descView;
	private TextView indexView;
	/**
	 * Must be non-empty, because showPage reads the page at index 0 right away.
	 */
	private List<Map<String, Integer>> pages;
	/**
	 * Zero-based current page; the counter view shows index + 1 followed by a dot.
	 */
	private int index = 0;
	private ImageHelper bitmapLoader = new ImageHelper();
	
	/**
	 * 初始化时触发。
	 * 
	 * @param context Activity Context。
	 * @param pages 图片与文字资源的显示参数。
	 */
	public GuideDialog(Context context,
					   List<Map<String, Integer>> pages) {
		super(context, R.style.basic_dialog);
		
		setContentView(R.layout.basic_guide_dialog);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dims what is behind the window to 0.9; FLAG_DIM_BEHIND is what makes dimAmount apply.
		params.dimAmount = 0.9f;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		this.context = context;
		container = findViewById(R.id.layout_guide);
		container.getLayoutParams().width = SystemUtils.getScreenWidth((Activity) context);
		container.getLayoutParams().height = SystemUtils.getUsableHeight((Activity) context);
		imageView = (ImageView) findViewById(R.id.iv_guide_image);
		indexView = (TextView) findViewById(R.id.tv_guide_index);
		descView = (TextView) findViewById(R.id.tv_guide_desc);
		this.pages = pages;
		// Captured once, so later changes to the list's size do not change which tap dismisses.
		final int pageCount = pages.size();
		// A single page hides the counter.
		if(pageCount==1){
			indexView.setVisibility(View.GONE);
		}
		showPage();
		
		container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example with three pages: taps move index from 0 to 1 to 2, and the third tap
				// dismisses.
				if (index == pageCount - 1) {
					dismiss();
				} else {
					index++;
					showPage();
				}
			}
		});
	}
	
	private void showPage() {
		// KEY_IMAGE and KEY_DESC are required in every page; a missing desc entry unboxes null and
		// throws NullPointerException.
		Map<String, Integer> data = pages.get(index);
		imageView.setImageBitmap(bitmapLoader.loadBitmap(data.get(KEY_IMAGE)));
		indexView.setText((index + 1) + ".");
		descView.setText(data.get(KEY_DESC));
		// Color and gravity are optional and fall back to white and left for each page, so a value
		// set for one page does not carry over to the next.
		if (data.containsKey(KEY_DESC_COLOR)) {
			descView.setTextColor(data.get(KEY_DESC_COLOR));
		} else {
			descView.setTextColor(Color.WHITE);
		}
		if (data.containsKey(KEY_DESC_GRAVITY)) {
			descView.setGravity(data.get(KEY_DESC_GRAVITY));
		} else {
			descView.setGravity(Gravity.LEFT);
		}
	}

}
