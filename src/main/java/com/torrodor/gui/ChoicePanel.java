/*
 * Shows a list of labelled choices inside a parent ViewGroup and reports the value of the tapped
 * choice to a listener. The setters only store the title, message, option layout and choices;
 * nothing is drawn until show. The first show inflates the panel, and every show refills the texts
 * and rebuilds one row per choice. hide and dismiss only make the panel gone, so the next show
 * reuses the same views, and reset clears the stored state for reuse.
 */
package com.torrodor.gui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

public final class ChoicePanel {

	/**
	 * The listener receives value; label is the text written on the row.
	 */
	public static final class Choice {
		String value;
		String label;
		
		public Choice(String v, String l) {
			value = v;
			label = l;
		}
	}
	
	public static interface ChoiceListener {
		public void onChoiceSelected(String value);
	}
	
	private View rootView;
	private TextView titleView, messageView;
	private LinearLayout optionsContainer;
	private Context context;
	private ViewGroup parent;
	ChoiceListener listener;
	private String title, message;
	private int optionStyle;
	/**
	 * Guarded by its own lock in setOptions, reset and show, so the list is not swapped while rows
	 * are being built.
	 */
	private final ArrayList<Choice> options = new ArrayList<ChoicePanel.Choice>();
	
	public ChoicePanel(Context context, ViewGroup parent) {
		this.context = context;
		this.parent = parent;
	}
	
	public final void reset() {
		title = null;
		message = null;
		// Zero selects the built-in option row layout in show.
		optionStyle = 0;
		listener = null;
		synchronized (options) {
			options.clear();
		}
	}
	
	public final void setOptionStyle(int style) {
		optionStyle = style;
	}
	
	public final void setListener(ChoiceListener l) {
		listener = l;
	}
	
	public final void setTitle(String title) {
		this.title = title;
	}
	
	public final void setOptions(List<Choice> items) {
		synchronized (options) {
			options.clear();
			// The entries are copied, so later changes to the caller's list do not reach the panel
			// until setOptions is called again.
			options.addAll(items);
		}
	}
	
	public final void show() {
		// Inflation and wiring happen on the first show only; later calls skip this block.
		if (null == rootView) {
			rootView = LayoutInflater.from(context).inflate(R.layout.choice_panel, parent, false);
			parent.addView(rootView); // 添加到容器最高层
			titleView = (TextView) rootView.findViewById(android.R.id.title);
			messageView = (TextView) rootView.findViewById(android.R.id.text1);
			rootView.findViewById(R.id.choice_panel_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					hide();
				}
			});
			// A tap anywhere on the panel that no child consumes also closes it.
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					hide();
				}
			});
			optionsContainer = (LinearLayout) rootView.findViewById(R.id.choice_panel_options);
		}
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		else {
			titleView.setText("");
		}
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		}
		else {
			messageView.setText("");
			messageView.setVisibility(View.GONE);
		}
		// Rows are rebuilt from scratch on each show, so old rows and their listeners never pile
		// up.
		optionsContainer.removeAllViews();
		synchronized (options) {
			// A custom layout must contain a TextView with id android.R.id.text1, because each
			// row's label is written into it.
			int layout = optionStyle == 0 ? R.layout.choice_panel_option : optionStyle;
			for (final Choice choice : options) {
				View v = LayoutInflater.from(context).inflate(layout, optionsContainer, false);
				((TextView) v.findViewById(android.R.id.text1)).setText(choice.label);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// The listener is read at click time, so setting or clearing it after show
						// still takes effect. The panel stays open after a selection.
						if (null != listener) {
							listener.onChoiceSelected(choice.value);
						}
					}
				});
				optionsContainer.addView(v);
			}
		}
		if (null != rootView) {
			rootView.setVisibility(View.VISIBLE);
		}
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final void hide() {
		if (null != rootView) {
			rootView.setVisibility(View.GONE);
		}
	}

	/** The name the dock camera screen uses for hide. */
	public final void dismiss() { hide(); }
}
