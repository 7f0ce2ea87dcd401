/*
 * Bitmap font for score digits. instance() builds one shared font from a configured texture name.
 * processFontCharactersWithTexture gives the digits, and 'x' for one texture, equal-width texture
 * cells. verticesWith turns a string into six vertices per character, forming two triangles, then
 * colours them, measures the line and shifts it for justification. count tells callers how many of
 * the returned vertices are valid.
 */
package com.belratix.app.views;

import com.belratix.base.ConfigManager;
import com.belratix.dolphin.drive.Font;
import com.belratix.dolphin.drive.FontMetrics;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.PixelBuffer;

public class BubbleScoreFont extends Font {
    /**
     * Created on the first call to instance() and returned unchanged on every later call.
     */
    private static BubbleScoreFont instance = null;

    public BubbleScoreFont(String fontName) {
        super(fontName);
    }

    public static BubbleScoreFont instance() {
        if (instance == null) {
            String fontTextureName = ConfigManager.instance().stringValue("OPENGL_FONT_TEXTURE");
            // A missing or empty config value falls back to the built-in texture name.
            if (fontTextureName == null || fontTextureName.length() <= 0) {
                fontTextureName = "arial_bold.s8i";
            }
            instance = new BubbleScoreFont(fontTextureName);
        }

        return instance;
    }

    @Override
    protected void processFontCharactersWithTexture(String textureName) {
        // Digits 0-9 take cells 0-9; the extra 'x' glyph takes cell 10.
        int numCharsSupported = 10;  // 0-9
        if (textureName.equals("bubble_chain_numbers_font.s8i")) {
            numCharsSupported++; // 10 - # (X)
        }

        // note that this doesn't contain typical random whitespace like in arial
        // the characters are assumed to be always the same width, based on the size of the texture

        PixelBuffer.Header header = new PixelBuffer.Header();
        // Only the header is read here, to get the texture's pixel size.
        PixelBuffer.readS8iFromResource(textureName, null, header);
        // The texture is split into 16 equal cells across; a 256-pixel-wide texture gives 16-pixel
        // cells, each as tall as the whole texture.
        int actualCharWidth = (int) (header.rect.width / 16.0F);
        int actualCharHeight = (int) header.rect.height;

        for (int i = 0; i < numCharsSupported; i++) {
            int charType;
            if (i < 10) {
                charType = '0' + i;
            } else {
                charType = 'x';
            }

            if (characterRect[charType] == null) {
                characterRect[charType] = new Margin();
            }

            // Trace with 16-pixel cells: left starts at 16 and right at 0; after widening and
            // clamping, left is 15 and right is 1 within the cell.
            characterRect[charType].left = actualCharWidth;
            characterRect[charType].top = 0;
            characterRect[charType].right = 0;
            characterRect[charType].bottom = actualCharHeight;

            // widen the rect by one pixel on each side, clamped to the character cell

            characterRect[charType].left = characterRect[charType].left - 1;
            characterRect[charType].right = characterRect[charType].right + 1;

            characterRect[charType].left = Math.max(0, characterRect[charType].left);
            characterRect[charType].right = Math.min(actualCharWidth, characterRect[charType].right);

            // Shifted into cell i: for i = 2, left becomes 47 and right 33 pixels, then 47/256 and
            // 33/256 after the division below, with top 0 and bottom 1. Left thus holds the larger
            // u, and verticesWith pairs the glyph's origin edge with right.
            characterRect[charType].left = characterRect[charType].left + (float) (i * actualCharWidth);
            characterRect[charType].right = characterRect[charType].right + (float) (i * actualCharWidth);

            characterRect[charType].left /= header.rect.width;
            characterRect[charType].top /= header.rect.height;
            characterRect[charType].right /= header.rect.width;
            characterRect[charType].bottom /= header.rect.height;
        }
    }

    @Override
    public InterleavedVertex[] verticesWith(String string, FontMetrics metrics) {
        // A null string is drawn as a single space.
        if (string == null) {
            string = " ";
        }

        int i;
        int length = string.length();

        Integer maxLengthWrapper = (Integer) ConfigManager.instance().getValue(
                "FONT_STRING_MAXIMUM_LENGTH");
        char[] charsString = new char[length];
        for (i = 0; i < length; i++) {
            charsString[i] = string.charAt(i);
        }

        // Run through and grab first character
        int firstCharInString = 0;
        // A string made only of spaces leaves firstCharInString at 0, so nothing is skipped.
        for (i = 0; i < length; i++) {
            if (charsString[i] != ' ') {
                firstCharInString = i;
                break;
            }
        }


        // reduce the length by this amount, since the leading spaces are
        // going to be ignored
        length -= firstCharInString;

        // For "  12", two leading spaces are skipped and length becomes 2; the cap then cuts
        // longer strings, so with no config value a 20-character string keeps its first 15
        // characters.
        if (maxLengthWrapper != null) {
            length = Math.min(maxLengthWrapper, length);
        } else {
            // Default
            length = Math.min(15, length);
        }

        // Six vertices per character: triangles (0,1,2) and (3,4,5), where 3 and 4 copy 0 and 2.
        Integer numberElements = length * 6;

        InterleavedVertex[] elements = new InterleavedVertex[numberElements];
        for (i = 0; i < elements.length; i++) {
            elements[i] = new InterleavedVertex();
        }

        float currentOriginX = 0;
        float currentOriginY = 0;

        for (i = 0; i < length; i++) {
            int currentIndex = i * 6;

            // We know we have to move at least the width of the
            // character to mark the next character
            float characterWidth = Math.abs(characterRect[(int) charsString[i + firstCharInString]].right - characterRect[(int) charsString[i + firstCharInString]].left);
            // Glyph width is the cell's u-span times size, e.g. (47-33)/256 x size.
            characterWidth *= metrics.size;

            float characterHeight = Math.abs(characterRect[(int) charsString[i + firstCharInString]].bottom - characterRect[(int) charsString[i + firstCharInString]].top);
            characterHeight *= metrics.size;
            // With bottom minus top equal to 1, the height comes out as size / 16.
            characterHeight /= 16.0F;

            // Space character manual offset
            if (charsString[i + firstCharInString] == ' ') {
                // A space is 1/32 of spaceCharacterWidth wide. With cutToFirstWord, numberElements
                // drops to the vertices already written, so an all-space string ends with zero,
                // and later array entries stay default.
                characterWidth = 0.03125F * metrics.spaceCharacterWidth;

                if (metrics.cutToFirstWord) {
                    numberElements = currentIndex;
                    break;
                }
            }

            // Bottom left
            elements[currentIndex + 0].x = currentOriginX + characterWidth;
            // The quad spans y from -0.5 to -1.5 glyph heights below the origin line; its x+width
            // edge takes u = left.
            elements[currentIndex + 0].y = -currentOriginY - 0.5f * characterHeight;
            elements[currentIndex + 0].z = 0.0f;
            elements[currentIndex + 0].u = characterRect[(int) charsString[i + firstCharInString]].left;
            elements[currentIndex + 0].v = 1.0f - characterRect[(int) charsString[i + firstCharInString]].top;

            // Top left
            elements[currentIndex + 1].x = currentOriginX;
            elements[currentIndex + 1].y = -currentOriginY - 0.5f * characterHeight;
            elements[currentIndex + 1].z = 0.0f;
            elements[currentIndex + 1].u = characterRect[(int) charsString[i + firstCharInString]].right;
            elements[currentIndex + 1].v = 1.0f - characterRect[(int) charsString[i + firstCharInString]].top;

            // Top right
            elements[currentIndex + 2].x = currentOriginX;
            elements[currentIndex + 2].y = -currentOriginY - 0.5f * characterHeight - characterHeight;
            elements[currentIndex + 2].z = 0.0f;
            elements[currentIndex + 2].u = characterRect[(int) charsString[i + firstCharInString]].right;
            elements[currentIndex + 2].v = 1.0f - characterRect[(int) charsString[i + firstCharInString]].bottom;

            // Copy of the first vertex
            elements[currentIndex + 3].x = elements[currentIndex + 0].x;
            elements[currentIndex + 3].y = elements[currentIndex + 0].y;
            elements[currentIndex + 3].z = elements[currentIndex + 0].z;
            elements[currentIndex + 3].u = elements[currentIndex + 0].u;
            elements[currentIndex + 3].v = elements[currentIndex + 0].v;

            // Copy of the third vertex
            elements[currentIndex + 4].x = elements[currentIndex + 2].x;
            elements[currentIndex + 4].y = elements[currentIndex + 2].y;
            elements[currentIndex + 4].z = elements[currentIndex + 2].z;
            elements[currentIndex + 4].u = elements[currentIndex + 2].u;
            elements[currentIndex + 4].v = elements[currentIndex + 2].v;

            // Bottom right
            elements[currentIndex + 5].x = currentOriginX + characterWidth;
            elements[currentIndex + 5].y = -currentOriginY - 0.5f * characterHeight - characterHeight;
            elements[currentIndex + 5].z = 0.0f;
            elements[currentIndex + 5].u = characterRect[(int) charsString[i + firstCharInString]].left;
            elements[currentIndex + 5].v = 1.0f - characterRect[(int) charsString[i + firstCharInString]].bottom;            
            
            // The pen advances by half of width plus horizontalSpacing/32: width 0.1 with spacing
            // 0 moves it 0.05.
            currentOriginX += (characterWidth + 0.03125F * metrics.horizontalSpacing) / 2.0f;
        }

        float width = 0;
        if (numberElements > 0) {
            // Index n-5 is vertex 1 of the last glyph, its origin corner, so this measures from
            // the first glyph's far edge to the last glyph's origin; a single glyph of width w
            // gives w.
            Vertex stringVertex = Vertex.make(
                    elements[numberElements.intValue() - 5].x - elements[0].x,
                    elements[numberElements.intValue() - 5].y - elements[0].y,
                    elements[numberElements.intValue() - 5].z - elements[0].z);

            width = stringVertex.getLength();
        }

        // Only the counted vertices are coloured, all opaque white.
        for (i = 0; i < numberElements; i++) {
            elements[i].r = 255;
            elements[i].g = 255;
            elements[i].b = 255;
            elements[i].a = 255;
        }

        // Justify text to where it should be initially
        switch (metrics.justification) {
            // Center shifts every vertex left by half the measured width and Right by the whole
            // width; Left leaves x as built.
            case FontJustificationCenter:
                for (i = 0; i < numberElements; i++) {
                    elements[i].x = elements[i].x - 0.5f * width;
                }
                break;
            case FontJustificationRight:
                for (i = 0; i < numberElements; i++) {
                    elements[i].x = elements[i].x - width;
                }
                break;
            case FontJustificationLeft:
                // defaults to justification left
                break;
        }
		// The count can be smaller than the array length after a cut at the first space.
		count = numberElements;
		return elements;
    }
}
