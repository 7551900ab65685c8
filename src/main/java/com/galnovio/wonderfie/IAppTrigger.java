package com.galnovio.wonderfie;

/**
 * @Description App Trigger
 */
public interface IAppTrigger {
    /**
     * Interface fields are implicitly public static final; the array elements can still be
     * reassigned.
     */
    final String[] triggers = {
            "com.galnovio.wonderfie.photo.PhotoTrigger"
    };
    /**
     * Switch to foreground
     */
    public void foreground();

    /**
     * Switch to background
     */
    public void background();
}
