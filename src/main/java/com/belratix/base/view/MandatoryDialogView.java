package com.belratix.base.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.ConfigManager;
import com.belratix.base.MandatoryNotice;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.ViewUtil;

/**
 * Shows a notice the server makes mandatory (e.g. an app update). It blocks the screen, Back
 * included. A notice with a button closes when the button's action has been handed to the
 * DialogManager; one without a button stays.
 */
public class MandatoryDialogView extends DialogView {

	private TextView messageLabel;
	private Button mainButton;
	private String action;

	public MandatoryDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.mandatory_dialog_view, this, true);

		messageLabel = (TextView) findViewById(R.id.message_label);
		mainButton = (Button) findViewById(R.id.main_button);
		ViewUtil.addTouchFeedback(mainButton);
		mainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mainButtonClicked();
			}
		});
	}

	/**
	 * html, when given, is shown in place of text. Without an action the button opens url, if
	 * there is one.
	 */
	public void init(MandatoryNotice notice) {
		if (notice.html != null && notice.html.length() > 0) {
			messageLabel.setText(Html.fromHtml(notice.html));
		} else {
			messageLabel.setText(notice.text);
		}

		mainButton.setVisibility(notice.hasButton ? VISIBLE : GONE);
		if (notice.buttonText != null && notice.buttonText.length() > 0) {
			mainButton.setText(notice.buttonText);
		}
		if (notice.buttonImage != null && notice.buttonImage.length() > 0) {
			int dot = notice.buttonImage.lastIndexOf('.');
			int image = ResourceHelper.getDrawable(dot < 0 ? notice.buttonImage : notice.buttonImage.substring(0, dot));
			if (image != 0) {
				mainButton.setBackgroundResource(image);
			}
		}

		action = notice.action;
		if ((action == null || action.length() == 0) && notice.url != null && notice.url.length() > 0) {
			action = "goToUrl:" + notice.url;
		}
	}

	@Override
	public void show() {
		ViewUtil.showOverlay(this, true);
	}

	public void mainButtonClicked() {
		dismiss();
		if (action != null && action.length() > 0) {
			MessageDialogView.MessageDialogDelegate actionHandler =
					(MessageDialogView.MessageDialogDelegate) ConfigManager.instance().getValue(ConfigManager.C_DIALOG_MANAGER);
			actionHandler.handleAction(getContext(), action);
		}
	}
}
