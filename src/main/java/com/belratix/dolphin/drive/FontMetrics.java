/*
 * Plain holder for text layout settings: size, spacing, justification, space width and a
 * cut-to-first-word flag, all assigned in init.
 */
package com.belratix.dolphin.drive;

public class FontMetrics {
    public static final float kDefaultHorizontalSpacing = 0;
    public static final float kDefaultVerticalSpacing = 0.15f;
    public static final float kDefaultSpaceSpacing = 2;
    public static enum FontJustification {
        FontJustificationLeft,
        FontJustificationCenter,
        FontJustificationRight
    };
    public float size;
    public float horizontalSpacing;
    public float verticalSpacing;
    public FontJustification justification;
    public float spaceCharacterWidth;
    public boolean cutToFirstWord;

    /**
     * Defaults to centered text that is not cut to its first word.
     */
    public FontMetrics(float fontSize) {
        super();
        init(fontSize, FontJustification.FontJustificationCenter, false);
    }

    public FontMetrics(float fontSize, FontJustification fontJustification) {
        super();
        init(fontSize,fontJustification, false);
    }

    public FontMetrics(float fontSize, FontJustification fontJustification, boolean cutToFirstWord) {
        super();
        init(fontSize, fontJustification, cutToFirstWord);
    }

    /**
     * Every constructor routes here. Spacing always resets to the class defaults (0 horizontal,
     * 0.15 vertical and 2 for space width), so calling this again on an existing object also
     * discards any adjusted spacing.
     */
    public void init(float fontSize, FontJustification fontJustification, boolean cutFirstWord) {
        this.size = fontSize;
        horizontalSpacing = kDefaultHorizontalSpacing;
        verticalSpacing = kDefaultVerticalSpacing;
        spaceCharacterWidth = kDefaultSpaceSpacing;
        justification = fontJustification;
        cutToFirstWord = cutFirstWord;
    }
}
