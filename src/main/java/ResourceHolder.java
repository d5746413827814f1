/**
 * Package-visible static slots holding two sprite states and one frame.
 */
public final class ResourceHolder
{

	static GraphicsState titleSprite;

	static GraphicsState iconSprite;

	static Frame frame;
}
