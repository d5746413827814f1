import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and ends once the game asks to.
 */
public final class GameMidlet extends MIDlet
{
	/** Set by the game to end the program. */
	boolean exitPending;

	private GameCanvas canvas;

	protected void startApp()
	{
		if ( canvas == null )
		{
			GameCanvas.midlet = this;
			canvas = new GameCanvas( new DCSuper() );
			Display.getDisplay( this ).setCurrent( canvas );
			new Thread( canvas ).start();
		}
		else
		{
			canvas.showNotify();
		}
	}

	protected void pauseApp()
	{
		canvas.hideNotify();
	}

	protected void destroyApp( boolean unconditional )
	{
		Keys.stopMusic();
	}

	/**
	 * The game goes to the background: the music stops.
	 */
	void notifyHidden()
	{
		Keys.stopMusic();
	}

	void exit()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}
