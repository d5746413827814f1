/**
 * Static row-major tile grid that wraps x and clamps y, with queries for solid tiles, meaning
 * those with non-zero collision.
 */
public final class TileMap
{
	static Sprite[] tiles;

	static int width, height;

	static int tileWidth, tileHeight;

	static int originX, originY;

	static boolean wrapX, wrapY;

	static final Sprite getTile( int x, int y )
	{
		// Example: width 10 turns x -3 into 7; y -5 is clamped to row 0.
		while ( x < 0 )
		{
			x += width;
		}

		while ( x >= width )
		{
			x -= width;
		}

		if ( y < 0 )
		{
			y = 0;
		}

		if ( y >= height )
		{
			y = height - 1;
		}

		return tiles[x + y * width];
	}

	public static int findEdge( int px, int py )
	{
		// Vertical distance from py to the nearest change between solid and
		// empty tiles in the column of px.
		int tx = px / TileMap.tileWidth;
		
		int ty = py / TileMap.tileHeight;
		// Distance to the bottom of the point's tile. A solid start returns a negative offset
		// upward; an empty start returns the distance down to solid.
		py = (ty + 1) * tileHeight - py;

		if ( isSolid( tx, ty ) )
		{
			py -= tileHeight;
			while ( ty >= -1 )
			{
				--ty;
				if ( !isSolid( tx, ty ) )
				{
					break;
				}
				py -= tileHeight;
			}
			return py;
		}
		while ( ty <= TileMap.height )
		{
			++ty;
			if ( isSolid( tx, ty ) )
			{
				break;
			}
			py += TileMap.tileHeight;
		}
		return py;
	}

	private static boolean isSolid( int x, int y )
	{
		Sprite s = TileMap.getTile( x, y );
		if ( s == null )
		{
			return false;
		}
		else if ( s.collision != 0 )
		{
			return true;
		}
		return false;
	}
}
