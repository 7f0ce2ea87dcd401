/*
 * Places a map decoration on the ground plane and draws it either as a static textured quad or as
 * a motion-file animation, depending on whether the decoration has an animation scheme. The
 * billboard is created lazily on first use. selfRefresh does the per-frame work: a sinusoidal
 * sideways sway and an optional 0.2 second linear fade started by animateToAlphaValue. Refreshing
 * switches off once neither is active. setHidden also turns refreshing off while hidden and
 * restores the stored frequency when shown.
 */
package com.belratix.app.views;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.MapDecoration;
import com.belratix.app.model.MapDecorationDriveModel;
import com.belratix.casual.util.GraphicsUtils;
import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.GLStateManager;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.motionLib.MotionBillboardPrimitive;

/// Static star that displays a decoration billboard
public class MapDecorationDriveStar extends BubbleSelfRefreshDriveStar
{
	/**
	 * The frequency restored by setHidden(false) and animateToAlphaValue; it stays 0 when the
	 * one-argument constructor is used.
	 */
	private int activeRefreshFrequency;
	private BillboardPrimitive billboard;

	/**
	 * Zero means no fade is in progress; selfRefresh resets it to 0 when a fade ends.
	 */
	private double alphaStartTime;
	private float	alphaStartValue;
	private float 	alphaTargetValue;

	public MapDecorationDriveStar(DriveModel model)
	{
		super(model);
		MapDecoration decoration = decoration();
		// The decoration's 2D x and y map to the star's x and z, at height 0.
		setPosition(decoration.x, 0, decoration.y);
	}

	public MapDecorationDriveStar(DriveModel model, int refreshFrequency)
	{
		super(model, refreshFrequency);
		activeRefreshFrequency = refreshFrequency;
		MapDecoration decoration = decoration();
		setPosition(decoration.x, 0, decoration.y);
	}

	private MapDecoration decoration()
	{
		return ((MapDecorationDriveModel)this.model).decoration;
	}

	protected BillboardPrimitive billboard()
	{
		if ( billboard == null ) {
			MapDecoration decoration = decoration();
			// With no animation scheme, the decoration gets a static alpha-blended quad textured
			// from imagePath; otherwise it gets a motion billboard, sized to the decoration, that
			// loads the scheme file.
			if ( decoration.animationScheme == null ) {
            	Billboard3DPrimitive staticBB = new Billboard3DPrimitive(this);
            	staticBB.setLayer(decoration.layer);
            	Model3D model3d = new Model3D();
            	InterleavedVertex [] vertices = new InterleavedVertex[4];
            	for(int i = 0; i < 4 ; i++ ) {
				    vertices[i] = new InterleavedVertex();            		
            	}
            	GraphicsUtils.makeVerticallyFlippedCenteredQuad(vertices, decoration.width, decoration.height);
            	model3d.addQuad(vertices);
            	staticBB.addModel(model3d);
            	staticBB.setTextureFile(decoration.imagePath);
            	staticBB.blendMode = GLStateManager.BlendMode.BlendAlpha;
            	billboard = staticBB;
			}
			else {
            	MotionBillboardPrimitive motionBB = new MotionBillboardPrimitive(this);
            	motionBB.setLayer(decoration.layer);
            	motionBB.setWidth(decoration.width);
            	motionBB.setHeight(decoration.height);
        		String scheme = decoration.animationScheme;
        		motionBB.loadMotionFile(scheme);
        		billboard = motionBB;
			}
		}
		return billboard;
	}

	public void setHidden(boolean hidden)
	{
		billboard().setHidden(hidden);

		if (hidden)
			this.setRefreshFrequency(0);
		else
			this.setRefreshFrequency(this.activeRefreshFrequency);
	}

	public void refresh()
	{
		this.billboard();
	}

	public void dealloc()
	{
		if (this.billboard != null) {
			this.billboard.dealloc();
			this.billboard = null;
		}
		super.dealloc();
	}

	protected void selfRefresh()
	{
		super.selfRefresh();

		double now = GameContext.instance().nowAsDouble();
		MapDecoration decoration = this.decoration();
		// Sway offset = amplitude · sin(2π · now · frequency), with π approximated as 3.1415.
		// Amplitude 10, frequency 0.5 and now 0.5 give about 10 units along x.
		double offset = decoration.slideAmplitude * Math.sin(3.1415 * 2 * now * decoration.slideFrequency);
		this.billboard().setOffset((float)offset, 0, 0);

		// Linear alpha transition
		if ( alphaStartTime != 0) {
			double alphaTransitionTime = 0.2f;
			// The ratio is the fraction of the fade completed. Start 0, target 1 and 0.1 s passed
			// give 0.5 and an alpha of 0.5; once the ratio passes 1, the target is set and the
			// fade ends.
			double elapsed = (now - alphaStartTime) / alphaTransitionTime;
			float newAlphaMultiplier = 0;

			if ( elapsed <= 1.0 ) {
				float diff = (float)((alphaTargetValue - alphaStartValue) * elapsed);
				newAlphaMultiplier = alphaStartValue + diff;
			}
			else {
				newAlphaMultiplier = alphaTargetValue;
				alphaStartTime = 0;
			}

			billboard().alphaMultiplier = newAlphaMultiplier;
		}

		// With no sway and no fade there is nothing to animate, so refreshing stops until
		// setHidden or animateToAlphaValue restarts it.
		if (decoration.slideAmplitude == 0 && alphaStartTime == 0)
			this.setRefreshFrequency(0);
	}

	public void animateToAlphaValue(float value)
	{
		alphaStartTime = GameContext.instance().nowAsDouble();
		// The fade starts from the current alpha, so a new call during a fade continues from where
		// the previous one had reached.
		alphaStartValue = billboard().alphaMultiplier;
		alphaTargetValue = value;

		setRefreshFrequency(activeRefreshFrequency, 0);        	
	}

}
