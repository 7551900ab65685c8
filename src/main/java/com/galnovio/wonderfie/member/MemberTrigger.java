/*
 * On login, starts a background thread that builds a MyFollowCache and syncs the followed pages;
 * logout does nothing.
 */
package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.member.cache.MyFollowCache;

public class MemberTrigger implements IMemberTrigger {
    public void loginSuccess() {
        new Thread(new Runnable() {
            public void run() {
                new MyFollowCache();
                MyFollowCache.syncFollowPages();
            }
        }).start();
    }

    public void logoutSuccess() {

    }
}
