/**
 * A round body of the level (a "tile"): sprites stand on it and walk around it.
 */
public final class Entity extends Actor {
    public boolean active = true;
    public int color;
    public int tileTag = -1;
    // event dispatched when the player lands on it, -1 none
    public int touchEvent = -1;

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Puts the sprite on this body's surface, on the side where it is now. */
    public void attach(Sprite sprite) {
        sprite.body = this;
        sprite.angle = MathUtil.atan2(SpriteWorld.wrapX(sprite.posX - posX), sprite.posY - posY);
        sprite.place();
    }
}
