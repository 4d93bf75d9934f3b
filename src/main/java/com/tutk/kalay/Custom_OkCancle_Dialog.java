/*
 * Shows a two-button question and passes the answer to one listener shared by every instance.
 * SetDialogListener must set that listener before a button is pressed. Each click dismisses the
 * dialog before the listener is called.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A question with cancel (left) and ok (right) buttons. Each closes the dialog and reports to the
 * listener set by SetDialogListener, which the screens set before showing it.
 */
public class Custom_OkCancle_Dialog extends Dialog {

	public interface OkCancelDialogListener {
		void ok();

		void cancel();
	}

	/**
	 * This field is static, so the last listener set receives the clicks of any dialog shown
	 * afterwards; while it is null, a button only closes the dialog.
	 */
	private static OkCancelDialogListener mListener;

	public static void SetDialogListener(OkCancelDialogListener listener) {
		mListener = listener;
	}

	public Custom_OkCancle_Dialog(Context context, String msg) {
		// The two-argument form takes its ok and cancel labels from the string resources.
		this(context, msg, context.getString(R.string.ok), context.getString(R.string.txt_dialog_cancel));
	}

	public Custom_OkCancle_Dialog(Context context, String msg, String ok, String cancel) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.custom_dialog_two_buttons);
		((TextView) findViewById(R.id.txtDialogMessage)).setText(msg);
		// The left button is cancel and the right is ok, on the shared two-button layout.
		Button btnCancel = (Button) findViewById(R.id.btnDialogLeft);
		Button btnOk = (Button) findViewById(R.id.btnDialogRight);
		btnCancel.setText(cancel);
		btnOk.setText(ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null)
					mListener.ok();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null)
					mListener.cancel();
			}
		});
	}
}
