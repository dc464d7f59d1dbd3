import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the licence / purchase / portal service that the MIDlet was built against. It
 * always answers unpaid: isLicensed() is false, so the game runs in trial mode. Purchase and
 * trial end only show a plain notice; nothing here can unlock the game.
 */
public final class LicenseManager
{
	// never set by the program; a test may set it from test code
	private static boolean licensed = false;
	private static MIDlet midlet = null;
	private static GameScreen game = null;
	// the notice on screen, null when none
	private static Alert notice = null;

	/**
	 * Puts the game in trial mode through the screen's own setMuted and shows it.
	 */
	public static void start( MIDlet m, GameScreen screen, GameScreen g )
	{
		midlet = m;
		game = g;
		screen.setMuted( !isLicensed() );
		g.startGame();
	}

	public static void stop()
	{
		notice = null;
		game = null;
		midlet = null;
	}

	/**
	 * A key that reaches the game while a notice is up closes the notice.
	 */
	public static void onKey( int keycode )
	{
		if (notice != null)
			closeNotice();
	}

	public static boolean isLicensed()
	{
		return licensed;
	}

	public static void showPurchase()
	{
		showNotice( "Purchase is not available in this version." );
	}

	/**
	 * Shows the trial end notice and puts the game back at its main menu.
	 */
	public static void showTrialEnd()
	{
		game.resetGame();
		showNotice( "The trial has ended." );
	}

	/**
	 * Opens the game's own portal page.
	 */
	public static void openPortal()
	{
		GameCanvasBase.state = 8193;
		GameCanvasBase.portalPage = 0;
		GameCanvasBase.ticks = 0;
		GameCanvasBase.initMenu();
	}

	// a plain notice that returns to the game by itself
	private static void showNotice( String text )
	{
		notice = new Alert( "", text, null, AlertType.INFO );
		notice.setTimeout( 2000 );
		notice.setCommandListener( new CommandListener()
		{
			public void commandAction( Command c, Displayable d )
			{
				closeNotice();
			}
		} );
		Display.getDisplay( midlet ).setCurrent( notice, game );
	}

	private static void closeNotice()
	{
		notice = null;
		Display.getDisplay( midlet ).setCurrent( game );
	}
}
