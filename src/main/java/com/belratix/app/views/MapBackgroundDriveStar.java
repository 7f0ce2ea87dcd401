/*
 * Draws a map background as one textured quad on a drive star placed at the model's position.
 * backgroundPrimitive() builds the quad lazily, and both setHidden and refresh call it. Only once
 * the quad exists is it added to the star's billboard list and freed in dealloc.
 */
package com.belratix.app.views;

import com.belratix.app.AppOffset;
import com.belratix.app.model.MapBackgroundDriveModel;
import com.belratix.casual.util.GraphicsUtils;
import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.Model3D;

/// Static star that displays a background billboard
public class MapBackgroundDriveStar extends BubbleSelfRefreshDriveStar
{
	private Billboard3DPrimitive backgroundPrimitive;

	public MapBackgroundDriveStar(DriveModel model)
	{
		super(model);
		setPosition(((MapBackgroundDriveModel)getModel()).position);
	}

	protected MapBackgroundDriveModel backgroundModel()
	{
		return (MapBackgroundDriveModel)model;
	}

	protected Billboard3DPrimitive backgroundPrimitive()
	{
		// Built once and cached, so later calls return the same primitive.
		if ( backgroundPrimitive == null ) {
			backgroundPrimitive = new Billboard3DPrimitive(this);
			backgroundPrimitive.setLayer(AppOffset.MAP_BACKGROUND_LAYER);
			Model3D model3d = new Model3D();
			InterleavedVertex [] vertices = new InterleavedVertex[4];
			for(int i = 0; i < 4 ; i++ ) {
				vertices[i] = new InterleavedVertex();
			}
			GraphicsUtils.makeVerticallyFlippedCenteredQuad(vertices, backgroundModel().width, backgroundModel().height);
			// Texture coordinates equal to 1 are replaced by half the model's size, so the
			// coordinate range grows with the quad. For example, a 512 by 256 background gets u up
			// to 256 and v up to 128.
			for(int i = 0; i < 4 ; i++ ) {
				if (vertices[i].u == 1)
					vertices[i].u = backgroundModel().width / 2.0f;
				if (vertices[i].v == 1)
					vertices[i].v = backgroundModel().height / 2.0f;
			}
			model3d.addQuad(vertices);
			backgroundPrimitive.addModel(model3d);

			backgroundPrimitive.setTextureFile(backgroundModel().backgroundTextureName());
		}
		return backgroundPrimitive;
	}

	public void setHidden(boolean hidden)
	{
		backgroundPrimitive().setHidden(hidden);
	}

	public void refresh()
	{
		backgroundPrimitive();
	}

	public void dealloc()
	{
		if ( backgroundPrimitive != null ) {
            backgroundPrimitive.dealloc();
        }
		super.dealloc();
	}

	public int billboardList(BillboardPrimitive [] billboards)
	{
		// Appended after the entries the superclass wrote. The array must have room for one more,
		// and the returned count includes it.
		int count = super.billboardList(billboards);
		if ( backgroundPrimitive != null ) {
            billboards[count++] = backgroundPrimitive;
        }
		return count;
	}
}
