package com.belratix.dolphin.drive;

import javax.microedition.khronos.opengles.GL10;

/**
 * Sets the render states models are drawn with. Other engine code changes the same states
 * directly, so every call goes to GL; nothing is cached here.
 */
public class GLStateManager {
	public static GLStateManager instance = new GLStateManager();

	public enum BlendMode {
		BlendNone,
		BlendAlpha,
		BlendAdditive
	}

	public enum CullMode {
		CullNone
	}

	public void setZTest(boolean enabled) {
		setEnabled(GL10.GL_DEPTH_TEST, enabled);
	}

	public void setZWrite(boolean enabled) {
		GLWrapper.gl.glDepthMask(enabled);
	}

	public void setTexturing(boolean enabled) {
		setEnabled(GL10.GL_TEXTURE_2D, enabled);
	}

	/**
	 * Alpha blends by source alpha, additive adds the source weighted by its alpha.
	 */
	public void setBlendMode(BlendMode mode) {
		switch (mode) {
		case BlendAlpha:
			GLWrapper.gl.glEnable(GL10.GL_BLEND);
			GLWrapper.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case BlendAdditive:
			GLWrapper.gl.glEnable(GL10.GL_BLEND);
			GLWrapper.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			break;
		default:
			GLWrapper.gl.glDisable(GL10.GL_BLEND);
			break;
		}
	}

	/**
	 * CullNone, the one mode the game draws with, draws both faces.
	 */
	public void setCullMode(CullMode mode) {
		GLWrapper.gl.glDisable(GL10.GL_CULL_FACE);
	}

	private void setEnabled(int capability, boolean enabled) {
		if (enabled) {
			GLWrapper.gl.glEnable(capability);
		} else {
			GLWrapper.gl.glDisable(capability);
		}
	}
}
