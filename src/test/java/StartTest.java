import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		TestHost.start();
	}

	private static DCSuper toTitle()
	{
		DCSuper screen = new DCSuper();
		screen.update( 0 ); // splash: the start-up table is registered
		screen.update( 2100 ); // the splash is over
		screen.update( 40 ); // the title asks the sound question
		return screen;
	}

	@Test
	public void startUpAsksForSoundAndLoadsTheMenus() throws Exception
	{
		Keys.saveRecord( "settings", null, 1 );
		Keys.setVolumeLevel( 0 );
		DCSuper screen = toTitle();
		// The sound question puts Yes (2) on the left soft key and No (7) on the right.
		assertEquals( 2, Keys.leftCommand );
		assertEquals( 7, Keys.rightCommand );
		screen.keyPressed( 2, 3 ); // Yes
		// Byte 1 holds the volume level; Yes with level 0 stores 3.
		assertEquals( 3, Keys.loadRecord( "settings" )[1] );
		// The bound of 1000 ticks makes a load that hangs fail the test.
		for ( int i = 0; i < 1000 && Keys.leftCommand != 0; ++i )
		{
			screen.update( 40 ); // intro rows, then the loading steps
			Thread.sleep( 5 );
		}
		assertEquals( "the main menu's Select key shows once loaded", 0, Keys.leftCommand );
	}

	@Test
	public void theSoundAnswerIsKeptAndReadBack()
	{
		toTitle().keyPressed( 7, 3 ); // No
		assertEquals( 0, Keys.loadRecord( "settings" )[1] );
		Keys.saveRecord( "settings", new byte[] { 0, 5, 0, 0 }, 1 );
		// Yes keeps the saved level 5 and does not store 3.
		toTitle().keyPressed( 2, 3 ); // Yes keeps the saved level
		assertEquals( 5, Keys.getVolumeLevel() );
		assertEquals( 5, Keys.loadRecord( "settings" )[1] );
	}
}
