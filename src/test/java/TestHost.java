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
