/*
 * Creates and shows dialogs and routes their actions. Dialog view classes register under their
 * simple class name, and getView builds one by reflection from the map's dialogType through a
 * Context constructor. The showDialog overloads take a dialogMessageDictionary, either from the
 * app resources by key or from a passed map, and show it through MessageDialogView. handleAction
 * opens URLs itself, consumes buyCoins and hands other actions to the delegate.
 */
package com.belratix.casual.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DialogManager implements MessageDialogView.MessageDialogDelegate {

	private static DialogManager instance = null;

	public static interface Delegate {
		public boolean handleAction(String action);
	}

	protected Delegate delegate;

	private HashMap<String, Class<? extends DialogView>> registeredClasses;

	protected DialogManager() {
		this.registeredClasses = new HashMap<String, Class<? extends DialogView>>();
	}

	public void setDelegate(Delegate del) {
		this.delegate = del;
	}

	public static DialogManager instance() {
		if (DialogManager.instance == null) {
			DialogManager.instance = new DialogManager();
		}
		return DialogManager.instance;
	}

	/**
	 * The key is the text after the last dot, so a.b.FooDialog registers as FooDialog; a later
	 * class with the same simple name replaces it.
	 */
	public static void registerClass(Class<? extends DialogView> clazz) {
		String[] tokens = clazz.getName().split("\\.");
		Log.d("Storm8", "register dialog "
				+ tokens[tokens.length - 1]);
		instance().registeredClasses.put(tokens[tokens.length - 1], clazz);
	}

	public Class<? extends DialogView> getClassForKey(String key) {
		return this.registeredClasses.get(key);
	}

	/**
	 * Returns null when dialogType is unregistered or construction fails. The class needs a public
	 * constructor taking only a Context, and init(dict) runs before the view is returned.
	 */
	public DialogView getView(Context context, StormHashMap dict) {
		Class<? extends DialogView> clazz = this.getClassForKey(dict.getString("dialogType"));
		if (clazz != null) {
			try {
				Constructor<? extends DialogView> viewConstructor = clazz
						.getConstructor(new Class[] { Context.class });
				if (viewConstructor != null) {
					DialogView view = (DialogView) viewConstructor
							.newInstance(context);
					view.init(dict);
					return view;
				}
			} catch (Exception e) {
				Log.d("Storm8",
						"creating dialog \"" + dict.getString("dialogType")
								+ "\" error.");
			}
		}
		return null;
	}

	public boolean handleAction(Context context, String action) {
		// Everything after the 8-character "goToUrl:" prefix is opened in an ACTION_VIEW intent; a
		// failure to start the activity is logged and the action still counts as handled.
		if (action.startsWith("goToUrl")) {
			String url = action.substring("goToUrl:".length());
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
			} catch (Exception error) {
				Log.d("Storm8", "loading URL=" + url + " error", error);
			}

			return true;
		} else if (action.equals("buyCoins")) {
			return true;
		}

		if (this.delegate != null) {
			return this.delegate.handleAction(action);
		}

		Log.d("Storm8", "Unrecognized dialog action: " + action);

		return false;
	}

	/**
	 * Looks up appResources, then dialogKey, then dialogMessageDictionary, and returns false when
	 * any step is missing or the map is empty. Returns true once found, including for a
	 * RedeemDialogView, which is not shown; dialogInsufficientNeighbors is shown whatever its
	 * type.
	 */
	public boolean showDialog(Context context, String dialogKey) {
		if (dialogKey == null || dialogKey.length() == 0) {
			return false;
		}

		StormHashMap appResources = GameContext.instance().appResources;
		if (appResources == null) {
			return false;
		}

		StormHashMap dialogRes = appResources.getDictionary(dialogKey);
		if (dialogRes == null) {
			return false;
		}

		StormHashMap dict = dialogRes
				.getDictionary("dialogMessageDictionary");
		if (dict == null || dict.isEmpty()) {
			return false;
		}

		if (dialogKey.equals("dialogInsufficientNeighbors")) {
			MessageDialogView.getView(context, dict).show();
		} else if (!dict.getString("dialogType").equals("RedeemDialogView")) {
			// redeem dialogs are not shown here
			MessageDialogView.getView(context, dict).show();
		}
		return true;
	}

	public boolean showDialog(Context context, StormHashMap dict,
			DialogView.Delegate delegate) {
		if (dict == null) {
			return false;
		}

		// The passed map is the outer resource entry; its dialogMessageDictionary is what gets
		// shown, and an empty one is still shown here.
		dict = dict.getDictionary("dialogMessageDictionary");
		if (dict == null) {
			return false;
		}

		MessageDialogView.getView(context, dict).show(delegate);
		return true;
	}

	public boolean showDialog(Context context, StormHashMap dict) {
		return this.showDialog(context, dict, null);
	}

}
