/**
 * The current objectives: the sprites and bodies the HUD points its arrows at.
 */
public final class BlockLoader {

    static Sprite[] sprites = new Sprite[0];
    static Entity[] tiles = new Entity[0];

    static void clear() {
        sprites = new Sprite[0];
        tiles = new Entity[0];
        Overlay.refresh();
    }

    static void loadTiles(Entity[] objectives) {
        tiles = objectives;
        Overlay.refresh();
    }

    static void loadSprites(Sprite[] objectives) {
        sprites = objectives;
        Overlay.refresh();
    }
}
