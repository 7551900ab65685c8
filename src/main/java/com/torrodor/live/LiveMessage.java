package com.torrodor.live;

/** A comment on a live broadcast; issue 10 (the live broadcast) fills it from the platforms. */
public class LiveMessage {
    private final String text;

    public LiveMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
