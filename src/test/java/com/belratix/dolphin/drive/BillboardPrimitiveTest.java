package com.belratix.dolphin.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Texture;

import java.util.Collections;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Billboards: alpha and size of constant-size draws, copies of owned billboards (flat and 3D),
 * baseline quads, ray hits against the texture mask and billboards kept out of every layer. Also
 * the blend mode a texture model group draws with.
 */
@RunWith(RobolectricTestRunner.class)
public class BillboardPrimitiveTest {

	@After
	public void dropTestGL() {
		GLWrapper.gl = null;
	}

	/** The texture TextureManager keeps under texKey once its download is reported complete. */
	private static Texture textureUnder(int texKey) {
		StormHashMap data = new StormHashMap();
		data.put("texKey", texKey);
		TextureManager.instance.downloadComplete(DownloadManager.Download.downloadWithUrl(
				"http://cdn.test/tex/billboard" + texKey + ".s8i", TextureManager.instance, data));
		return TextureManager.instance.textureForTexKey(texKey);
	}

	/** A ray straight through the quad at the fraction u of its width, halfway up. */
	private static Line rayThrough(Quad q, float u) {
		Vertex right = q.vertex[1].subtract(q.vertex[0]);
		Vertex up = q.vertex[3].subtract(q.vertex[0]);
		Vertex normal = Vertex.make();
		right.crossProduct(up, normal);
		Vertex p = q.vertex[0].add(right.multiply(u)).add(up.multiply(0.5f));
		Line ray = new Line();
		p.add(normal, ray.start);
		p.subtract(normal, ray.end);
		return ray;
	}

	@Test
	public void constantSizeDrawsScaleWithCameraDistanceAndKeepTheColour() {
		RecordingGL recording = new RecordingGL(null);
		GLWrapper.initGLState(recording.gl);
		DriveStar owner = new DriveStar(null);
		owner.setPosition(10, 0, -4);
		BillboardPrimitive b = new BillboardPrimitive(owner);
		b.constantSize = true;
		b.setWidth(2);
		b.color.a = 200;
		b.alphaMultiplier = 0.5f;

		// every frame draws at half the billboard's own alpha
		b.performDraw();
		b.performDraw();
		assertEquals(200, b.color.a);
		String halfAlpha = RecordingGL.call("glColor4f", 1.0f, 1.0f, 1.0f, 100 / 255.0f);
		assertEquals(recording.toString(), 2, Collections.frequency(recording.calls, halfAlpha));

		// the width follows the distance from the current centre to the camera
		float distance = Vertex.make(10, 0, -4).distance(DriveEngine.currentScene.camera().position);
		float width = 2.8284271f * distance / (ScreenMetrics.largestDimension * 1.05f) * 0.75f * 2;
		Quad q = b.getQuad();
		assertEquals(width, q.vertex[0].distance(q.vertex[1]), width * 1e-4f);
	}

	@Test
	public void copyKeepsItsPositionRelativeToTheOwner() {
		DriveStar owner = new DriveStar(null);
		owner.setPosition(10, 0, 5);
		BillboardPrimitive[] billboards = { new BillboardPrimitive(owner), new Billboard3DPrimitive(owner) };
		for (BillboardPrimitive b : billboards) {
			b.setPosition(1, 2, 3);

			Vertex p = b.deepCopy().getPosition();
			assertEquals(11, p.x, 1e-6f);
			assertEquals(2, p.y, 1e-6f);
			assertEquals(8, p.z, 1e-6f);
		}
	}

	@Test
	public void bottomBaselineSitsOnTheCentreOnEveryCall() {
		DriveStar owner = new DriveStar(null);
		owner.setPosition(3, 0, 7);
		BillboardPrimitive b = new BillboardPrimitive(owner);
		b.baseLines = BillboardPrimitive.BaseLineBottom;

		Quad q = new Quad();
		for (int i = 0; i < 2; i++) {
			b.billboardQuad(q);
			// the middle of the bottom edge (corners 0 and 1) is the billboard centre
			assertEquals(3, (q.vertex[0].x + q.vertex[1].x) / 2, 1e-4f);
			assertEquals(0, (q.vertex[0].y + q.vertex[1].y) / 2, 1e-4f);
			assertEquals(7, (q.vertex[0].z + q.vertex[1].z) / 2, 1e-4f);
		}
	}

	@Test
	public void rayHitsATexturedBillboardOnlyWhereItsMaskIsSet() {
		BillboardPrimitive b = new BillboardPrimitive(new DriveStar(null));
		b.texKey = 9001;
		Texture texture = textureUnder(b.texKey);
		// the left half of an 8 x 8 mask is opaque
		texture.getMask().create(8, 8);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 4; x++)
				texture.getMask().setPixel(x, y, true);

		Quad q = new Quad();
		b.billboardQuad(q);
		assertTrue(b.intersectsWithRay(rayThrough(q, 0.25f), Vertex.make()));
		assertFalse(b.intersectsWithRay(rayThrough(q, 0.75f), Vertex.make()));
	}

	@Test
	public void billboardInNoLayerCanBeLayeredHiddenAndFreed() {
		BillboardPrimitive b = new BillboardPrimitive(new DriveStar(null));
		b.setSceneLayerName(null);
		assertNull(b.sceneLayerPtr);
		assertFalse(DriveEngine.currentScene.mainLayer.billboardsToDraw().contains(b));

		b.setLayer(BillboardPrimitive.ITEM_LAYER);
		b.setHidden(false);
		b.setHidden(true);
		b.dealloc();
	}

	@Test
	public void modelGroupDrawsWithItsBlendMode() {
		RecordingGL recording = new RecordingGL(null);
		GLWrapper.initGLState(recording.gl);
		Texture texture = textureUnder(9002);
		// already on the card, so the group draws
		texture.texID = 5;
		try {
			TextureModelGroup group = new TextureModelGroup();
			group.setTexKey(9002);
			group.setBlendMode(GLStateManager.BlendMode.BlendAdditive);
			group.draw();
		} finally {
			texture.texID = 0;
		}

		int blend = recording.calls.indexOf(RecordingGL.call("glBlendFunc", GL10.GL_SRC_ALPHA, GL10.GL_ONE));
		int draw = recording.calls.indexOf(RecordingGL.call("glDrawArrays", GL10.GL_TRIANGLES, 0, 0));
		assertTrue(recording.toString(), blend >= 0 && blend < draw);
	}
}
