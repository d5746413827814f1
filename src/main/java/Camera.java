import javax.microedition.lcdui.Graphics;

public final class Camera
{

	/** Manages the camera's autonomous behaviour. */
	private int state;

	/** X-coordinate of the camera. */
	private int worldX;

	/** Y-coordinate of the camera. */
	private int worldY;

	/** Screen X-coordinate of the camera. */
	private int screenX;

	/** Screen Y-coordinate of the camera. */
	private int screenY;

	private int velocityX;

	private int velocityY;

	/** Width of the camera viewport. */
	private int viewWidth;

	/** Height of the camera viewport. */
	private int viewHeight;

	private int targetX;

	private int targetY;

	/** X-coordinate of the screen center. */
	private int centerX;

	/** Y-coordinate of the screen center. */
	private int centerY;

	/** Graphics clipping X. */
	private int clipX;

	/** Graphics clipping Y. */
	private int clipY;

	/** Graphics clipping width. */
	private int clipWidth;

	/** Graphics clipping height. */
	private int clipHeight;

	private int cosAngle;

	private int sinAngle;

	/**
	 * 256 is 1.0 in 8-bit fixed point.
	 */
	private int zoom = 256;

	private int scale;

	private boolean following;

	/** Shake timer. */
	private int shakeTime;

	/** Actor to be followed. */
	private Actor target;

	public Camera()
	{
		state = 1;
	}

	/**
	 * Updates the camera according to a previously set target:
	 * <ol>
	 * <b>State 1:</b> Normal, follows target normally.
	 * <b>State 2:</b> Snap to the target position.
	 * </ol>
	 * 
	 * @param delta
	 *            delta time
	 */
	public final void update( int delta )
	{
		/* Get target. */
		Actor actor = target;
		if ( actor == null )
		{
			return;
		}

		int translationX = 0;
		int translationY = 0;

		/* Get position of target. */
		int positionX = actor.posX;
		int positionY = actor.posY;

		if ( !following )
		{
			positionX = ( positionX << 8 ) / 256;
			positionY = ( positionY << 8 ) / 256;
		}

		/* State 2: Snap. */
		if ( state == 2 )
		{
			worldX = positionX;
			worldY = positionY;
			cosAngle = MathUtil.cos( 0 );
			sinAngle = MathUtil.sin( 0 );
			scale = ( zoom << 8 ) / 256;
			// Example: position 6400 >> 6 = 100; at zoom 128 that is 100 * 128 >> 8 = 50.
			screenX = ( positionX >> 6 ) * scale >> 8;
			screenY = ( positionY >> 6 ) * scale >> 8;
			state = 1;
			return;
		}

		if ( actor.type != 53 && actor.type != 54 )
		{
			// Leads the target by 2/5 of its velocity, except for types 53 and 54.
			positionX += ( actor.velX << 1 ) / 5;
			positionY += ( actor.velY << 1 ) / 5;
		}

		translationX = positionX - worldX;
		translationY = positionY - worldY;

		// Covers delta/256 of the remaining gap, e.g. a gap of 100 at delta 16 moves 6. When that
		// rounds to within ±1 it steps by 1 so it still reaches the target.
		int deltaX = translationX * delta >> 8;
		int deltaY = translationY * delta >> 8;
		if ( deltaX > 1 || deltaX < -1 )
		{
			worldX += deltaX;
		}
		else
		{
			if ( translationX > 0 )
			{
				++worldX;
			}
			else if ( translationX < 0 )
			{
				--worldX;
			}
		}

		if ( deltaY > 1 || deltaY < -1 )
		{
			worldY += deltaY;
		}
		else
		{
			if ( translationY > 0 )
			{
				++worldY;
			}
			else if ( translationY < 0 )
			{
				--worldY;
			}
		}

		/* Adjust zoom depending on actor type. */
		int targetZoom;
		switch ( actor.type )
		{
		case 9:
		case 10:
		{
			targetZoom = 160;
			break;
		}

		case 23:
		case 25:
		{
			targetZoom = 0x100;
			break;
		}

		case 21:
		case 22:
		{
			targetZoom = 70;
			break;
		}

		case 24:
		case 26:
		{
			targetZoom = 0x100;
			break;
		}

		case 17:
		case 18:
		{
			targetZoom = 80;
			break;
		}

		case 19:
		case 20:
		{
			targetZoom = 80;
			break;
		}

		case 53:
		case 54:
		{
			targetZoom = 256;
			break;
		}

		case 51:
		{
			targetZoom = 90;
			break;
		}

		case 52:
		{
			targetZoom = 100;
			break;
		}

		case 50:
		{
			targetZoom = 80;
			break;
		}

		case 27:
		case 28:
		{
			targetZoom = 80;
			break;
		}

		case 1:
		case 2:
		case 102:
		{
			targetZoom = 0x100;
			break;
		}

		case 7:
		case 8:
		{
			targetZoom = 230;
			break;
		}

		default:
		{
			// Types not listed keep the current zoom.
			targetZoom = zoom;
			break;
		}
		}

		/* Adjust zoom change to a smaller amount each frame. */
		int changeZoom = targetZoom - zoom;
		// Eases zoom the same way as position, with a 1-unit minimum step.
		int minimumScaleChange = changeZoom * delta >> 8;
		if ( minimumScaleChange > 1 || minimumScaleChange < -1 )
		{
			zoom += minimumScaleChange;
		}
		else
		{
			if ( changeZoom > 0 )
			{
				++zoom;
			}
			else if ( changeZoom < 0 )
			{
				--zoom;
			}
		}

		scale = ( zoom << 8 ) / 256;

		/* Calculate camera displacement. */
		cosAngle = MathUtil.cos( 0 );
		sinAngle = MathUtil.sin( 0 );

		int x = worldX >> 6;
		int y = worldY >> 6;
		int rx = ( x * cosAngle + y * sinAngle ) >> 8;
		int ry = ( y * cosAngle - rx * sinAngle ) >> 8;

		/* Random jitter while shaking. */
		int jitterX = shakeTime > 0 ? 5 - MathUtil.nextInt( 11 ) : 0;
		int jitterY = shakeTime > 0 ? 5 - MathUtil.nextInt( 11 ) : 0;

		screenX = ( ( rx * scale ) >> 8 ) + jitterX;
		screenY = ( ( ry * scale ) >> 8 ) + jitterY;
		shakeTime -= delta;
	}

	public final int getRotation()
	{
		return 0;
	}

	public final int getScale()
	{
		return scale;
	}

	public final int getZoom()
	{
		return zoom;
	}

	public final int getShakeX()
	{
		return 0;
	}

	public final int getShakeY()
	{
		return 0;
	}

	public final int getTargetX()
	{
		return targetX;
	}

	public final int getTargetY()
	{
		return targetY;
	}

	public final void setViewSize( final int width, final int height )
	{
		velocityX = velocityY = 0;
		viewWidth = width;
		viewHeight = height;
		// These hold the view size, not a world target.
		targetX = width;
		targetY = height;
		centerX = 0 + ( width >> 1 );
		centerY = 0 + ( height >> 1 );
	}

	public final void saveClip( Graphics graphics )
	{
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		// Narrows the clip to the viewport; restoreClip must follow to undo it.
		graphics.setClip( 0, 0, viewWidth, viewHeight );
	}

	public final void restoreClip( Graphics graphics )
	{
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	public final void setTarget( Actor target )
	{
		this.target = target;
	}

	public final void snapToTarget()
	{
		if ( target != null )
		{
			worldX = target.posX;
			worldY = target.posY;
		}
	}

	public final boolean isTargetVisible()
	{
		final Actor actor = target;
		// Requires a target. Uses the same velocity lead as update and a radius of at least 64.
		final int radius = Math.max( actor.radius, 64 );
		int wx = actor.posX;
		int wy = actor.posY;
		if ( actor.type != 53 && actor.type != 54 )
		{
			wx += ( actor.velX << 1 ) / 5;
			wy += ( actor.velY << 1 ) / 5;
		}
		return MathUtil.distance( worldX, worldY, wx, wy ) <= radius;
	}

	/**
	 * Makes the next update move the camera instantly to its target.
	 */
	public final void enableSnap()
	{
		state = 2;
	}

	/**
	 * Calculates and returns screen x-coordinate of a given position in the
	 * world.
	 * 
	 * @param wx
	 *            x-position of point
	 * @param wy
	 *            y-position of point
	 * @return screen x-coordinate
	 */
	public final int toScreenX( int wx, int wy )
	{
		int x = ( ( wx * cosAngle + wy * sinAngle ) >> 8 );
		return ( x * scale >> 8 ) + centerX - screenX;
	}

	/**
	 * Calculates and returns screen y-coordinate of a given position in the
	 * world.
	 * 
	 * @param wx
	 *            x-position of point
	 * @param wy
	 *            y-position of point
	 * @return screen y-coordinate
	 */
	public final int toScreenY( int wx, int wy )
	{
		int y = ( ( wy * cosAngle - wx * sinAngle ) >> 8 );
		return ( y * scale >> 8 ) + centerY - screenY;
	}

	public final int scaleValue( int m, boolean fixedZoom )
	{
		if ( fixedZoom )
		{
			return m * scale >> 8;
		}
		return m * zoom >> 8;
	}

	public final void shake()
	{
		shakeTime = 400;
	}

	public final void setFollowing( boolean following )
	{
		this.following = following;
	}
}
