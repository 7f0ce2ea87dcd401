package com.belratix.app.contextmenuviews.radialcontextmenuview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.ContextMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The radial menu as the world map drives it through ContextMenu: the title and the item marks
 * show their text, and a menu shown again by name after a hide brings back its items.
 */
@RunWith(RobolectricTestRunner.class)
public class RadialContextMenuViewTest {

	private ContextMenu menu;

	@Before
	public void setUp() {
		Robolectric.buildActivity(S8ActivityBase.class).setup();
		// Set by the home screen; the pop-in animations read it.
		ConfigManager.instance().setValue("SCALING_FACTOR", 1.0f);
		menu = ContextMenu.menu();
		// Built again on this test's activity.
		menu.menuView = null;
	}

	private static StormHashMap item(String id) {
		StormHashMap item = new StormHashMap();
		item.put("id", id);
		item.put("title", id);
		item.put("position", "right");
		return item;
	}

	private static ArrayList<StormHashMap> items(String... ids) {
		ArrayList<StormHashMap> list = new ArrayList<StormHashMap>();
		for (String id : ids) {
			list.add(item(id));
		}
		return list;
	}

	private static String text(View view, int id) {
		TextView label = (TextView) view.findViewById(id);
		assertEquals(View.VISIBLE, label.getVisibility());
		return label.getText().toString();
	}

	@Test
	public void titleAndItemMarksShowTheirText() {
		menu.showMenuWithTarget("main-menu", null, null, items("1", "2"));
		RadialContextMenuView view = (RadialContextMenuView) menu.menuView();

		menu.setMenuTitle("Island 1");
		menu.setAttribute("level", "currentLevel", "2");
		menu.setAttribute("notifier", "3", "2");

		assertEquals("Island 1", text(view, R.id.menu_name_label));
		assertEquals(View.VISIBLE, view.findViewById(R.id.menu_name_view).getVisibility());
		View second = (View) view.getCurrentItemViews().get(1);
		assertEquals("currentLevel", text(second, R.id.level_label));
		assertEquals("3", text(second, R.id.notifier_button));
	}

	@Test
	public void menuShownByNameAfterHideHasItsItems() {
		// contextMenu.json defines only an empty main-menu, so a two-item menu is added.
		menu.menus.put("levels", items("1", "2"));
		menu.showMenuWithTarget("levels", null);
		menu.hideMenu();

		menu.showMenu("levels");

		RadialContextMenuView view = (RadialContextMenuView) menu.menuView();
		assertFalse(view.isHidden());
		assertEquals(2, view.getCurrentItemViews().size());
		assertEquals("2", ((RadialContextMenuItemView) view.getCurrentItemViews().get(1)).itemData.getString("id"));
	}
}
