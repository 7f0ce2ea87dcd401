/*
 * Builds a pop-up for a quest whose labels, icon and action come from the quest's task at index 1.
 * The static factory constructs the view, inflates the layout and wires both buttons, then fills
 * the labels, icon and action fields from the quest. The fields appHandler, engagementUrl and
 * questAction carry state from setup to the click handler. Pressing the action button either fires
 * a background GET to the engagement URL and launches an app by its handler, or hands the action
 * string to DialogManager, and then the dialog dismisses itself.
 */
package com.belratix.casual.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.RootAppBase;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.casual.models.Quest;
import com.belratix.casual.models.QuestTask;
import com.belratix.casual.util.DialogManager;
import com.belratix.casual.util.ImageUtilExtensions;
import com.belratix.dolphin.drive.ScreenMetrics;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class QuestXpromoDialogView extends DialogView {

	private Button dismissButton;
	private TextView questDialogLabel;
	private TextView taskDialogLabel;
	private S8ImageView hostImageView;
	private S8ImageView xpromoAppIconImageView;
	private Button questActionButton;
	
	private String appHandler;
	private String engagementUrl;
	private String questAction;
	
	/**
	 * Private so that callers go through dialog(), which runs initialize and setupWithQuest in the
	 * order they need.
	 */
	private QuestXpromoDialogView(Context context) {
		super(context);
	}

	/**
	 * Inflates with attachToRoot set to true, so findViewById below finds the children inside this
	 * view. This must run before setupWithQuest, which writes into the labels and images found
	 * here.
	 */
	protected void initialize(Context context) {
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		factory.inflate(getLayout(), this, true);
		
		dismissButton = (Button)findViewById(R.id.dismiss_button);
		ViewUtil.addTouchFeedback(dismissButton);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		questDialogLabel = (TextView)findViewById(R.id.quest_dialog_label);
		taskDialogLabel = (TextView)findViewById(R.id.task_dialog_label);
		hostImageView = (S8ImageView)findViewById(R.id.host_image_view);
		xpromoAppIconImageView = (S8ImageView)findViewById(R.id.xpromo_app_icon_image_view);
		
		questActionButton = (Button)findViewById(R.id.quest_action_button);
		ViewUtil.addTouchFeedback(questActionButton);
		questActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accepted(v);
			}
		});
		
		// Runs last so that every inflated child already exists when the group is adjusted.
		ScreenMetrics.adjustViewGroup(this);
	}
	
	public int getLayout() {
		return R.layout.quest_xpromo_dialog_view;
	}
	
	public static QuestXpromoDialogView dialog(Context context, Quest quest) {
		QuestXpromoDialogView view = new QuestXpromoDialogView(context);
		view.initialize(context);
		view.setupWithQuest(quest);
		return view;
	}
	
	/**
	 * Text that is null falls back to an empty string, so a label never keeps the layout's
	 * placeholder text.
	 */
	protected void setupWithQuest(Quest quest) {
        QuestTask questTask = quest.taskAtIndex(1);
        
        String dialogText = quest.introView.getString("text");
        String taskDialogText = questTask.text;
        
        questDialogLabel.setText((dialogText != null) ? dialogText : "");
        taskDialogLabel.setText((taskDialogText != null) ? taskDialogText : "");
        
        xpromoAppIconImageView.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(quest.icon));
        
        appHandler = questTask.appHandler;
        engagementUrl = questTask.engagementUrl;
        questAction = questTask.action;
        // The button label is chosen like this. If there is non-empty button text and a handler,
        // the label is "PLAY". If there is button text but only an action, the text is
        // upper-cased, so "join" becomes "JOIN". If there is no button text but the action is
        // non-empty, the label is "GO". In any other case the layout's own text stays.
        if (questTask.actionButtonText != null && questTask.actionButtonText.length() > 0) {
            if (appHandler != null) {
            	questActionButton.setText("PLAY");
            } else if (questAction != null) {
            	questActionButton.setText(questTask.actionButtonText.toUpperCase());
            }
        } else if (questAction != null && questAction.length() > 0) {
        	questActionButton.setText("GO");
        }
	}

	/**
	 * The handler branch wins whenever appHandler is non-null, even if questAction is also set.
	 */
	public void accepted(Object sender) {
        if (appHandler != null) {
            if (engagementUrl != null && engagementUrl.length() > 0) {
            	// A new client is made on each press and shut down in finally, so its connections
            	// are released even when the request throws. The response and any error are both
            	// ignored.
            	final HttpClient httpClient = new DefaultHttpClient();
            	final HttpUriRequest request = new HttpGet(engagementUrl);
            	
            	// do it in the background
            	new Thread() {
            		public void run() {
            			try {
            				httpClient.execute(request);
            			} catch (Exception e){
            				// ignored
            			} finally {
            				httpClient.getConnectionManager().shutdown();
            			}
            		}
            	}.start();
            }
            
            // Runs at once without waiting for the engagement request, which may still be in
            // flight.
            RootAppBase.instance().startGameApp(appHandler);
        } else {
            DialogManager.instance().handleAction(getContext(), questAction);
        }
        
        // Reached on both branches, so the dialog closes whatever action was taken.
        dismiss();		
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	
}
