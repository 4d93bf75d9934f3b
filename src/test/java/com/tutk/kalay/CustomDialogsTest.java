/*
 * Builds each custom dialog on a bare activity, shows it, reads its message and button texts by
 * view id, and clicks its buttons. Each listener call is added to a list, and the list's string
 * form is asserted. The password dialog is checked both through its statically registered listener
 * and through the activity it is shown on. The channel popup test checks that the given layout is
 * filled with channel views and that a pick reports a zero-based channel.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each dialog shows its message and its buttons report to the screen's listener. */
@RunWith(RobolectricTestRunner.class)
public class CustomDialogsTest {

	/** A screen that answers the password dialog, as NewMultiViewActivity does without registering. */
	public static class PasswordScreen extends Activity implements Custom_OkPW_Dialog.DialogListener {
		/**
		 * Kept apart from the test's own list, so the screen's listener can be told from the
		 * registered one.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public void clickyes(int tag) {
			calls.add("clickyes");
		}
	}

	/**
	 * JUnit makes a new instance for each test, so every test gets its own screen and call list.
	 */
	private final PasswordScreen activity = Robolectric.buildActivity(PasswordScreen.class).setup().get();
	private final List<String> calls = new ArrayList<String>();

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static void click(Dialog d, int id) {
		((Button) d.findViewById(id)).performClick();
	}

	@Test
	public void okDialogShowsMessageAndCloses() {
		Custom_Ok_Dialog d = new Custom_Ok_Dialog(activity, "Timeout", "Ok");
		d.show();
		assertEquals("Timeout", text(d, R.id.txtDialogMessage));
		assertEquals("Ok", text(d, R.id.btnSingle));
		click(d, R.id.btnSingle);
		assertFalse(d.isShowing());
	}

	@Test
	public void okPwDialogReportsToRegisteredListenerOrToItsScreen() {
		Custom_OkPW_Dialog.registDialogListener(new Custom_OkPW_Dialog.DialogListener() {
			@Override
			public void clickyes(int tag) {
				calls.add("registered");
			}
		});
		// AddDeviceActivity registers itself, then shows the dialog
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain activity does not implement the listener, so the click reaches the registered
		// one.
		Custom_OkPW_Dialog d = new Custom_OkPW_Dialog(other, "Duplicated", "Ok");
		d.show();
		assertEquals("Duplicated", text(d, R.id.txtDialogMessage));
		click(d, R.id.btnSingle);
		assertFalse(d.isShowing());
		assertEquals("[registered]", calls.toString());

		// The password screens implement the listener and show the dialog on themselves
		d = new Custom_OkPW_Dialog(activity, "Old password is wrong", "Ok");
		d.show();
		click(d, R.id.btnSingle);
		assertEquals("[clickyes]", activity.calls.toString());
		assertEquals("[registered]", calls.toString());
	}

	@Test
	public void okCancelDialogReportsOkAndCancel() {
		Custom_OkCancle_Dialog.SetDialogListener(new Custom_OkCancle_Dialog.OkCancelDialogListener() {
			@Override
			public void ok() {
				calls.add("ok");
			}

			@Override
			public void cancel() {
				calls.add("cancel");
			}
		});
		Custom_OkCancle_Dialog d = new Custom_OkCancle_Dialog(activity, "Remove this device?");
		d.show();
		assertEquals("Remove this device?", text(d, R.id.txtDialogMessage));
		// With only a message, the right button is labelled with R.string.ok.
		assertEquals(activity.getString(R.string.ok), text(d, R.id.btnDialogRight));
		click(d, R.id.btnDialogRight);
		assertFalse(d.isShowing());

		// The last label, No, is the left button's.
		d = new Custom_OkCancle_Dialog(activity, "Connect to a router?", "Yes", "No");
		d.show();
		assertEquals("No", text(d, R.id.btnDialogLeft));
		click(d, R.id.btnDialogLeft);
		assertFalse(d.isShowing());
		// The right button reported ok and the left reported cancel, and each click also closed
		// its dialog.
		assertEquals("[ok, cancel]", calls.toString());
	}

	@Test
	public void editDialogReportsLeftAndRight() {
		// Labels here run left then right: No, Yes.
		final Custom_Dialog_Edit d = new Custom_Dialog_Edit(activity, "Keep watching?", "No", "Yes", false);
		d.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
			@Override
			public void left_click() {
				calls.add("left");
			}

			@Override
			public void right_click() {
				calls.add("right");
				d.dismiss();
			}
		});
		d.show();
		assertEquals("Keep watching?", text(d, R.id.txtDialogMessage));
		assertEquals("No", text(d, R.id.btnDialogLeft));
		click(d, R.id.btnDialogLeft);
		assertTrue(d.isShowing()); // the listener closes it, as the screens do
		click(d, R.id.btnDialogRight);
		assertFalse(d.isShowing());
		assertEquals("[left, right]", calls.toString());
	}

	@Test
	public void channelPopupPickCallsChangeChannel() {
		LinearLayout layout = new LinearLayout(activity);
		// The popup fills the given layout with four views labelled from CH1 and marks the child
		// at index 1 selected.
		PopupWindow window = Custom_popupWindow.Menu_PopupWindow_newInstance(activity, layout,
				new Custom_popupWindow.On_PopupWindow_click_Listener() {
					@Override
					public void btn_change_ch(int channel) {
						calls.add("ch" + channel);
					}

					@Override
					public void btn_photo(int channel) {
					}

					@Override
					public void btn_add_monitor(HashMap<Integer, Boolean> map, int resolution) {
					}
				}, 2, 4, 1);
		window.showAsDropDown(activity.getWindow().getDecorView());
		assertEquals(4, layout.getChildCount());
		assertEquals("CH3", ((TextView) layout.getChildAt(2)).getText().toString());
		assertTrue(layout.getChildAt(1).isSelected());
		// Clicking the view labelled CH3 closes the popup and reports channel 2.
		layout.getChildAt(2).performClick();
		assertFalse(window.isShowing());
		assertEquals("[ch2]", calls.toString());
	}
}
