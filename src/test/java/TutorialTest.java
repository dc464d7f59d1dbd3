/*
 * Plays the tutorial through GameHarness three ways: all of it from the extras menu, skipped with
 * the right soft key, and as the start of a new licensed story. The tests run in name order on one
 * running game, and the first two end back at the main menu for the next. Progress is followed by
 * polling tutorialStep and tutorialStage. The long stages are played by steerExits, which reads
 * the live car table while holding the screen's monitor and presses exit keys.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial: played through from the extras menu, skipped, and from a new story.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest
{
	/**
	 * Holds the key for each exit number minus one: up for exit 1, right for 2, down for 3 and
	 * left for 4.
	 */
	private static final int[] EXIT_KEYS = { GameHarness.UP, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.LEFT };

	@BeforeClass
	public static void start()
	{
		GameHarness.toMainMenu();
	}

	private static void until( String what, GameHarness.Condition c, long millis )
	{
		GameHarness.waitFor( what, c, millis );
	}

	private static void step( final int step )
	{
		// Waits up to 30000 ms for exactly this step; if the game moves past it between polls, the
		// wait fails.
		until( "step " + step, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.tutorialStep == step; } }, 30000 );
	}

	// the tutorial takes confirm at any tick; some steps hold ticks at 0
	private static void next()
	{
		GameHarness.sleep( 150 );
		GameHarness.press( GameHarness.FIRE );
	}

	private static void openTutorialFromExtras()
	{
		GameHarness.keyUntil( GameHarness.DOWN, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.mainMenuIndex == 5; } } );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 4101, 2000 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 12292, 5000 );
		GameHarness.settle();
		assertEquals( 1, GameCanvasBase.tutorialStage );
		assertEquals( 0, GameCanvasBase.tutorialStep );
	}

	// opens an exit while cars bound for it wait and no other car comes near it; closes it else
	private static void steerExits( int exits )
	{
		synchronized (GameHarness.screen())
		{
			for (int e = 1; e <= exits; e++)
			{
				// The queue of exit e starts at index (e - 1) << 2, four slots per exit, e.g. exit
				// 3 at 8; -500 in that first slot means no car waits there.
				boolean waiting = GameCanvasBase.exitQueues[(e - 1) << 2] != -500;
				boolean danger = false;
				for (int i = 0; i < GameCanvasBase.cars.length; i++)
				{
					int[] c = GameCanvasBase.cars[i];
					// A car counts as a danger when it is active (c[0] not 0), not queued (c[6]
					// 0), bound for another exit (c[2] not e), and within 40 of the exit's goal
					// point, summing the x gap from c[4] and the y gap from c[7].
					danger |= c[0] != 0 && c[6] == 0 && c[2] != e && Math.abs( c[4] - LevelData.goalPoints[e - 1][0] )
						+ Math.abs( c[7] - LevelData.goalPoints[e - 1][1] ) <= 40;
				}
				// A signal of 2 is the closed one, so a press is made when the exit is closed but
				// should open, or open but should close.
				if ((GameCanvasBase.exitSignals[e - 1] == 2) == (waiting && !danger))
					GameHarness.press( EXIT_KEYS[e - 1] );
			}
		}
	}

	@Test
	public void a_wholeTutorialFromExtras()
	{
		openTutorialFromExtras();
		// stage 1: text steps, the box showing each whole, then the car at exit 1
		next();
		next();
		final Vector exitsText = new Vector();
		TextBox.wrapText( exitsText, TextBox.getLine( 140 ), GameCanvasBase.screenWidth - 12 );
		// Waits until step 2 shows at least as many lines as the exits text wraps into at the
		// screen width minus 12, so the whole text is on screen at once.
		until( "the exits' whole text", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.tutorialStep == 2
			&& GameCanvasBase.lineEnd - GameCanvasBase.lineStart >= exitsText.size(); } }, 2000 );
		for (int i = 0; i < 3; i++)
			next();
		assertEquals( 15, GameCanvasBase.tutorialStep );
		step( 16 );
		assertEquals( 1, GameCanvasBase.cars[0][6] );
		GameHarness.press( GameHarness.UP );
		step( 18 );
		GameHarness.press( GameHarness.UP );
		step( 20 );
		next();
		// stage 2: twenty cars delivered right; a lost car sends the step back
		assertEquals( 2, GameCanvasBase.tutorialStage );
		for (int i = 0; i < 4; i++)
			next();
		assertEquals( 6, GameCanvasBase.tutorialStep );
		long end = System.currentTimeMillis() + 240000;
		// Steps 100 and 101 wait for confirm, so they are pressed through; every other step is
		// steered on three exits until step 50, within 240000 ms.
		while (GameCanvasBase.tutorialStep != 50 && System.currentTimeMillis() < end)
		{
			if (GameCanvasBase.tutorialStep == 100 || GameCanvasBase.tutorialStep == 101)
				next();
			else
				steerExits( 3 );
			GameHarness.sleep( 20 );
		}
		assertEquals( 50, GameCanvasBase.tutorialStep );
		next();
		// stage 3: deliveries until the energy meter is full
		assertEquals( 3, GameCanvasBase.tutorialStage );
		for (int i = 0; i < 5; i++)
			next();
		assertEquals( 8, GameCanvasBase.tutorialStep );
		end = System.currentTimeMillis() + 240000;
		while (GameCanvasBase.tutorialStep != 32 && System.currentTimeMillis() < end)
		{
			steerExits( 4 );
			GameHarness.sleep( 20 );
		}
		assertEquals( 32, GameCanvasBase.tutorialStep );
		// Either meter reaching meterMax is accepted at step 32.
		assertTrue( GameCanvasBase.damage >= GameCanvasBase.meterMax || GameCanvasBase.energy >= GameCanvasBase.meterMax );
		next();
		// stage 4: the waiting car, the catapult demo, the hand animation
		assertEquals( 4, GameCanvasBase.tutorialStage );
		assertEquals( 1, GameCanvasBase.cars[0][5] );
		next();
		next();
		assertEquals( 3, GameCanvasBase.tutorialStep );
		next();
		next();
		step( 5 );
		until( "the demo shot", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.weaponPhase > 5; } }, 10000 );
		assertEquals( 10, GameCanvasBase.weaponReward );
		next();
		next();
		step( 7 );
		until( "the hand", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.tutorialAnimFrame > 4; } }, 5000 );
		next();
		next();
		step( 32 );
		next();
		GameHarness.waitForState( 4101, 3000 );
		assertEquals( 1, GameCanvasBase.tutorialDone );
		assertEquals( 0, GameCanvasBase.pathTwoCount );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.waitForState( 4099, 3000 );
		GameHarness.settle();
	}

	@Test
	public void b_rightSoftKeySkipsIt()
	{
		openTutorialFromExtras();
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 4101 );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.waitForState( 4099, 3000 );
		GameHarness.settle();
	}

	@Test
	public void c_newStoryPlaysItFirstAndSavesIt() throws Exception
	{
		GameHarness.setLicensed( true );
		GameHarness.key( '0' );
		GameCanvasBase.tutorialDone = 0;
		GameHarness.keyUntil( GameHarness.UP, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.mainMenuIndex == 0; } } );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 4100, 2000 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 12289, 5000 );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 12292 );
		// the key hint shows in the first ticks, the step text always
		for (int i = 0; i < 5; i++)
			next();
		step( 16 );
		GameHarness.press( GameHarness.UP );
		step( 18 );
		GameHarness.press( GameHarness.UP );
		step( 20 );
		GameHarness.sleep( 150 );
		GameHarness.press( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 12291 );
		assertEquals( 1, GameCanvasBase.level );
		// Reads record 1 of the "dpd" store: after eleven 4-byte ints (44 bytes) are skipped, the
		// twelfth must be 1, showing that the tutorial was saved as done.
		RecordStore store = RecordStore.openRecordStore( "dpd", false );
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
		store.closeRecordStore();
		in.skipBytes( 11 * 4 );
		assertEquals( 1, in.readInt() );
	}
}
