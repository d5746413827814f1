import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A native font drawn in one colour, with an optional one-pixel outline.
 */
public final class Font2
{
	final Font nativeFont;

	final boolean outlined;

	private final int colour;

	private final int outlineColour;

	/**
	 * @param outlineColour
	 *            colour of the outline, -1 for none
	 */
	public Font2( Font font, int colour, int outlineColour ) throws IOException
	{
		this.nativeFont = font;
		this.colour = colour;
		this.outlineColour = outlineColour;
		this.outlined = outlineColour != -1;
	}

	public final int getHeight()
	{
		return nativeFont.getHeight() + ( outlined ? 2 : 0 );
	}

	public final int stringWidth( String s )
	{
		return nativeFont.stringWidth( s ) + ( outlined ? 2 : 0 );
	}

	public final void drawString( Graphics g, String s, int x, int y, int anchor )
	{
		g.setFont( nativeFont );
		if ( outlined )
		{
			// the text box is one pixel larger on every side
			x += ( anchor & Graphics.RIGHT ) != 0 ? -1 : ( anchor & Graphics.HCENTER ) != 0 ? 0 : 1;
			y += ( anchor & Graphics.BOTTOM ) != 0 ? -1 : 1;
			g.setColor( outlineColour );
			g.drawString( s, x - 1, y, anchor );
			g.drawString( s, x + 1, y, anchor );
			g.drawString( s, x, y - 1, anchor );
			g.drawString( s, x, y + 1, anchor );
		}
		g.setColor( colour );
		g.drawString( s, x, y, anchor );
	}
}
