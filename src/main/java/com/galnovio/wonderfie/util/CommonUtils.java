/*
 * Stateless static helpers. Most take a null JSON object or map and return a default instead of
 * throwing. Unit conversions use the context's display density, and the reflection helpers turn
 * failures into false or null.
 */
package com.galnovio.wonderfie.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the app: JSON and map reads with defaults, MD5, reflection, units and
 * view filters.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    public static String optString(JSONObject json, String key, String defaultValue) {
        // A missing key or an explicit JSON null gives the default, not a text form of null.
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }

    public static int optInt(JSONObject json, String key, int defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        // optInt also turns numeric text into a number; other values give the default.
        return json.optInt(key, defaultValue);
    }

    public static JSONArray optJSONArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static JSONObject optJSONObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    /**
     * @return the 32 lowercase hex digits of the MD5 of data
     */
    public static String md5Hex(byte[] data) {
        try {
            // Any failure is wrapped in an unchecked exception, so callers need no catch.
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255, so byte -1 prints as ff; %02x pads
                // 10 to 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getStringValue(Map<String, ?> map, String key, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        // Any non-null value goes through toString, so Integer 5 gives "5".
        return value == null ? defaultValue : value.toString();
    }

    public static int getIntValue(Map<String, ?> map, String key, int defaultValue) {
        Object value = map == null ? null : map.get(key);
        // Numbers are cut toward zero (2.9 gives 2). Text is parsed, so "12" gives 12 and "1.5"
        // gives the default.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Asks the media scanner to (re)read the given files, so the gallery shows an added file and
     * drops a removed one.
     */
    public static void notifyImageAdded(Context context, String[] paths, boolean added) {
        // Scans every path, with no MIME types and no completion callback.
        MediaScannerConnection.scanFile(context, paths, null, null);
    }

    public static boolean isClassAvailable(String className) {
        try {
            // forName also initialises the class. Catching Throwable makes linkage errors return
            // false too.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * @return the named method of clazz or of a superclass, made accessible; null when absent
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        // Walks from clazz up to Object, so a subclass's own declaration is found first. Only
        // exact parameter types match.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                // Opens private and protected methods to the call.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    public static Object invokeMethod(Method method, Object target, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            // Any failure, including an exception the method throws, is printed and gives null. A
            // void method also gives null.
            return method.invoke(target, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 8dp at density 2.75 gives 22.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
    public static int dipToPx(Context context, float dp) { return dpToPx(context, dp); }

    public static int pxToDp(Context context, float px) {
        // The reverse: 22px at density 2.75 gives 8.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /** Darkens the image while it is pressed. */
    public static void setGrayFilter(ImageView imageView) {
        // MULTIPLY with gray scales every colour channel down by about half.
        imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    }

    /** Removes the pressed tint. */
    public static void setWhiteFilter(ImageView imageView) {
        imageView.clearColorFilter();
    }

    /** Hides the system bars while the dialog shows. */
    public static void setImmersiveMode(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // Sticky immersive mode: a swipe shows the bars for a moment, then they hide again.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /** The height of a line of the paint's text (descent less ascent), rounded up. */
    public static int getFontHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height; 23.2 becomes 24.
        return (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    /** The width of the text in the paint. */
    public static float getTextWidth(Paint paint, String text) {
        return text == null ? 0 : paint.measureText(text);
    }

    /** The number in the text, or the fallback when it is not one. */
    public static int parseInteger(String text, int fallback) {
        try {
            // Trims before parsing, so " 42 " gives 42. Null text throws NullPointerException,
            // which is also caught and gives the fallback.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static long optLong(JSONObject json, String key) {
        return json == null ? 0L : json.optLong(key, 0L);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static String join(java.util.List<Integer> values, String separator) {
        StringBuilder sb = new StringBuilder();
        // [1,2,3] with "," gives "1,2,3"; an empty list gives "".
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    public static float getFloatValue(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return 0f;
        }
        try {
            // Works for numbers and numeric text alike, because both go through toString; anything
            // else gives 0.
            return Float.parseFloat(value.toString());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public static String join(java.util.Iterator<?> values, String separator) {
        StringBuilder sb = new StringBuilder();
        while (values.hasNext()) {
            // Whether to add the separator depends on the builder's length, not on the value's
            // index.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(values.next());
        }
        return sb.toString();
    }

    public static String join(Iterable<?> values, String separator) {
        return join(values.iterator(), separator);
    }

    public static long getLongValue(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            // Parses the text form, so Double 3.0 (text "3.0") gives 0, and so does any
            // non-integer text.
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static double optDouble(JSONObject json, String key) {
        // A missing key or a non-numeric value gives 0.
        return json.optDouble(key, 0d);
    }

    /** One entry of a JSON array text, picked at random; null when the text holds none. */
    public static String pickRandomFromJson(String jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(jsonArray);
            if (array.length() == 0) {
                return null;
            }
            // nextInt gives an index from 0 to length-1. An entry that is JSON null gives null.
            return array.optString(new java.util.Random().nextInt(array.length()), null);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** The number an id text holds (album numbers are digits); other text maps to its hash. */
    public static long toNumericId(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            // The mask clears the sign bit, so the result is always between 0 and 2^31-1.
            return id.hashCode() & 0x7fffffff;
        }
    }

    public static int getDefaultPadding(Context context) {
        return dpToPx(context, 8f);
    }

    /** Sets a list's height to the sum of its rows and dividers, for a list inside a scroll view. */
    public static void fitListViewHeight(android.widget.ListView listView) {
        android.widget.ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        int widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? android.view.View.MeasureSpec.AT_MOST : android.view.View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built new, with no view to reuse.
            android.view.View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 100px with 2px dividers give 304. An empty
        // adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new java.util.HashMap<>();
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested JSONObject and JSONArray values are stored as they are, not turned into maps
            // or lists.
            map.put(key, json.opt(key));
        }
        return map;
    }

    public static JSONObject toJsonObject(Map<String, Object> map) {
        return new JSONObject(map);
    }

    /** Gives the text cursor of an EditText the given colour (a 2dp bar). */
    public static void setCursorColor(android.widget.EditText editText, int color) {
        // setTextCursorDrawable exists only from API 29; on older versions the cursor is left
        // unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.graphics.drawable.GradientDrawable cursor = new android.graphics.drawable.GradientDrawable();
            cursor.setColor(color);
            cursor.setSize(dpToPx(editText.getContext(), 2), 0);
            editText.setTextCursorDrawable(cursor);
        }
    }
}
