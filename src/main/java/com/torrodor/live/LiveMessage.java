package com.torrodor.live;

/** A comment on a live broadcast, as the platforms give it. */
public class LiveMessage {
    /**
     * May be empty: a Facebook comment without a message gives "" here.
     */
    private final String text;

    public LiveMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
