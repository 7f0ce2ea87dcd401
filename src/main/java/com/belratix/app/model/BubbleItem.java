/*
 * Describes a bonus item with its costs and bonus kind. It can collect every item of one bonus
 * kind from the shared game item map.
 */
package com.belratix.app.model;

import com.belratix.base.StormHashMap;
import com.belratix.casual.models.ItemBase;

import java.util.ArrayList;
import java.util.List;

public class BubbleItem extends ItemBase
{
    public String    icon;
    public String    description;
    public int       cost;
    public BonusType bonusType;
    public float     bonusAmount;
    public boolean   inGame;

    public int       favorCost;

    public boolean   autoApply;

    public static List<BubbleItem> loadItemsWithType(BonusType type)
    {
        // Builds a new list on each call, and every value in the items map is cast to BubbleItem.
        // The result follows the map's key order and is empty when nothing matches.
        List<BubbleItem> result = new ArrayList<BubbleItem>();

        StormHashMap items = GameContext.instance().items;
        for (String key : items.keySet()) {
            BubbleItem item = (BubbleItem) items.get(key);
            if (item.bonusType == type) {
                result.add(item);
            }
        }
        return result;
    }

    public boolean canPurchaseMultiple()
    {
        // Only these three bonus kinds are limited to a single purchase. Every other kind,
        // including BonusTypeNone, returns true.
        if ((this.bonusType == BonusType.BonusTypeAntiVenom) || (this.bonusType == BonusType.BonusTypeExtendedGuideline)
                || (this.bonusType == BonusType.BonusTypeExtraScoreMultiplier)) {
            return false;
        }
        return true;
    }

    public static enum BonusType
    {
        BonusTypeNone, BonusTypeExtraBubbles, BonusTypeExtendedGuideline, BonusTypeExtraScoreMultiplier, BonusTypeRainbow, BonusTypeBomb, BonusTypeEnergyPack, BonusTypeAntiVenom, BonusTypeExtraBubblesEndOfGame, BonusTypeGuardianHalo, BonusTypeInvincibleBaby, BonusTypeBlowerBlocker, BonusTypeFlamethrower, BonusTypePaintSplash, BonusTypeRewind, BonusTypeFireBomb
    }
}
