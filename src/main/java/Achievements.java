/*
 * Tracks a progress counter per achievement against fixed thresholds, saves and loads the counters
 * together with per-level collected flags, and runs the achievement viewer screen. Game events
 * arrive through onEvent, which raises counters through unlock. When a counter crosses its
 * threshold, a pending flag is set; other code polls it with findPending and acknowledges it with
 * clearPending. The viewer needs init modes 0 to 5 before reset, update, render or onKey, because
 * those use the sprites, menu, panels, particles and banner that init creates. update moves a
 * particle field whose speed grows with the unlocked count, and onKey pages through achievements 1
 * to 25, rebuilding the text lines for the selection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Collects, stores and displays the achievements.
 */
public final class Achievements
{

	/**
	 * Progress needed per achievement id; an achievement is unlocked once its counter reaches this
	 * value. Entry 0 is 0, so achievement 0 is unlocked whenever its counter is non-negative.
	 * Entries above 1 are multi-step goals that get progress text.
	 */
	private static final int[ /* ACHIEVEMENT_COUNT */] thresholds = { 0, 1, 1, 1, 1, 1, 1, 5, 250, 600, 1, 1, 1, 10, 50, 1, 5, 15, 30, 1, 1, 1, 1, 1, 1, 1, };

	public static final int ACHIEVEMENT_COUNT = thresholds.length;

	/**
	 * Indexed by how many achievements are unlocked, 0 through ACHIEVEMENT_COUNT, hence one entry
	 * more than the other tables.
	 */
	private static final int[] countTextIds =
	{ -1, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346,
			347, 348, 349, 350, 351, 352 };

	private static final int[] titleIds =
	{ 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295,
			296, 297, 298, 299, 300 };

	private static final int[] descriptionIds =
	{ 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321,
			322, 323, 324, 325, 326 };

	private static final int[] iconIds =
	{ 0x00010000 + 26, 0x00010000 + 27, 0x00010000 + 28, 0x00010000 + 30, 0x00010000 + 37, 0x00010000 + 33, 0x00010000 + 51, 0x00010000 + 34, 0x00010000 + 42, 0x00010000 + 35, 0x00010000 + 38, 0x00010000
			+ 41, 0x00010000 + 45, 0x00010000 + 46, 0x00010000 + 43, 0x00010000 + 47, 0x00010000 + 36, 0x00010000 + 40, 0x00010000 + 32, 0x00010000 + 29, 0x00010000 + 31, 0x00010000 + 48, 0x00010000 + 44, 0x00010000 + 39, 0x00010000 + 49, 0x00010000 + 50 };

	/**
	 * Drawn at the corners of the selected icon's frame, in the order top-left, top-right,
	 * bottom-left, bottom-right.
	 */
	private static final int[] extraIconIds =
	{ 0x00010000 + 55, 0x00010000 + 56, 0x00010000 + 57, 0x00010000 + 58 };

	/**
	 * Progress counter per achievement, persisted by save and load.
	 */
	private static int[] unlockCounts = new int[ACHIEVEMENT_COUNT];

	/**
	 * Indexed by Player.getLevel in onEvent, so it must cover every level number that event 2 can
	 * report.
	 */
	private static boolean[] collected = new boolean[Catalog.getCount()];

	private static GraphicsState[] sprites;

	private static Frame[] spriteFrames;

	private static GraphicsState[] cornerSprites;

	/**
	 * Set when an achievement becomes unlocked; cleared by clearPending or clearPendingFlags.
	 */
	private static boolean[] pending = new boolean[ACHIEVEMENT_COUNT];

	private static String[] titleCache;

	private static String[] descriptionCache;

	private static String[] countTexts;

	private static Font2 headerFont;

	private static GraphicsState background;

	/**
	 * Gates the key-48 shortcut in onKey; only setEnabled changes it.
	 */
	private static boolean enabled;

	/**
	 * Screen size captured in refreshTexts, used for the black fill in render.
	 */
	private static int viewWidth;

	private static int viewHeight;

	/**
	 * Forty entries of {x << 8, y << 8, size, colour}; positions are fixed point with eight
	 * fraction bits.
	 */
	private static int[][] particles;

	/**
	 * Unlocked count, set in init mode 3 and after a random unlock; scales particle speed, respawn
	 * limit and line length.
	 */
	private static int animationScale = 0;

	private static GraphicsState leftArrow;

	private static GraphicsState rightArrow;

	/**
	 * Kept within 1..iconIds.length-1 by onKey, so 0 is never selected there.
	 */
	private static int selectedIndex = 1;

	private static ItemList menu;

	private static TextPanel menuPanel;

	private static TextPanel infoPanel;

	private static String[] displayLines;

	/**
	 * 1 after a back step, 2 after a forward step, 0 after reset; while slideTimer is positive it
	 * chooses how render splits the arrows.
	 */
	private static int slideDirection;

	private static int slideTimer;

	private static String progressFormat;

	private static Backdrop titleBanner;

	/**
	 * Initialises various resources and GUI-components for the Achievements
	 * scene, one step per mode.
	 * 
	 * @param mode
	 *            initialisation step.
	 * @param headerFont
	 *            font for the header text.
	 */
	public static final void init( int mode, Font2 headerFont )
	{
		// Each mode loads one group of resources. Mode 0 fills sprites and spriteFrames for every
		// achievement.
		switch ( mode )
		{
		case 0:
		{
			sprites = new GraphicsState[ACHIEVEMENT_COUNT];
			spriteFrames = new Frame[ACHIEVEMENT_COUNT];
			for ( int i = 0; i < iconIds.length; ++i )
			{
				// Frame 0 supplies the offset and size render uses to place the corner sprites.
				sprites[i] = new GraphicsState( Sprites.load( iconIds[i], false ), true );
				spriteFrames[i] = sprites[i].getFrame( 0 );
			}

			break;
		}

		case 1:
		{
			cornerSprites = new GraphicsState[extraIconIds.length];
			for ( byte i = 0; i < extraIconIds.length; ++i )
			{
				cornerSprites[i] = new GraphicsState( Sprites.load( extraIconIds[i], false ), true );
			}
			
			Achievements.headerFont = headerFont;
			leftArrow = new GraphicsState( Sprites.load(0x00010000 + 52, false ), true );
			rightArrow = new GraphicsState( Sprites.load(0x00010000 + 54, false  ), true );
			break;
		}

		case 2:
		{
			background = new GraphicsState( Sprites.loadDefault( 0x00010000 + 60 ) );
			break;
		}
		
		case 3:
		{
			// Particle speed reflects saved progress from the first frame on.
			int newAchievements = countUnlocked();
			animationScale = newAchievements;
			menu = new ItemList();
			menu.init( 0, 5, 3);
			
			// Example: 7 unlocked shows the text for countTextIds[7].
			menu.setItem( 0, 1, getCountText( newAchievements ), null, 1 );
			
			menu.pressKeys[1] = 5;
			menu.setMode( 2 );
			// Bounds stop above the bottom bar, the strip render keeps clear below the text
			// panels.
			menu.setBounds( 0, 0, Keys.getWidth(), Keys.getHeight() - Keys.getBarHeight() );
			
			break;
		}
		
		case 4:
		{
			// particle effect with 40 particles
			Keys.getText( 2 );
			particles = new int[ 40 ][];

			int width = Keys.getWidth();
			int height = Keys.getHeight();

			for ( int i = 0; i < particles.length; ++i )
			{
				int size = randomSize();
				particles[i] = new int[] { MathUtil.nextInt( width ) << 8,
						MathUtil.nextInt( height ) << 8, size, randomColor( size ) };
			}
			
			// Builds displayLines for the starting selection before the first render.
			refreshTexts();
			menuPanel = new TextPanel( new GraphicsState( Sprites.load( 0x00050000 + 63, false ), true ) );
			
			infoPanel = new TextPanel( new GraphicsState( Sprites.load( 0x00050000 + 65, false ), true) );
			Renderer.getInstance().load( 0x00010000 + 61 );
			break;
		}
		
		case 5:
		{
			progressFormat = Keys.getText(273);
			titleBanner = new Backdrop( 0x00010000 + 61 );
			break;
		}
		}
	}
	
	/**
	 * Resets the achievement dialog
	 */
	public static final void reset()
	{
		// selectedIndex is kept; only the menu, arrow split and text lines are reset.
		menu.reset();
		slideDirection = 0;
		refreshTexts();
	}

	/**
	 * Advances particles, sprite animations and the slide timer, then ticks the menu. Returns -3
	 * when the menu result's first value is 0, otherwise -1.
	 */
	public static final int update( final int deltaTime )
	{
		// move particles towards the top left corner
		final int w = Keys.getWidth();
		final int h = Keys.getHeight();

		for ( int i = 0; i < particles.length; ++i )
		{
			int x = particles[i][0];
			int y = particles[i][1];
			final int z = particles[i][2];

			// Step scales with deltaTime, unlocked count and particle size, in a 4:3 ratio toward
			// the top left. Example: deltaTime 16, 5 unlocked, size 213 gives 16*-4*5*213 =
			// -68160, and shifting right by 8 gives -267, about one pixel.
			x += deltaTime * -4 * animationScale * z >> 8;
			y += deltaTime * -3 * animationScale * z >> 8;

			// Respawn limit example with 5 unlocked: x below -10 or y below -8, in the same stored
			// units.
			if ( x < -4 * animationScale >> 1 || y < -3 * animationScale >> 1 )
			{
				int coord0;
				int coord1;

				// re-enter at a random point of the right or bottom edge:
				if ( MathUtil.nextInt( 2 ) == 0 )
				{
					coord0 = w;
					coord1 = MathUtil.nextInt( h );
				}
				else
				{
					coord0 = MathUtil.nextInt( w );
					coord1 = h;
				}

				x = coord0 << 8;
				y = coord1 << 8;
				// A new size also changes the particle's speed and colour.
				particles[i][2] = randomSize();
				particles[i][3] = randomColor( particles[i][2] );
			}

			particles[i][0] = x;
			particles[i][1] = y;
		}
		
		for (int i = 0; i < ACHIEVEMENT_COUNT; ++i)
		{
			sprites[i].update(deltaTime);
		}
		
		background.update( deltaTime );
		
		for (int i = 0; i < extraIconIds.length; ++i)
		{
			cornerSprites[i].update(deltaTime);
		}
		
		leftArrow.update( deltaTime );
		rightArrow.update( deltaTime );

		// May end slightly below zero; render treats any value at or below zero as expired.
		if (slideTimer > 0 )
		{
			slideTimer -= deltaTime;
		}
		
		int[] menuResult = menu.tick( deltaTime );
		
		if (menuResult != null && menuResult[ 0 ] == 0) {
			return -3;
		}

		return -1;
	}

	public static final void render( final Graphics gfx )
	{
		gfx.setColor( 0x0 );
		gfx.fillRect( 0, 0, viewWidth, viewHeight );
		titleBanner.draw(gfx, 0,0);
		
		// particles are drawn as short diagonal lines
		final int lineDx = ( 4 * animationScale ) >> 4;
		final int lineDy = ( 3 * animationScale ) >> 4;
		for ( int i = 0; i < particles.length; ++i )
		{
			gfx.setColor( particles[i][3] );
			final int px = particles[i][0] >> 8;
			final int py = particles[i][1] >> 8;
			gfx.drawLine( px, py, px + lineDx, py + lineDy );
		}
		
		final int centreX = Keys.getWidth() >> 1;
		final int centreY = Keys.getHeight() >> 1;
		
		// Every unlocked icon is drawn at the same centre point, so they overlay one another.
		drawAll( gfx, centreX, centreY, null );
		
		if (Achievements.displayLines != null )
		{
			// With an unlocked selection, corner sprites frame the icon and the menu panel shows
			// the text. Otherwise the background covers the centre and the info panel is used.
			// onKey routes input by the same test.
			if (selectedIndex != 0 && isUnlocked( selectedIndex ))
			{
				final int left = centreX + spriteFrames[selectedIndex].offsetX;
				final int top = centreY + spriteFrames[selectedIndex].offsetY;
				final int w = spriteFrames[selectedIndex].width;
				final int h = spriteFrames[selectedIndex].height;
				
				cornerSprites[0].draw( gfx, left, top );
				cornerSprites[1].draw( gfx, left + w, top );
				cornerSprites[2].draw( gfx, left, top + h);
				cornerSprites[3].draw( gfx, left + w, top + h);
				
				// Panel width is 8/10 of the screen, e.g. a width of 240 gives 1920/10 = 192.
				menuPanel.setLines( displayLines, (Keys.getWidth() << 3 ) / 10);
				menuPanel.draw( gfx, centreX, Keys.getHeight() - Keys.getBarHeight() - (menuPanel.getHeight() >> 1 ), (Keys.getWidth() << 3 ) / 10);
			}
			else
			{
				background.draw( gfx, centreX, centreY );
				infoPanel.setLines( displayLines, (Keys.getWidth() << 3 ) / 10);
				infoPanel.draw( gfx, centreX, Keys.getHeight() - Keys.getBarHeight() - (infoPanel.getHeight() >> 1 ), (Keys.getWidth() << 3 ) / 10);
			}
		}
		
		// On a forward step the left arrow is clipped to the left half and the right arrow to the
		// right half; a back step swaps the halves. Otherwise only leftArrow is drawn, unclipped.
		if (slideDirection == 2 && slideTimer > 0 )
		{
			gfx.setClip( 0, 0, Keys.getWidth() >> 1, Keys.getHeight() );
			leftArrow.draw(gfx, centreX, centreY );
			gfx.setClip( Keys.getWidth() >> 1, 0, Keys.getWidth() >> 1, Keys.getHeight() );
			rightArrow.draw(gfx, centreX, centreY );
		}
		else if (slideDirection == 1 && slideTimer > 0 )
		{
			gfx.setClip( Keys.getWidth() >> 1, 0, Keys.getWidth() >> 1, Keys.getHeight() );
			leftArrow.draw(gfx, centreX, centreY );
			gfx.setClip( 0, 0, Keys.getWidth() >> 1, Keys.getHeight() );
			rightArrow.draw(gfx, centreX, centreY );
		}
		else
		{
			leftArrow.draw(gfx, centreX, centreY );
		}
		
		// Restores the full clip so the menu and separator are not cut by the arrow clipping.
		gfx.setClip( 0, 0, Keys.getWidth(), Keys.getHeight() );
		
		menu.paint( gfx );
		
		gfx.setColor( 0xCA8E5C );
		gfx.drawLine( 0, headerFont.getHeight() + 6, Keys.getWidth(), headerFont.getHeight() + 6);
	}

	/**
	 * Draws all unlocked achievements at once.
	 * 
	 * @param gfx
	 *            target graphics.
	 * @param x
	 *            horizontal position to draw sprite in centre of.
	 * @param y
	 *            vertical position to draw sprite in centre of.
	 * @param detail
	 *            flags of achievements to skip - can be null
	 */
	public static void drawAll( Graphics gfx, int x,  int y, boolean[] detail)
	{
		for ( int i = 0; i < ACHIEVEMENT_COUNT; ++i)
		{
			// A non-null detail must have at least ACHIEVEMENT_COUNT entries; true skips that
			// achievement.
			if (isUnlocked( i ) && (detail == null || !detail[i] ))
			{
				getSprite( i ).draw( gfx, x, y );
			}
		}
	}
	
	/**
	 * Draws single achievement icon.
	 * 
	 * @param gfx
	 * @param x
	 * @param y
	 * @param index
	 */
	public static void drawOne( Graphics gfx, int x, int y, int index)
	{
		getSprite( index ).draw( gfx, x, y );
	}
	
	public static void drawHeader( Graphics gfx, int x, int y, Font2 font)
	{
		// Count text 22 pixels above y with anchor 17. The line runs from font height + 6 at the
		// left edge to y + 6 at the right edge.
		font.drawString( gfx, getCountText( countUnlocked() ), x, y - 22, 17); 
		gfx.setColor( 0xCA8E5C );
		gfx.drawLine( 0, font.getHeight() + 6, Keys.getWidth(), y + 6);
	}
	
	public static GraphicsState getSprite(int index)
	{
		// Creates the array and the requested sprite on first use, so this works even before init
		// mode 0.
		if ( sprites == null )
		{
			sprites = new GraphicsState[ACHIEVEMENT_COUNT];
		}
		
		if ( sprites[index] == null )
		{
			sprites[index] = new GraphicsState( Sprites.load( iconIds[index], true ), true);
		}
		return sprites[index];
	}
	
	public static Frame getSpriteFrame(int index)
	{
		if ( spriteFrames == null )
		{
			spriteFrames = new Frame[ACHIEVEMENT_COUNT];
		}
		
		if ( spriteFrames[index] == null )
		{
			// Reads sprites[index] directly, so that sprite must already exist through init mode 0
			// or getSprite.
			spriteFrames[index] = sprites[index].getFrame( 0 );
		}
		return spriteFrames[index];
	}

	public final static void onKey( int keyCode, int keyType, int keyNumber )
	{
		// The menu gets every key first; after that, only the panel render is currently showing
		// receives it.
		menu.handleInput( keyCode, keyType );
		if ( ( displayLines != null ) )
		{
			if (selectedIndex != 0 && isUnlocked( selectedIndex ))
			{
				menuPanel.handleInput( keyCode, keyType );
			}
			else
			{
				infoPanel.handleInput( keyCode, keyType );
			}
		}
		
		// Selection and shortcut keys act only on key type 0.
		if ( keyType == 0 )
		{
			if (keyNumber == 52)
			{
				--selectedIndex;
				slideDirection = 1;
				slideTimer = 250;
				if (selectedIndex < 1)
				{
					// Wraps past 1 to the last index, skipping 0, e.g. from 1 to 25.
					selectedIndex = iconIds.length - 1;
				}
				refreshTexts();
			}
			else if (keyNumber == 54)
			{
				++selectedIndex;
				slideDirection = 2;
				slideTimer = 250;
				if (selectedIndex >= iconIds.length)
				{
					selectedIndex = 1;
				}
				refreshTexts();
			}
			else if (enabled && keyNumber == 48 )
			{
				// Completes one locked achievement, then refreshes particle speed and the count
				// text.
				unlockRandom();
				animationScale = countUnlocked();
				menu.setItem( 0, 1, getCountText( countUnlocked() ), null, 1 );
				menu.setBounds( 0, 0, Keys.getWidth(), Keys.getHeight() - Keys.getBarHeight() );
			}
		}
	}

	/**
	 * Updates the strings describing the selected achievement.
	 */
	private static final void refreshTexts()
	{
		viewHeight = Keys.getHeight();
		viewWidth = Keys.getWidth();
		
		String infoA = null;
		String infoB = null;
		
		// determine first info-field
		if (Achievements.isUnlocked(selectedIndex))
		{
			infoA = getTitle(selectedIndex);
		}
		else
		{
			infoA = getDescription(selectedIndex);
		}
		
		// determine second info-field
		if (Achievements.isUnlocked(selectedIndex))
		{
			infoB = getDescription(selectedIndex);
		}
		else
		{
			// Locked multi-step goals get progress text; e.g. 37 of 250 for achievement 8 formats
			// progressFormat with {"37", "250"}. Single-step locked ones get a null second line.
			if (Achievements.thresholds[selectedIndex] > 1)
			{
				infoB = "" + Keys.format( Achievements.progressFormat, new String[]{
						"" + Achievements.unlockCounts[selectedIndex], "" + Achievements.thresholds[selectedIndex] } );
			}
		}
		
		Achievements.displayLines = new String[] { infoA, infoB };
	}

	/**
	 * Determines whether a given achievement has been unlocked.
	 */
	private static final boolean isUnlocked( int achievementId )
	{
		return unlockCounts[ achievementId ] >= thresholds[ achievementId ];
	}

	/**
	 * Counts the number of unlocked achievements.
	 */
	public static final int countUnlocked()
	{
		int num = 0;
		for ( int i = 0; i < ACHIEVEMENT_COUNT; ++i )
		{
			num += isUnlocked( i ) ? 1 : 0;
		}
		return num;
	}

	public static final boolean allUnlocked()
	{
		for ( int i = 0; i < ACHIEVEMENT_COUNT; ++i )
		{
			if ( !isUnlocked( i ) )
				return false;
		}

		return true;
	}

	/**
	 * Increases unlock count for given achievement.
	 * 
	 * @param id
	 *            of achievement
	 */
	private static void unlock( int id )
	{
		if ( isUnlocked( id ) )
			return;

		// Returning early above stops counters from climbing past their threshold through this
		// method.
		++unlockCounts[id];

		// Only the call that crosses the threshold sets pending and zeroes Clock.timer; with
		// threshold 5, the fifth call does, and the sixth returns early.
		if ( isUnlocked( id ) )
		{
			pending[id] = true;
			Clock.timer = 0;
		}
	}

	/**
	 * Unlocks a randomly chosen, locked achievement.
	 */
	public static final void unlockRandom()
	{
		final Random random = new Random();
		int index = random.nextInt( ACHIEVEMENT_COUNT );

		// search forward in list (starting at the random index),
		// giving up after one full pass
		for ( int i = 0; i <= ACHIEVEMENT_COUNT; ++i )
		{
			if ( isUnlocked( index ) )
			{
				++index;
				if ( index == ACHIEVEMENT_COUNT )
				{
					index = 0;
				}
			}
			else
			{
				break;
			}
		}

		// If every achievement was already unlocked, the scan ends on an unlocked index and
		// nothing changes. Otherwise the counter jumps straight to its threshold.
		if ( !isUnlocked( index ) )
		{
			unlockCounts[index] = thresholds[index];
			Clock.timer = 0;
			pending[index] = true;
		}
	}

	/**
	 * @param achievementId
	 *            of achievement
	 * @return name of achievement
	 */
	public static final String getTitle( int achievementId )
	{
		if ( titleCache == null )
		{
			titleCache = new String[ titleIds.length ];
		}

		// Each slot is filled from Keys.getText on first request and reused afterwards.
		if ( titleCache[achievementId] == null )
		{
			titleCache[achievementId] = Keys.getText( titleIds[achievementId] );
		}

		return titleCache[achievementId];
	}
	
	public static final String getCountText( int unlockedCount )
	{
		if ( countTexts == null )
		{
			countTexts = new String[ countTextIds.length ];
		}

		// unlockedCount indexes the table directly, so it must be 0..ACHIEVEMENT_COUNT.
		if ( countTexts[unlockedCount] == null )
		{
			countTexts[unlockedCount] = Keys.getText( countTextIds[unlockedCount] );
		}

		return countTexts[unlockedCount];
	}

	/**
	 * @param achievementId
	 *            of achievement
	 * @return texts describing the nature of the achievement
	 */
	public static final String getDescription( int achievementId )
	{
		if ( descriptionCache == null )
		{
			descriptionCache = new String[ descriptionIds.length ];
		}

		if ( descriptionCache[achievementId] == null )
		{
			descriptionCache[achievementId] = Keys.getText( descriptionIds[achievementId] );

			// One format argument: the threshold for multi-step goals, or 2, 5 or 10 for
			// achievements 10, 11 and 12, matching the player-count tiers in onEvent cases 5 and
			// 7, else "0".
			String[] args = { "0" };
			if ( thresholds[achievementId] > 1 )
			{
				args[0] = "" + thresholds[achievementId];
			}
			else if ( achievementId == 10 || achievementId == 11 || achievementId == 12 )
			{
				// special border-values
				if ( achievementId == 10 )
				{
					args[0] = "2";
				}
				else if ( achievementId == 11 )
				{
					args[0] = "5";
				}
				else if ( achievementId == 12 )
				{
					args[0] = "10";
				}
			}

			// The formatted text is what gets cached, so formatting runs once per id.
			descriptionCache[achievementId] = Keys.format( descriptionCache[achievementId], args );
		}

		return descriptionCache[achievementId];
	}

	public static final void load( DataInputStream dis ) throws IOException
	{
		if ( unlockCounts == null )
		{
			unlockCounts = new int[ACHIEVEMENT_COUNT];
		}
		if ( collected == null )
		{
			collected = new boolean[Catalog.getCount()];
		}
		
		// Stream layout is ACHIEVEMENT_COUNT ints, then Catalog.getCount() booleans; save writes
		// the same order.
		for ( int i = 0; i < ACHIEVEMENT_COUNT; ++i )
		{
			unlockCounts[i] = dis.readInt();
		}

		for ( int i = 0; i < Catalog.getCount(); ++i )
		{
			collected[i] = dis.readBoolean();
		}
	}

	public static final void save( DataOutputStream dos ) throws IOException
	{
		if ( unlockCounts == null )
		{
			unlockCounts = new int[ACHIEVEMENT_COUNT];
		}
		if ( collected == null )
		{
			collected = new boolean[Catalog.getCount()];
		}
		for ( int i = 0; i < ACHIEVEMENT_COUNT; ++i )
		{
			dos.writeInt( unlockCounts[i] );
		}

		for ( int i = 0; i < Catalog.getCount(); ++i )
		{
			dos.writeBoolean( collected[i] );
		}
	}

	public static final void clearAll()
	{
		if ( unlockCounts == null )
		{
			unlockCounts = new int[ACHIEVEMENT_COUNT];
		}
		if ( collected == null )
		{
			collected = new boolean[Catalog.getCount()];
		}
		// Pending flags are left untouched; clearPendingFlags clears those.
		for ( int i = 0; i < ACHIEVEMENT_COUNT; ++i )
		{
			unlockCounts[i] = 0;
		}

		for ( int i = 0; i < Catalog.getCount(); ++i )
		{
			collected[i] = false;
		}
	}

	private static final int randomColor( int size )
	{ // particle colour
		// use size as reference for brightness:
		int value = size - ( 255 - size << 2 );

		// Tint 0 stays grey; 1 lifts green, 2 blue, 3 red and blue, 4 red and green. A lifted
		// channel is averaged with 198, e.g. (45 + 198) >> 1 = 121.
		int tint = MathUtil.nextInt( 5 );

		int cr;
		if ( tint == 3 || tint == 4 )
		{
			cr = ( value + 198 ) >> 1;
		}
		else
		{
			cr = value;
		}

		int cg;
		if ( tint == 1 || tint == 4 )
		{
			cg = ( value + 198 ) >> 1;
		}
		else
		{
			cg = value;
		}

		int cb;
		if ( tint == 2 || tint == 3 )
		{
			cb = ( value + 198 ) >> 1;
		}
		else
		{
			cb = value;
		}

		// compile values into colour
		return ( cr << 16 ) + ( cg << 8 ) + cb;
	}

	private static final int randomSize()
	{
		// A draw of 0 gives 1280/6 = 213, and 255 gives 1535/6 = 255.
		return ( MathUtil.nextInt( 256 ) + 1280 ) / 6;
	}
	
	public static int findPending()
	{
		for (int i = 0; i < Achievements.ACHIEVEMENT_COUNT; ++i)
		{
			// Returns the lowest pending id; until clearPending is called the same id keeps coming
			// back.
			if (Achievements.pending[i])
			{
				return i;
			}
		}
		
		return -1;
	}
	
	public static void clearPending(int i)
	{
		Achievements.pending[i] = false;
	}
	
	public static boolean isCollected(int i)
	{
		return Achievements.collected[i];
	}
	
	public static void onEvent(int eventId, Actor caller)
	{
		final int level = Player.getLevel();
		
		switch (eventId)
		{
		case 2:
			// Only the first event 2 per level counts; the flag stays set until clearAll or load.
			if (!collected[level])
			{
				collected[level] = true;
				
				if (level == 6)
				{
					Achievements.unlock( 19 );
				}
				if (level == 8)
				{
					Achievements.unlock( 20 );
				}
				if (level == 10)
				{
					Achievements.unlock( 21 );
				}
				if (level == 12)
				{
					Achievements.unlock( 22 );
				}
				if (level == 17)
				{
					Achievements.unlock( 23 );
				}
				if (level == 22)
				{
					Achievements.unlock( 24 );
				}
				if (level == 26)
				{
					Achievements.unlock( 25 );
				}
			}
			break;
		case 3:
			// Each event adds one to three counters with thresholds 5, 250 and 600.
			Achievements.unlock( 7 );
			Achievements.unlock( 8 );
			Achievements.unlock( 9 );
			break;
		case 5:
		case 7:
			// Only the highest tier reached is credited per event, e.g. a count of 7 unlocks 11
			// but not 10 on this call.
			if (Player.getCount() >= 10)
			{
				Achievements.unlock( 12 );
			}
			else if (Player.getCount() >= 5 )
			{
				Achievements.unlock( 11 );
			}
			else if (Player.getCount() >= 2 )
			{
				Achievements.unlock( 10 );
			}
			break;
		case 6:
			// Thresholds 5, 15 and 30.
			unlock( 16 );
			unlock( 17 );
			unlock( 18 );
			break;
		case 10:
			Achievements.unlock( 13 );
			Achievements.unlock( 14 );
			break;
		case 103:
		{
			// Needs level 29 and an unflagged caller.
			if ( !caller.flagged && level == 29 )
			{
				Achievements.unlock( 15 );
			}

			final int id = level;

			// Levels 4, 9, 14, 19, 24 and 29 map to achievements 1 to 6, when completed with a
			// positive Player.getRemaining().
			if ( Player.isCompleted( id ) && Player.getRemaining() > 0 )
			{
				if ( id == 29 )
				{
					Achievements.unlock( 6 );
				}
				else if ( id == 24 )
				{
					Achievements.unlock( 5 );
				}
				else if ( id == 19 )
				{
					Achievements.unlock( 4 );
				}
				else if ( id == 14 )
				{
					Achievements.unlock( 3 );
				}
				else if ( id == 9 )
				{
					Achievements.unlock( 2 );
				}
				else if ( id == 4 )
				{
					Achievements.unlock( 1 );
				}
			}
			
			// Runs after the unlocks above, so it replaces any zero they wrote to Clock.timer.
			if (Catalog.contains( Player.getLevel() ))
			{
				Clock.timer = 2400;
			}
			
			break;
		}
		}
	}

	public static void setEnabled()
	{
		enabled = true;
	}

	public static void clearPendingFlags() {
		// Afterwards findPending returns -1 until the next unlock.
		for ( int i = 0; i < pending.length; ++i )
		{
			pending[i] = false;
		}
	}
}
