/*
 * Turns the level's bubbles into textured quads each frame and draws them grouped by texture.
 * `draw()` reloads textures when `isTexturesDirty` is set, advances the shared sheen timer and
 * empties every layer. It then streams the level's bubbles and its two pending bubbles into a
 * `Model3DLayer` per texture key, creating layers on demand through `model3DForTextureKey()`. When
 * a layer has been added or textures reloaded, it re-sorts the layers by layer number. Each layer
 * is then packed by `setUpVertexBuffer()` into one shared direct buffer and drawn as triangles
 * before the next layer reuses that buffer.
 */
package com.belratix.app.techdemo.views;

import com.belratix.app.model.GameContext;
import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.techdemo.models.Bubble.BubbleType;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.app.utilities.VerticalCameraScroller;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagFlipFlop;
import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagGoal;
import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagPaintSplash;
import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagPlus;
import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagPoison;
import static com.belratix.app.techdemo.models.Bubble.BubbleState.BubbleBabyEscaping;
import static com.belratix.app.techdemo.models.Bubble.BubbleState.BubbleBlowing;
import static com.belratix.app.techdemo.models.Bubble.BubbleState.BubbleExploding;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeBlower;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeCrystal;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeDoom;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeFlamethrowerNE;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeFlamethrowerNW;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeInk;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypePrize;

public class BubblesPrimitive extends BillboardPrimitive{
    private static Random random = new Random();
    public static final float BUBBLES_SEAM = 0.3f;
    public static final float BUBBLES_DRAW_SIZE = 2.8f;
    /**
     * Size of `typeTexKeys`, and also the offset added to a bubble texture key to make the
     * synthetic "blower" keys that `model3DForTextureKey()` maps back to the real texture.
     */
    private static final int NUM_TEXKEYS = 29;
    // float offsets within an interleaved vertex
    protected static final int kPosOffset = 0;
    protected static final int kTexCoordOffset = 3;
    protected static final int kColorOffset = 5;
    /**
     * Defaults used by `setVertices()`; `seam` equals `uvseam * size` (0.1 * 1.45), so the
     * geometry is trimmed in proportion to the UV inset.
     */
    final static float size = 1.45f;
    final static float halfSize = 0.725f;
    final static float uvseam = 0.1f;
    final static float oneMinusUvSeam = 0.9f;
    final static float seam = 0.14500001f;


    
    /**
     * Orders layers by ascending layer number so lower numbers draw first; layers sharing a number
     * are ordered by `hashCode`, and the comparator never reports two layers as equal.
     */
    public static final Comparator<Model3DLayer> layerSortPredicate = new Comparator<Model3DLayer>() {
        @Override
        public int compare(Model3DLayer obj1, Model3DLayer obj2) {
            if (obj1.layer != obj2.layer){
                return ((obj1.layer < obj2.layer) ? -1 : 1);
            }
            else{
                int hash1 = obj1.hashCode();
                int hash2 = obj2.hashCode();
                return ((hash1 <= hash2) ? -1 : 1);
            }
        }
    };

    private int goalTexKey;
    private int fontTexKey;
    private int blowerBlockedTexKey;
    private int blowerGoalTexKey;
    private int poisonTexKey;
    private int plusTexKey;
    private int lightTexKey;
    private int switchTexKey;
    private int chainTexKey;
    private int linkTexKey;
    private int chainNegSlopeTexKey;
    private int linkNegSlopeTexKey;
    private int chainPosSlopeTexKey;
    private int linkPosSlopeTexKey;
    private int spiderTexKey;
    private int paintSplashTexKey;
    private int flipFlopTexKey;
    private int snowTexKey;
    /**
     * Current sheen frame, advanced at 30 per second in `draw()` and reset to 0 each time the
     * countdown below runs out.
     */
    private float sheenAnimationFrame;
    /**
     * Seconds left until the sheen animation restarts.
     */
    private float sheenAnimationCountdown;
    private int sheenTexKey;
    
    /**
     * Indexed by bubble type ordinal minus one; filled by `loadBubbleTextures()`.
     */
    public int [] typeTexKeys = new int[NUM_TEXKEYS];
    /**
     * Synthetic keys, each equal to the matching colour entry of `typeTexKeys` plus `NUM_TEXKEYS`,
     * used to draw a colour bubble in its own layer 11.
     */
    public int [] blowerTexKeys = new int[8];
    /**
     * One layer per texture key seen so far, including synthetic blower keys; layers are created
     * lazily and kept across frames, only their vertex counts being reset.
     */
    public HashMap<Integer, Model3DLayer> layerForTexKey = new HashMap<Integer, Model3DLayer>();
    /**
     * Starts true so the first `draw()` loads all textures before streaming.
     */
    public boolean isTexturesDirty = true;
    /**
     * Set whenever a layer is created or textures reload, telling `draw()` to rebuild and sort
     * `layers`.
     */
    public boolean isSortDirty;
    /**
     * Sorted snapshot of `layerForTexKey`'s values, the order in which layers are drawn.
     */
    ArrayList<Model3DLayer> layers = new ArrayList<Model3DLayer>();
    
    /**
     * Lookup table turning a 0..255 colour byte into 0..1, e.g. index 128 gives about 0.502.
     */
    protected static float [] colorFloats = null;
    static {
        colorFloats = new float[256];
        for (int i=0; i<256; i++){
            colorFloats[i] = i/255.0f;
        }
    }
    
    public BubblesPrimitive(DriveStar owner_){
        super(owner_);
        // Resets the model state that `BubbleType` keeps, since `model3DForBubbleType(BubbleType)`
        // caches layers on those enum constants.
        BubbleType.resetModel();
    }
    
    /**
     * Creates the layer if needed, then overrides its number; the draw order only reflects the new
     * number the next time `isSortDirty` is set.
     */
    protected void setLayerForTexKey(int tk, int layer)
    {
        Model3DLayer model = model3DForTextureKey(tk);
        if (model!=null) {
            model.layer = layer;
        }
    }

    @Override
    public void dealloc() {
        // Clears the texture-to-layer map before the superclass releases its own state.
        layerForTexKey.clear();    
        super.dealloc();
    }
    
    /**
     * Ordinals 1 to 29 map to `typeTexKeys[ordinal-1]`, e.g. ordinal 3 gives index 2; ordinal 0 or
     * anything from 30 up falls back to index 0.
     */
    protected int texKeyForBubbleType(BubbleType type)
    {
        int t = type.ordinal();
        if (t>0 && t<30){
            return typeTexKeys[t-1];
        }else{
            return typeTexKeys[0];
        }
    }
    
    /**
     * Ordinals 1 to 8 map to the matching synthetic blower key; any other ordinal falls back to
     * the first one.
     */
    protected int blowerTexKeyForBubbleType(BubbleType type)
    {
        if (type.ordinal()  > 0  && type.ordinal() <= blowerTexKeys.length){
            return blowerTexKeys[type.ordinal()-1];
        }else{
            return blowerTexKeys[0];
        }
    }
    
    /**
     * Recognises a synthetic blower key by comparing against each of the first eight type keys
     * plus `NUM_TEXKEYS`.
     */
    protected boolean isBlowerNormalTypeTextureKey(int textureKey)
    {
        for (int i=0; i<blowerTexKeys.length; i++){
            int bubbleTextureKey = typeTexKeys[i];
            int blowerTextureKey = bubbleTextureKey + NUM_TEXKEYS;
            if (blowerTextureKey == textureKey)
                return true;
        }
        return false;
    }
    
    /**
     * Returns the cached layer for a key, or builds one whose layer number is chosen from which
     * texture the key belongs to. A synthetic blower key is stored under its own key but binds the
     * real texture (key minus `NUM_TEXKEYS`), so the same image draws in a separate layer. Keys
     * matching none of the cases keep the layer number the new `Model3DLayer` starts with.
     */
    private Model3DLayer model3DForTextureKey(int textureKey) {
        Model3DLayer model = layerForTexKey.get(textureKey);
        if (model == null){
            model = new Model3DLayer();
            int l = model.layer;
            boolean swapTextureKey = false;
            if (isBlowerNormalTypeTextureKey(textureKey)){
                model.texKey = textureKey - NUM_TEXKEYS;
                swapTextureKey = true;
            }
            if (textureKey == blowerBlockedTexKey ||
                textureKey == fontTexKey || 
                textureKey == poisonTexKey ||
                textureKey == plusTexKey || 
                textureKey == paintSplashTexKey ||
                textureKey == flipFlopTexKey ||
                textureKey == typeTexKeys[14] ||
                textureKey == typeTexKeys[17] ||
                textureKey == typeTexKeys[19] ||
                textureKey == typeTexKeys[27]){
                // Overlays, the number font and the textures at type indices 14, 17, 19 and 27
                // share layer 1.
                l = 1;
            }
            else if (textureKey == goalTexKey) {
                l = 2;
            }
            else if (textureKey == sheenTexKey || 
                     textureKey == lightTexKey || 
                     textureKey == switchTexKey || 
                     textureKey == snowTexKey) {
                l = 3;
            }
            else if (textureKey == chainTexKey) {
                l = 4;
            }
            else if (textureKey == linkTexKey) {
                l = 5;
            }
            else if (textureKey == chainNegSlopeTexKey) {
                l = 6;
            }
            else if (textureKey == linkNegSlopeTexKey) {
                l = 7;
            }
            else if (textureKey == chainPosSlopeTexKey) {
                l = 8;
            }
            else if (textureKey == linkPosSlopeTexKey) {
                l = 9;
            }
            else if (textureKey == spiderTexKey) {
                l = 10;
            }
            else if (swapTextureKey) {
                l = 11;
            }
            else if (textureKey == blowerGoalTexKey){
                l=12;
            }

            if (swapTextureKey){
                model.texKey = textureKey - NUM_TEXKEYS;
            }else{
                model.texKey = textureKey;
            }
                
            // Records that a new layer exists so `draw()` rebuilds its sorted list.
            model.layer = l;
            layerForTexKey.put(textureKey, model);
            isSortDirty = true;
        }
        return model;
    }
    
    /**
     * Caches the layer on the shared enum constant; once `type.model` is set it is returned
     * without consulting `layerForTexKey`.
     */
    protected Model3D model3DForBubbleType(BubbleType type)
    {
        Model3DLayer modelLayer;
        if (type.model != null){
            modelLayer = type.model;
        }
        else{
            int textureKey = texKeyForBubbleType(type);
            type.model = model3DForTextureKey(textureKey);
            modelLayer = type.model;
        }
        return modelLayer;
    }
    
    /**
     * Unlike the single-argument overload, this looks the layer up on every call; `useHigherLayer`
     * selects the synthetic blower key and so layer 11.
     */
    protected Model3D model3DForBubbleType(BubbleType type, boolean useHigherLayer)
    {
        int textureKey = useHigherLayer?blowerTexKeyForBubbleType(type):texKeyForBubbleType(type);
        return model3DForTextureKey(textureKey);
    }
    
    /**
     * Sets every layer's vertex count back to zero so the frame's streaming replaces, rather than
     * adds to, the previous frame's quads.
     */
    protected void resetVertices()
    {
        Set set = layerForTexKey.entrySet();
        Iterator i = set.iterator();
        
        while(i.hasNext()) {
            Map.Entry me = (Map.Entry)i.next();
            Model3DLayer layer = (Model3DLayer)me.getValue();
            layer.resetVertexCount();
        }
    }

    
    /**
     * Builds a flat quad in the x-z plane, with y = 0 and the bubble's 2D y mapped to z. Corners
     * run v0 (-,-), v1 (+,-), v2 (+,+), v3 (-,+). UVs are inset by `uvseam` on every side, and
     * each corner is moved `seam` toward the centre so the geometry shrinks to match the cropped
     * texture area. With the defaults at x = 0, v0.x = -0.725 + 0.145 = -0.58. The `size`
     * parameter is not read.
     */
    protected static void setVerticesWithSeam(InterleavedVertex [] vertices, Vertex position_, float size, float halfSize, float uvseam, float oneMinusUvSeam, float seam)
    {
        InterleavedVertex v0 = vertices[0];
        v0.x = position_.x - halfSize;
        v0.y = 0.0f; 
        v0.z = position_.y - halfSize;
        v0.u = uvseam;
        v0.v = oneMinusUvSeam;
        
        InterleavedVertex v1 = vertices[1];
        v1.x = position_.x + halfSize;
        v1.y = 0.0f; 
        v1.z = v0.z;
        v1.u = oneMinusUvSeam;
        v1.v = oneMinusUvSeam;
        
        InterleavedVertex v2 = vertices[2];
        v2.x = v1.x;
        v2.y = 0.0f; 
        v2.z = position_.y + halfSize;
        v2.u = oneMinusUvSeam;
        v2.v = uvseam;
        
        InterleavedVertex v3 = vertices[3];
        v3.x = v0.x;
        v3.y = 0.0f; 
        v3.z = v2.z;
        v3.u = uvseam;
        v3.v = uvseam;
        v0.x += seam;
        v0.z += seam;
        v1.x -= seam;
        v1.z += seam;
        v2.x -= seam;
        v2.z -= seam;
        v3.x += seam;
        v3.z -= seam;
    }


    
    /**
     * Derives the seam from the UV inset. For `size` 2.8 and `uvseam` 0.3, the half size is 1.4
     * and the seam is 0.84, so the corners sit 0.56 from the centre and u spans 0.3 to 0.7 before
     * frame selection.
     */
    protected static void setVerticesForFrame(int frame, InterleavedVertex [] vertices, Vertex position, float animationOffset, float size, float uvseam, int alpha)
    {
        final float halfSize = size/2.0f;
        final float oneMinusUvSeam = 1.0f-uvseam;
        final float seam = uvseam*size;
        setVerticesWithSeam(vertices, position, size, halfSize, uvseam, oneMinusUvSeam, seam);
        // the texture holds 8 animation frames side by side
        int aFrame = Math.max(Math.min(frame-(int)animationOffset, 7), 0);
        for (int i=0; i<4; i++){
            InterleavedVertex v = vertices[i];
            v.u += aFrame;
            v.u/=8.0f;
            // Colour is forced to opaque white and only alpha varies, so the texture's own colours
            // show through.
            v.r = 255;
            v.g = 255;
            v.b = 255;
            v.a = (short)alpha;
        }
    }
    
    protected static void setVertices(InterleavedVertex [] vertices, Vertex position_)
    {
        setVerticesWithSeam(vertices, position_,  size, halfSize, uvseam, oneMinusUvSeam, seam);
    }
    

    /**
     * Overwrites the UVs with the full 0..1 range before appending, discarding any seam or frame
     * selection; a null layer is ignored.
     */
    protected void addQuadToModelLayer(Model3DLayer model, InterleavedVertex [] quadVertices)
    {
        if (model != null){
            quadVertices[0].u = 0.0f;
            quadVertices[0].v = 1.0f;

            quadVertices[1].u = 1.0f;
            quadVertices[1].v = 1.0f;

            quadVertices[2].u = 1.0f;
            quadVertices[2].v = 0.0f;

            quadVertices[3].u = 0.0f;
            quadVertices[3].v = 0.0f;
            model.addQuad(quadVertices);
        }
    }
    
    /**
     * Appends the caller's vertices unchanged, so overlays reuse the position and UVs of the base
     * quad computed just before.
     */
    protected void addQuadToModel3D(int textureKey, InterleavedVertex [] quadVertices)
    {
        Model3D model = model3DForTextureKey(textureKey);
        if (model != null){
            model.addQuad(quadVertices);
        }
    }
    
    /**
     * Skips bubbles that are off screen unless the camera is only scrolling. A blocked blower uses
     * the blocked texture; any other bubble uses its type texture, moved to the blower layer while
     * blowing or when its colour is missing. The base quad is written into `bubble.quadVertices`
     * and then reused for every overlay. The sheen pass runs last because it rewrites those same
     * vertices.
     */
    protected void streamBubble(Bubble bubble)
    {
        if (bubble.isOnScreen || VerticalCameraScroller.instance().isCameraOnlyScroll){
            Model3D model = null;
            if (bubble.type == BubbleTypeBlower && bubble.blowerBlocked){
                if (bubble.type == BubbleTypeBlower && bubble.blowerBlocked){
                    model = model3DForTextureKey(blowerBlockedTexKey);
                }
            }
            else{
                model = model3DForBubbleType(bubble.type, bubble.state==BubbleBlowing || bubble.isColorMissing);
            }
            // Alpha byte from the multiplier, e.g. 0.5 gives 127 after truncation.
            final int alpha = (int)(bubble.alphaMultiplier * 255.0f);
            if (model != null){
                InterleavedVertex [] quadVertices = bubble.quadVertices;
                // The UV inset depends on the sprite: 0.15 for explosions, 0.25 for doom, prize
                // and flamethrower types, and 0.3 otherwise.
                if (bubble.state == BubbleExploding){
                    setVerticesForFrame((int)bubble.animationFrame, quadVertices, bubble.position, 0.0f, BUBBLES_DRAW_SIZE, 0.15f, alpha);
                } else if (bubble.type==BubbleTypeDoom || bubble.type==BubbleTypePrize || bubble.type==BubbleTypeFlamethrowerNE || bubble.type==BubbleTypeFlamethrowerNW){
                    setVerticesForFrame((int)bubble.animationFrame, quadVertices, bubble.position, 0.0f, BUBBLES_DRAW_SIZE, 0.25f, alpha);
                }
                else{
                    setVerticesForFrame((int)bubble.animationFrame, quadVertices, bubble.position, 0.0f, BUBBLES_DRAW_SIZE, 0.3f, alpha);
                }
                model.addQuad(quadVertices);      

                // Goal, poison, plus, paint-splash and flip-flop flags are mutually exclusive
                // here, so at most one flag overlay is added.
                if (bubble.flag == BubbleFlagGoal){
                    // The goal sprite gets its own fresh vertices because its size and rotation
                    // differ from the base quad.
                    InterleavedVertex[] babyVertices = {new InterleavedVertex(), new InterleavedVertex(), new InterleavedVertex(), new InterleavedVertex() };

                    Model3D babyModel = model3DForTextureKey(goalTexKey);
                    
                    float size = 1.4f;

                    // While the baby escapes, it is drawn at 1.8 when the vertical velocity is
                    // negative. Otherwise it shrinks as 1.8 * (1 - vy / 16), e.g. vy = 8 gives
                    // 0.9, and it is clamped to 0 from vy = 16 upward.
                    if (bubble.state == BubbleBabyEscaping){
                        Vertex velocity = bubble.velocity();
                        if (velocity.y < 0){
                            size = 1.8f;
                        }else{
                            size = Math.max(0.0f, 1.8f*(1.0f-(velocity.y/8.0f/2.0f)));
                        }
                    }
                    
                    setVerticesForFrame((int)bubble.babyAnimationFrame, babyVertices, bubble.position, 0.0f, size, 0.0f, alpha);
                    // Rotates each corner about the bubble's centre by taking its offset from the
                    // centre, rotating it with `babyAngle` as the second of the three angles, and
                    // translating it back.
                    if (bubble.babyAngle != 0.0f){
                        for (int i=0; i<4; i++){
                            Vertex v = Vertex.make(babyVertices[i].x - bubble.position.x, babyVertices[i].y, babyVertices[i].z - bubble.position.y);
                            v.rotateQ(0.0f, bubble.babyAngle, 0.0f);
                            babyVertices[i].x = v.x + bubble.position.x;
                            babyVertices[i].y = v.y;
                            babyVertices[i].z = v.z + bubble.position.y;
                        }
                    }
                    babyModel.addQuad(babyVertices);
                }
                else if (bubble.flag == BubbleFlagPoison){
                    addQuadToModel3D(poisonTexKey, quadVertices);
                }
                else if (bubble.flag == BubbleFlagPlus){
                    addQuadToModel3D(plusTexKey, quadVertices);
                }
                else if (bubble.flag == BubbleFlagPaintSplash){
                    addQuadToModel3D(paintSplashTexKey, quadVertices);
                }
                else if (bubble.flag == BubbleFlagFlipFlop){
                    addQuadToModel3D(flipFlopTexKey, quadVertices);
                }

                // Light and switch overlays exclude each other, while snow is added independently
                // of both.
                if (bubble.isLightBubble){
                    addQuadToModel3D(lightTexKey, quadVertices);
                }
                else if (bubble.isSwitchBubble){
                    addQuadToModel3D(switchTexKey, quadVertices);
                }
                
                if (bubble.hasSnow){
                    addQuadToModel3D(snowTexKey, quadVertices);
                }
                
                if (bubble.type == BubbleTypeCrystal){
                    // A positive `context()` is read as the ordinal of another bubble type, whose
                    // frame-0 sprite is drawn over the crystal.
                    if (bubble.context() > 0){
                        Model3D newBubbleModel = model3DForBubbleType(BubbleType.values()[bubble.context()]);
                        if (newBubbleModel != null){
                            InterleavedVertex [] newTypeQuadVertices = {new InterleavedVertex(), new InterleavedVertex(), new InterleavedVertex(), new InterleavedVertex() };
                            setVerticesForFrame(0, newTypeQuadVertices, bubble.position, 0.0f, BUBBLES_DRAW_SIZE, 0.3f, alpha);
                            newBubbleModel.addQuad(newTypeQuadVertices);
                        }
                    }
                }
                else if (bubble.type == BubbleTypeInk){
                    // Ink bubbles carry glyph vertices in `extraVertices`; they are copied so the
                    // bubble's stored geometry stays unchanged.
                    Model3DLayer fontModel = model3DForTextureKey(fontTexKey);
                    if (fontModel != null && bubble.extraVertices != null){
                        InterleavedVertex [] vertices = bubble.extraVertices;
                        InterleavedVertex [] newVertices = new InterleavedVertex[bubble.extraVertexCount];
                        for (int i=0; i<bubble.extraVertexCount; i++){
                            newVertices[i] = InterleavedVertex.make(vertices[i]);
                            // Swaps y into z and negates it to lay the glyph flat in the x-z
                            // plane. The glyph is then centred on the quad's horizontal midpoint
                            // and shifted by the quad's lower z edge.
                            float temp = newVertices[i].y;
                            newVertices[i].y = newVertices[i].z;
                            newVertices[i].z = -temp;
                            newVertices[i].x += (quadVertices[0].x + quadVertices[1].x) / 2.0f;
                            newVertices[i].z += quadVertices[0].z;
                        }
                        fontModel.addVertices(newVertices, bubble.extraVertexCount);
                    }
                }
                // The sheen frame is offset by the bubble's x position, so the sweep reaches
                // bubbles further right later. For example, global frame 5 at x = 3 shows frame 2.
                // The quad is sized by `bubble.size` instead of the standard draw size.
                if (sheenAnimationFrame > 0 && bubble.sheen){
                    setVerticesForFrame((int)sheenAnimationFrame, quadVertices, bubble.position, bubble.position.x * 1.0f, bubble.size, 0.3f, alpha);
                    addQuadToModel3D(sheenTexKey, quadVertices);
                }
            }
        }
    }
    
    /**
     * A null list is ignored; bubbles are streamed in list order.
     */
    protected void streamBubbles(ArrayList<Bubble> bubbles)
    {
        if (bubbles != null){
            for (int i=0; i<bubbles.size(); i++){
                Bubble bubble = bubbles.get(i);
                streamBubble(bubble);
            }
        }        
    }
    
    /**
     * Wall-clock time of the previous `draw()`, used to compute elapsed seconds for the sheen
     * timer.
     */
    double lastTime = System.currentTimeMillis();
    
    @Override
    public void draw() {
        // Textures must be loaded before streaming, since every layer is chosen by comparing
        // against the loaded keys.
        if (isTexturesDirty){
            loadBubbleTextures();
        }

        double currentTime = System.currentTimeMillis();
        double timeElapsed = (currentTime - lastTime) / 1000.0;
        lastTime = currentTime;

        sheenAnimationCountdown -= timeElapsed;
        // When the countdown runs out, the sheen restarts from frame 0 and the next restart is
        // scheduled 15 to 19 seconds ahead (`nextInt(5)` yields 0 to 4). Between sweeps the clamp
        // in `setVerticesForFrame()` holds the last frame.
        if (sheenAnimationCountdown <= 0){
            sheenAnimationFrame = 0;
            sheenAnimationCountdown = random.nextInt(5) + 15;
        }
        sheenAnimationFrame += 30.0 * timeElapsed;
        lastTime = currentTime;
            
        resetVertices();
        // Assumes the owner is a `LevelDriveStar`; any other owner makes this cast throw.
        LevelDriveStar levelDriveStar = (LevelDriveStar)owner;
        LevelModel levelModel = levelDriveStar.level();

        ArrayList<Bubble> bubbles = (ArrayList<Bubble>) levelModel.bubbles;        
        streamBubbles(bubbles);
        
        // Both pending bubbles are streamed after the level's bubbles, so their quads come last
        // within each layer.
        if (levelModel.pendingBubble!=null){
            streamBubble(levelModel.pendingBubble);
        }

        if (levelModel.nextPendingBubble!=null){
            streamBubble(levelModel.nextPendingBubble);
        }

        
        // The sorted list is rebuilt only when layers were added or textures reloaded, not every
        // frame.
        if (isSortDirty){
            layers.clear();
            Set set = layerForTexKey.entrySet();
            Iterator i = set.iterator();
            while(i.hasNext()) {
                Map.Entry me = (Map.Entry)i.next();
                Model3DLayer model = (Model3DLayer)me.getValue();
                layers.add(model);
            }
            
            Collections.sort(layers, layerSortPredicate);
            isSortDirty = false;
        }

        // Each layer binds its real texture and is drawn right away, because the next
        // `setUpVertexBuffer()` call overwrites the same shared buffer.
        for (Model3DLayer model:layers) {
            TextureManager.instance.use(model.texKey);
            FloatBuffer vertexBuffer = setUpVertexBuffer(model);
            if (vertexBuffer!=null){
                GLWrapper.glDrawArraysWithVertexArray(vertexBuffer, GL10.GL_TRIANGLES, 0, model.vertexCount, true);
            }
        }
    }
      
    /**
     * Shared staging buffer and array sized for the largest layer seen; `vertexCount` here is that
     * high-water mark, starting at -1 so the first call allocates.
     */
    FloatBuffer vertexBuffer;
    int vertexCount = -1;
    public float [] vertices = new float[0];

    /**
     * Returns null for an empty layer so `draw()` skips it. Otherwise it flattens up to
     * `model.vertexCount` vertices into the shared array, stopping early at a null entry. Colour
     * bytes are clamped to 0..255 and converted through `colorFloats`. The array is then copied
     * into the direct buffer and rewound to position 0 for the draw call.
     */
    public FloatBuffer setUpVertexBuffer(Model3DLayer model)
    {
        InterleavedVertex[] newVertices = model.vertices;
        if (newVertices.length == 0 || model.vertexCount == 0){
            return null;
        }else{

            // 9 floats per vertex: position, tex coords, color
            final int floatSize = model.vertexCount*9;
            // Storage grows only when a layer needs more vertices than any earlier one, e.g. 12
            // vertices needs 108 floats, or 432 bytes.
            if (model.vertexCount > vertexCount ){
                vertices = new float[floatSize];
                vertexCount = model.vertexCount;
                vertexBuffer = ByteBuffer.allocateDirect(floatSize*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            }

            int count = 0;
            int vpos = 0;
            for (InterleavedVertex vertex : newVertices) {
                if (vertex == null || count >= model.vertexCount)
                    break;
                vertices[vpos++] = vertex.x;
                vertices[vpos++] = vertex.y;
                vertices[vpos++] = vertex.z;
                vertices[vpos++] = vertex.u;
                vertices[vpos++] = vertex.v;
                vertices[vpos++] = vertex.r < 0 ? 0.0f : (vertex.r > 255 ? 1.0f : colorFloats[vertex.r]); 
                vertices[vpos++] = vertex.g < 0 ? 0.0f : (vertex.g > 255 ? 1.0f : colorFloats[vertex.g]); 
                vertices[vpos++] = vertex.b < 0 ? 0.0f : (vertex.b > 255 ? 1.0f : colorFloats[vertex.b]); 
                vertices[vpos++] = vertex.a < 0 ? 0.0f : (vertex.a > 255 ? 1.0f : colorFloats[vertex.a]); 
                count++;
            }

            ((Buffer) vertexBuffer).position(0);
            ((Buffer) vertexBuffer.put(vertices,0,floatSize)).position(0);
            return vertexBuffer;
        }
    }
    
    /**
     * Resolves every texture key through `TextureManager`, choosing colour-blind variants for the
     * eight colour types from the user's settings. The number font, the goal sprite and the colour
     * textures are marked not to be garbage-collected. Each colour key plus `NUM_TEXKEYS` becomes
     * its synthetic blower key. Finally it flags a re-sort and clears the dirty flag so later
     * frames skip reloading.
     */
    public void loadBubbleTextures()
    {
        goalTexKey = TextureManager.instance.texKeyForTexFile("bubble_baby.s8i");
        TextureManager.instance.textureForTexKey(goalTexKey).shouldGC = false;
        blowerBlockedTexKey = TextureManager.instance.texKeyForTexFile("bubbles_blower_blocked.s8i");

        blowerGoalTexKey = TextureManager.instance.texKeyForTexFile("bubble_baby.s8i");
        
        fontTexKey = TextureManager.instance.texKeyForTexFile("default_numbers_only.s8i");
        TextureManager.instance.textureForTexKey(fontTexKey).shouldGC = false;
        
        poisonTexKey = TextureManager.instance.texKeyForTexFile("poison_overlay.s8i");
        plusTexKey = TextureManager.instance.texKeyForTexFile("plus_overlay.s8i");
        spiderTexKey = TextureManager.instance.texKeyForTexFile("spider_overlay.s8i");
        lightTexKey = TextureManager.instance.texKeyForTexFile("light_overlay.s8i");
        switchTexKey = TextureManager.instance.texKeyForTexFile("switch_overlay.s8i");
        snowTexKey = TextureManager.instance.texKeyForTexFile("snow_overlay.s8i");
        chainTexKey = TextureManager.instance.texKeyForTexFile("bubble_chain.s8i");
        linkTexKey = TextureManager.instance.texKeyForTexFile("bubble_link.s8i");
        chainNegSlopeTexKey = TextureManager.instance.texKeyForTexFile("bubble_chain_neg_slope.s8i");
        linkNegSlopeTexKey = TextureManager.instance.texKeyForTexFile("bubble_link_neg_slope.s8i");
        chainPosSlopeTexKey = TextureManager.instance.texKeyForTexFile("bubble_chain_pos_slope.s8i");
        linkPosSlopeTexKey = TextureManager.instance.texKeyForTexFile("bubble_link_pos_slope.s8i");
        paintSplashTexKey = TextureManager.instance.texKeyForTexFile("paint_splash_overlay.s8i");
        flipFlopTexKey = TextureManager.instance.texKeyForTexFile("flipflop_overlay.s8i");
        sheenTexKey = TextureManager.instance.texKeyForTexFile("bubble_sheen.s8i");

        boolean colorBlindMode = GameContext.instance().userInfo.userData.colorBlindModeEnabled;
        if (colorBlindMode){
            typeTexKeys[0] = TextureManager.instance.texKeyForTexFile("bubbles_red_blind.s8i");
            typeTexKeys[1] = TextureManager.instance.texKeyForTexFile("bubbles_yellow_blind.s8i");
            typeTexKeys[2] = TextureManager.instance.texKeyForTexFile("bubbles_cyan_blind.s8i");
            typeTexKeys[3] = TextureManager.instance.texKeyForTexFile("bubbles_purple_blind.s8i");
            typeTexKeys[4] = TextureManager.instance.texKeyForTexFile("bubbles_green_blind.s8i");
            typeTexKeys[5] = TextureManager.instance.texKeyForTexFile("bubbles_blue_blind.s8i");
            typeTexKeys[6] = TextureManager.instance.texKeyForTexFile("bubbles_pink_blind.s8i");
            typeTexKeys[7] = TextureManager.instance.texKeyForTexFile("bubbles_orange_blind.s8i");
        }else{
            typeTexKeys[0] = TextureManager.instance.texKeyForTexFile("bubbles_red.s8i");
            typeTexKeys[1] = TextureManager.instance.texKeyForTexFile("bubbles_yellow.s8i");
            typeTexKeys[2] = TextureManager.instance.texKeyForTexFile("bubbles_cyan.s8i");
            typeTexKeys[3] = TextureManager.instance.texKeyForTexFile("bubbles_purple.s8i");
            typeTexKeys[4] = TextureManager.instance.texKeyForTexFile("bubbles_green.s8i");
            typeTexKeys[5] = TextureManager.instance.texKeyForTexFile("bubbles_blue.s8i");
            typeTexKeys[6] = TextureManager.instance.texKeyForTexFile("bubbles_pink.s8i");
            typeTexKeys[7] = TextureManager.instance.texKeyForTexFile("bubbles_orange.s8i");
        }

        // The colour keys must be set before this loop, since the blower keys are derived from
        // them.
        for (int i=0; i<8; i++) {
            TextureManager.instance.textureForTexKey(typeTexKeys[i]).shouldGC = false;
            blowerTexKeys[i] = typeTexKeys[i] + NUM_TEXKEYS;
        }

        typeTexKeys[8] = TextureManager.instance.texKeyForTexFile("bubbles_deadweight.s8i");
        typeTexKeys[9] = TextureManager.instance.texKeyForTexFile("bubbles_sticky.s8i");
        typeTexKeys[10] = TextureManager.instance.texKeyForTexFile("bubbles_star.s8i");
        typeTexKeys[11] = TextureManager.instance.texKeyForTexFile("bubbles_ink.s8i");
        typeTexKeys[12] = TextureManager.instance.texKeyForTexFile("bubbles_magnifier.s8i");
        typeTexKeys[13] = TextureManager.instance.texKeyForTexFile("bubbles_electric.s8i");
        typeTexKeys[14] = TextureManager.instance.texKeyForTexFile("bubbles_crystal.s8i");
        typeTexKeys[15] = TextureManager.instance.texKeyForTexFile("bubbles_rainbow.s8i");
        typeTexKeys[16] = TextureManager.instance.texKeyForTexFile("bubbles_bomb.s8i");
        typeTexKeys[17] = TextureManager.instance.texKeyForTexFile("bubbles_doom.s8i");
        typeTexKeys[18] = TextureManager.instance.texKeyForTexFile("bubbles_blower.s8i");
        typeTexKeys[19] = TextureManager.instance.texKeyForTexFile("bubbles_prize.s8i");
        typeTexKeys[20] = TextureManager.instance.texKeyForTexFile("bubbles_lock.s8i");
        typeTexKeys[21] = TextureManager.instance.texKeyForTexFile("bubbles_lock.s8i");
        typeTexKeys[22] = TextureManager.instance.texKeyForTexFile("bubbles_lock.s8i");
        typeTexKeys[23] = TextureManager.instance.texKeyForTexFile("bubbles_flamethrower.s8i");
        typeTexKeys[24] = TextureManager.instance.texKeyForTexFile("bubbles_flamethrower.s8i");
        typeTexKeys[25] = TextureManager.instance.texKeyForTexFile("bubbles_chain_only.s8i");
        typeTexKeys[27] = TextureManager.instance.texKeyForTexFile("bubbles_snowflake.s8i");
        typeTexKeys[28] = TextureManager.instance.texKeyForTexFile("bubbles_super_bomb.s8i");
        
        isSortDirty = true;
        isTexturesDirty = false;
    }
}
