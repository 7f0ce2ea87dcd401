/*
 * Keeps one placed, colored and scaled copy of a 3D model and mirrors it into a shared per-texture
 * vertex store on the GL thread. Setting a non-zero texture key queues a request for a block of
 * vertex slots sized to the model. Once the block is granted, setVertexKey stores its key and
 * updateUnderlyingPosition writes the transformed vertices into it. Position, rotation, color and
 * hidden setters push the vertices again at once, while scale, texture scale and offset setters
 * only store values for the next push. Changing the texture key or calling dealloc releases the
 * old block on the GL thread.
 */
package com.belratix.dolphin.drive;

import com.belratix.base.RootAppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.List;

public class ModelPrimitive extends Primitive {
	
	protected String textureFileName;
	
	/**
	 * Added to position for every vertex at push time.
	 */
	protected final Vertex offset = Vertex.make();
	private final Vertex position = Vertex.make();
	protected final Vertex rotation = Vertex.make();
	private final Color color = new Color(255, 255, 255, 255);
	
	public float scaleX;
	protected float scaleY;
	protected float scaleZ;
	
	protected float textureScaleX;
	protected float textureScaleY;
	
	/**
	 * texKey and vertexKey use 0 for "no block held", and removeFromModelGroup frees a block only
	 * when both are non-zero.
	 */
	private int texKey;
	private int vertexKey;
	
	protected boolean hidden;
	
	protected Model3D model3D;
	
	public String filePath;

	public ModelPrimitive(DriveStar owner_) {
		super(owner_);
		textureFileName = null;
	}
	
	/**
	 * Copies the given model into a new Model3D; both keys stay 0, so nothing is drawn until
	 * setTexKey is called.
	 */
	public ModelPrimitive(Model3D model3D_) {
		textureFileName = null;
		color.set(255, 255, 255, 255);
		position.set(0, 0, 0);
		rotation.set(0, 0, 0);
		offset.set(0, 0, 0);
		scaleX = 1.0f;
		scaleY = 1.0f;
		scaleZ = 1.0f;
		setTextureScale(1.0f);
		model3D = new Model3D(model3D_);
	}
	
	/**
	 * filePath is kept so deepCopy can load the same file again through the manager.
	 */
	public ModelPrimitive(String objFile) {
		textureFileName = null;
		color.set(255, 255, 255, 255);
		offset.set(0, 0, 0);
		position.set(0, 0, 0);
		rotation.set(0, 0, 0);
		scaleX = 1.0f;
		scaleY = 1.0f;
		scaleZ = 1.0f;
		textureScaleX = 1.0f;
		textureScaleY = 1.0f;
		
		filePath = objFile;
		model3D = Model3DManager.instance().loadWithFileName(objFile);
	}
	
	/**
	 * Copies the first vertexCount entries, so the array must hold at least that many, then
	 * registers the model under name.
	 */
	public ModelPrimitive(InterleavedVertex[] vertices, int vertexCount, String name) {
		textureFileName = null;
		color.set(255, 255, 255, 255);
		position.set(0, 0, 0);
		rotation.set(0, 0, 0);
		scaleX = 1.0f;
		scaleY = 1.0f;
		scaleZ = 1.0f;
		model3D = new Model3D(vertexCount);
		model3D.vertexCount = vertexCount;
		for(int i = 0; i < vertexCount; i++){
			model3D.vertices[i] = vertices[i];
		}
		Model3DManager.instance().registerModel3D(model3D, name);
		setTextureScale(1.0f);
	}
	
	@Override
	public void dealloc() {
		removeFromModelGroup();
		model3D = null;
		super.dealloc();
	}
	
	public void removeFromModelGroup() {
		if (texKey != 0 && vertexKey != 0) {
			// The keys are copied when the task is built, so the deferred task still frees the old
			// block even though the fields are zeroed just below, before it runs.
			RootAppBase.runOnGLThread(new Runnable() {
				int texKey_;
				int vertexKey_; 
				{
					texKey_ = texKey;
					vertexKey_ = vertexKey;
				}
				@Override
				public void run() {
					TextureModelGroup modelGroup = TextureModelGroupManager.instance().modelGroupForTexKey(texKey_);
					modelGroup.deleteVertexKey(vertexKey_);
				}
			});			
		}
		// Zeroing here rather than inside the task lets setTexKey request a new block straight
		// away.
		texKey = 0;
		vertexKey = 0;
	}
	
	public void updateUnderlyingPosition() {
		// The initializer snapshots the keys, model, hidden flag, offset and position on the
		// calling thread; rotation, scale, texture scale and color are read when the task runs.
		RootAppBase.runOnGLThread(new Runnable() {
			int texKey_;
			int vertexKey_;
			Model3D model3D_;
			boolean hidden_;
			Vertex offset_;
			Vertex position_;
			{
				texKey_ = texKey;
				vertexKey_ = vertexKey;
				model3D_ = model3D;
				hidden_ = hidden;
				offset_ = Vertex.make(offset);
				position_ = Vertex.make(position);
			}
			@Override
			public void run() {
				TextureModelGroup modelGroup = TextureModelGroupManager.instance().modelGroupForTexKey(texKey_);
				List<InterleavedVertex> vptr = modelGroup.rawDataForVertexKey(vertexKey_);
				if (vptr != null) {
					// Writes only when the block size matches the model's vertex count; a null or
					// mismatched block leaves the store untouched.
					if(vptr.size() == model3D_.vertexCount){
						// When hidden, every vertex goes to the origin with zero alpha, so the
						// triangles have no area and draw nothing.
						if(hidden_){
							for (int i = 0; i < model3D_.vertexCount; i++){
								InterleavedVertex vertex = vptr.get(i);
								if (vertex == null) {
									vertex = new InterleavedVertex();
									vptr.set(i, vertex);
								}
								vertex.x = 0;
								vertex.y = 0;
								vertex.z = 0;
								vertex.u = 0;
								vertex.v = 0;
								vertex.r = 0;
								vertex.g = 0;
								vertex.b = 0;
								vertex.a = 0;
							}
						}else{
							// Example: the model vertex rotates to (1,0,0), scale is 2, position
							// is (3,0,4) and offset is zero, giving x = 1*2+0.5+3 = 5.5 and z =
							// 0+0.5+4 = 4.5; y gets no 0.5 shift.
							float x = position_.x+offset_.x;
							float y = position_.y+offset_.y;
							float z = position_.z+offset_.z;
							for (int i = 0; i < model3D_.vertexCount; i++){
								InterleavedVertex v = model3D_.vertices[i];
								Vertex rot = Vertex.make(v.x, v.y, v.z);
								rot.rotateQ(rotation.x, rotation.y, rotation.z);
								InterleavedVertex vertex = vptr.get(i);
								if (vertex == null) {
									vertex = new InterleavedVertex();
									vptr.set(i, vertex);
								}
								vertex.x = rot.x*scaleX+0.5f+x;
								vertex.y = rot.y*scaleY+y;
								vertex.z = rot.z*scaleZ+0.5f+z;
								vertex.u = v.u*textureScaleX;
								vertex.v = v.v*textureScaleY;
								vertex.r = color.r;
								vertex.g = color.g;
								vertex.b = color.b;
								vertex.a = color.a;
							}
						}
						//in order to copy the vertices to the direct buffer we need to call setVertexArrayForKey again
						modelGroup.setVertexArrayForKey(vertexKey_, vptr);
						// Marks the scene dirty so the changed buffer gets drawn.
						DriveEngine.currentScene.dirtyScene();
					}
				}
			}			
		});
	}
	
	public void setHidden(boolean newHidden) {
		// Pushes only on a real change, which avoids queuing redundant GL tasks.
		if (hidden != newHidden) {
			hidden = newHidden;
			updateUnderlyingPosition();
		}
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setColor(Color newColor){
		color.set(newColor);
		updateUnderlyingPosition();
	}
	
	public Color getColor(){
		return color;
	}

	@Override
	public void setPosition(Vertex newPosition) {
		position.set(newPosition);
		updateUnderlyingPosition();
	}
	
	@Override
	public void setPosition(float x, float y, float z) {
		position.set(x, y, z);
		updateUnderlyingPosition();
	}
	
	public void setRotation(Vertex newRotation) {
		rotation.set(newRotation);
		updateUnderlyingPosition();
	}
	
	protected void setVertexKey(int newVertexKey) {
		vertexKey = newVertexKey;
		updateUnderlyingPosition();
	}
	
	public void setTexKey(int newTexKey) {
		// Setting the same key again does nothing.
		if (texKey != newTexKey) {
			removeFromModelGroup();
			
			texKey = newTexKey;
			TextureManager.instance.forceLoad(texKey);
			
			if (newTexKey != 0 && model3D != null) {
				// The task requests a block, then keeps it only if texKey still equals this key
				// and no block is held; otherwise it returns the block. For example, after A then
				// B in quick succession, A's task finds texKey == B and deletes its block, and B's
				// task keeps its own.
				RootAppBase.runOnGLThread(new Runnable() {
					int newTexKey_;
					int vertexCount; 
					{
						newTexKey_ = newTexKey;
						// The vertex count is captured now; model3D must be non-null here, which
						// the check above ensures.
						vertexCount = model3D.vertexCount;
					}
					@Override
					public void run() {
						TextureModelGroup modelGroup = TextureModelGroupManager.instance().modelGroupForTexKey(newTexKey_);
						int newVertexKey = modelGroup.requestVertexKeyWithNumberOfVertices(vertexCount);
						if (texKey == newTexKey_ && vertexKey == 0) {
							setVertexKey(newVertexKey);
						} else {
							modelGroup.deleteVertexKey(newVertexKey);
						}
					}
				});			
			}
		}
	}
	
	
	public int getTexKey(){
		return texKey;
	}
	
	/**
	 * "empty" selects key 0, which releases any held block, and sets hidden without a push; a null
	 * name only updates the field.
	 */
	public void setTextureFile(String textureFileName) {
		this.textureFileName = textureFileName;
		if (textureFileName != null) {
			if (textureFileName.equals("empty")) {
				setTexKey(0);
				hidden = true;
			} else {
				setTexKey(TextureManager.instance.texKeyForTexFile(textureFileName));
				hidden = false;
			}			
		}
	}
	
	/**
	 * The scale setters do not push, so the change appears only after a later
	 * updateUnderlyingPosition.
	 */
	public void setScale(float scale){
		this.scaleX = scale;
		this.scaleY = scale;
		this.scaleZ = scale;
	}
	
	public void setScaleX(float scale){
		this.scaleX = scale;
	}
	
	public void setScaleY(float scale){
		this.scaleY = scale;
	}
	
	public void setScaleZ(float scale) {
		this.scaleZ = scale;
	}
	
	public void setTextureScale(float scale){
		this.textureScaleX = scale;
		this.textureScaleY = scale;
	}
	
	public void setTextureScaleX(float scale){
		this.textureScaleX = scale;
	}
	
	public void setTextureScaleY(float scale){
		this.textureScaleY = scale;
	}
	
	public void setOffset(float x, float y, float z){
		this.offset.set(x, y, z);
	}
	
	public void setOffset(Vertex offset){
		this.offset.set(offset);
	}
	
	public Model3D model3D(){
		return model3D;
	}
	
	/**
	 * Returns a copy, so callers can move the primitive only through setPosition.
	 */
	@Override
	public Vertex getPosition() {
		return Vertex.make(position);
	}
	
	public Vertex getOffset() {
		return Vertex.make(offset);
	}
	
	@Override
	public Primitive deepCopy() {
		ModelPrimitive copy = new ModelPrimitive(filePath);
		copy.owner = owner;
		copy.setPosition(getPosition());
		copy.setTexKey(getTexKey());
		copy.setOffset(getOffset());
		copy.setHidden(isHidden());
		copy.setScale(scaleX);
		copy.setColor(getColor());
		// The vertex block may not exist yet, because setTexKey's request is still queued on the
		// GL thread.
		copy.updateUnderlyingPosition();
		return copy;
	}
	
}
