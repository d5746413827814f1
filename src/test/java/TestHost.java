import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

/**
 * Boots MicroEmulator headless once per test JVM, so that fonts, images and records work. boot() then starts the game
 * as a player does: DCSuper drives the Board read from the menu script (/65536), GameScene answers for each screen
 * and ItemList runs each menu. Keys are digits (2/8 move, 5 selects) and soft-key commands; ticks go through
 * DCSuper.update.
 */
public final class TestHost extends MIDlet
{
	private static boolean started;
	static DCSuper screen;
	static Board board;

	public static synchronized void start() throws Exception
	{
		// Only the first call boots the emulator; it is synchronized so two callers cannot both
		// start it.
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
		// A daemon thread, so the emulator does not keep the test JVM alive.
		boot.setDaemon( true );
		boot.start();
		// Waits at most 200 × 50 ms = 10 s for startApp to set the property.
		for ( int i = 0; i < 200 && System.getProperty( "testhost.started" ) == null; ++i )
		{
			Thread.sleep( 50 );
		}
		GameCanvas.midlet = new GameMidlet();
	}

	/** A new start with no saved settings or game: splash, yes to sound, intro and loading, then the main menu. */
	static void boot() throws Exception
	{
		start();
		// index is static, so the intro would go on from an earlier test's row; 0 starts it at the
		// first.
		setStatic( DCSuper.class, "index", Integer.valueOf( 0 ) ); // the intro's row, static in DCSuper
		Keys.saveRecord( "settings", null, 1 );
		Keys.saveRecord( "gamedata", null, 1 );
		screen = new DCSuper();
		screen.update( 0 );
		screen.update( 2100 );
		screen.update( 40 );
		screen.keyPressed( 2, 3 ); // yes to sound
		board = null;
		// Ticks until the main menu (screen 0) is shown and idle, at most 3000 ticks.
		for ( int i = 0; i < 3000 && ( board == null || board.current != 0 || board.busy ); ++i )
		{
			screen.update( 40 );
			// Read again on every tick, since currentBoard is only set once loading is done.
			board = (Board) field( screen, "currentBoard" );
			Thread.sleep( 1 );
		}
	}

	static void setStatic( Class owner, String name, Object value ) throws Exception
	{
		Field field = owner.getDeclaredField( name );
		field.setAccessible( true );
		field.set( null, value );
	}

	static Object field( Object owner, String name ) throws Exception
	{
		// getDeclaredField finds only fields declared on the runtime class itself, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField( name );
		field.setAccessible( true );
		return field.get( owner );
	}

	/** Ticks until the board's transition is done. */
	static void settle() throws InterruptedException
	{
		// One tick always runs first, even when no transition is pending yet.
		screen.update( 40 );
		for ( int i = 0; i < 3000 && ( board.next != -1 || board.busy ); ++i )
		{
			screen.update( 40 );
			Thread.sleep( 1 );
		}
	}

	static void waitFor( int target ) throws InterruptedException
	{
		for ( int i = 0; i < 3000 && board.current != target; ++i )
		{
			screen.update( 40 );
			Thread.sleep( 1 );
		}
		org.junit.Assert.assertEquals( target, board.current );
	}

	static void go( int target ) throws InterruptedException
	{
		board.setTarget( target );
		settle();
	}

	static void press( int digit ) throws InterruptedException
	{
		screen.keyPressed( digit, 0 );
		settle();
	}

	static void soft( int command ) throws InterruptedException
	{
		screen.keyPressed( command, 3 );
		settle();
	}

	/** Moves the menu's focus to the item, then selects it. */
	static void select( int item ) throws InterruptedException
	{
		for ( int i = 0; i < 30 && board.activeForm.focusIndex != item; ++i )
		{
			// '8' moves the focus to a higher index and '2' to a lower one; 30 tries at most.
			press( board.activeForm.focusIndex < item ? '8' : '2' );
		}
		press( '5' );
	}

	/** Play, Start (the story is skipped), then the level in the level select; returns GameScene's running level. */
	static LevelController enter( int index ) throws Exception
	{
		// The level is unlocked first so the level select lets it be chosen.
		LevelProgress.unlocked[index] = true;
		go( 2 );
		select( 0 );
		// The story (34) comes up on the first Start; Back skips it to the level select (16).
		if ( board.current == 34 )
		{
			soft( 3 );
			waitFor( 16 );
		}
		select( index );
		// 25 is the screen that runs a level.
		org.junit.Assert.assertEquals( 25, board.current );
		return level();
	}

	static LevelController level() throws Exception
	{
		return (LevelController) field( board.scene, "levelController" );
	}

	protected void startApp()
	{
		// Tells start() that the emulator has reached startApp.
		System.setProperty( "testhost.started", "1" );
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}
}
