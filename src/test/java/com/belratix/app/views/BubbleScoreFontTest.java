/*
 * Tests how BubbleScoreFont lays text out as textured quads, with glyph rects for the digits set
 * by hand in place of reading a texture. verticesWith gives six vertices to each drawn character
 * and leaves the total in count. createBillboard3DPrimitive keeps white-listed characters, drops
 * ones with no glyph, and lays the result flat.
 */
package com.belratix.app.views;

import static org.junit.Assert.assertEquals;

import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.FontMetrics;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.Model3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BubbleScoreFontTest {

	/**
	 * The digit rects processFontCharactersWithTexture works out for a 160 x 16 texture (10 px
	 * cells), given here because the test has no texture to read.
	 */
	private static BubbleScoreFont digitsFont() {
		return new BubbleScoreFont("bubble_pop_numbers_font.s8i") {
			@Override
			protected void processFontCharactersWithTexture(String textureName) {
				for (int i = 0; i < 10; i++) {
					Margin m = characterRect['0' + i];
					// For digit i, left is (9 + 10i)/160 and right is (1 + 10i)/160, so for '7'
					// left is 79/160 and right is 71/160. The first vertex reads left, as the test
					// checks.
					m.left = (9 + 10 * i) / 160f;
					m.right = (1 + 10 * i) / 160f;
					m.top = 0;
					m.bottom = 1;
				}
			}
		};
	}

	@Test
	public void laysOutSixVerticesPerCharacterWithTheGlyphsTextureRect() {
		BubbleScoreFont font = digitsFont();
		InterleavedVertex[] vertices = font.verticesWith(" 70", new FontMetrics(16, FontMetrics.FontJustification.FontJustificationLeft));

		// The leading space yields no vertices: two digits times six gives 12.
		assertEquals(12, font.count);
		assertEquals(79 / 160f, vertices[0].u, 1e-6f);	// '7' starts the text
		assertEquals(1, vertices[0].v, 0);
		// v runs from bottom 1 at the first vertex to top 0 at the third.
		assertEquals(0, vertices[2].v, 0);
		// Vertex 6 opens the second quad, whose u is the left of '0', 9/160.
		assertEquals(9 / 160f, vertices[6].u, 1e-6f);	// then '0'
		assertEquals(255, vertices[11].a);

		FontMetrics firstWord = new FontMetrics(16, FontMetrics.FontJustification.FontJustificationLeft, true);
		// The flag for the first word only stops at the space, so just '7' is laid out: six
		// vertices.
		font.verticesWith("7 0", firstWord);
		assertEquals(6, font.count);
	}

	@Test
	public void billboardKeepsWhiteListedCharactersAndLiesOnTheGround() {
		BubbleScoreFont font = digitsFont();
		font.whiteList.add("+");
		Billboard3DPrimitive billboard = font.createBillboard3DPrimitive("+7-", new FontMetrics(16), null);

		Model3D model = billboard.frames.get(0);
		assertEquals(12, model.vertexCount);	// '-' has no glyph and is dropped
		for (int i = 0; i < model.vertexCount; i++) {
			// Every vertex has y 0, so the billboard lies on the ground plane.
			assertEquals(0, model.vertices[i].y, 0);
		}
	}
}
