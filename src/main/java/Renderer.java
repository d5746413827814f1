/**
 * Shared sprites by id, loaded once and drawn by many.
 */
public final class Renderer {
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static Renderer instance;

    final SpriteCache cache = new SpriteCache();
    GraphicsState lastSprite;
    private int lastId;

    public static Renderer getInstance() {
        if (instance == null) {
            instance = new Renderer();
        }
        return instance;
    }

    public void load(int id) {
        getSprite(id);
    }

    public void load(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            getSprite(ids[i]);
        }
    }

    public GraphicsState getSprite(int id) {
        // The id packs a group in its high 16 bits and an index in its low 16 bits. For example,
        // 0x00030005 gives group 3 and index 5.
        int group = id >> 16;
        int index = id & 0xffff;
        cache.ensure(group, index);
        // State 0 means the sprite was never loaded. The first request loads it, not deferred, and
        // later requests return the same GraphicsState.
        if (cache.states[group][index] == 0) {
            cache.entries[group][index] = new GraphicsState(Sprites.load(id, false), true);
            cache.states[group][index] = 1;
        }
        return (GraphicsState) cache.entries[group][index];
    }

    /** getSprite, remembering the last one asked for. */
    public GraphicsState select(int id) {
        // Asking again for the same id returns the remembered sprite without touching the cache.
        if (lastSprite == null || lastId != id) {
            lastSprite = getSprite(id);
            lastId = id;
        }
        return lastSprite;
    }

    /** An inactive sprite stays loaded when a level is left. */
    public void setActive(int id, boolean on) {
        // The cache is grown first, because the slot may not exist yet.
        cache.ensure(id >> 16, id & 0xffff);
        cache.releasable[id >> 16][id & 0xffff] = on;
    }

    public void setFrameLimit(int ms) {
        // frameLimit is static, so the limit applies to every GraphicsState at once.
        GraphicsState.frameLimit = ms;
    }
}
