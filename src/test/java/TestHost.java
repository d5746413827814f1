import javax.microedition.midlet.MIDlet;

/**
 * Boots MicroEmulator headless once per test JVM, so that fonts, images and records work.
 */
public final class TestHost extends MIDlet
{
	private static boolean started;

	public static synchronized void start() throws Exception
	{
		if ( started )
		{
			return;
		}
		started = true;
		Thread boot = new Thread()
		{
			public void run()
			{
				org.microemu.app.Headless.main( new String[] { "TestHost" } );
			}
		};
		boot.setDaemon( true );
		boot.start();
		for ( int i = 0; i < 200 && System.getProperty( "testhost.started" ) == null; ++i )
		{
			Thread.sleep( 50 );
		}
		GameCanvas.midlet = new GameMidlet();
	}

	/**
	 * @return a level controller with the level screen's parts set up as GameScene.buildHud does
	 */
	static LevelController level() throws Exception
	{
		start();
		Font2 font = new Font2( javax.microedition.lcdui.Font.getFont( 32, 0, 8 ), 0xffffff, -1 );
		GraphicsState box = new GraphicsState( Sprites.load( 327743, true ) );
		ResultScreen.init( box, font, font );
		MessageBanner.init( box, font );
		DownArrowLoader.init( 0, font, box, new GraphicsState( Sprites.load( 327744, true ) ) );
		UpArrowLoader.init();
		return new LevelController( font );
	}

	protected void startApp()
	{
		System.setProperty( "testhost.started", "1" );
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}
}
