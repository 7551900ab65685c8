/*
 * Finds web-address-like substrings in a TextView's text and turns each into a clickable span that
 * reports the matched text to a listener. Text with no match is left as it is.
 */
package com.galnovio.wonderfie.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.text.ClickableSpanMovement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextLinkifier {
	
	public interface LinkClickListener {
		public void onLinkClick(String url);
	}
	public static void linkifyUrls(TextView tv, LinkClickListener l) {
		CharSequence text = tv.getText();
		Pattern regexUrl = Pattern.compile("(http://|https://|www\\.){1}([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?");
		Matcher matcher = regexUrl.matcher(text);
		SpannableStringBuilder styledText = null;
		while(matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			final String url = matcher.group();
			if (styledText == null) {
				// Built only on the first match. clearSpans drops any styling the text already
				// carried.
				styledText = new SpannableStringBuilder(text);
				styledText.clearSpans();
			}
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public final void onClick(View widget) {
					l.onLinkClick(url);
				}
			};
			styledText.setSpan(clickableSpan, 
					start, end, 
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		if (styledText != null) {
	    	tv.setText(styledText);
	    	tv.setLinksClickable(true);
			// A movement method is what routes touches on the text to each ClickableSpan's
			// onClick.
			tv.setMovementMethod(ClickableSpanMovement.sharedInstance());
		}
	}
}
