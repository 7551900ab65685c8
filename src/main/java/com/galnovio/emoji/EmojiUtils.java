package com.galnovio.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows emoji characters as the images of R.drawable: a drawable named emoji_&lt;code
 * points in hex, at least 4 digits, joined by "_"&gt; stands for that character sequence.
 */
public final class EmojiUtils {
    private static Map<String, Integer> emojis;

    private EmojiUtils() {
    }

    /** Drawable name to id, in R's order, without the panel's own icons. */
    static synchronized Map<String, Integer> getEmojis() {
        if (emojis == null) {
            emojis = new LinkedHashMap<>();
            for (Field field : R.drawable.class.getFields()) {
                String name = field.getName();
                if (name.equals("emoji_del") || name.startsWith("emoji_switch")) {
                    continue;
                }
                try {
                    emojis.put(name, field.getInt(null));
                } catch (IllegalAccessException e) {
                    // constants are public
                }
            }
        }
        return emojis;
    }

    /** The characters an emoji drawable name stands for. */
    static String toText(String name) {
        StringBuilder sb = new StringBuilder();
        for (String hex : name.substring("emoji_".length()).split("_")) {
            sb.appendCodePoint(Integer.parseInt(hex, 16));
        }
        if (sb.length() == 1 && isKeycap(sb.charAt(0))) {
            // a keycap drawable stands for its character followed by U+20E3
            sb.append('\u20e3');
        }
        return sb.toString();
    }

    private static boolean isKeycap(int cp) {
        return cp == '#' || (cp >= '0' && cp <= '9');
    }

    private static String nameOf(int... codePoints) {
        StringBuilder sb = new StringBuilder("emoji");
        for (int cp : codePoints) {
            sb.append('_').append(String.format("%04x", cp));
        }
        return sb.toString();
    }

    /** Image spans for the emoji in text, each size pixels square, line height at most maxLineHeight. */
    private static void addSpans(Context context, Spannable text, int size, int maxLineHeight) {
        Map<String, Integer> all = getEmojis();
        String s = text.toString();
        int imageSize = Math.min(size, maxLineHeight);
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            int len = Character.charCount(cp);
            Integer id = null;
            if (i + len < s.length()) {
                int next = s.codePointAt(i + len);
                id = all.get(nameOf(cp, next));
                if (id != null) {
                    len += Character.charCount(next);
                }
            }
            if (id == null) {
                id = all.get(nameOf(cp));
                // a keycap is matched only with its U+20E3 (U+FE0F may stand between)
                if (id != null && isKeycap(cp)) {
                    int end = s.startsWith("\ufe0f", i + 1) ? i + 2 : i + 1;
                    if (s.startsWith("\u20e3", end)) {
                        len = end + 1 - i;
                    } else {
                        id = null;
                    }
                }
            }
            if (id != null) {
                Drawable drawable = context.getResources().getDrawable(id);
                drawable.setBounds(0, 0, imageSize, imageSize);
                text.setSpan(new ImageSpan(drawable), i, i + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += len;
        }
    }

    public static CharSequence replaceEmoji(Context context, CharSequence text, int size, int maxLineHeight) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        addSpans(context, sb, size, maxLineHeight);
        return sb;
    }

    /** Redraws the emoji of an input box as images, in place. */
    public static void applyEmoji(EditText editText) {
        Editable editable = editText.getEditableText();
        for (ImageSpan span : editable.getSpans(0, editable.length(), ImageSpan.class)) {
            editable.removeSpan(span);
        }
        int size = (int) editText.getTextSize();
        addSpans(editText.getContext(), editable, size, (int) (size * 1.2f));
    }

    static List<String> names() {
        return new ArrayList<>(getEmojis().keySet());
    }
}
