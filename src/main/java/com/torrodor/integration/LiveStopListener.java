/*
 * Implements LiveStream2's LiveStreamEmptyListener and holds the LiveBarClickListener given once
 * at construction.
 */
package com.torrodor.integration;

import com.torrodor.live.LiveStream2;

final class LiveStopListener implements LiveStream2.LiveStreamEmptyListener
{
    final LiveBarClickListener clickListener;
    
    LiveStopListener(final LiveBarClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
