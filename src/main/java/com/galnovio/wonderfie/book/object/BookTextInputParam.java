package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where remote text input for articles lives: the page to open (TextUrl), the WebSocket server
 * the editor joins (TextWebSocket) and the filter for page addresses (UrlFilter).
 */
public class BookTextInputParam implements Parcelable {
    private String textUrl = "";
    private String textWebSocket = "";
    private String urlFilter = "";

    public BookTextInputParam() {
    }

    protected BookTextInputParam(Parcel in) {
        textUrl = in.readString();
        textWebSocket = in.readString();
        urlFilter = in.readString();
    }

    public String getTextUrl() {
        return textUrl;
    }

    public void setTextUrl(String textUrl) {
        this.textUrl = textUrl;
    }

    public String getTextWebSocket() {
        return textWebSocket;
    }

    public void setTextWebSocket(String textWebSocket) {
        this.textWebSocket = textWebSocket;
    }

    public String getUrlFilter() {
        return urlFilter;
    }

    public void setUrlFilter(String urlFilter) {
        this.urlFilter = urlFilter;
    }

    public String getServerAddress() {
        return textWebSocket;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(textUrl);
        dest.writeString(textWebSocket);
        dest.writeString(urlFilter);
    }

    public static final Creator<BookTextInputParam> CREATOR = new Creator<BookTextInputParam>() {
        @Override
        public BookTextInputParam createFromParcel(Parcel in) {
            return new BookTextInputParam(in);
        }

        @Override
        public BookTextInputParam[] newArray(int size) {
            return new BookTextInputParam[size];
        }
    };
}
