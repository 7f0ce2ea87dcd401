package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.RawPixelData;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap font drawn from one S8i texture. The texture is a 16 x 16 grid of equal cells holding
 * the characters 0-255 row by row from the top left; each glyph is trimmed to the columns that
 * have ink in them, so the font can be proportional. Subclasses with other layouts override
 * processFontCharactersWithTexture (and verticesWith).
 */
public class Font {
	/**
	 * Normalised texture rect of one glyph. left/right are u, top/bottom are measured down from
	 * the top of the texture (v = 1 - top).
	 */
	public static class Margin {
		public float left;
		public float top;
		public float right;
		public float bottom;
	}

	private static final int GRID = 16;

	/**
	 * Indexed by character code. Every entry exists; characters the texture lacks have an empty
	 * rect (left == right) and are laid out with no width.
	 */
	protected Margin[] characterRect = new Margin[256];

	/** Number of vertices the last verticesWith laid out. */
	public int count;

	/**
	 * Characters createBillboard3DPrimitive keeps although the font has no glyph for them.
	 */
	public List<String> whiteList = new ArrayList<String>();

	protected final String textureName;

	public Font(String textureName) {
		this.textureName = textureName;
		for (int i = 0; i < characterRect.length; i++) {
			characterRect[i] = new Margin();
		}
		processFontCharactersWithTexture(textureName);
	}

	/**
	 * Fills characterRect from the texture. If the texture cannot be found the rects stay empty;
	 * if its pixels cannot be read each glyph is its whole cell.
	 */
	protected void processFontCharactersWithTexture(String textureName) {
		PixelBuffer.Header header = new PixelBuffer.Header();
		RawPixelData pixels = PixelBuffer.readS8iFromResource(textureName, null, header);
		int width = (int) header.rect.width;
		int height = (int) header.rect.height;
		if (width < GRID || height < GRID) {
			return;
		}
		int cellWidth = width / GRID;
		int cellHeight = height / GRID;

		for (int c = 0; c < characterRect.length; c++) {
			int cellX = (c % GRID) * cellWidth;
			int cellY = (c / GRID) * cellHeight;
			int inkLeft = 0;
			int inkRight = cellWidth;
			if (pixels != null) {
				inkLeft = cellWidth;
				inkRight = 0;
				for (int x = 0; x < cellWidth; x++) {
					for (int y = 0; y < cellHeight; y++) {
						if (hasInk(pixels, width, height, cellX + x, cellY + y)) {
							inkLeft = Math.min(inkLeft, x);
							inkRight = Math.max(inkRight, x + 1);
							break;
						}
					}
				}
				if (inkRight <= inkLeft) {
					inkLeft = inkRight = 0;	// blank cell
				}
			}
			Margin m = characterRect[c];
			m.left = (float) (cellX + inkLeft) / width;
			m.right = (float) (cellX + inkRight) / width;
			m.top = (float) cellY / height;
			m.bottom = (float) (cellY + cellHeight) / height;
		}
	}

	/**
	 * Whether the pixel at x, y (y down from the top of the image) is not transparent. S8i rows
	 * are stored bottom row first. 16-bit pixels are 4_4_4_4 with alpha in the low bits.
	 */
	private static boolean hasInk(RawPixelData pixels, int width, int height, int x, int y) {
		int index = (height - 1 - y) * width + x;
		if (pixels.is32Bit()) {
			return pixels.pixel32Data[index * 4 + 3] != 0;
		}
		return (pixels.pixel16Data[index] & 0xF) != 0;
	}

	private boolean hasGlyph(char c) {
		return c < characterRect.length && characterRect[c].right != characterRect[c].left;
	}

	/**
	 * Lays the string out in the x-y plane, six vertices (two triangles) per character, starting
	 * at x 0 and going right, white and opaque. Leading spaces are skipped; a space advances by
	 * spaceCharacterWidth / 32, and with cutToFirstWord ends the text. Glyphs are metrics.size
	 * times their texture size apart from horizontalSpacing / 32, and the text is then moved for
	 * its justification. Sets count to the vertices laid out.
	 */
	public InterleavedVertex[] verticesWith(String string, FontMetrics metrics) {
		if (string == null) {
			string = " ";
		}
		int first = 0;
		while (first < string.length() - 1 && string.charAt(first) == ' ') {
			first++;
		}
		String text = string.substring(first);

		InterleavedVertex[] elements = new InterleavedVertex[text.length() * 6];
		int n = 0;
		float originX = 0;
		float textWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ') {
				if (metrics.cutToFirstWord) {
					break;
				}
				originX += 0.03125f * metrics.spaceCharacterWidth;
				continue;
			}
			Margin m = c < characterRect.length ? characterRect[c] : new Margin();
			float w = Math.abs(m.right - m.left) * metrics.size;
			float h = Math.abs(m.bottom - m.top) * metrics.size;
			float left = originX, right = originX + w;
			float upper = 0.5f * h, lower = -0.5f * h;
			float vUpper = 1.0f - m.top, vLower = 1.0f - m.bottom;

			elements[n++] = vertex(left, upper, m.left, vUpper);
			elements[n++] = vertex(right, upper, m.right, vUpper);
			elements[n++] = vertex(right, lower, m.right, vLower);
			elements[n++] = vertex(left, upper, m.left, vUpper);
			elements[n++] = vertex(right, lower, m.right, vLower);
			elements[n++] = vertex(left, lower, m.left, vLower);

			textWidth = right;
			originX = right + 0.03125f * metrics.horizontalSpacing;
		}

		float shift = 0;
		if (metrics.justification == FontMetrics.FontJustification.FontJustificationCenter) {
			shift = 0.5f * textWidth;
		} else if (metrics.justification == FontMetrics.FontJustification.FontJustificationRight) {
			shift = textWidth;
		}
		for (int i = 0; i < n; i++) {
			elements[i].x -= shift;
		}
		for (int i = n; i < elements.length; i++) {
			elements[i] = new InterleavedVertex();
		}
		count = n;
		return elements;
	}

	private static InterleavedVertex vertex(float x, float y, float u, float v) {
		InterleavedVertex vertex = new InterleavedVertex();
		vertex.x = x;
		vertex.y = y;
		vertex.u = u;
		vertex.v = v;
		vertex.r = 255;
		vertex.g = 255;
		vertex.b = 255;
		vertex.a = 255;
		return vertex;
	}

	/**
	 * Makes a billboard showing the text on the ground (x-z) plane, top of the text towards -z,
	 * with this font's texture. Characters the font has no glyph for are dropped unless they are
	 * spaces or in whiteList. The billboard's colour tints the text.
	 */
	public Billboard3DPrimitive createBillboard3DPrimitive(String text, FontMetrics metrics, DriveStar owner) {
		StringBuilder kept = new StringBuilder();
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == ' ' || hasGlyph(c) || whiteList.contains(String.valueOf(c))) {
					kept.append(c);
				}
			}
		}
		InterleavedVertex[] vertices = verticesWith(kept.toString(), metrics);
		for (int i = 0; i < count; i++) {
			float y = vertices[i].y;
			vertices[i].y = vertices[i].z;
			vertices[i].z = -y;
		}
		Model3D model = new Model3D();
		model.addVertices(vertices, count);

		Billboard3DPrimitive billboard = new Billboard3DPrimitive(owner);
		billboard.addModel(model);
		billboard.setTextureFile(textureName);
		return billboard;
	}
}
