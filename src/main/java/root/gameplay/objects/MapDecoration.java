/*
 * Holds one decorative map tile as a world-space draw rectangle and the texture region to draw
 * there, with no physics body. All values are fixed at construction and handed back unchanged by
 * the getters; the region reference is stored as given.
 */
package root.gameplay.objects;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A decorative tile from the map.
 * No physics, just a world-space rect and a TextureRegion.
 */
public final class MapDecoration {

    private final float drawX;
    private final float drawY;
    private final float drawW;
    private final float drawH;
    private final TextureRegion region;

    public MapDecoration(float drawX, float drawY, float drawW, float drawH, TextureRegion region) {
        this.drawX = drawX;
        this.drawY = drawY;
        this.drawW = drawW;
        this.drawH = drawH;
        this.region = region;
    }

    public float getDrawX()      { return drawX; }
    public float getDrawY()      { return drawY; }
    public float getDrawWidth()  { return drawW; }
    public float getDrawHeight() { return drawH; }
    public TextureRegion getRegion() { return region; }
}
