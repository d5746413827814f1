/*
 * Every member is static, so the canvas, the loaded texts, the image and sound maps, the two
 * soft-key slots, the volume and the one current player are shared by the whole game. Sizes come
 * from canvas once updateScreen runs, and until then they are 176 by 208. The usable height leaves
 * room for the soft-key bar, which paintBar draws from leftCommand and rightCommand. Resources are
 * read by number from the jar, texts are read once from a single UTF-8 file, and saves go to one
 * record per store. Key codes are folded into digit codes so that arrows and digits act alike.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The platform layer: screen, texts, resources, records, keys, soft-key commands and sound.
 */
public final class Keys
{
	// command id -> 0 confirm, 2 back, 1 other; the label is text 353 + id
	private static final int[] commandTypes = { 0, 0, 0, 2, 0, 2, 1, 1, 1, 1 };

	/**
	 * These are the positions addCommand accepts; any other value leaves both soft keys unchanged.
	 */
	static final int LEFT = 1;

	static final int RIGHT = 3;

	/**
	 * This is set outside this class; while it is null, updateScreen keeps the default size and
	 * toKeyCode returns raw codes as they are.
	 */
	static Canvas canvas;

	private static int screenWidth = 176;

	private static int screenHeight = 208;

	/**
	 * This is null until the first getText, and an empty array after a failed load, so the file is
	 * not read again.
	 */
	private static String[] texts;

	/**
	 * Images are keyed as the kind, a colon, then the key; paintCommand looks up kind 0 with the
	 * command id to draw an image in place of a label.
	 */
	private static final Hashtable images = new Hashtable();

	/** Command ids shown on the left and right soft keys, -1 for none. */
	static int leftCommand = -1;

	static int rightCommand = -1;

	/**
	 * The font is created on the first getBarHeight; paintBar calls getBarHeight before setFont,
	 * so it is set by then.
	 */
	private static Font barFont;

	/**
	 * A value of 0 mutes playSound; applyVolume scales the value by 20, so a level of 5 gives 100,
	 * the VolumeControl maximum.
	 */
	private static int volume = 3;

	private static final PlatformUi platformUi = new PlatformUi();

	/**
	 * Only one player exists at a time, because playSound closes the previous one before making
	 * another.
	 */
	private static Player music;

	/**
	 * This holds sound bytes by Integer id and is filled by loadSound; playSound falls back to
	 * reading the resource without storing it.
	 */
	private static final Hashtable sounds = new Hashtable();

	public static int getScreenWidth()
	{
		return screenWidth;
	}

	public static int getScreenHeight()
	{
		return screenHeight;
	}

	public static int getWidth()
	{
		return screenWidth;
	}

	/**
	 * This is the area above the soft-key bar, which screens use for their own layout.
	 */
	public static int getHeight()
	{
		return screenHeight - getBarHeight();
	}

	public static int getBarHeight()
	{
		if ( barFont == null )
		{
			barFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		}
		// The four pixels are padding: the label is drawn at top + 2, which leaves two pixels
		// above and two below the font height.
		return barFont.getHeight() + 4;
	}

	public static int getSoftKeyHeight()
	{
		return getBarHeight();
	}

	/**
	 * Call this after the canvas is set or resized; until then the defaults are reported.
	 */
	public static void updateScreen()
	{
		if ( canvas != null )
		{
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
		}
	}

	public static String getText( int id )
	{
		if ( texts == null )
		{
			try
			{
				// Each line of the resource is the text of its index, and the count is one more
				// than the number of newlines: a file of two lines ending in a newline gives three
				// entries, the last one empty.
				String all = new String( readResource( "/texts.txt" ), "UTF-8" );
				int count = 1;
				for ( int i = all.indexOf( '\n' ); i != -1; i = all.indexOf( '\n', i + 1 ) )
				{
					++count;
				}
				texts = new String[count];
				int start = 0;
				for ( int i = 0; i < count; ++i )
				{
					// On the last line end is -1, so the rest of the file is taken.
					int end = all.indexOf( '\n', start );
					texts[i] = all.substring( start, end == -1 ? all.length() : end );
					start = end + 1;
				}
			}
			catch ( Exception e )
			{
				// Any failure, including a missing file whose null bytes make the String
				// constructor throw, leaves an empty table, so every id gives an empty string.
				texts = new String[0];
			}
		}
		// Out-of-range ids, negative ones included, give an empty string rather than an exception.
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	public static String getString( int id )
	{
		return getText( id );
	}

	public static String text( int id )
	{
		return getText( id );
	}

	/**
	 * Replaces %0, %1, ... in the pattern with the arguments.
	 */
	public static String format( String pattern, String[] args )
	{
		StringBuffer result = new StringBuffer();
		for ( int i = 0; i < pattern.length(); ++i )
		{
			char c = pattern.charAt( i );
			// Only a single digit below the argument count is replaced. With two arguments, %1
			// becomes args[1], but %2 and a lone % at the end are copied as they are. For example,
			// %0/%1 with 3 and 30 gives 3/30.
			if ( c == '%' && i + 1 < pattern.length() && pattern.charAt( i + 1 ) >= '0' && pattern.charAt( i + 1 ) < '0' + args.length )
			{
				result.append( args[pattern.charAt( ++i ) - '0'] );
			}
			else
			{
				result.append( c );
			}
		}
		return result.toString();
	}

	private static byte[] readResource( String name )
	{
		// This returns null for an absent resource or any read error, so callers test for null
		// rather than catch.
		InputStream in = Keys.class.getResourceAsStream( name );
		if ( in == null )
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// It reads in 1 KB blocks until read returns no more bytes.
			for ( int n; ( n = in.read( buffer ) ) > 0; )
			{
				out.write( buffer, 0, n );
			}
			in.close();
			return out.toByteArray();
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	public static byte[] readResource( int id )
	{
		// Numbered data resources have no extension, unlike the .png and .wav files.
		return readResource( "/" + id );
	}

	public static byte[] loadBytes( int id )
	{
		return readResource( id );
	}

	/**
	 * @return the image, or a blank placeholder where the art is missing
	 */
	public static Image getImage( int id )
	{
		byte[] data = readResource( "/" + id + ".png" );
		if ( data != null )
		{
			// Invalid PNG data makes createImage throw; only a missing resource gets the
			// placeholder.
			return Image.createImage( data, 0, data.length );
		}
		// The zeroed pixels, with alpha processing on, make a fully transparent 16 by 16 image.
		return Image.createRGBImage( new int[16 * 16], 16, 16, true );
	}

	public static void registerImage( int kind, int key, Image image, int flags )
	{
		if ( image != null )
		{
			// A null image is ignored, so an earlier image under the same key stays.
			images.put( kind + ":" + key, image );
		}
	}

	public static void freeMemory()
	{
		System.gc();
	}

	public static byte[] loadRecord( String name )
	{
		try
		{
			// Opening with create set to true makes an empty store on first use, which then gives
			// null. Only record 1, the first id a store hands out, is used.
			RecordStore store = RecordStore.openRecordStore( name, true );
			byte[] data = store.getNumRecords() > 0 ? store.getRecord( 1 ) : null;
			store.closeRecordStore();
			return data;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/**
	 * Stores the record; null data deletes it.
	 */
	public static void saveRecord( String name, byte[] data, int mode )
	{
		try
		{
			if ( data == null )
			{
				// Errors here and below are caught and ignored, so the caller gets no sign of a
				// failed save.
				RecordStore.deleteRecordStore( name );
				return;
			}
			RecordStore store = RecordStore.openRecordStore( name, true );
			// Record 1 is overwritten once it exists; the first save adds it.
			if ( store.getNumRecords() > 0 )
			{
				store.setRecord( 1, data, 0, data.length );
			}
			else
			{
				store.addRecord( data, 0, data.length );
			}
			store.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Maps a raw key code to the digit it stands for: arrows as 2/4/6/8, fire as 5.
	 */
	public static int toKeyCode( int raw )
	{
		// Codes 48 to 57 are the characters 0 to 9 and pass through unchanged; without a canvas,
		// nothing can be mapped.
		if ( raw >= 48 && raw <= 57 || canvas == null )
		{
			return raw;
		}
		int action = 0;
		try
		{
			// getGameAction throws for a code with no meaning; action then stays 0, which matches
			// no case, so the raw code is returned.
			action = canvas.getGameAction( raw );
		}
		catch ( Exception e )
		{
		}
		switch ( action )
		{
		// UP, LEFT, RIGHT and DOWN become the codes of 2, 4, 6 and 8, and FIRE becomes that of 5,
		// so screens test one set of numbers.
		case Canvas.UP:
			return 50;
		case Canvas.LEFT:
			return 52;
		case Canvas.RIGHT:
			return 54;
		case Canvas.DOWN:
			return 56;
		case Canvas.FIRE:
			return 53;
		default:
			return raw;
		}
	}

	public static int toKeyNumber( int raw )
	{
		return toKeyCode( raw );
	}

	public static int getKeyCode( int raw )
	{
		return toKeyCode( raw );
	}

	public static void setKeyCommand( int id, int position )
	{
		addCommand( id, position );
	}

	public static void addCommand( int id, int position )
	{
		if ( position == LEFT )
		{
			leftCommand = id;
		}
		else if ( position == RIGHT )
		{
			rightCommand = id;
		}
	}

	public static void clearCommands()
	{
		leftCommand = -1;
		rightCommand = -1;
	}

	public static void clearKeys()
	{
		clearCommands();
	}

	/**
	 * Shows the command on its own side: confirm commands on the left, the others on the right.
	 */
	public static void setKeyState( int id, int state )
	{
		// By the table, ids 0, 1, 2 and 4 go left. Ids 3 and 5 (back), ids 6 to 9 and ids beyond
		// the table go right.
		addCommand( id, getCommandType( id ) == 0 ? LEFT : RIGHT );
	}

	public static int getCommandType( int id )
	{
		// Ids outside the table count as type 1, other.
		return id >= 0 && id < commandTypes.length ? commandTypes[id] : 1;
	}

	/**
	 * Draws the soft-key bar with the current commands at the bottom of the screen.
	 */
	static void paintBar( Graphics g )
	{
		// The bar fills the bottom getBarHeight pixels, the same strip that getHeight leaves out;
		// the clip is reset to the whole screen so a screen's clip does not cut the bar off.
		int top = screenHeight - getBarHeight();
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( 0 );
		g.fillRect( 0, top, screenWidth, getBarHeight() );
		g.setFont( barFont );
		g.setColor( 0xffffff );
		// The left label is anchored at its left edge 2 pixels in, and the right label at its
		// right edge 2 pixels from the side.
		paintCommand( g, leftCommand, 2, top, Graphics.TOP | Graphics.LEFT );
		paintCommand( g, rightCommand, screenWidth - 2, top, Graphics.TOP | Graphics.RIGHT );
	}

	private static void paintCommand( Graphics g, int id, int x, int top, int anchor )
	{
		if ( id == -1 )
		{
			return;
		}
		// An image registered with kind 0 under the command id replaces the text label.
		Image image = (Image) images.get( "0:" + id );
		if ( image != null )
		{
			g.drawImage( image, x, top + 2, anchor );
		}
		else
		{
			// Labels follow the ids, so command 3 shows text 356.
			g.drawString( getText( 353 + id ), x, top + 2, anchor );
		}
	}

	public static void loadSound( int id )
	{
		byte[] data = readResource( "/" + id + ".wav" );
		if ( data != null )
		{
			sounds.put( new Integer( id ), data );
		}
	}

	/**
	 * Plays the sound (loops -1: until stopped); a missing sound is silent.
	 */
	public static void playSound( int id, int loops )
	{
		// Any call stops the sound that is playing, even when the new one is muted or missing.
		stopMusic();
		if ( volume == 0 )
		{
			return;
		}
		byte[] data = (byte[]) sounds.get( new Integer( id ) );
		if ( data == null )
		{
			data = readResource( "/" + id + ".wav" );
		}
		if ( data == null )
		{
			return;
		}
		try
		{
			// The player is realized before the loop count and volume are set, because controls
			// are only available from the realized state; a loop count of -1 repeats until
			// stopped.
			music = Manager.createPlayer( new java.io.ByteArrayInputStream( data ), "audio/x-wav" );
			music.realize();
			music.setLoopCount( loops );
			applyVolume( volume );
			music.start();
		}
		catch ( Exception e )
		{
			// A sound that cannot be played leaves no player behind.
			stopMusic();
		}
	}

	public static void stopMusic()
	{
		if ( music != null )
		{
			try
			{
				// Closing releases the player; errors are ignored because the reference is dropped
				// anyway.
				music.close();
			}
			catch ( Exception e )
			{
			}
			music = null;
		}
	}

	public static void applyVolume( int level )
	{
		if ( music != null )
		{
			VolumeControl control = (VolumeControl) music.getControl( "VolumeControl" );
			if ( control != null )
			{
				// For example, volume 3 sets level 60. Only the current player is affected; later
				// sounds get the volume through playSound.
				control.setLevel( level * 20 );
			}
		}
	}

	public static int getVolumeLevel()
	{
		return volume;
	}

	public static void setVolumeLevel( int level )
	{
		// The level is only stored here; a sound that is playing keeps its level until applyVolume
		// is called.
		volume = level;
	}

	public static void setPreferredOption( int level )
	{
		volume = level;
	}

	/**
	 * A loading screen is shown: the next paint redraws the whole canvas.
	 */
	public static void onShow()
	{
		GameCanvas.fullRedraw = true;
	}

	/**
	 * @return the application property "Property-id" (from the JAD or manifest), or the system property of that name
	 */
	public static String getProperty( int id )
	{
		String value = null;
		if ( GameCanvas.midlet != null )
		{
			// When neither source has the key, the result is null.
			value = GameCanvas.midlet.getAppProperty( "Property-" + id );
		}
		return value != null ? value : System.getProperty( "Property-" + id );
	}

	public static PlatformUi getPlatformUi()
	{
		return platformUi;
	}
}
