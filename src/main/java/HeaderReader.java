public final class HeaderReader
{
	/**
	 * Reads past a header in 'tiles'.
	 * 
	 * @param tiles
	 *            source data
	 * @param offset
	 *            input and output: offset into 'tiles'
	 */
	public HeaderReader( byte[] tiles, int[] offset )
	{
		int o = offset[0];

		// two big-endian ints, read but not kept
		int[] header = new int[] {
				tiles[o++] << 24 | ( tiles[o++] & 0xff ) << 16 | ( tiles[o++] & 0xff ) << 8 | tiles[o++] & 0xff,
				tiles[o++] << 24 | ( tiles[o++] & 0xff ) << 16 | ( tiles[o++] & 0xff ) << 8 | tiles[o++] & 0xff };

		// Four more bytes are skipped, so the offset always advances by 12.
		o++;
		o++;
		o++;
		o++;

		offset[0] = o;
	}
}
