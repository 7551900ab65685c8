/*
 * Runs two loops that each reschedule themselves, and Main.onResume starts both. Message 101
 * reloads the live list into the adapter and fetches comments into Main.pendingItems; message 102
 * shows one queued comment per pass. Because each loop continues only by posting its own next
 * message, removing 101 and 102, as releaseLiveResources does, stops both loops.
 */
package com.torrodor.integration;

import android.os.Handler;
import android.os.Message;

import com.torrodor.live.LiveItem;
import com.torrodor.live.LiveMessage;
import com.torrodor.live.LiveStream2;

import java.util.List;

/**
 * Polls the live list and plays out pending messages, but only while active and in the foreground.
 */
final class LivePollHandler extends Handler {
    final Main main;

    LivePollHandler(final Main main) {
        this.main = main;
    }

    public void handleMessage(final Message message) {
        super.handleMessage(message);
        // Messages that arrive while inactive are dropped and not re-sent, which ends both loops
        // until they are restarted.
        if (this.main.active && this.main.foreground) {
            switch (message.what) {
                // reload the live list and pending messages
                case 101:
                    // Both fields are set only when broadcasting is enabled in Main.initViews.
                    // Without them, and also if loadLiveList reports neither outcome, no next 101
                    // is queued and that loop ends.
                    if (this.main.liveAction != null && this.main.liveAdapter != null) {
                        this.main.liveAction.loadLiveList(new LiveStream2.Listener() {
                            @Override
                            public void onLiveListEmpty() {
                                // An empty list is polled again after 15 s, a loaded one after 5
                                // s.
                                main.liveHandler.sendEmptyMessageDelayed(101, 15000L);
                            }

                            @Override
                            public void onLiveListLoaded(final List<LiveItem> list) {
                                main.liveAdapter.setItems(list);
                                // A loaded list replaces all of the adapter's items.
                                main.liveHandler.sendEmptyMessageDelayed(101, 5000L);
                            }
                        });
                    }
                    // Comments are fetched on every 101 pass, independently of the list callbacks;
                    // fetchMessages receives the shared list and fills it.
                    if (this.main.liveAction != null) {
                        this.main.liveAction.fetchMessages(this.main.pendingItems);
                    }
                    break;
                // show the next pending message
                case 102:
                    // pendingItems is locked because fetchMessages may fill it from elsewhere.
                    synchronized (this.main.pendingItems) {
                        // The head of the queue is shown first, so comments play in the order they
                        // arrived. For example, ten queued comments drain over about 15 s.
                        if (this.main.pendingItems.size() != 0) {
                            final String text = ((LiveMessage) this.main.pendingItems.get(0)).getText();
                            // A message with null text is still removed, so it cannot block the
                            // queue.
                            if (text != null) {
                                this.main.messageView.showMessage(text);
                            }
                            this.main.pendingItems.remove(0);
                        }
                    }
                    // One message is shown every 1.5 s; the loop keeps running even when the queue
                    // is empty.
                    this.main.liveHandler.sendEmptyMessageDelayed(102, 1500L);
                    break;
                default:
                    break;
            }
        }
    }
}
