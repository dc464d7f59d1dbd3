import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host and drives its screen
 * by keys, as a player does.
 */
public final class GameHarness
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public interface Condition
	{
		boolean holds();
	}

	private static GameScreen screen = null;

	/**
	 * Starts the MIDlet (once) and waits for the sound prompt.
	 */
	public static synchronized GameScreen start()
	{
		if (screen == null)
		{
			Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet" } );
			waitFor( "the game screen", new Condition() { public boolean holds() { return GameMIDlet.instance != null
				&& Display.getDisplay( GameMIDlet.instance ).getCurrent() instanceof GameScreen; } }, 10000 );
			screen = (GameScreen) Display.getDisplay( GameMIDlet.instance ).getCurrent();
			// the host may hide the screen before its first frame, which pauses the splash: resume it
			// as the host's next show event would
			waitFor( "state 4098", new Condition() { public boolean holds() { if (GameCanvasBase.paused && GameCanvasBase.state != 4098)
				screen.showNotify(); return GameCanvasBase.state == 4098; } }, 20000 );
		}
		return screen;
	}

	public static void waitFor( String what, Condition c, long millis )
	{
		long end = System.currentTimeMillis() + millis;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError( "timed out waiting for " + what + " (state " + GameCanvasBase.state + ", ticks " + GameCanvasBase.ticks + ", paused " + GameCanvasBase.paused + ", shown " + Display.getDisplay( GameMIDlet.instance ).getCurrent() + ")" );
			sleep( 20 );
		}
	}

	public static void waitForState( final int state, long millis )
	{
		waitFor( "state " + state, new Condition() { public boolean holds() { return GameCanvasBase.state == state; } }, millis );
	}

	/**
	 * Waits until the screen takes keys as a player sees it: shown (a notice over it has gone), a few
	 * ticks after a state change, cursor and title box at rest. Back from a notice the host leaves
	 * the game paused, and the next key resumes it; paused while a cursor or a screen is still moving,
	 * it is resumed as the host's next show event would.
	 */
	public static void settle()
	{
		Condition settled = new Condition() { public boolean holds() { boolean moving = GameCanvasBase.cursorMoving || GameCanvasBase.transitioning;
			boolean shown = Display.getDisplay( GameMIDlet.instance ).getCurrent() == screen;
			if (shown && moving && GameCanvasBase.paused)
				screen.showNotify();
			return shown && (GameCanvasBase.ticks > 6 || GameCanvasBase.paused) && !moving; } };
		// a paint may be changing the state while it is read: it has to hold over a new frame too
		do
		{
			waitFor( "the screen to settle", settled, 10000 );
			final int ticks = GameCanvasBase.ticks;
			waitFor( "a frame", new Condition() { public boolean holds() { return GameCanvasBase.ticks != ticks || GameCanvasBase.paused; } }, 2000 );
		}
		while (!settled.holds());
	}

	public static void press( int key )
	{
		screen.keyPressed( key );
	}

	public static void release( int key )
	{
		screen.keyReleased( key );
	}

	/**
	 * Settles, then presses.
	 */
	public static void key( int key )
	{
		settle();
		press( key );
	}

	public static void sleep( long millis )
	{
		try
		{
			Thread.sleep( millis );
		}
		catch( InterruptedException e )
		{
		}
	}

	/**
	 * Sets the licence stand-in paid or unpaid: test code only.
	 */
	public static void setLicensed( boolean paid ) throws Exception
	{
		Field f = LicenseManager.class.getDeclaredField( "licensed" );
		f.setAccessible( true );
		f.setBoolean( null, paid );
	}

	/**
	 * From the sound prompt (music off) to the main menu.
	 */
	public static void toMainMenu()
	{
		start();
		if (GameCanvasBase.state == 4098)
			key( SOFT_RIGHT );
		waitForState( 4099, 5000 );
		settle();
	}
	/**
	 * Presses key (settled) until the state is reached.
	 */
	public static void pressUntil( int key, int state, int maxPresses )
	{
		for (int i = 0; i < maxPresses && GameCanvasBase.state != state; i++)
		{
			if (GameCanvasBase.state == 8195)
				waitFor( "loading", new Condition() { public boolean holds() { return GameCanvasBase.state != 8195; } }, 5000 );
			else
				key( key );
		}
		waitForState( state, 3000 );
	}

	/**
	 * Types the cheat sequence: it switches the cheats on or off.
	 */
	public static void cheat()
	{
		settle();
		press( '#' );
		press( '0' );
		press( '0' );
		press( '*' );
	}

	/**
	 * Starts a level waiting for confirm, fills the energy by the cheat (on) and waits for the level
	 * end.
	 */
	public static void winLevel()
	{
		key( FIRE );
		assertState( 12293 );
		waitFor( "driving", new Condition() { public boolean holds() { return GameCanvasBase.driveStarted == 1; } }, 2000 );
		key( '7' );
		waitFor( "the level end", new Condition() { public boolean holds() { return GameCanvasBase.state != 12293
			&& GameCanvasBase.state != 12297; } }, 5000 );
	}

	public static void assertState( int state )
	{
		if (GameCanvasBase.state != state)
			throw new AssertionError( "expected state " + state + " but was " + GameCanvasBase.state );
	}
	public static GameScreen screen()
	{
		return screen;
	}

	/**
	 * Licensed, cheats on, at the main menu: picks level by the level cheat and continues into
	 * its briefing, then skips to the level waiting for confirm.
	 */
	public static void startLevel( int level ) throws Exception
	{
		assertState( 4099 );
		// the cheat also leaves a story to continue
		for (int i = 0; i == 0 || GameCanvasBase.level != level; i++)
		{
			if (i > 15)
				throw new AssertionError( "the level cheat is off" );
			key( '*' );
		}
		GameCanvasBase.gameStage = 0;
		GameHarness.keyUntil( DOWN, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.mainMenuIndex == 1; } } );
		key( FIRE );
		waitForState( 12291, 5000 );
		key( SOFT_RIGHT );
		assertState( 12293 );
	}

	/**
	 * The number of cars on the road.
	 */
	public static int carsOnRoad()
	{
		int n = 0;
		for (int i = 0; i < GameCanvasBase.cars.length; i++)
			if (GameCanvasBase.cars[i][0] != 0)
				n++;
		return n;
	}
	/**
	 * Puts a car of the given kind on route 0 near its start, bound for exit 1, alone on the road.
	 */
	public static void specialCar( int kind )
	{
		synchronized (screen)
		{
			for (int i = 0; i < GameCanvasBase.cars.length; i++)
				GameCanvasBase.cars[i][0] = 0;
			for (int i = 0; i < 16; i++)
				GameCanvasBase.exitQueues[i] = -500;
			int[] c = GameCanvasBase.cars[0];
			c[0] = 1;
			c[1] = 0;
			c[2] = 1;
			c[3] = 40;
			c[5] = kind;
			c[6] = 0;
			c[8] = 0;
			GameCanvasBase.spawnPaused = 1;
		}
	}
	/**
	 * Presses key (settled) until the condition holds, ten times at most.
	 */
	public static void keyUntil( int key, Condition c )
	{
		for (int i = 0; i < 10 && !c.holds(); i++)
			key( key );
		if (!c.holds())
			throw new AssertionError( "key " + key + " did not get there (state " + GameCanvasBase.state + ")" );
	}
	/**
	 * At the main menu, paid (key 0 ends the trial) and with the cheats on.
	 */
	public static void licensedWithCheats() throws Exception
	{
		toMainMenu();
		setLicensed( true );
		key( '0' );
		cheat();
	}
}
