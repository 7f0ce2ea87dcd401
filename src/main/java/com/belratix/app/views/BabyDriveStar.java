/*
 * Renders a Baby model as an animated billboard with an optional shadow. refresh loads the motion
 * file that matches the baby's animation state. The shadow is created only by the dance state or
 * by moveToBackground. A billboard's layer comes either from the selected island's "babyLayer"
 * value or from one below the avatar's maximum ground layer. updateLayers overrides this with a
 * fixed in-front layer while the baby is horizontally close to the avatar.
 */
package com.belratix.app.views;

import com.belratix.app.AppOffset;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Baby;
import com.belratix.app.model.WorldMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.motionLib.MotionBillboardPrimitive;

public class BabyDriveStar extends BubbleSelfRefreshDriveStar {

    private MotionBillboardPrimitive babyBillboard;
    public static final String babyAtlasName = "baby_texture_atlas";

    private BillboardPrimitive shadowBillboard;

    public BabyDriveStar(DriveModel model) {
        super(model);
        cacheTexture();
    }

    protected Baby baby() {
        // The cast throws ClassCastException if the model is not a Baby.
        return (Baby) this.model;
    }

    private void cacheTexture() {

        int texKey = TextureManager.instance.texKeyForTexFile("beeber_shadow.s8i");
        TextureManager.instance.textureForTexKey(texKey).shouldGC = false;

        texKey = TextureManager.instance.texKeyForTexFile(babyAtlasName + ".s8i");
        TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
    }

    @Override
    public void dealloc() {
        if (babyBillboard != null) {
            babyBillboard.dealloc();
            babyBillboard = null;
        }

        if (shadowBillboard != null) {
            shadowBillboard.dealloc();
            shadowBillboard = null;
        }

        super.dealloc();
    }

    protected void setBillboardLayer(BillboardPrimitive bb) {
        // Stays 0 if any link in the island chain is null, and any value of 0 or below falls back
        // to the avatar's maximum ground layer minus one.
        int babyLayer = 0;

        if (WorldMap.instance().selectedIsland != null && WorldMap.instance().selectedIsland.islandData != null) {
            if (WorldMap.instance().selectedIsland.islandData.iconView != null) {
                babyLayer = WorldMap.instance().selectedIsland.islandData.iconView.getInt("babyLayer");
            }
        }

        if (babyLayer > 0) {
            bb.setLayer(babyLayer);
        } else {
            bb.setLayer(GameActivity.instance().avatar.maxGroundLayer() - 1);
        }
    }

    public void moveToBackground() {
        // Both getters create their billboard if it is missing, so this can create the shadow.
        shadowBillboard().setSceneLayerName("dispenserbg");
        babyBillboard().setSceneLayerName("dispenserbg");
    }

    public void updateLayers() {
        float avatarX = GameActivity.instance().avatar.position.x;
        // The window is inclusive and not symmetric. With the avatar at x = 10, a baby from 7.75
        // to 11.5 uses the in-front layer.
        if (baby().position.x >= avatarX - 2.25 && baby().position.x <= avatarX + 1.5) {
            babyBillboard().setLayer(AppOffset.BABY_IN_FRONT_OF_AVATAR_LAYER);
            // The shadow's layer is changed only if the shadow already exists; this method never
            // creates it.
            if (shadowBillboard != null) {
                shadowBillboard.setLayer(AppOffset.BABY_IN_FRONT_OF_AVATAR_LAYER);
            }
        } else {
            setBillboardLayer(babyBillboard());
            if (shadowBillboard != null) {
                setBillboardLayer(shadowBillboard);
            }
        }
    }

    protected MotionBillboardPrimitive babyBillboard() {
        if (babyBillboard == null) {
            babyBillboard = new MotionBillboardPrimitive(this);
            babyBillboard.setWidth(3.0f);
            babyBillboard.setHeight(3.0f);
            setBillboardLayer(babyBillboard);
            // The baby's priority is 2 × (number + 1), and the shadow's is one less. Number 0
            // gives baby 2 and shadow 1; number 1 gives baby 4 and shadow 3.
            babyBillboard.priority = (baby().number +1)*2;

        }
        return babyBillboard;
    }


    protected BillboardPrimitive shadowBillboard() {
        if (shadowBillboard == null) {
            shadowBillboard = new BillboardPrimitive(this);
            shadowBillboard.setTextureFile("beeber_shadow.s8i");
            shadowBillboard.setOffset(0, 0, 1.3f);
            shadowBillboard.setWidth(0.8f);
            shadowBillboard.setHeight(0.5f);
            setBillboardLayer(shadowBillboard);
            shadowBillboard.priority = (baby().number +1)*2 - 1;

        }

        return shadowBillboard;
    }

    @Override
    public void refresh() {
        // States not listed leave the current motion in place, and only the dance state creates
        // the shadow.
        switch (baby().animationState) {
            case BabyAnimationStateFall:
                babyBillboard().loadMotionFile("baby_fall.json", babyAtlasName);
                break;
            case BabyAnimationStateDance:
                babyBillboard().loadMotionFile("baby_dance.json", babyAtlasName);
                shadowBillboard();
                break;
            case BabyAnimationStateWin:
                babyBillboard().loadMotionFile("baby_win.json", babyAtlasName);
                break;
            case BabyAnimationStateLose:
                babyBillboard().loadMotionFile("baby_lose.json", babyAtlasName);
                break;
            default:
                break;
        }
    }

    @Override
	public int billboardList(BillboardPrimitive[] billboards) {
        int count = super.billboardList(billboards);

        // The baby getter creates its billboard lazily, so listing always builds the baby. The
        // shadow is listed only once it has been created.
        if (babyBillboard() != null) {
            billboards[count++] = babyBillboard();
        }

        if (shadowBillboard != null) {
            billboards[count++] = shadowBillboard;
        }

        return count;
    }
}
