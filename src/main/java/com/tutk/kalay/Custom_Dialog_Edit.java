package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A question with a left and a right button, each reported to this dialog's own listener, which
 * closes the dialog itself. Without a listener a button just closes it.
 */
public class Custom_Dialog_Edit extends Dialog {

	public interface On_button_click_listener {
		void left_click();

		void right_click();
	}

	private On_button_click_listener mListener;

	/** cancelable: whether the back key may close the dialog without an answer. */
	public Custom_Dialog_Edit(Context context, String msg, String left, String right, boolean cancelable) {
		super(context, R.style.CustomDialog);
		setCancelable(cancelable);
		setContentView(R.layout.custom_dialog_two_buttons);
		((TextView) findViewById(R.id.txtDialogMessage)).setText(msg);
		Button btnLeft = (Button) findViewById(R.id.btnDialogLeft);
		Button btnRight = (Button) findViewById(R.id.btnDialogRight);
		btnLeft.setText(left);
		btnRight.setText(right);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.left_click();
				else
					dismiss();
			}
		});
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.right_click();
				else
					dismiss();
			}
		});
	}

	public void setOn_button_click_Listener(On_button_click_listener listener) {
		mListener = listener;
	}
}
