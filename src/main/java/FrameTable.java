/**
 * Animation table read from a binary resource: a count byte, then for each
 * animation a sprite count, two parameter bytes and 32-bit sprite ids
 * (-1 marks an empty slot).
 */
public final class FrameTable {
    final Animation[] frames;

    public FrameTable(int id, GameCanvas ignored) {
        byte[] data = Keys.loadBytes(id);
        int pos = 0;
        pos++; // skip the count byte
        int count = data[0] & 0xFF;
        frames = new Animation[count];

        int index = 0;
        while (index < count) {
            int spriteCount = data[pos++] & 0xFF;
            int speed = data[pos++] & 0xFF;
            int loops = data[pos++] & 0xFF;

            int sprite;
            Frame[] spriteREFs = new Frame[spriteCount];
            for (int j = 0; j < spriteCount; j++) {
                // Big-endian 32-bit id. The top byte needs no mask because shifting it by 24
                // discards its sign-extended bits, so bytes FF FF FF FF give -1.
                sprite = (data[pos++] << 24) | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                // Empty slots stay null, so an Animation can hold gaps.
                if (sprite != -1) {
                    spriteREFs[j] = new Frame(sprite);
                }
            }

            frames[index] = new Animation(spriteREFs, speed, loops);
            ++index;
        }
    }
}
