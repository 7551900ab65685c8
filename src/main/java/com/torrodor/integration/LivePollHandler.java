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
    final Main this$0;

    LivePollHandler(final Main this$0) {
        this.this$0 = this$0;
    }

    public void handleMessage(final Message message) {
        super.handleMessage(message);
        // Messages that arrive while inactive are dropped and not re-sent, which ends both loops
        // until they are restarted.
        if (this.this$0.active && this.this$0.foreground) {
            switch (message.what) {
                // reload the live list and pending messages
                case 101:
                    if (this.this$0.liveAction != null && this.this$0.liveAdapter != null) {
                        this.this$0.liveAction.loadLiveList(new LiveStream2.Listener() {
                            @Override
                            public void onLiveListEmpty() {
                                // An empty list is polled again after 15 s, a loaded one after 5
                                // s.
                                this$0.liveHandler.sendEmptyMessageDelayed(101, 15000L);
                            }

                            @Override
                            public void onLiveListLoaded(final List<LiveItem> list) {
                                this$0.liveAdapter.setItems(list);
                                this$0.liveHandler.sendEmptyMessageDelayed(101, 5000L);
                            }
                        });
                    }
                    if (this.this$0.liveAction != null) {
                        this.this$0.liveAction.fetchMessages(this.this$0.pendingItems);
                    }
                    break;
                // show the next pending message
                case 102:
                    // pendingItems is locked because fetchMessages may fill it from elsewhere.
                    synchronized (this.this$0.pendingItems) {
                        if (this.this$0.pendingItems.size() != 0) {
                            final String text = ((LiveMessage) this.this$0.pendingItems.get(0)).getText();
                            // A message with null text is still removed, so it cannot block the
                            // queue.
                            if (text != null) {
                                this.this$0.messageView.showMessage(text);
                            }
                            this.this$0.pendingItems.remove(0);
                        }
                    }
                    // One message is shown every 1.5 s; the loop keeps running even when the queue
                    // is empty.
                    this.this$0.liveHandler.sendEmptyMessageDelayed(102, 1500L);
                    break;
                default:
                    break;
            }
        }
    }
}
