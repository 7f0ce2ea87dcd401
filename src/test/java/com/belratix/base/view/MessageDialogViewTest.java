/*
 * The test builds dialogs through the failure and success factories and attaches them to a plain
 * activity's content. It then clicks main_button and checks two things: that the dialog has left
 * its parent, and what reached the handler. The handler is registered under C_DIALOG_MANAGER, so
 * it receives the button's action.
 */
package com.belratix.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The message dialog's button closes it and hands its action to the DialogManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDialogViewTest {

	/**
	 * Keeps only the last call's arguments and returns true. Both fields stay null until
	 * handleAction runs, and the no-action test relies on that.
	 */
	static class RecordingHandler implements MessageDialogView.MessageDialogDelegate {
		Context context;
		String action;

		public boolean handleAction(Context context, String action) {
			this.context = context;
			this.action = action;
			return true;
		}
	}

	private Activity activity;
	private RecordingHandler handler;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new RecordingHandler();
		// A new handler is made for every test, so nothing recorded in one test can leak into the
		// next.
		ConfigManager.instance().setValue(ConfigManager.C_DIALOG_MANAGER, handler);
	}

	/**
	 * The dialog has to be attached first, or a null parent after the click would prove nothing.
	 * The same dialog is returned so the call can be chained.
	 */
	private MessageDialogView pressButton(MessageDialogView dialog) {
		activity.addContentView(dialog, new ViewGroup.LayoutParams(-1, -1));
		dialog.findViewById(R.id.main_button).performClick();
		return dialog;
	}

	@Test
	public void buttonClosesTheDialogAndRunsItsAction() {
		// The failure factory takes the message text and the name of the action the button runs.
		MessageDialogView dialog = MessageDialogView.getViewWithFailureMessage(activity, "Quit?", "goToLobby");
		assertEquals("Quit?", ((TextView) dialog.findViewById(R.id.message_label)).getText().toString());

		pressButton(dialog);
		assertNull(dialog.getParent());
		assertEquals("goToLobby", handler.action);
		// The context handed to the handler is the activity that hosts the dialog.
		assertSame(activity, handler.context);
	}

	@Test
	public void buttonWithoutActionOnlyCloses() {
		// The success factory takes no action, so the handler is never called and action stays
		// null.
		MessageDialogView dialog = pressButton(MessageDialogView.getViewWithSuccessMessage(activity, "Done"));
		assertNull(dialog.getParent());
		assertNull(handler.action);
	}
}
