/**
 * Something in the level world. Positions are in 1/64 pixel, velocities in
 * 1/64 pixel per 16 ms (about a pixel per second).
 */
public class Actor {
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int radius;
    public int type;
    // the player: hit or killed in this level
    public boolean flagged;
}
