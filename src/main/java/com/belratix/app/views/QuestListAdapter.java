/*
 * Feeds a quest list dialog into a sectioned table: section 0 holds the dialog's displayed quests
 * and section 1 its completed quests. Counts and rows are read from the dialog on every call.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.view.TableViewAdapter;
import com.belratix.casual.models.Quest;
import com.belratix.dolphin.drive.ScreenMetrics;

public class QuestListAdapter extends TableViewAdapter {

    private Context context;
    private QuestListDialogView dialog;
    
    public QuestListAdapter(Context context, QuestListDialogView dialog) {
        this.context = context;
        this.dialog = dialog;
    }

	@Override
	protected int getSections() {
		
		// The completed section exists only while it has at least one quest, so a list with none
		// has a single section.
		return dialog.getDisplayedCompletedQuestsCount() > 0 ? 2 : 1;
	}

	@Override
	protected int getRows(int section) {
		int rows = 0;
		switch (section) {
        case 0:
        	rows = dialog.getDisplayedQuestsCount();
        	break;
        case 1:
        	rows = dialog.getDisplayedCompletedQuestsCount();
        	break;
        }

		return rows;
	}
	
	@Override
	protected View getHeader(int section, View convertView,
			ViewGroup parent) {
		
		View view = null;
		
		switch (section) {
		// Section 1 builds a new header every call instead of reusing convertView; other sections
		// get an empty View.
		case 1:
			view = new QuestCompletedHeader(context);
			ScreenMetrics.adjustViewGroup(view);
			break;
		default:
			if (convertView == null) {
		        view = new View(context);
		    }
	        else {
	        	view = convertView;
	        }
			break;
		}
		
		return view;
	}

	@Override
	protected View getView(int section, int row, View convertView,
			ViewGroup parent) {
		
		Quest quest = null;
		
		switch (section) {
        case 0:
        	quest = dialog.currentlyDisplayedQuests.get(row);
        	break;
        case 1:
        	quest = dialog.currentlyDisplayedCompletedQuests.get(row);
        	break;
        }
		
		QuestListRowView rowView = null;
		
		// Only a QuestListRowView is reused, and it is rebound to this dialog and quest; any other
		// recycled view is replaced by a new row.
		if (convertView != null && convertView instanceof QuestListRowView) {
	        rowView = (QuestListRowView) convertView;
	        rowView.setDialog(dialog);
	        rowView.setQuest(quest);
	    }
		else {
			rowView = QuestListRowView.createRow(context, quest, dialog);
		}
		
	    return rowView;
	}

}
