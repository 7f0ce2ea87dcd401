package com.belratix.base.view;

import static org.junit.Assert.assertEquals;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * URLs of item images and animation files on the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

	@Test
	public void urlsJoinServerPathFileAndContentVersion() {
		GameContext gc = GameContext.instance();
		gc.appConstants = new AppConstants();
		gc.appConstants.defaultImagePath = "http://cdn.test/img/";
		gc.appConstants.animationsImagePath = "http://cdn.test/anim/";
		gc.contentCdnVersion = "1021";

		assertEquals("http://cdn.test/img/bomb.png?v=1021", ImageUtil.itemImageUrlWithFileName("bomb.png"));
		assertEquals("http://other.test/x.png", ImageUtil.itemImageUrlWithFileName("http://other.test/x.png"));
		assertEquals("", ImageUtil.itemImageUrlWithFileName(""));
		assertEquals("http://cdn.test/anim/pop.pbin?v=1021", ImageUtil.animationUrlWithFileName("pop.pbin"));

		// Before the server has sent its paths, the bundled file is asked for by name.
		gc.appConstants.animationsImagePath = null;
		assertEquals("pop.pbin", ImageUtil.animationUrlWithFileName("pop.pbin"));
		gc.contentCdnVersion = null;
	}
}
