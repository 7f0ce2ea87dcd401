package com.belratix.dolphin.motionLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.base.ModelObjectManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.motionLib.proto.CachedCompositionPB;
import com.belratix.dolphin.motionLib.proto.CachedMotionFramePB;
import com.belratix.dolphin.motionLib.proto.InterleavedVertex;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A three-frame binary composition, written with the message classes, loaded through MotionSystem
 * and played by a MotionBillboardPrimitive: frame stepping and tweening, looping, play limits,
 * stop() and pausing. Also a motion JSON composition cached frame by frame from its key frames.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionPlaybackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records the delegate callbacks of the billboards it owns. */
	static class Watcher extends DriveStar implements MotionDelegate {
		List<Float> cycles = new ArrayList<Float>();
		int stops;

		Watcher() {
			super(null);
		}

		public void animated(float cycle) {
			cycles.add(cycle);
		}

		public void animationStopped(MotionBillboardPrimitive sender) {
			stops++;
		}
	}

	/**
	 * Frame k holds quad A at x = 10k and quad B at x = 100 + 10k, 6 vertices each. Frame 1 does
	 * not tween quad B, and frame 2 discards it. One frame per 10 s, so the few milliseconds a test
	 * takes between draws move the play head by well under 0.001 frames.
	 */
	private byte[] threeFrameComposition() {
		CachedCompositionPB.CachedComposition.Builder comp = CachedCompositionPB.CachedComposition
				.newBuilder().setNumFrames(3).setNumLayers(2).setFrameRate(0.1f);
		for (int k = 0; k < 3; k++) {
			CachedMotionFramePB.CachedMotionFrame.Builder frame = CachedMotionFramePB.CachedMotionFrame.newBuilder();
			for (int quad = 0; quad < 2; quad++) {
				for (int i = 0; i < 6; i++) {
					frame.addVertices(InterleavedVertex.InterleavedVertexPB.newBuilder()
							.setX(quad * 100 + 10 * k).setY(i).setU(quad).setV(1));
				}
			}
			frame.setCount(12).addVtTweened(1).addVtTweened(k == 1 ? 0 : 1);
			if (k == 2)
				frame.addDiscardPile(CachedMotionFramePB.DiscardSegment.newBuilder().setStart(6).setSize(6));
			comp.addCachedFrames(frame);
		}
		return comp.build().toByteArray();
	}

	/** A single still frame holding quad A at x = 7, at one frame per second. */
	private byte[] oneFrameComposition() {
		CachedMotionFramePB.CachedMotionFrame.Builder frame = CachedMotionFramePB.CachedMotionFrame.newBuilder();
		for (int i = 0; i < 6; i++) {
			frame.addVertices(InterleavedVertex.InterleavedVertexPB.newBuilder().setX(7).setY(i).setV(1));
		}
		frame.setCount(6).addVtTweened(1);
		return CachedCompositionPB.CachedComposition.newBuilder().setNumFrames(1).setNumLayers(1)
				.setFrameRate(1).addCachedFrames(frame).build().toByteArray();
	}

	private void loadThroughMotionSystem(String file) throws Exception {
		loadThroughMotionSystem(file, threeFrameComposition());
	}

	/** Hands the file to MotionSystem as a finished download and waits for the parse. */
	private void loadThroughMotionSystem(String file, byte[] composition) throws Exception {
		File target = tmp.newFile(file);
		FileOutputStream out = new FileOutputStream(target);
		out.write(composition);
		out.close();

		StormHashMap data = new StormHashMap();
		data.put("texAtlasBaseName", "motion_test");
		DownloadManager.Download download = DownloadManager.Download.downloadWithUrl(
				"http://cdn.test/anim/" + file, MotionSystem.instance, data);
		download.wasCached = true;
		download.targetFile = target.getAbsolutePath();
		MotionSystem.instance.downloadComplete(download);

		for (int i = 0; i < 200 && !MotionSystem.instance.compositionLoaded(file); i++)
			Thread.sleep(10);
		assertTrue(MotionSystem.instance.compositionLoaded(file));
	}

	/** Like BackgroundLayer, sets looping before the first draw loads the composition. */
	private MotionBillboardPrimitive play(String file, Watcher owner, boolean looping) throws Exception {
		loadThroughMotionSystem(file);
		MotionBillboardPrimitive billboard = new MotionBillboardPrimitive(owner);
		billboard.loadMotionFile(file, "motion_test");
		billboard.looping = looping;
		billboard.draw();
		return billboard;
	}

	/**
	 * Draws as if millis had passed since the last draw: the billboard reads the wall clock, so the
	 * time of its last draw is moved back.
	 */
	private void advance(MotionBillboardPrimitive billboard, long millis) throws Exception {
		Field last = MotionBillboardPrimitive.class.getDeclaredField("lastDrawTime");
		last.setAccessible(true);
		last.setLong(billboard, last.getLong(billboard) - millis);
		billboard.draw();
	}

	/** x of the first vertex of quad A (0) or B (1) in the frame last generated. */
	private float quadX(MotionBillboardPrimitive billboard, int quad) throws Exception {
		Field f = MotionBillboardPrimitive.class.getDeclaredField("curFrameData");
		f.setAccessible(true);
		return ((float[]) f.get(billboard))[quad * 6 * 5];
	}

	@Test
	public void stepsFrameByFrameTweeningAndDiscardingPerQuad() throws Exception {
		MotionBillboardPrimitive b = play("step.pbin", new Watcher(), false);
		b.numberOfPlays = 1;
		assertEquals(0, b.curFrame, 1e-4);
		assertEquals(0, quadX(b, 0), 0.1);
		assertEquals(100, quadX(b, 1), 0.1);

		// 15 s: halfway from frame 1 to 2; quad B is not tweened out of frame 1.
		advance(b, 15000);
		assertEquals(1.5f, b.curFrame, 0.01);
		assertEquals(15, quadX(b, 0), 0.1);
		assertEquals(110, quadX(b, 1), 0.1);

		// The only play ends on the last frame, where quad B is discarded.
		advance(b, 10000);
		assertEquals(2, b.curFrame, 1e-4);
		assertEquals(0, b.curPlay);
		assertEquals(20, quadX(b, 0), 0.1);
		assertEquals(0, quadX(b, 1), 0.1);
	}

	@Test
	public void loopingTweensLastFrameBackToFirstAndPauseHoldsTheClock() throws Exception {
		MotionBillboardPrimitive b = play("loop.pbin", new Watcher(), true);

		advance(b, 25000);
		assertEquals(2.5f, b.curFrame, 0.01);
		assertEquals(10, quadX(b, 0), 0.1);

		advance(b, 10000);
		assertEquals(0.5f, b.curFrame, 0.01);
		assertEquals(1, b.curPlay);
		assertEquals(5, quadX(b, 0), 0.1);
		assertEquals(105, quadX(b, 1), 0.1);

		b.setIsPaused(true);
		advance(b, 100000);
		b.setIsPaused(false);
		advance(b, 0);
		assertEquals(0.5f, b.curFrame, 0.01);
	}

	@Test
	public void onlyALimitedPlayReportsItsStopOnceAndStopEndsThePlay() throws Exception {
		Watcher owner = new Watcher();
		MotionBillboardPrimitive once = play("once.pbin", owner, false);
		once.numberOfPlays = 1;
		advance(once, 12000);
		once.updateDelegate();
		assertEquals(0.6f, owner.cycles.get(0), 0.01);
		assertEquals(0, owner.stops);
		advance(once, 20000);
		once.updateDelegate();
		advance(once, 10000);
		once.updateDelegate();
		assertEquals(1.0f, owner.cycles.get(owner.cycles.size() - 1), 1e-4);
		assertEquals(1, owner.stops);

		// numberOfPlays 0 wraps without end (keeping the fraction) and never reports a stop.
		Watcher endless = new Watcher();
		MotionBillboardPrimitive b = play("endless.pbin", endless, false);
		advance(b, 25000);
		b.updateDelegate();
		assertEquals(0.5f, b.curFrame, 0.01);
		assertEquals(1.25f, endless.cycles.get(0), 0.01);
		assertEquals(0, endless.stops);

		// stop() before the halfway frame jumps to the last frame and makes this play the last.
		b.stop();
		assertEquals(2, b.curFrame, 1e-4);
		advance(b, 1000);
		b.updateDelegate();
		assertEquals(2, b.curFrame, 1e-4);
		assertEquals(1, endless.stops);
	}

	@Test
	public void aSingleFrameWithUnlimitedPlaysHoldsThatFrame() throws Exception {
		loadThroughMotionSystem("still.pbin", oneFrameComposition());
		MotionBillboardPrimitive b = new MotionBillboardPrimitive(new Watcher());
		b.loadMotionFile("still.pbin", "motion_test");
		b.draw();
		advance(b, 2500);
		assertEquals(0, b.curFrame, 1e-4);
		assertEquals(7, quadX(b, 0), 0.1);
	}

	private static final String SYMBOL = "\"sizex\":2,\"sizey\":2,\"symbolItem\":{\"type\":\"MotionSymbolItem\","
			+ "\"images\":{\"img\":{\"type\":\"MotionBitmapInstance\",\"libraryItemName\":\"img\"}}}";

	@Test
	public void jsonCompositionCachesEachFrameFromItsKeyFrames() throws Exception {
		// Key frame 0-1 tweens toward key frame 2, which moves one billboard width right; frame 3
		// has no key frame.
		String json = "{\"type\":\"MotionComposition\",\"numFrames\":4,\"layers\":[{\"type\":\"MotionLayer\","
				+ "\"layerType\":0,\"frames\":["
				+ "{\"type\":\"MotionFrame\",\"startFrame\":0,\"duration\":2,\"tweened\":true,\"elements\":["
				+ "{\"type\":\"MotionSymbolInstance\"," + SYMBOL + "}]},"
				+ "{\"type\":\"MotionFrame\",\"startFrame\":2,\"duration\":1,\"elements\":["
				+ "{\"type\":\"MotionSymbolInstance\",\"translatex\":1," + SYMBOL + "}]}]}]}";
		MotionComposition comp = (MotionComposition) new ModelObjectManager().parseTree(new JSONObject(json));
		StormHashMap texCoords = new StormHashMap();

		float[] left = new float[3];
		for (int frame = 0; frame < 3; frame++) {
			CachedMotionFramePB.CachedMotionFrame.Builder cached = comp.cachedMotionForFrame(frame, texCoords);
			assertEquals(6, cached.getCount());
			left[frame] = cached.getVertices(0).getX();
		}
		assertEquals(-1, left[0], 1e-4);
		assertEquals(-0.5f, left[1], 1e-4);
		assertEquals(0, left[2], 1e-4);
		assertEquals(0, comp.cachedMotionForFrame(3, texCoords).getCount());
	}
}
