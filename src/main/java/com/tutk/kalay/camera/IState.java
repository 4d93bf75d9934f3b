package com.tutk.kalay.camera;

import android.graphics.Bitmap;

/**
 * Set on a MyCamera by the device list (MyCamera.iState) to refresh the device's card.
 */
public interface IState {
	void getState(int state, Bitmap bitmap);
}
