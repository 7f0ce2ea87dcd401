/*
 * Picks and plays a large on-screen message when the score calculator posts its initial
 * calculation. The handler tries the chain count first, then the number of bubbles popped, then
 * the number dropped, each against thresholds in the shared AppConstants. showText then finds a
 * motion file for the chosen message's ordinal and plays it on the associated HugeTextDriveStar.
 * Listening starts only once registerForNotifications is called, and dealloc removes the observer.
 */
package com.belratix.app.model;

import com.belratix.app.views.HugeTextDriveStar;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.dolphin.drive.DriveStar;

public class HugeTextDriveModel extends BubbleDriveModel {
    /**
     * Ordinals matter. hugeTextChainMapping stores them as ints, and hugeTextJsonMapping is keyed
     * by them as strings, so reordering or inserting constants changes which message and file get
     * picked.
     */
    public enum MessageType {
        MessageTypeNone,
        MessageTypeLevelStart,
        MessageTypeLowShots,
        MessageTypeChain1, 
        MessageTypeChain2,
        MessageTypeChain3,
        MessageTypeChain4,
        MessageTypeChain5,
        MessageTypeChain6,
        MessageTypeChain7,
        MessageTypeChain8,
        MessageTypeChain9,
        MessageTypeChainMax,
        MessageTypePopBig,
        MessageTypePopHuge,
        MessageTypeDropBig,
        MessageTypeDropHuge,
        MessageTypeLevelEnd,
        MessageTypeApplyRewind,
        MessageTypeDoomLoss
    };

    
    public MessageType messageType;
    public boolean isShowing;

    @Override
    public DriveStar driveStarInstanceForThisModel() {
        return new HugeTextDriveStar(this);
    }

    public void registerForNotifications() {
        NSNotificationCenter.defaultCenter().addObserver(this, "handleBubbleScoreCalculatorUpdated", "didReceiveBubbleScoreCalculatorInitialCalculationNotification");
    }

    public void handleBubbleScoreCalculatorUpdated(NSNotificationCenter.NSNotification notification) {
        BubbleScoreCalculator bubbleScoreCalculator = (BubbleScoreCalculator)notification.object;

        MessageType messageType = MessageType.MessageTypeNone;

        // first check the chain count to get the message
        AppConstants appConstants = GameContext.instance().appConstants;
        // Caps the chain so the mapping only needs keys up to maxHugeTextChainCount; for example,
        // a chain of 14 with a max of 10 looks up "10".
        int chainCount = Math.min(bubbleScoreCalculator.chainCount, appConstants.maxHugeTextChainCount);

        // The mapped int is used directly as an enum ordinal. A stored 0 selects MessageTypeNone,
        // which lets the pop and drop checks run.
        messageType = MessageType.values()[appConstants.hugeTextChainMapping.getInt(String.valueOf(chainCount))];

        // Pops are checked only when no chain message was chosen. The huge threshold is tested
        // first, so the larger message wins.
        if (messageType == MessageType.MessageTypeNone) {
            // check the "huge pop"
            if (bubbleScoreCalculator.lastNumBubblesRemoved >= appConstants.minHugeTextHugePopCount ) {
                messageType = MessageType.MessageTypePopHuge;
            }
            else if (bubbleScoreCalculator.lastNumBubblesRemoved >= appConstants.minHugeTextBigPopCount ) {
                messageType = MessageType.MessageTypePopBig;
            }
        }

        // Drops count only when neither the chain nor the pop produced a message.
        if (messageType == MessageType.MessageTypeNone) {
            // check the "huge drop"
            if (bubbleScoreCalculator.lastNumBubblesDropped >= appConstants.minHugeTextHugeDropCount ) {
                messageType = MessageType.MessageTypeDropHuge;
            }
            else if (bubbleScoreCalculator.lastNumBubblesDropped >= appConstants.minHugeTextBigDropCount ) {
                messageType = MessageType.MessageTypeDropBig;
            }
        }

        if (messageType != MessageType.MessageTypeNone ) {
            showText(messageType);
        }
    }

    @Override
    public void dealloc() {
        NSNotificationCenter.defaultCenter().removeObserver(this);

        super.dealloc();
    }

    public void showText(MessageType messageType) {
        this.messageType = messageType;
        
        HugeTextDriveStar hugeTextDriveStar = (HugeTextDriveStar)this.associatedView();

        // check if we have the matching json setting
        AppConstants appConstants = GameContext.instance().appConstants;
        // The key is the ordinal as a string; for example, MessageTypePopHuge is "14". A null or
        // empty file name plays nothing, although messageType has already been updated.
        String jsonFileName = appConstants.hugeTextJsonMapping.getString(String.valueOf(messageType.ordinal()));
        if (jsonFileName != null && jsonFileName.length() != 0 ) {
            hugeTextDriveStar.playMotionFile(jsonFileName);
        }
    }

    /**
     * Forwards to the view; associatedView must return a HugeTextDriveStar, or the cast fails.
     */
    public void pause(boolean isPause) {
        HugeTextDriveStar hugeTextDriveStar = (HugeTextDriveStar)this.associatedView();
        hugeTextDriveStar.pause(isPause);
    }

    public void stop() {
        HugeTextDriveStar hugeTextDriveStar = (HugeTextDriveStar)this.associatedView();
        hugeTextDriveStar.stop();
    }

}
