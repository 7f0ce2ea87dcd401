/*
 * Combines one island's static IslandData with the player's progress to decide whether the island
 * is unlocked and which lock billboard its view shows. The constructor takes a snapshot of three
 * things: the star total, whether this island comes right after the furthest one reached, and
 * whether the parent island is finished. The check methods combine that snapshot with live
 * progress each time the island is shown. The class also watches for package downloads when its
 * data is not yet on the client, and it drives the view's fade animations for the map's detail
 * mode.
 */
package com.belratix.app.model;

import com.belratix.app.AppOffset;
import com.belratix.app.views.IslandDriveStar;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

public class Island extends BubbleDriveModel implements DownloadManager.PackageDelegate {
    /**
     * Star total read once at construction; both lock checks compare this snapshot with
     * starThreshold.
     */
    public Integer totalStars;

    /**
     * Reused by position(), so every call returns the same Vertex with fresh values.
     */
    final Vertex cachedPosition = Vertex.make();
    public IslandData islandData;

    public int islandNumber;

    private boolean shouldShowLock;
    private boolean shouldShowLockThreshold;
    private boolean isUnlocked;
    private boolean isNextUnlockedIsland;
    private boolean parentFinished;

    public Island(IslandData _islandData) {
        islandData = _islandData;
        islandNumber = islandData.islandNumber;

        if (!islandData.existsOnClient()) {
            // Only islands missing on the client listen for downloads; packageComplete then
            // filters by this island's key.
            DownloadManager.instance().packageDelegates.add(this);
        }

        // True only for the island right after the furthest one reached, such as island 5 when the
        // furthest is 4.
        isNextUnlockedIsland = (islandNumber == GameContext.instance().userInfo.userData.furthestIslandNumber() + 1);
        IslandData parentIslandData = (IslandData)GameContext.instance().islands.get(Island.islandKey(islandData.parentId));
        IslandProgress parentIslandProgress = (IslandProgress)GameContext.instance().userInfo.userData.islandProgress.get(Island.islandKey(islandData.parentId));

        // Both values default to -1, so a parent with no progress and no data counts as finished.
        // The total is the level count minus one, so a parent with 10 levels is finished when
        // maxLevelCompleted is 9.
        int parentCompletedLevels = parentIslandProgress == null ? -1 : parentIslandProgress.maxLevelCompleted;
        int parentTotalLevels = (parentIslandData == null || parentIslandData.levels == null) ? -1: parentIslandData.levels.size() - 1;
        this.parentFinished = (parentCompletedLevels == parentTotalLevels);
        this.totalStars = GameContext.instance().userInfo.userData.userStars();

        loadFriendImages();
    }

    protected void loadFriendImages() {
        // See if we should load friend's images as well.
        int furthestIsland = GameContext.instance().userInfo.userData.furthestIslandNumber();
        String facebookId = GameContext.instance().userInfo.facebookId;
        int imageCount = 0;

        if (islandNumber == furthestIsland && facebookId != null) {
            int nextImageCount = imageCount + 1;
        }
    }

    public Vertex position() {
        // The map's y goes into the z component, which places islands on the x-z plane at height
        // zero.
        cachedPosition.set(islandData.positionX, 0, islandData.positionY);
        return cachedPosition;
    }

    @Override
    public DriveStar driveStarInstanceForThisModel() {
        IslandDriveStar driveStar = new IslandDriveStar(this, AppOffset.ISLAND_REFRESH_FREQUENCY);
        return driveStar;
    }

    public IslandProgress islandProgress() {
        StormHashMap progress = GameContext.instance().userInfo.userData.islandProgress;
        // Null when the user has no progress map or no entry for this island.
        return (IslandProgress)(progress != null ? progress.get(Island.islandKey(islandNumber)) : null);
    }

    public List<LevelDescriptor> levels() {
        return islandData.levels;
    }

    /**
     * Gives keys such as "island3", used for GameContext.islands, for user progress and as the
     * download package id.
     */
    public static String islandKey(int number) {
        return "island" + number;
    }

    public static String levelKey(int number) {
        return "level" + number;
    }

    protected boolean promoUnlocked() {
        IslandProgress progress = islandProgress();
        // A non-promo island always counts as promo-unlocked; a promo island needs its stored
        // flag.
        return (!isPromo() || (progress != null && progress.isPromoUnlocked));
    }

    protected void setPromoUnlocked(boolean promoUnlocked) {
        IslandProgress progress = islandProgress();

        if (isPromo() && (progress != null)) {
            progress.isPromoUnlocked = promoUnlocked;
            // Stores the same progress object again under this island's key.
            GameContext.instance().userInfo.userData.islandProgress.put(islandKey(islandNumber), progress);
        }
    }

    public Boolean unlocked() {
        return isUnlocked;
    }

    public void checkIfUnlocked() {
        IslandProgress progress = islandProgress();
        // A coming-soon island stays locked even when its progress says unlocked.
        isUnlocked = (progress != null && progress.isUnlocked && !islandData.comingSoon);
    }

    public void checkShowLockBillboard() {
        // For the next island, the full lock shows when the star threshold is met or the parent is
        // unfinished; for example, 40 stars against a threshold of 30 shows it.
        shouldShowLock =  (!unlocked() && ((this.totalStars>=islandData.starThreshold) || !parentFinished) && isNextUnlockedIsland);
    }

    public boolean showLockBillboard() {
        return shouldShowLock;
    }

    public void checkShowLockThresholdBillboard() {
        // Covers the remaining case, where the parent is finished but the stars are below the
        // threshold. Both flags it uses were fixed at construction.
        shouldShowLockThreshold =  (!unlocked() && (this.totalStars<islandData.starThreshold) && isNextUnlockedIsland && parentFinished);
    }

    public boolean showLockThresholdBillboard() {
        checkShowLockThresholdBillboard(); // makes sure threshold is dynamically updated
        return shouldShowLockThreshold;
    }

    @Override
    public void packageComplete(String packageIdentifier) {
        // Reacts only to the package named by this island's key.
        if (packageIdentifier.equals(Island.islandKey(this.islandNumber))) {
            islandDriveStar().recreateIconBillboardForDownload();
        }
    }

    protected IslandDriveStar islandDriveStar() {
        return (IslandDriveStar)associatedView();
    }

    public void enterDetailModeForIsland(Island excludedIsland) {
        // Detail mode fades out every island icon except the chosen one, and fades out all paths
        // and star counts.
        if (this != excludedIsland) {
            islandDriveStar().animateToIconAlphaValue(0.0f);
        }
        else {
            islandDriveStar().animateToIconAlphaValue(1.0f);
        }

        islandDriveStar().animateToPathAlphaValue(0.0f);
        islandDriveStar().animateToStarCountAlphaValue(0.0f);
    }

    public void exitDetailMode() {
        islandDriveStar().animateToIconAlphaValue(1.0f);
        islandDriveStar().animateToPathAlphaValue(1.0f);
        islandDriveStar().animateToStarCountAlphaValue(1.0f);
    }

    public void unlockingIsland() {
        islandDriveStar().clearCloud();
    }

    public boolean isPromo() {
        // A positive app id marks a promo island; 0 means none.
        return (islandData.promoAppleAppId > 0);
    }

    public IslandData parentIslandData() {
        return (IslandData)GameContext.instance().islands.get(Island.islandKey(islandData.parentId));
    }

    @Override
    public void setHidden(boolean shouldBeHidden) {
        super.setHidden(shouldBeHidden);
        // Lock state is recomputed every time the island is shown, so it follows progress that
        // changed while it was hidden.
        if (!shouldBeHidden) {
            checkIfUnlocked();
            checkShowLockBillboard();
            checkShowLockThresholdBillboard();
        }
    }
}
