package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the remote text input lives, as album/textInput answers it: the web page the user opens
 * on a computer (TextUrl), the WebSocket host the editor connects to (TextWebSocket) and the
 * pairing filter (UrlFilter). Passed to ArticleTextInputActivity in a Bundle.
 */
public class BookTextInputParam implements Parcelable {

    /**
     * Rebuilds the object through the Parcel constructor.
     */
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

    private String textUrl;
    private String textWebSocket;
    private String urlFilter;

    public BookTextInputParam() {
        super();
    }

    /**
     * The read order must match writeToParcel: textUrl, textWebSocket, urlFilter.
     */
    protected BookTextInputParam(Parcel in) {
        this.textUrl = in.readString();
        this.textWebSocket = in.readString();
        this.urlFilter = in.readString();
    }

    public final String getTextUrl() {
        return textUrl;
    }

    public final void setTextUrl(String textUrl) {
        this.textUrl = textUrl;
    }

    public final String getTextWebSocket() {
        return textWebSocket;
    }

    public final void setTextWebSocket(String textWebSocket) {
        this.textWebSocket = textWebSocket;
    }

    public final String getUrlFilter() {
        return urlFilter;
    }

    public final void setUrlFilter(String urlFilter) {
        this.urlFilter = urlFilter;
    }

    /** The WebSocket host (with or without ws://) the editor connects to. */
    public final String getServerAddress() {
        return textWebSocket;
    }

    @Override
    public int describeContents() {
        // The parcel carries only strings, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads.
        dest.writeString(textUrl);
        dest.writeString(textWebSocket);
        dest.writeString(urlFilter);
    }
}
