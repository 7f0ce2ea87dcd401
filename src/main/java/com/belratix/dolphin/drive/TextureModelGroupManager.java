package com.belratix.dolphin.drive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Holds one TextureModelGroup per texture and draws them in layer order, lowest first.
 */
public class TextureModelGroupManager {
	private static TextureModelGroupManager instance;

	public static synchronized TextureModelGroupManager instance() {
		if (instance == null) {
			instance = new TextureModelGroupManager();
		}
		return instance;
	}

	/** Set when a group is added or changes layer; draw() then sorts again. */
	public boolean isSortDirty;

	private final HashMap<Integer, TextureModelGroup> groupForTexKey = new HashMap<Integer, TextureModelGroup>();
	private final ArrayList<TextureModelGroup> groups = new ArrayList<TextureModelGroup>();

	private static final Comparator<TextureModelGroup> layerComparator = new Comparator<TextureModelGroup>() {
		@Override
		public int compare(TextureModelGroup g1, TextureModelGroup g2) {
			return g1.layer < g2.layer ? -1 : (g1.layer == g2.layer ? 0 : 1);
		}
	};

	/**
	 * Returns the texture's group, making it on first use.
	 */
	public synchronized TextureModelGroup modelGroupForTexKey(int texKey) {
		TextureModelGroup group = groupForTexKey.get(texKey);
		if (group == null) {
			group = new TextureModelGroup();
			group.setTexKey(texKey);
			groupForTexKey.put(texKey, group);
			groups.add(group);
			isSortDirty = true;
		}
		return group;
	}

	public synchronized void draw() {
		if (isSortDirty) {
			Collections.sort(groups, layerComparator);
			isSortDirty = false;
		}
		for (TextureModelGroup group : groups) {
			group.draw();
		}
	}
}
