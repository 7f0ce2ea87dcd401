/*
 * Draws an aiming guide line as a trail of billboard sprites from the GuideLine model's start
 * position toward its end position. refresh traces the path with extendSegment, stepping one
 * radius at a time until a bubble collision, leaving the level bounds, or, for a plain line,
 * exceeding a maximum length. An enhanced line reflects off walls for up to 30 segments.
 * Billboards are pooled, reused across refreshes, hidden when surplus and appended after the
 * parent's billboards in billboardList, while selfRefresh pulses their sizes.
 */
package com.belratix.app.views;

import com.belratix.app.AppOffset;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.GuideLine;
import com.belratix.app.techdemo.models.Bubble;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class GuideLineDriveStar extends BubbleSelfRefreshDriveStar {
	/**
	 * Half the bubble collision diameter, read once when the class loads. It is both the step size
	 * in extendSegment and the margin kept from the right wall.
	 */
	static final float radius = GameContext.instance().appConstants.bubbleCollisionDiameter * 0.5f;
	
	final Vertex direction = Vertex.make();
	final Vertex normalizedDirection = Vertex.make();
	final Vertex direction_ = Vertex.make();
	final Vertex result = Vertex.make();
	/**
	 * Holds the start point plus at most 30 segment ends.
	 */
	final Vertex[] path = new Vertex[31];
	final Vertex temp = Vertex.make();
	protected double lastTime = 0;
	final Vertex delta = Vertex.make();
	final Vertex segment = Vertex.make();

	private float animationFrame;
	private List<BillboardPrimitive> billboards = new ArrayList<BillboardPrimitive>();

	/**
	 * The guide-line texture has shouldGC cleared so it is kept between refreshes.
	 */
	public GuideLineDriveStar(DriveModel model) {
		super(model);
		this.setRefreshFrequency(10);

		for (int i=0;i<path.length;i++) {
			path[i] = Vertex.make();
		}

		// try to always keep the guideline texture in memory
		int texKey = TextureManager.instance.texKeyForTexFile("guideLine.s8i");
		TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
	}
	protected void clearBillboards() {
		for (BillboardPrimitive bp : billboards) {
			bp.dealloc();
		}
		billboards.clear();
	}
	@Override
	public void dealloc() {
		this.clearBillboards();
		this.billboards = null;
		super.dealloc();
	}
	/**
	 * Assumes list has room for the parent's entries plus every pooled billboard, hidden ones
	 * included; no bounds check is made.
	 */
	@Override
	public int billboardList(BillboardPrimitive[] list) {
		int count = super.billboardList(list);
		for(BillboardPrimitive bp : billboards) {
			list[count] = bp;
			count++;
		}
		return count;
	}
	protected GuideLine guideLine() {
		return (GuideLine)this.model;
	}
	/**
	 * Each call advances animationFrame by 10 and sets each billboard's width and height to
	 * cos(rotation + 10 × frame) / 10 + 0.25, so sizes swing between 0.15 and 0.35. rotation holds
	 * each billboard's phase offset.
	 */
	protected void animateLine() {
		if (lastTime == 0) {
			lastTime = System.currentTimeMillis();
		}
		double currentTime = System.currentTimeMillis();
		animationFrame += 10;
		lastTime = currentTime;
		for(BillboardPrimitive bp : billboards) {
			float size = (float)(Math.cos(bp.rotation + (animationFrame * 10))/ 10 + .25);
			bp.setWidth(size);
			bp.setHeight(size);
		}
	}
	protected void updateLine() {

		direction.set(0,0,0);
		guideLine().endPosition.subtract(guideLine().startPosition, direction);
		normalizedDirection.set(direction);
		normalizedDirection.normalize();

		path[0].set(guideLine().startPosition);

		// Counts the points in path, starting with the start point and the first end point.
		int length = 2;
		
		int maxPoints = 1;
		if (guideLine().enhanced) {
			maxPoints = 30;
		}

		
		// Each pass extends from the last point. An enhanced line then takes the new segment's
		// direction, negates its x component to reflect it, and continues from the end just
		// reached. A plain line runs a single pass.
		for(int i=0;i< maxPoints;i++) {
			boolean lineDone = this.extendSegment(path[length-2],path[length-1],normalizedDirection);
			// Stops on a collision or length limit, or when the end did not move from its start.
			if(lineDone || path[length-1].equals(path[length-2])) {
				break;
			}
			if (maxPoints > 1) {
				path[length-1].subtract(path[length-2], normalizedDirection);
				normalizedDirection.set(-normalizedDirection.x,0,normalizedDirection.z);
				normalizedDirection.normalize();
				length++;
			}
		}
		float totalLength = 0;
		int billboardIndex = 0;

		// Enhanced lines place billboards at fixed 0.7 steps plus one exactly at the segment end.
		// Plain lines use growing gaps of 0.2, 0.4, 0.6 and so on: a 1.5-long segment gets points
		// at 0.2, 0.6 and 1.2, then stops because the next 0.8 gap would overshoot.
		for(int i=1;i<length && i < path.length;i++) {
			float segmentLength = path[i].distance(path[i-1]);
			float currentLength = 0;
			Vertex start = path[i-1];
			direction_.set(0,0,0);
			path[i].subtract(path[i-1], direction_);
			direction_.normalize();
			int segmentIndex = 0;
			while(true) {
				if (guideLine().enhanced){
					if (currentLength+.7 > segmentLength) {
						totalLength += segmentLength - currentLength;
						currentLength = segmentLength;
					} else {
						totalLength += .7;
						currentLength += .7;
					}
				}
				else {
					float nextSpace = (float)(.2 * (segmentIndex+1));
					if(currentLength+nextSpace > segmentLength) {
						break;
					}
					totalLength += nextSpace;
					currentLength += nextSpace;
				}
				BillboardPrimitive bp;
				
				// The negated running distance becomes the phase of a newly created billboard;
				// reused billboards keep the phase they were created with.
				float size = -totalLength;

				// New billboards start at zero size and get their size from animateLine.
				if (billboardIndex >= this.billboards.size()) {
					// create a new billboard primitive
					bp = new BillboardPrimitive(this);
					bp.setWidth(0);
					bp.setHeight(0);
					bp.rotation = size;
					bp.setTextureFile("guideLine.s8i");
					bp.setLayer(AppOffset.GUIDE_LINE_LAYER);
					bp.setColor(guideLine().color);
					this.billboards.add(bp);
				} else {
					bp = (BillboardPrimitive)billboards.get(billboardIndex);
					bp.setColor(guideLine().color);
					bp.setHidden(false);
				}
				// temp = start + direction_ × currentLength places the billboard along the
				// segment.
				direction_.multiply(currentLength, temp);
				start.add(temp, temp);
				bp.setPosition(temp);
				if(currentLength == segmentLength) {
					billboardIndex ++;
					break;
				}
				segmentIndex++;
				billboardIndex++;
			}
		}
		// Billboards left over from a longer earlier line are hidden rather than freed, so later
		// refreshes can reuse them.
		if (billboardIndex < this.billboards.size()) {
			for(int i = billboardIndex; i < billboards.size(); i++) {
				BillboardPrimitive bp = (BillboardPrimitive)billboards.get(i);		
				bp.setHidden(true);
			}
			return;
		}
	}

	@Override
	public void refresh() {
		// A zero-length line frees all billboards instead of hiding them.
		if (guideLine().startPosition.equals(guideLine().endPosition)) {
			clearBillboards();
		} else {
			updateLine();
		}
	}

	@Override
	protected void selfRefresh() {
		this.animateLine();
	}

	@Override
	public void setHidden(boolean hidden) {
		// Hiding frees the billboards, and the next refresh rebuilds them.
		if (hidden) {
			this.clearBillboards();
		}
	}
	/**
	 * Walks end from start in radius-sized steps along the direction flattened to the x–z plane,
	 * while x stays in [0, LEVEL_WIDTH − radius] and z ≥ 0. It returns true on a bubble collision
	 * or, for a plain line, once the segment exceeds maximumGuideLineLength; both checks run
	 * before each step, so end is the first failing position. On leaving the bounds sideways, end
	 * is replaced by Bubble.truncateEndPosition and false is returned.
	 */
	private boolean extendSegment(Vertex start, Vertex end, Vertex normalizedDirection) {
		normalizedDirection.multiply(radius, delta);
		delta.y = 0;
		segment.set(0,0,0);
		end.set(start);
		while( end.x <= AppOffset.LEVEL_WIDTH-radius && end.x >= 0 && end.z >= 0) {
			end.subtract(start, segment);
			boolean colliding = guideLine().ownerMap.collidesWithBubblesAt(end.x, end.z);
			if (colliding || (!guideLine().enhanced && segment.getLength() >  GameContext.instance().appConstants.maximumGuideLineLength)) {
				return true;
			}
			end.set(end.add(delta));
		}

		if (end.x > AppOffset.LEVEL_WIDTH-radius || end.x < 0) {
			end.set(Bubble.truncateEndPosition(start, end, normalizedDirection));
		}
		return false;
	}
}
