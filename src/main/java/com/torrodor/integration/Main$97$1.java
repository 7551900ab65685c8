package com.torrodor.integration;

import com.torrodor.live.LiveStream2;

/**
 * Declares no listener methods of its own, only a reference back to the click handler.
 */
final class Main$97$1 implements LiveStream2.LiveStreamEmptyListener
{
    final Main$97 clickListener;
    
    Main$97$1(final Main$97 clickListener) {
        this.clickListener = clickListener;
    }
}
