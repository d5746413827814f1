/*
 * Runs the game loop on its own thread at about 25 frames per second. Each pass hands the elapsed
 * milliseconds to DCSuper's update, repaints, waits for the paint to finish, and sleeps out the
 * rest of 40 ms. Key and soft-key events reach the same screen tagged with a kind, and hide or
 * show stops or resumes the updates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the screen: update then paint every frame, keys and soft-key commands, hide and show.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	static GameMidlet midlet;

	/** Set when the whole canvas must be redrawn. */
	static boolean fullRedraw;

	private final DCSuper screen;

	/** No updates while the canvas is hidden. */
	private boolean hidden;

	public GameCanvas( DCSuper screen )
	{
		this.screen = screen;
		setFullScreenMode( true );
		Keys.canvas = this;
		Keys.updateScreen();
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while ( !midlet.exitPending )
		{
			long now = System.currentTimeMillis();
			if ( !hidden )
			{
				screen.update( (int) ( now - last ) );
				repaint();
				serviceRepaints();
			}
			// The time is taken even while hidden, so the first update after showing gets one pass
			// of time, not the whole hidden span.
			last = now;
			try
			{
				// The sleep lasts at least 5 ms: a pass taking 30 ms sleeps 10, and one taking 50
				// ms still sleeps 5.
				Thread.sleep( Math.max( 5, 40 - ( System.currentTimeMillis() - now ) ) );
			}
			catch ( InterruptedException e )
			{
			}
		}
		midlet.exit();
	}

	protected void paint( Graphics g )
	{
		screen.canvasFlushed = false;
		fullRedraw = false;
		screen.paint( g );
		Keys.paintBar( g );
	}

	protected void keyPressed( int keyCode )
	{
		// Codes -6 and -7 are the left and right soft keys; they pass on the command set for that
		// side with kind 3, or nothing when none is set.
		if ( keyCode == -6 || keyCode == -7 )
		{
			int command = keyCode == -6 ? Keys.leftCommand : Keys.rightCommand;
			if ( command != -1 )
			{
				screen.keyPressed( command, 3 );
			}
			return;
		}
		// Kinds: 0 press, 1 release, 2 repeat, 3 soft-key command.
		screen.keyPressed( keyCode, 0 );
	}

	protected void keyReleased( int keyCode )
	{
		screen.keyPressed( keyCode, 1 );
	}

	protected void keyRepeated( int keyCode )
	{
		screen.keyPressed( keyCode, 2 );
	}

	protected void sizeChanged( int w, int h )
	{
		Keys.updateScreen();
	}

	protected void hideNotify()
	{
		hidden = true;
		screen.handleEvent( 1 );
		midlet.notifyHidden();
	}

	protected void showNotify()
	{
		hidden = false;
		screen.handleEvent( 5 );
	}
}
