package com.belratix.base.view;

import android.content.Context;
import android.text.Html;

import com.belratix.app.R;
import com.belratix.base.MandatoryNotice;
import com.belratix.base.util.ViewUtil;

/**
 * Shows a notice the server makes mandatory (e.g. an app update), as a message dialog without a
 * header image. It blocks the screen, Back included. A notice with a button closes when the button's action has been handed to the
 * DialogManager; one without a button stays.
 */
public class MandatoryDialogView extends MessageDialogView {

	public MandatoryDialogView(Context context) {
		super(context);
	}

	@Override
	public int getLayout() {
		return R.layout.mandatory_dialog_view;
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
		int image = drawableForImageName(notice.buttonImage);
		if (image != 0) {
			mainButton.setBackgroundResource(image);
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
}
