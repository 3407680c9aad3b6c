/*
 * Gives activities a popup MenuView that is built in onCreate with the subclass's column count.
 * The hardware MENU key toggles it, it is rebuilt before each show and anchored to the subclass's
 * root view, and it is dismissed on pause.
 */
package com.syvavex.base.menu;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.syvavex.base.BaseActivity;

public abstract class BaseMenuActivity extends BaseActivity implements OnMenuItemClickListener{
	protected MenuView menu;
	protected abstract View getLayoutRootElement();
	protected abstract int getMenuColumnsCount();

	@Override
	protected void onPause() {
		super.onPause();
		hideMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateMenu();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode != KeyEvent.KEYCODE_MENU)
			return super.onKeyDown(keyCode, event);
		
		// MENU is consumed by returning true even while no menu exists, so that key never reaches
		// the base class.
		if(menu != null){
			if(menu.isOpened())
				hideMenu();
			else
				showMenu();
		}
		return true;
	}
	
	protected void onCreateMenu(){
		menu = new MenuView(this, getMenuColumnsCount(), this);
	}
	
	protected void onUpdateMenu(){
		menu.rebuild();
	}
	
	protected void showMenu(){
		onUpdateMenu();
		if(menu != null)
			menu.show(getLayoutRootElement());
	}
	
	protected void hideMenu(){
		if(menu != null)
			menu.dismiss();		
	}
}
