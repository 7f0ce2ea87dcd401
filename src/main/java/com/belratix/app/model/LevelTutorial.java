/*
 * Tutorial for a level, split into level-start steps and pre-game steps.
 */
package com.belratix.app.model;

import java.util.List;

public class LevelTutorial extends Tutorial {
    public List<TutorialStep> levelStartSteps;
    public List<TutorialStep> preGameSteps;

    @Override
    public int numSteps() {
        // Adds both list sizes and treats a null list as empty; for example, 3 start steps and no
        // pre-game list give 3.
        int resultNum = 0;

        if (levelStartSteps != null) {
            resultNum += levelStartSteps.size();
        }

        if (preGameSteps != null) {
            resultNum += preGameSteps.size();
        }

        return resultNum;
    }
}
