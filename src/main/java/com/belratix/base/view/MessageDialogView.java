package com.belratix.base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.ViewUtil;

/**
 * Dialog with a header image, a message and one button. The button closes the dialog and hands
 * its action, if any, to the MessageDialogDelegate kept in ConfigManager under "DialogManager".
 * Its content comes from a dictionary with the keys headerImage, text, buttonText, buttonImage
 * and action; image names may carry a file extension ("header_failure.png").
 */
public class MessageDialogView extends DialogView {

	/**
	 * Runs a dialog button's action, e.g. "goToLobby" or "goToUrl:<url>".
	 */
	public interface MessageDialogDelegate {
		public boolean handleAction(Context context, String action);
	}

	private ImageView headerImageView;
	protected TextView messageLabel;
	protected Button mainButton;
	protected String action;

	/**
	 * Inflates getLayout() into the dialog. The layouts of subclasses may lack the message views.
	 */
	public MessageDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);

		headerImageView = (ImageView) findViewById(R.id.header_image_view);
		messageLabel = (TextView) findViewById(R.id.message_label);
		mainButton = (Button) findViewById(R.id.main_button);
		if (mainButton != null) {
			ViewUtil.addTouchFeedback(mainButton);
			mainButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mainButtonClicked();
				}
			});
		}
	}

	public int getLayout() {
		return R.layout.message_dialog_view;
	}

	/**
	 * A header image that is not bundled leaves the header out; without buttonText the button
	 * keeps its own word.
	 */
	@Override
	public void init(StormHashMap dict) {
		int header = drawableForImageName(dict.getString("headerImage"));
		if (header != 0) {
			headerImageView.setImageResource(header);
		} else {
			headerImageView.setVisibility(GONE);
		}
		messageLabel.setText(dict.getString("text"));
		if (dict.getString("buttonText").length() > 0) {
			mainButton.setText(dict.getString("buttonText"));
		}
		int buttonImage = drawableForImageName(dict.getString("buttonImage"));
		if (buttonImage != 0) {
			mainButton.setBackgroundResource(buttonImage);
		}
		action = dict.getString("action");
	}

	/**
	 * The bundled drawable of the image name without its extension; 0 when there is none.
	 */
	protected static int drawableForImageName(String imageName) {
		if (imageName == null || imageName.length() == 0) {
			return 0;
		}
		int dot = imageName.lastIndexOf('.');
		return ResourceHelper.getDrawable(dot < 0 ? imageName : imageName.substring(0, dot));
	}

	public void show(DialogView.Delegate delegate) {
		setDelegate(delegate);
		show();
	}

	public void mainButtonClicked() {
		dismiss();
		if (action != null && action.length() > 0) {
			MessageDialogDelegate actionHandler =
					(MessageDialogDelegate) ConfigManager.instance().getValue(ConfigManager.C_DIALOG_MANAGER);
			actionHandler.handleAction(getContext(), action);
		}
	}

	public static MessageDialogView getView(Context context, StormHashMap dict) {
		MessageDialogView view = new MessageDialogView(context);
		view.init(dict);
		return view;
	}

	public static MessageDialogView getView(Context context, String headerImage, String text,
			String buttonText, String buttonImage, String action) {
		StormHashMap dict = new StormHashMap();
		dict.put("headerImage", headerImage);
		dict.put("text", text);
		dict.put("buttonText", buttonText);
		dict.put("buttonImage", buttonImage);
		dict.put("action", action);
		return getView(context, dict);
	}

	public static MessageDialogView getViewWithFailureMessage(Context context, String text) {
		return getViewWithFailureMessage(context, text, null);
	}

	public static MessageDialogView getViewWithFailureMessage(Context context, String text, String action) {
		return getView(context, "header_failure.png", text, null, null, action);
	}

	public static MessageDialogView getViewWithSuccessMessage(Context context, String text) {
		return getView(context, "header_success.png", text, null, null, null);
	}
}
