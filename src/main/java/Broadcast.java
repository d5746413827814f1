/** A message from the level about the player: {x, y, 0, payload...}; the HUD shows it there. */
public final class Broadcast {
    static int[] buffer = new int[1];

    /** Fills buffer with the payload of message id (the id itself); returns its length. */
    static int prepare(int id) {
        // The buffer is shared: each prepare overwrites the payload of the previous call.
        buffer[0] = id;
        return 1;
    }

    static void send(int[] data) {
        OverlayLayer.show(data);
    }
}
