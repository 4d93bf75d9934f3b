package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog showing a view the caller built (the device list shows a device's UID as a QR code in
 * it), in the given style.
 */
public class DialogCorner extends Dialog {

	public DialogCorner(Context context, View view, int style) {
		super(context, style);
		setContentView(view);
	}
}
