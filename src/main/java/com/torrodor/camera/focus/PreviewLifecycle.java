/*
 * Callbacks for starting, stopping and releasing a preview.
 */
package com.torrodor.camera.focus;

public interface PreviewLifecycle {
	void onStart();
	void onStop();
	void onRelease();
}
