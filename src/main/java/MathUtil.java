/*
 * Integer trigonometry and geometry built on one quarter-wave sine table: sin folds any angle into
 * 0..90, cos shifts by 90, atan2 searches the same table for a tangent, distance takes an integer
 * square root, and nextInt gives non-negative random numbers.
 */
import java.util.Random;

/**
 * Integer maths: angles in degrees, sine and cosine in 8.8 fixed point (256 = 1.0).
 */
public final class MathUtil
{
	// sin(0..90 degrees) * 256
	private static final short[] SINES = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
			88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168,
			171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226,
			228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254,
			255, 255, 255, 256, 256, 256, 256 };

	private static final Random random = new Random();

	public static int sin( int degrees )
	{
		// Java's remainder keeps the sign, so -30 stays -30 here and becomes 330 below.
		degrees %= 360;
		if ( degrees < 0 )
		{
			degrees += 360;
		}
		if ( degrees <= 90 )
		{
			return SINES[degrees];
		}
		if ( degrees <= 180 )
		{
			return SINES[180 - degrees];
		}
		if ( degrees <= 270 )
		{
			return -SINES[degrees - 180];
		}
		return -SINES[360 - degrees];
	}

	public static int cos( int degrees )
	{
		return sin( degrees + 90 );
	}

	/**
	 * @return the angle of the vector (x, y) in degrees, 0..359
	 */
	public static int atan2( int x, int y )
	{
		if ( x == 0 && y == 0 )
		{
			return 0;
		}
		int ax = Math.abs( x );
		int ay = Math.abs( y );
		// angle in the first octant from the tangent table
		int small = Math.min( ax, ay );
		int large = Math.max( ax, ay );
		int angle = 0;
		// Raises the angle while tan(angle + 1), as sine over cosine in 8.8, does not exceed
		// small/large; with x equal to y the ratio is 256 and the loop ends at 45.
		while ( angle < 45 && ( SINES[angle + 1] << 8 ) / SINES[90 - angle - 1] <= ( small << 8 ) / large )
		{
			++angle;
		}
		if ( ay > ax )
		{
			angle = 90 - angle;
		}
		if ( x < 0 )
		{
			angle = 180 - angle;
		}
		if ( y < 0 )
		{
			angle = 360 - angle;
		}
		return angle % 360;
	}

	public static int distance( int x1, int y1, int x2, int y2 )
	{
		long dx = x2 - x1;
		long dy = y2 - y1;
		long square = dx * dx + dy * dy;
		long root = 0;
		// The square root is found bit by bit, starting from the largest power of four not above
		// the square; (3, 4) gives 25 and root 5.
		long bit = 1L << 62;
		while ( bit > square )
		{
			bit >>= 2;
		}
		while ( bit != 0 )
		{
			if ( square >= root + bit )
			{
				square -= root + bit;
				root = ( root >> 1 ) + bit;
			}
			else
			{
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}

	public static int nextInt( int n )
	{
		// The shift clears the sign bit, so the result is 0..n-1; n must be positive.
		return ( random.nextInt() >>> 1 ) % n;
	}
}
