/*
 * Builds and drives a single context menu from the asset file contextMenu.json. The constructor
 * loads the menu definitions and a view class name, menuView() creates that view on first use, and
 * the showMenu methods copy each configured item, swap "<name>" placeholders for values from the
 * caller's params and hand the list to the view. Item lookups such as hideMenuItem or
 * enableMenuItem search only the menu most recently shown, so one of the show methods must run
 * before them. invokeWithTarget is a separate static helper that calls a named method by
 * reflection.
 */
package com.belratix.base.util;

import android.content.Context;
import android.view.View;

import com.belratix.base.ModelObjectManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.ImageUtil;
import com.belratix.casual.controllers.AppBase;
import com.belratix.dolphin.drive.TextureManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContextMenu {
	/**
	 * Shared instance handed out by menu(); dealloc does not reset it, so menu() keeps returning
	 * the same object afterwards.
	 */
	static ContextMenu instance = null;
	private boolean animatedTransition = false;
	public ContextMenuInterface menuView;
	/**
	 * Name of the menu last passed to showMenuWithTarget; menuItemForKey searches only this menu.
	 */
	public String currentMenu = null;
	public Class<View> viewClass;
	/**
	 * Values for placeholders during the current show; null when the caller passed no params.
	 */
	private StormHashMap currentParams = null;
	/**
	 * Written into each parsed item's "target" when that item has none of its own.
	 */
	private Object currentTarget;
	/**
	 * Maps a menu name to its array of item maps, taken from the "menus" dictionary of the JSON.
	 */
	public StormHashMap menus;
	public static final String DEFAULT_JSON_FILE = "contextMenu.json";
	
	
    public static ContextMenu menu() {
        if (instance == null) {
            instance = new ContextMenu();
        }
        
        return instance;
    }

    @SuppressWarnings("unchecked")
    public ContextMenu() {
        // Reads the whole asset line by line and joins the lines without separators; JSON treats
        // the dropped line breaks as whitespace between tokens. Any failure here, including a
        // missing file or an unknown class name, is only printed, which leaves viewClass and menus
        // null.
        try {
            InputStream istream = RootAppBase.instance().getAssets()
                    .open(DEFAULT_JSON_FILE);
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(istream), 8192);
            String str;
            while ((str = reader.readLine()) != null) {
                buffer.append(str);
            }
            reader.close();
            
            JSONObject data = new JSONObject(buffer.toString());
            ModelObjectManager mgr = new ModelObjectManager();
            StormHashMap obj = mgr.parseHashMap(data);
            
            // settings.viewClassName must name a class that implements ContextMenuInterface and
            // has a public constructor taking a Context; menuView() relies on both.
            this.viewClass = (Class<View>) Class.forName(obj.getDictionary("settings").getString("viewClassName"));
            this.menus = obj.getDictionary("menus");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ContextMenuInterface menuView() {
        if (this.menuView == null) {
            try {
                // The view is built with the activity that is current at the first request and is
                // reused afterwards even if the activity changes; if construction fails, the error
                // is printed and null is returned.
                Constructor<?> viewConstructor = this.viewClass.getConstructor(new Class<?>[] { Context.class });
                menuView = (ContextMenuInterface) viewConstructor.newInstance((AppBase.instance().currentActivity()));
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return menuView;
    }

	/**
	 * Looks up a public method by its exact parameter types and invokes it; every failure is
	 * printed rather than thrown.
	 */
	public static void invokeWithTarget(Object target, String action, Object[] params, Class[] classParams){		
		Method method = null;
		try {
			method = target.getClass().getMethod(action, classParams); 
			method.invoke(target, params);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e){
			// The called method itself threw. Available memory is divided by 1024*1024 and, when
			// the result is below 1.0 (for example 524288 gives 0.5), the image and texture caches
			// are drained and a GC is requested before the trace is printed.
			double memory = AppBase.getAvailableMemory()/(1024.0*1024.0);
			
			if(memory < 1.0) {
		        ImageUtil.drainImageCache();
		        TextureManager.instance.garbageCollect();
		        System.gc();
			}
			
			e.printStackTrace();
		}
	}
	public static void invokeWithTarget(Object target, String action, Object[] params) {
		// Derives the parameter types from the arguments' runtime classes, so every element must
		// be non-null. Integer maps to int.class so that methods declared with int match; any
		// other argument must match its declared type exactly, so an ArrayList argument does not
		// match a List parameter.
		Class[] classParams = new Class[params.length];
		for(int i=0; i<params.length; i++) {
			Class tempClass = params[i].getClass();
			if (tempClass.equals(Integer.class))
				classParams[i] = int.class;
			else
				classParams[i] = params[i].getClass();
		}
		invokeWithTarget(target, action, params, classParams);
	}
	
	/**
	 * True only when the whole string is one placeholder such as "<item-id>"; "x<id>" or "<a b>"
	 * stay literal.
	 */
	private boolean isTemplateVariable(String value) {
		return (value.matches("<([A-Za-z0-9-]+)>"));
	}
	
	private String templateVariableNameString(String templateVariable) {
		String newStr;
		newStr = templateVariable.replaceAll("<", "");
		newStr = newStr.replaceAll(">", "");
		
		return newStr;
	}
	
	/**
	 * Copies one item, resolving every attribute through attrValue; the source map in menus is not
	 * modified.
	 */
	private StormHashMap parsedMenuItem(StormHashMap menuItem) {	
		StormHashMap parsedMenuItem = new StormHashMap();
		
		for (String attr : menuItem.keySet()) {
	        Object value = menuItem.get(attr);
			parsedMenuItem.put(attr, this.attrValue(value, attr));
		}
		if(currentTarget != null && parsedMenuItem.get("target") == null){
			parsedMenuItem.put("target", currentTarget);
		}
		
		return parsedMenuItem;
	}
	
	/**
	 * List values are read element by element as Strings and each is resolved; a single value is
	 * resolved on its own. One-element results are unwrapped except under "params". Example: with
	 * params {"gid": 7}, "params":"<gid>" becomes [7] and "title":"<gid>" becomes 7.
	 */
	private Object attrValue(Object value, String attr) {
		ArrayList<Object> list = new ArrayList<Object>();
		
		if (value instanceof List) {
	        //handle array
	        ArrayList<String> temp = (ArrayList<String>) value;
	        
	        for (String item : temp) {
	        	list.add(attrValueItem(item, attr));
	        }    
	    }
	    else {
	    	list.add(attrValueItem(value, attr));
	    }
		
		if (list.size() == 1 && !attr.equals("params")) {
			return list.get(0);
		}
		else {
			return list;
		}
	}
	
	/**
	 * "id" values are never substituted, so menuItemForKey can still match on them. When a
	 * placeholder has no entry in currentParams, the placeholder text itself is kept.
	 */
	private Object attrValueItem(Object value, String attr) {
		Object newValue = value;
		
		if (attr.equals("id")) {
			return value;
		}
		
		if (value instanceof String) {
			String temp = (String) value;
			
			if (this.isTemplateVariable(temp)) {
				newValue = this.paramForTemplateVariable(temp);
			}
		}
		if (newValue !=null) {
			value =  newValue;
		}
		
		return value;
	}
	
	/**
	 * Strips the angle brackets and looks the bare name up in currentParams, so params must be
	 * non-null whenever an item contains a placeholder.
	 */
	private Object paramForTemplateVariable(String templateVariable) {
		Object param = this.currentParams.get(this.templateVariableNameString(templateVariable));
		StormUtil.S8Assert(param != null, "params is null");
		
		return param;
	}

	/**
	 * Returns the unparsed item from the current menu whose "id" equals key, or null when none
	 * does.
	 */
	public StormHashMap menuItemForKey(String key) {
		for (Object obj : this.menus.getArray(this.currentMenu)) {
            StormHashMap menuItem = (StormHashMap) obj;
            if (menuItem.getString("id").equals(key)) {
                return menuItem;
            }
		}
		return null;
	}
	
	public void resetMenuItems() {
	}
	
	/**
	 * Only this variant calls show() on the view; the other show methods fill the view without
	 * showing it.
	 */
	public void showMenu(String menuName) {
		this.showMenuWithTarget(menuName, null);
		this.menuView().show();
	}
	
	public void showMenuWithParams(String menuName, StormHashMap params) {
		this.showMenuWithTarget(menuName, null, params);
	}
	
	public void showMenuWithTarget(String menuName, Object target) {
		this.showMenuWithTarget(menuName, target, null);
	}

	public void showMenuWithTarget(String menuName, Object target, StormHashMap params) {
		this.showMenuWithTarget(menuName, target, params, null);
	}

	public void showMenuWithTarget(String menuName, Object target, StormHashMap params, ArrayList<StormHashMap> menuItems) {
		this.showMenuWithTarget(menuName, target, params, menuItems, null);
	}
	
	/**
	 * Records the name, params and target first, because parsedMenuItem and later item lookups
	 * read them. Each configured item is then parsed for display, while the unparsed item goes to
	 * enableMenuItem.
	 */
	private void showMenuWithTarget(String menuName, Object target, StormHashMap params, ArrayList<StormHashMap> menuItems, Object indexSet) {
		this.resetMenuItems();
		
		StormUtil.S8Assert(this.menus.get(menuName) != null, "Error: ContextMenu received an invalid menuName for 'showMenu:' method.");
		this.currentMenu = menuName;
		this.currentParams = params;
		this.currentTarget = target;
		
		ArrayList menu = this.menus.getArray(menuName);
		ArrayList<StormHashMap> newMenuItemsForDelegate = new ArrayList<StormHashMap>();
		
		if(menu !=null) {
			for (Object object : menu) {
				StormHashMap menuItem = (StormHashMap) object;
				newMenuItemsForDelegate.add(this.parsedMenuItem(menuItem));
				
				this.menuView().enableMenuItem(menuItem);
			}
			
			// Extra caller-supplied items are parsed the same way and inserted before the
			// configured ones, keeping their own order.
			if (menuItems != null && menuItems.size() > 0) {
				ArrayList<StormHashMap> parsedMenuItems = new ArrayList<StormHashMap>();
				for (StormHashMap menuItem : menuItems) {
					parsedMenuItems.add(this.parsedMenuItem(menuItem));
				}
				
				int [] indexes;
				if (indexSet == null) {
					indexes = new int[menuItems.size()];
				}
				
				newMenuItemsForDelegate.addAll(0, parsedMenuItems);
			}

			this.menuView().displayMenuItems(newMenuItemsForDelegate);
		}
	}
	
	public void setMenuTitle(String title) {
		this.menuView().setMenuTitle(title);
	}

	public void hideMenu() {
		this.menuView().hide();
	}
	
	/**
	 * Unlike the other item methods, this passes the lookup result to the view even when it is
	 * null.
	 */
	public void hideMenuItem(String itemKey) {
		StormHashMap menuItem = this.menuItemForKey(itemKey);

		this.menuView().hideMenuItem(menuItem);
	}
	
	public void showMenuItem(String itemKey) {
		StormHashMap menuItem =	this.menuItemForKey(itemKey);
		
		if (menuItem != null) {
			this.menuView().showMenuItem(menuItem);
		}
	}
	
	public void disableMenuItem(String itemKey){
		StormHashMap menuItem = this.menuItemForKey(itemKey);
			
		if(menuItem != null) {
			this.menuView().disableMenuItem(menuItem);
		}
	}
	
	public void enableMenuItem(String itemKey) {
		StormHashMap menuItem = this.menuItemForKey(itemKey);
		
		if (menuItem != null) {
			this.menuView().enableMenuItem(menuItem);
		}
	}
	
	public void setAttribute(String attr, Object value, String key) {
		this.menuView().setAttribute(attr, value, key);
	}
	
	public Object objectForAttribute(String attr, String key) {
		return this.menuView().attribute(attr, key);
	}
	
	/**
	 * Drops the view and all menu data; menus becomes null, so a later show call on this same
	 * object cannot find its menus.
	 */
	public void dealloc() {
		this.menuView = null;
		this.currentMenu = null;
		
		this.menus.clear();
		this.menus = null;
		
		if (this.currentParams != null) {
			this.currentParams.clear();
		}
		this.currentParams = null;
		
		this.currentTarget = null;
	}
}
