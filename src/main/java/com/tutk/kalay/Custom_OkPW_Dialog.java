package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message with one button that closes it and calls DialogListener.clickyes: the password screens
 * use it to open their password form again after a rejected entry, AddDeviceActivity to leave
 * after a duplicate UID.
 */
public class Custom_OkPW_Dialog extends Dialog {

	public interface DialogListener {
		void clickyes(int tag);
	}

	private static DialogListener mListener;

	public static void registDialogListener(DialogListener listener) {
		mListener = listener;
	}

	/**
	 * A context that is a DialogListener becomes the listener: the password screens implement it
	 * without registering, and the listener is static, so an earlier screen would get the click.
	 */
	public Custom_OkPW_Dialog(Context context, String msg, String button) {
		super(context, R.style.CustomDialog);
		if (context instanceof DialogListener)
			registDialogListener((DialogListener) context);
		setContentView(R.layout.custom_dialog_ok);
		((TextView) findViewById(R.id.txtDialogMessage)).setText(msg);
		Button btnSingle = (Button) findViewById(R.id.btnSingle);
		btnSingle.setText(button);
		btnSingle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null)
					mListener.clickyes(0);
			}
		});
	}
}
