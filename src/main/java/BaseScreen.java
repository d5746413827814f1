/**
 * Base of the screen the canvas runs.
 */
public abstract class BaseScreen
{
	/** Set when the whole canvas must be redrawn. */
	boolean canvasFlushed;

	/**
	 * Loading is over: the title's soft keys are taken down.
	 */
	protected void onLoaded()
	{
		Keys.clearCommands();
	}
}
