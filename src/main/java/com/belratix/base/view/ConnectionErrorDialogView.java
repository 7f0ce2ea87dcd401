package com.belratix.base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.util.ViewUtil;
import com.belratix.casual.controllers.GameControllerBase;

/**
 * Shown when a server call fails. It blocks the screen, Back included, until the player retries;
 * a retry logs in again behind the processing spinner.
 */
public class ConnectionErrorDialogView extends DialogView {

	private TextView messageLabel;
	private Button retryButton;

	public ConnectionErrorDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.connection_error_dialog_view, this, true);

		messageLabel = (TextView) findViewById(R.id.message_label);
		retryButton = (Button) findViewById(R.id.retry_button);
		ViewUtil.addTouchFeedback(retryButton);
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				retryPressed();
			}
		});
	}

	/**
	 * text tells what failed, e.g. "Request Error 500"; it may be empty.
	 */
	public static ConnectionErrorDialogView getView(Context context, String text) {
		ConnectionErrorDialogView view = new ConnectionErrorDialogView(context);
		view.messageLabel.setText(text);
		return view;
	}

	@Override
	public void show() {
		((GameControllerBase) ConfigManager.instance().getValue(ConfigManager.C_GAME_CONTROLLER)).connectionErrorWillShow();
		ViewUtil.showOverlay(this, true);
	}

	public void retryPressed() {
		dismiss();
		ViewUtil.setProcessing(true);
		RootAppBase.instance().login();
	}
}
