/*
 * A RelativeLayout that inflates the quest-completed header layout into itself; QuestListAdapter
 * creates one as the header of its completed-quests section.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belratix.app.R;

public class QuestCompletedHeader extends RelativeLayout {

	public QuestCompletedHeader(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);

	}
	
	private int getLayout() {
		return R.layout.quest_completed_header;
	}

}
