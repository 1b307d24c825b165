/*
 * Base tab for BuildingsActivity with empty hooks for init, visibility, touch, per-frame update
 * and finish, which the activity calls on it.
 */
package com.pelmerio.drawbricks;

import android.view.MotionEvent;

public class BuildingsTab {

	protected boolean initialized = false;
	protected final BuildingsActivity activity;

	public BuildingsTab(BuildingsActivity activity) {
		this.activity = activity;
	}

	public void init() {
	}

	public void onVisibilityChange(boolean state) {
	}

	public void onTouchEvent(MotionEvent event) {
	}

	public void update(float deltaTime) {
	}

	public void onFinish(BuildingsTab newTab) {
	}

}
