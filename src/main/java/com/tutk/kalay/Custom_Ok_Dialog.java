package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message with one button (id btnSingle) that closes it. Callers may set their own listener on
 * btnSingle after show().
 */
public class Custom_Ok_Dialog extends Dialog {

	public Custom_Ok_Dialog(Context context, String msg, String button) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.custom_dialog_ok);
		((TextView) findViewById(R.id.txtDialogMessage)).setText(msg);
		Button btnSingle = (Button) findViewById(R.id.btnSingle);
		btnSingle.setText(button);
		btnSingle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
