/**
 * Passes random draws straight on to MathUtil.nextInt with the same bound.
 */
public final class Randomizer
{
	public static int nextInt( int n )
	{
		return MathUtil.nextInt( n );
	}
}
