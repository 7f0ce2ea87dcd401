/*
 * Shows floating score text for the last projectile and animates it away. refresh turns the
 * model's pending score into a number billboard; a pending bonus becomes a bottom line and a bonus
 * number above it. The bottom line is an optional count billboard followed by a label quad. Every
 * billboard is stored in textBillboards as [billboard, Double creation time]. billboardList hands
 * these to the renderer. selfRefresh scales, fades and drifts each one, then removes it once a
 * full time unit has passed. The three number fonts are static, built on first use and shared by
 * every instance. totalStringWidth and fontStringWidth are scratch fields: the bottom-line helpers
 * write them, and createBottomLine reads them right after zeroing the total.
 */
package com.belratix.app.views;

import com.belratix.app.AppOffset;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.ScoreDisplayDriveModel;
import com.belratix.casual.util.GraphicsUtils;
import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.Font;
import com.belratix.dolphin.drive.FontMetrics;
import com.belratix.dolphin.drive.GLStateManager;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScoreDisplayDriveStar extends BubbleSelfRefreshDriveStar {
    /**
     * Lazily created by the matching *FontInstance methods and shared by all instances.
     */
    static Font bubbleFontInstance_ = null;
    static Font babyFontInstance_ = null;
    static Font chainFontInstance_ = null;

    /**
     * Resolved once when the class loads; the bottom-line count billboards bind these keys
     * directly.
     */
    static int babyTexKey = TextureManager.instance.texKeyForTexFile("bubble_baby_numbers_font.s8i");
    static int chainTexKey = TextureManager.instance.texKeyForTexFile("bubble_chain_numbers_font.s8i");

    /**
     * Static scratch vertex shared by all instances, used to hold the drop label position.
     */
    static Vertex tempVertex = Vertex.make();

    /**
     * Width of the most recent count billboard, read by createBottomLine to place the label after
     * it.
     */
    private float fontStringWidth;
    /**
     * Running width of the bottom line; each part adds to it after createBottomLine resets it.
     */
    private float totalStringWidth;

    public static enum FontType {
        FontTypeBubble,
        FontTypeBaby,
        FontTypeChain,
        FontTypeDrop
    }

    /**
     * Each inner list holds the billboard at index 0 and its creation time as a Double at index 1,
     * and every method here reads entries by those indexes.
     */
    private List<List<Object>> textBillboards;

    public ScoreDisplayDriveStar(DriveModel model) {
        super(model);
        setRefreshFrequency(24);
        textBillboards = new ArrayList<>();
        // Runs in the constructor, so the textures are already marked before the first score is
        // shown.
        cacheTexture();
    }
    /**
     * Clears shouldGC on the textures for the three number fonts and the four label quads that
     * later billboards look up by key or file name.
     */
    private void cacheTexture(){
        {
            int texKey = babyTexKey;
            TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
        }
        {
            int texKey = chainTexKey;
            TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
        }
        {
            int texKey = TextureManager.instance.texKeyForTexFile("baby_saved_text.s8i");
            TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
        }
        {
            int texKey = TextureManager.instance.texKeyForTexFile("babies_saved_text.s8i");
            TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
        }
        {
            int texKey = TextureManager.instance.texKeyForTexFile("chain_text.s8i");
            TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
        }
        {
            int texKey = TextureManager.instance.texKeyForTexFile("drop_text.s8i");
            TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
        }
        {
            int texKey = TextureManager.instance.texKeyForTexFile("bubble_pop_numbers_font.s8i");
            TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
        }
        //keep textures for baby and chain
        {
            int texKey = TextureManager.instance.texKeyForTexFile("bubble_baby_numbers_font.s8i");
            TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
        }
        {
            int texKey = TextureManager.instance.texKeyForTexFile("bubble_chain_numbers_font.s8i");
            TextureManager.instance.textureForTexKey(texKey).shouldGC = false;
        }
    }
    /**
     * Releases ownership of each text billboard before the base teardown; the entries themselves
     * stay in the list.
     */
    @Override
    public void dealloc() {
        for(List<Object> objects : textBillboards) {

            Billboard3DPrimitive textBillboard = (Billboard3DPrimitive) objects.get(0);
            if (textBillboard != null) {
                textBillboard.ownerClear();
            }
        }
        super.dealloc();
    }

    @Override
    public int billboardList(BillboardPrimitive[] billboards) {
        int count = super.billboardList(billboards);
        for(List<Object> objects : textBillboards) {

            Billboard3DPrimitive textBillboard = (Billboard3DPrimitive) objects.get(0);
            billboards[count++] = textBillboard;
        }
        return count;
    }

    protected ScoreDisplayDriveModel scoreDisplayDM() {
        return (ScoreDisplayDriveModel) model;
    }

    @Override
    public void setHidden(boolean hidden) {
        for(List<Object> objects : textBillboards) {

            Billboard3DPrimitive textBillboard = (Billboard3DPrimitive) objects.get(0);
            if (textBillboard != null) {
                textBillboard.setHidden(hidden);
            }
        }
    }

    /**
     * Returns the entries whose billboard position lies closer than the threshold to the given
     * point, measured by Vertex.distance against each billboard's position alone, without its
     * offset.
     */
    protected List<List<Object>> findClusterFrom(Vertex position, float sqDistThreshold) {
        List<List<Object>> result = new ArrayList<>();
        for (List<Object> objects : textBillboards) {
            Billboard3DPrimitive textBillboard = (Billboard3DPrimitive) objects.get(0);
            float sqDistance = position.distance(textBillboard.getPosition());
            if (sqDistance < sqDistThreshold) {
                result.add(objects);
            }
        }
        return result;
    }

    /**
     * Builds a centered text billboard, picks font and letter spacing by type (drop reuses the
     * chain font), and stores it with the current time.
     */
    private void createTextBillboardWithString(String string, float size, Vertex location, Vertex offset, FontType fontType) {
        Font font = null;
        FontMetrics fontMetrics = new FontMetrics(size, FontMetrics.FontJustification.FontJustificationCenter);
        switch (fontType) {
            case FontTypeBubble:
                font = bubbleFontInstance();
                fontMetrics.horizontalSpacing = -2;
                break;
            case FontTypeBaby:
                font = babyFontInstance();
                fontMetrics.horizontalSpacing = -3;
                break;
            case FontTypeChain:
            case FontTypeDrop:
                font = chainFontInstance();
                fontMetrics.horizontalSpacing = -5;
                break;
            default:
                break;
        }
        Billboard3DPrimitive newTextBillboard = font.createBillboard3DPrimitive(string, fontMetrics, this);

        Model3D m = newTextBillboard.frames.get(0);
        if (m != null) {
            // Centering the vertices puts the text's middle on its position, so offsets move the
            // whole string.
            m.centerVertices();
        }
        newTextBillboard.setPosition(location);
        newTextBillboard.setOffset(offset);
        if (fontType == FontType.FontTypeDrop) {
            // Drop text is placed one unit lower in z than the given location.
            newTextBillboard.setPosition(newTextBillboard.getPosition().add(Vertex.make(0.0f, 0.0f, -1.0f)));
        }

        if (fontType == FontType.FontTypeBubble) {
            // The layer is the base plus the number of live entries, so a newer billboard normally
            // gets a higher layer than older ones still alive.
            newTextBillboard.setLayer(AppOffset.SCORE_TEXT_LAYER + textBillboards.size());
        } else {
            newTextBillboard.setLayer(AppOffset.BONUS_TEXT_LAYER + textBillboards.size());
        }

        Double createdTime = GameContext.instance().nowAsDouble();
        if (fontType == FontType.FontTypeBubble) {
            // Bubble scores that land near earlier ones are pushed down in z by 0.6 per neighbour:
            // with two entries within 0.6, the offset z drops by 1.2.
            List<List<Object>> cluster = findClusterFrom(newTextBillboard.getPosition().add(newTextBillboard.getOffset()), 0.6f);
            if (cluster.size() > 0) {
                newTextBillboard.setOffset(newTextBillboard.getOffset().add(Vertex.make(0.0f, 0.0f, -0.6f * cluster.size())));
            }
        }
        List<Object> array = new ArrayList<>();
        array.add(newTextBillboard);
        array.add(createdTime);
        textBillboards.add(array);
    }

    /**
     * Returns the x extent of the vertices; an empty array yields -10000 - 10000 = -20000.
     */
    private float fontWidth(InterleavedVertex[] vertices) {
        float minX = 10000.0f;
        float maxX = -10000.0f;
        for (int i = 0; i < vertices.length; i++) {
            minX = Math.min(minX, vertices[i].x);
            maxX = Math.max(maxX, vertices[i].x);
        }
        return maxX - minX;
    }

    /**
     * Builds a left-justified count billboard: the goal count for baby, or "x" plus the chain
     * count for chain; other types return null. It also adds its width plus spaceWidth to the
     * bottom-line total.
     */
    private ScoreDisplayBillboard3D createBottomLineDynamicBillboard(FontType fontType, int size, final float spaceWidth) {
        int texKey = 0;
        Font font;
        FontMetrics fontMetrics = new FontMetrics(size, FontMetrics.FontJustification.FontJustificationLeft);
        String string;
        switch (fontType) {
            case FontTypeBaby:
                texKey = babyTexKey;
                font = babyFontInstance();
                fontMetrics.horizontalSpacing = -3;

                {
                    Integer i = scoreDisplayDM().goalCount;
                    string = i.toString();
                }
                break;
            case FontTypeChain:
                texKey = chainTexKey;
                font = chainFontInstance();
                fontMetrics.horizontalSpacing = -6;
                {
                    Integer i = scoreDisplayDM().chainCount;
                    string = "x" + i.toString();
                }
                break;
            default:
                return null;
        }
        ScoreDisplayBillboard3D dynamicBillboard = new ScoreDisplayBillboard3D(this);
        InterleavedVertex[] vertices = font.verticesWith(string, fontMetrics);
        if (fontType == FontType.FontTypeBaby) {
            // Swap Y and Z (negating the old Y) for the baby text.
            for (int i = 0; i < vertices.length; i++) {
                float temp = vertices[i].y;
                vertices[i].y = vertices[i].z;
                vertices[i].z = -temp;
            }
        }
        Model3D model3d = new Model3D();
        model3d.addVertices(vertices, vertices.length);
        dynamicBillboard.addModel(model3d);
        dynamicBillboard.texKey = texKey;
        dynamicBillboard.texturing = true;
        dynamicBillboard.blendMode = GLStateManager.BlendMode.BlendAlpha;
        dynamicBillboard.ztest = false;
        dynamicBillboard.zwrite = false;
        // Sits at the last projectile location; createBottomLine later sets its offset along the
        // line.
        dynamicBillboard.setPosition(scoreDisplayDM().lastProjectileLocation());

        dynamicBillboard.setLayer(AppOffset.BONUS_TEXT_LAYER + textBillboards.size());
        fontStringWidth = fontWidth(vertices);

        // With a glyph width of 1.0 and spaceWidth 0.12, the total grows by 1.12.
        totalStringWidth += fontStringWidth + spaceWidth;
        return dynamicBillboard;
    }

    /**
     * Builds the label quad for the bottom line and adds only its width times the ratio to the
     * total. A chain label counts as 8.5 * 0.51 = 4.335 units.
     */
    public ScoreDisplayBillboard3D createBottomLineStaticBillboard(FontType fontType) {
        ScoreDisplayBillboard3D staticBillboard = new ScoreDisplayBillboard3D(this);
        float widthOfQuad = 0;
        float heightOfQuad = 0;
        float alphaRatio = 0;
        String textureFile;
        InterleavedVertex[] staticVertices = {new InterleavedVertex(), new InterleavedVertex(), new InterleavedVertex(), new InterleavedVertex()};
        switch (fontType) {
            case FontTypeBaby:
                widthOfQuad = 8.0f;
                heightOfQuad = 0.9f;
                // A single saved baby uses the singular label texture with its own ratio; any
                // other count uses the plural one.
                if (scoreDisplayDM().goalCount == 1) {
                    alphaRatio = 0.56f;
                    textureFile = "baby_saved_text.s8i";
                } else{
                    alphaRatio = 0.64f;
                    textureFile = "babies_saved_text.s8i";
                }
                break;
            case FontTypeChain:
                widthOfQuad = 8.5f;
                heightOfQuad = 1.2f;
                alphaRatio = 0.51f;
                textureFile = "chain_text.s8i";
                break;
            case FontTypeDrop:
                widthOfQuad = 8.0f;
                heightOfQuad = 0.9f;
                alphaRatio = 0.56f;
                textureFile = "drop_text.s8i";
                break;
            default:
                return null;
        }
        GraphicsUtils.makeQuad(staticVertices, widthOfQuad, heightOfQuad);
        Model3D model3d = new Model3D();
        model3d.addQuad(staticVertices);
        staticBillboard.addModel(model3d);
        staticBillboard.blendMode = GLStateManager.BlendMode.BlendAlpha;
        if (fontType != FontType.FontTypeDrop) {
            staticBillboard.setPosition(scoreDisplayDM().lastProjectileLocation());
        } else {
            // The sum is written into the shared tempVertex, which then sets the position one unit
            // lower in z.
            scoreDisplayDM().lastProjectileLocation().add(Vertex.make(0.0f, 0.0f, -1.0f), tempVertex);
            staticBillboard.setPosition(tempVertex);
        }

        staticBillboard.setTextureFile(textureFile);
        totalStringWidth += widthOfQuad * alphaRatio;
        return staticBillboard;
    }

    /**
     * Returns the x offset of the text's left edge from the position, keeping the text inside the
     * level: with position.x = 1 and width 4, 1 - 2 < 0 gives -1, so the text starts at x = 0.
     */
    protected float xOffsetCenteredAndOnScreen(float width, Vertex position) {
        if (position.x - width/2.0f < 0) {
            // text would cross the left edge: start it at x = 0.
            return -position.x;
        } else if (position.x + width/2.0f > AppOffset.LEVEL_WIDTH) {
            // text would cross the right edge: end it at x = 11.
            return (AppOffset.LEVEL_WIDTH - width) - position.x;
        } else {
            // otherwise center the text on the position.
            return -width/2.0f;
        }
    }

    // Builds the bottom line text (saved babies, chain or drop) and returns the x offset of its center.
    protected float createBottomLine(FontType fontType, int size) {
        ScoreDisplayBillboard3D staticBillboard = null;
        ScoreDisplayBillboard3D dynamicBillboard = null;

        // Must be zeroed before the helpers run, since each one adds its width to it.
        totalStringWidth = 0;
        Double createdTime = GameContext.instance().nowAsDouble();
        final float spaceWidth = 0.12f;

        switch (fontType) {
            case FontTypeBaby:
                // A count is shown only for more than one baby, so a single baby shows just the
                // label.
                if (scoreDisplayDM().goalCount > 1) {
                    dynamicBillboard = createBottomLineDynamicBillboard(fontType, size, spaceWidth);
                }
                staticBillboard = createBottomLineStaticBillboard(fontType);
                break;
            case FontTypeChain:
            case FontTypeDrop:
                staticBillboard = createBottomLineStaticBillboard(fontType);
                break;
            default:
                break;
        }
        // Returns the line's middle so refresh can center the bonus number over it: with
        // position.x = 1 and total width 4, the left edge is -1 and the result is 1.
        float currentLeftCornerX = xOffsetCenteredAndOnScreen(totalStringWidth, scoreDisplayDM().lastProjectileLocation());
        float centeredX = currentLeftCornerX + totalStringWidth/2.0f;

        if (dynamicBillboard != null) {
            if (fontType == FontType.FontTypeBaby) {
                dynamicBillboard.setOffset(currentLeftCornerX, 0, 0.19f);
            } else {
                dynamicBillboard.setOffset(currentLeftCornerX, 0, -0.00999999f);
            }

            // Moves the running left edge past the count and one space, so the label starts after
            // the number.
            currentLeftCornerX += fontStringWidth + spaceWidth;
            // Called after the offset is set, so the pivot comes from frame 0's origin.
            dynamicBillboard.updateBillboardCenterForModel();

            List<Object> array = new ArrayList<>();
            array.add(dynamicBillboard);
            array.add(createdTime);
            textBillboards.add(array);
        }
        if (staticBillboard != null) {
            staticBillboard.setOffset(currentLeftCornerX, 0, 0.7f);
            // These ratios repeat those in createBottomLineStaticBillboard and must stay equal to
            // them, or the pivot no longer matches the width counted for the line.
            float alphaRatio = 1.0f;
            switch (fontType) {
                case FontTypeBaby:
                    if (scoreDisplayDM().goalCount == 1) {
                        alphaRatio = 0.56f;
                    } else{
                        alphaRatio = 0.64f;
                    }
                    break;
                case FontTypeChain:
                    alphaRatio = 0.51f;
                    break;
                case FontTypeDrop:
                    alphaRatio = 0.56f;
                    break;
                default:
                    break;
            }
            Model3D m = staticBillboard.frames.get(0);
            InterleavedVertex[] vertices = m.vertices;
            // Takes the bounding box with x scaled by the ratio, so the pivot sits at the middle
            // of the part counted as the label's width: a vertex at x = 4 counts as 2.24 with
            // ratio 0.56. It reads vertices[0], so the quad must have vertices.
            Vertex min = Vertex.make(vertices[0].x * alphaRatio, vertices[0].y, vertices[0].z);
            Vertex max = Vertex.make(vertices[0].x * alphaRatio, vertices[0].y, vertices[0].z);
            for(int i = 0; i < m.vertexCount; i++) {
                min.x = Math.min(min.x, vertices[i].x * alphaRatio);
                min.y = Math.min(min.y, vertices[i].y);
                min.z = Math.min(min.z, vertices[i].z);

                max.x = Math.max(max.x, vertices[i].x * alphaRatio);
                max.y = Math.max(max.y, vertices[i].y);
                max.z = Math.max(max.z, vertices[i].z);
            }
            // The box center becomes the origin that drawModel3D scales and rotates around during
            // the pop animation.
            staticBillboard.setOrigin(min.add(max).divide(2));

            staticBillboard.setLayer(AppOffset.BONUS_TEXT_LAYER + textBillboards.size());
            List<Object> array = new ArrayList<>();
            array.add(staticBillboard);
            array.add(createdTime);
            textBillboards.add(array);
        }

        return centeredX;

    }

    @Override
    public void refresh() {
        FontType fontType = FontType.FontTypeBubble;
        Integer score = scoreDisplayDM().lastProjectile.score;
        int size = 0;
        if (score > 0) {
            createTextBillboardWithString(score.toString(), 11.0f, scoreDisplayDM().lastProjectileLocation(), Vertex.ZERO, fontType);
            scoreDisplayDM().lastProjectile.score = 0;
        }
        if (scoreDisplayDM().lastProjectile.bonusScore > 0) {
            // A chain count at or above the configured minimum wins even when babies were saved or
            // bubbles dropped.
            if (scoreDisplayDM().chainCount >= GameContext.instance().appConstants.bubblesChainBonusMinCount) {
                fontType = FontType.FontTypeChain;
            } else if (scoreDisplayDM().goalCount > 0) {
                fontType = FontType.FontTypeBaby;
            } else if (scoreDisplayDM().lastProjectile.dropCount > 0) {
                fontType = FontType.FontTypeDrop;
            }
        } else {
            // Without a bonus nothing more is built, so the bubble score may appear alone.
            return;
        }
        // If a bonus exists but none of the three counts qualify, the type stays bubble at size
        // 11. createBottomLine then adds nothing and returns the center offset for zero width, and
        // the bonus number is drawn in the bubble font.
        switch (fontType) {
            case FontTypeBubble:
                size = 11;
                break;
            case FontTypeBaby:
                size = 16;
                break;
            case FontTypeChain:
            case FontTypeDrop:
                size = 20;
                break;
            default:
                break;
        }
        final float currentLeftCornerX = createBottomLine(fontType, size);
        Vertex offset = Vertex.make(currentLeftCornerX, 0.0f, 0.0f);
        // The bonus number is offset by the bottom line's center x, so it sits over the middle of
        // that line.
        createTextBillboardWithString(String.valueOf(scoreDisplayDM().lastProjectile.bonusScore), size, scoreDisplayDM().lastProjectileLocation(), offset, fontType);
        scoreDisplayDM().lastProjectile.bonusScore = 0;
    }

    @Override
    protected void selfRefresh() {
        if (textBillboards.size() > 0) {
            int i = 0;
            while (i < textBillboards.size()) {
                Billboard3DPrimitive textBillboard = (Billboard3DPrimitive) textBillboards.get(i).get(0);
                Double createdTime = (Double) (textBillboards.get(i).get(1));
                Double nowTime = GameContext.instance().nowAsDouble();
                double state = (nowTime - createdTime) / 1.0;
                if (state > 1) {
                    state = 1;
                }
                if (state >= 1) {
                    textBillboard.dealloc();
                    // The index is not advanced after a removal, because the next entry has moved
                    // into slot i.
                    textBillboards.remove(i);
                    continue;
                }

                if (state < 0.25) {
                    state /= 0.25;
                    textBillboard.setScale((float) (1 + (0.5 - Math.abs(0.5 - state)) * 0.3999999999999999), 1, (float) (1 + (0.5 - Math.abs(0.5 - state)) * 0.3999999999999999));
                } else if (state < 0.75) {
                    textBillboard.alphaMultiplier = 1;
                    textBillboard.setScale(1, 1, 1);
                } else {
                    // Rescales the last quarter to 0..1: at progress 0.875 this gives 0.5, so
                    // alpha is 1 - 0.25 = 0.75.
                    state = ((state - 1 + 0.25) / 0.25) / 1.0;
                    textBillboard.alphaMultiplier = (float) (1.0 - state * state);
                    // The offset z drops by 0.05 on every call, so how far the text sinks depends
                    // on how often this runs.
                    textBillboard.getOffset().add(Vertex.make(0, 0, -0.05f), textBillboard.getOffset());
                }

                i++;
            }
        }
    }

    /**
     * Built on first call with "+" and "!" added to the font's whitelist; later calls return the
     * same font.
     */
    public static Font bubbleFontInstance() {
        if (bubbleFontInstance_ == null) {
            bubbleFontInstance_ = new BubbleScoreFont("bubble_pop_numbers_font.s8i");
            String[] characters = {"+", "!"};
            Collections.addAll(bubbleFontInstance_.whiteList, characters);
        }
        return bubbleFontInstance_;
    }

    public static Font babyFontInstance() {
        if (babyFontInstance_ == null) {
            babyFontInstance_ = new BubbleScoreFont("bubble_baby_numbers_font.s8i");
            String[] characters = {"+", "!"};
            Collections.addAll(babyFontInstance_.whiteList, characters);
        }
        return babyFontInstance_;
    }

    public static Font chainFontInstance() {
        if (chainFontInstance_ == null) {
            chainFontInstance_ = new BubbleScoreFont("bubble_chain_numbers_font.s8i");
            String[] characters = {"+", "!"};
            Collections.addAll(chainFontInstance_.whiteList, characters);
        }
        return chainFontInstance_;
    }

    /**
     * Releases ownership of every text billboard and empties the list, so billboardList and
     * selfRefresh no longer see them.
     */
    public void reset() {
        for(List<Object> objects : textBillboards) {
            Billboard3DPrimitive textBillboard = (Billboard3DPrimitive) objects.get(0);
            textBillboard.ownerClear();
        }
        textBillboards.clear();
    }
}
