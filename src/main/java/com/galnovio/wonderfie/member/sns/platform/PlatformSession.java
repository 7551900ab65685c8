package com.galnovio.wonderfie.member.sns.platform;

/** A share target's session that wants the host activity's results. */
public abstract class PlatformSession {
    /**
     * Empty by default, so a subclass overrides it only when it needs the result; no Intent is
     * passed.
     */
    public void onActivityResult(int requestCode, int resultCode) {
    }
}
