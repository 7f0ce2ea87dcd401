/*
 * Activity base that swallows the menu key and passes every other key to the superclass's key
 * handling.
 */
package com.belratix.casual.activity;

import android.view.KeyEvent;

import com.belratix.base.activity.S8ActivityBase;

public class S8Activity extends S8ActivityBase {
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		
		if ( keyCode == KeyEvent.KEYCODE_MENU ) {      
			// swallow the menu key
			return true;
		}  
		else {
			return super.onKeyDown(keyCode, msg);
		}	   
	}

}
