/*
 * Keeps the text input settings of the album module, a text URL, a WebSocket address and a URL
 * filter, in the private SharedPreferences file "AlbumTextInput". It can also fetch fresh values
 * from the album textInput API. fetchTextInputParam returns a parameter object or null,
 * saveTextInputParam writes the three values, and loadTextInputParam reads them back with empty
 * strings as defaults.
 */
package com.galnovio.wonderfie.book.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONObject;

public final class TextInputPrefs {
    static String apiModule = "album";
    static String apiAction = "textInput";

    public static BookTextInputParam loadTextInputParam() {
        SharedPreferences sharedPreferences = WFApp.getInstance().getSharedPreferences("AlbumTextInput", Context.MODE_PRIVATE);
        BookTextInputParam bookTextInputParam = new BookTextInputParam();
        bookTextInputParam.setTextUrl(sharedPreferences.getString("TextUrl", ""));
        bookTextInputParam.setTextWebSocket(sharedPreferences.getString("TextWebSocket", ""));
        bookTextInputParam.setUrlFilter(sharedPreferences.getString("UrlFilter", ""));
        return bookTextInputParam;
    }

    /**
     * Sends the request synchronously, so it must not run on the main thread. The activity holds
     * the request as a cleanable only while send runs. The result is null on a transport error, a
     * RetCode other than 1, a missing or empty TextUrl or TextWebSocket, or any exception.
     * UrlFilter alone may be empty.
     */
    public static BookTextInputParam fetchTextInputParam(BaseActivity baseActivity) {
        try {
            ApiRequest apiRequest = new ApiRequest(apiModule, apiAction);
            if (baseActivity != null) {
                baseActivity.addCleanable(apiRequest);
            }
            apiRequest.send();
            if (baseActivity != null) {
                baseActivity.removeCleanable(apiRequest);
            }
            if (!apiRequest.isError()) {
                JSONObject jSONObject = new JSONObject(apiRequest.getResponse());
                if (CommonUtils.optInt(jSONObject, "RetCode", 0) == 1) {
                    String optString = CommonUtils.optString(jSONObject, "TextUrl", null);
                    String optString2 = CommonUtils.optString(jSONObject, "TextWebSocket", null);
                    String optString3 = CommonUtils.optString(jSONObject, "UrlFilter", "");
                    if (!(TextUtils.isEmpty(optString) || TextUtils.isEmpty(optString2))) {
                        BookTextInputParam bookTextInputParam2 = new BookTextInputParam();
                        bookTextInputParam2.setTextUrl(optString);
                        bookTextInputParam2.setTextWebSocket(optString2);
                        bookTextInputParam2.setUrlFilter(optString3);
                        return bookTextInputParam2;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * commit writes the three values synchronously. The parameter must not be null, because each
     * getter is called on it directly.
     */
    public static void saveTextInputParam(BookTextInputParam bookTextInputParam) {
        WFApp.getInstance().getSharedPreferences("AlbumTextInput", Context.MODE_PRIVATE).edit().putString("TextUrl", bookTextInputParam.getTextUrl()).putString("TextWebSocket", bookTextInputParam.getTextWebSocket()).putString("UrlFilter", bookTextInputParam.getUrlFilter()).commit();
    }
}
