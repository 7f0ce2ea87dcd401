/*
 * Static description of one island: its links to parent and children, map position, star
 * threshold, levels and background layers. An iconView map holds the icon and path drawing
 * settings, and the accessor methods read typed values from it by fixed keys, so iconView must be
 * set before any accessor is called. existsOnClient reports whether the island's content is
 * bundled or already downloaded.
 */
package com.belratix.app.model;

import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;

import java.util.List;

public class IslandData extends ModelObject {
    public boolean comingSoon;
    public int islandNumber;
    /**
     * Number of the parent island, looked up through Island.islandKey in GameContext.islands.
     */
    public int parentId;
    public List<Integer> childIds;

    public String name;
    public String musicFileName;
    public StormHashMap iconView;
    public float positionX;
    public float positionY;
    /**
     * Compared with the player's star total in Island's two lock billboard checks.
     */
    public int starThreshold;
    public List<LevelDescriptor> levels;
    public int promoAppleAppId; // 0 if no promo
    public List<BackgroundLayer> levelBackgroundLayers;
    public List<BackgroundLayer> levelAvatarGroundLayers;

    public boolean isLastIsland;

    public boolean bundled;

    public String iconAnimationScheme() {
        return iconView.getString("animationScheme");
    }

    public List<?> iconAnimationFrames() {
        return iconView.getArray("frames");
    }

    public String cloudIdleAnimationScheme() {
        return iconView.getString("cloudIdleAnimationScheme");
    }

    public String cloudClearingAnimationScheme() {
        return iconView.getString("cloudClearingAnimationScheme");
    }

    public float iconAnimationFramerate() {
        return iconView.getFloat("framerate");
    }

    public float iconWidth() {
        return iconView.getFloat("width");
    }

    public float iconHeight() {
        return iconView.getFloat("height");
    }

    public float pathCurveFactor() {
        return iconView.getFloat("pathCurveFactor");
    }

    public float pathMargin() {
        return iconView.getFloat("pathMargin");
    }

    public float parentPathMargin() {
        return iconView.getFloat("parentPathMargin");
    }

    public int numPathPoints() {
        return iconView.getInt("numPathPoints");
    }

    public boolean existsOnClient() {
        String key = Island.islandKey(islandNumber);
        // A bundled island skips the download check; otherwise a package must be registered under
        // "island" plus the island number.
        return (this.bundled || DownloadManager.instance().hasPackage(key));
    }
}
