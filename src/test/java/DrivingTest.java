/*
 * Plays story levels, bonus levels and endless mode on the one running game that GameHarness
 * starts. It drives the game by key presses and also writes GameCanvasBase fields directly to
 * force meters, special cars and target hits. The tests run in name order, and every test before
 * the last returns the game to the main menu state 4099, which startLevel asserts on entry. Most
 * tests get there through quitFromPause; b and d set state 4099 themselves after a level result
 * and then settle.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Driving: story levels, meters, special cars and hints, bonus levels, endless mode, pause and the
 * cheats, played on the running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrivingTest
{
	/**
	 * Runs once for the class. licensedWithCheats reaches the main menu, marks the licence paid,
	 * ends the trial with key 0 and types the cheat sequence. startLevel's level cheat and the
	 * digit keys below depend on that cheat being on.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.licensedWithCheats();
	}

	/**
	 * Polls every 20 ms and throws an AssertionError that reports state, ticks and paused once the
	 * time runs out.
	 */
	private static void condition( String what, GameHarness.Condition c, long millis )
	{
		GameHarness.waitFor( what, c, millis );
	}

	// pause menu quit, story or endless
	private static void quitFromPause()
	{
		// During a level the right soft key opens the menu in state 12296, whose rows are the
		// LevelData pause constants.
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 12296 );
		// keyUntil stops after ten presses, so it needs pauseQuit to be reachable going up.
		GameHarness.keyUntil( GameHarness.UP, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.pauseMenuIndex == LevelData.pauseQuit; } } );
		// Quitting takes two FIRE presses before the main menu state 4099 shows.
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.assertState( 4099 );
		// Settling lets the next test's first key land on a menu at rest.
		GameHarness.settle();
	}

	@Test
	public void a_storyLevelWaitsThenSteersCarsThroughExits() throws Exception
	{
		// startLevel leaves level 1 in state 12293, waiting for confirm.
		GameHarness.startLevel( 1 );
		GameHarness.sleep( 500 );
		// Until FIRE confirms, no car is spawned, even after half a second.
		assertEquals( 0, GameHarness.carsOnRoad() );
		GameHarness.key( GameHarness.FIRE );
		assertEquals( 1, GameCanvasBase.driveStarted );
		// Each RIGHT press raises the signal of exit 2 (index 1) by one: 1, then 2.
		GameHarness.key( GameHarness.RIGHT );
		assertEquals( 1, GameCanvasBase.exitSignals[1] );
		GameHarness.key( GameHarness.RIGHT );
		assertEquals( 2, GameCanvasBase.exitSignals[1] );
		// level 1 has no exit 4
		GameHarness.key( GameHarness.LEFT );
		// levelExits row 0 gives exit 4 type 0, so LEFT cannot select it and the selection stays
		// on exit 2.
		assertEquals( 2, GameCanvasBase.selectedExit );
		// wait for a car at a closed exit, then open it for the car
		condition( "a waiting car", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.exitQueues[0] != -500
			|| GameCanvasBase.exitQueues[4] != -500 || GameCanvasBase.exitQueues[8] != -500; } }, 30000 );
		// Queues take four slots per exit, and -500 marks an empty slot. A car in slot 4 and none
		// in slot 0 gives exit 2.
		final int exit = GameCanvasBase.exitQueues[0] != -500 ? 1 : (GameCanvasBase.exitQueues[4] != -500 ? 2 : 3);
		final int energy = GameCanvasBase.energy;
		// The array maps exits 1, 2 and 3 to UP, RIGHT and DOWN, with index 0 unused. press skips
		// settling, so it acts while the car still waits.
		GameHarness.press( new int[] { 0, GameHarness.UP, GameHarness.RIGHT, GameHarness.DOWN }[exit] );
		condition( "a delivery", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.deliveredCount > 0; } }, 5000 );
		// Each delivery should add at least 8 energy, less 10 for each car lost. For example, one
		// loss while waiting still passes at energy - 2.
		assertTrue( GameCanvasBase.energy >= energy + 8 - 10 * GameCanvasBase.lostCount );
		quitFromPause();
	}

	@Test
	public void b_metersEndTheLevel() throws Exception
	{
		GameHarness.startLevel( 1 );
		GameHarness.key( GameHarness.FIRE );
		// a full damage meter does not end level 1
		GameCanvasBase.damage = GameCanvasBase.meterMax;
		GameHarness.sleep( 400 );
		GameHarness.assertState( 12293 );
		quitFromPause();
		GameHarness.startLevel( 2 );
		GameHarness.key( GameHarness.FIRE );
		GameCanvasBase.damage = GameCanvasBase.meterMax;
		// State 12297 follows a full meter. The first FIRE puts the level back at 12293, and the
		// second starts the drive, as after startLevel.
		GameHarness.waitForState( 12297, 2000 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.assertState( 12293 );
		GameHarness.key( GameHarness.FIRE );
		GameCanvasBase.energy = 0;
		GameHarness.waitForState( 12297, 2000 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.FIRE );
		// Energy above meterMax wins and is clamped: meterMax + 7 reads back as meterMax.
		GameCanvasBase.energy = GameCanvasBase.meterMax + 7;
		GameHarness.waitFor( "the win", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.state == 12304; } }, 2000 );
		assertEquals( GameCanvasBase.meterMax, GameCanvasBase.energy );
		// pressUntil waits out the loading state 8195 between screens instead of pressing into it.
		GameHarness.pressUntil( GameHarness.FIRE, 12305, 2 );
		GameHarness.pressUntil( GameHarness.FIRE, 12306, 3 );
		// Jumps straight back to the main menu rather than paging through the screens after the
		// result.
		GameCanvasBase.state = 4099;
		GameHarness.settle();
	}

	@Test
	public void c_specialCarsSelectShowTheirHintOnceAndTakeAWeapon() throws Exception
	{
		GameHarness.startLevel( 4 );
		GameHarness.key( GameHarness.FIRE );
		// Clearing the seen flag makes the hint open even if an earlier test already saw it.
		GameCanvasBase.weaponHintSeen = 0;
		// specialCar empties the road and every exit queue, places the kind 1 car on route 0 bound
		// for exit 1, and sets spawnPaused so no other car joins it.
		GameHarness.specialCar( 1 );
		GameHarness.waitForState( 12296, 3000 );
		assertTrue( GameCanvasBase.hintActive );
		assertEquals( 1, GameCanvasBase.hintType );
		assertEquals( 1, GameCanvasBase.weaponState );
		// Up to five FIRE presses page through the hint back to the road, and closing it marks the
		// hint seen.
		GameHarness.pressUntil( GameHarness.FIRE, 12293, 5 );
		assertEquals( 1, GameCanvasBase.weaponHintSeen );
		// the weapon order starts level 4's catapult
		GameHarness.key( '5' );
		assertEquals( 2, GameCanvasBase.weaponState );
		GameHarness.waitForState( 12295, 3000 );
		// press skips settling, so the test first waits 28 ticks for the intro to finish before
		// firing.
		GameHarness.waitFor( "the intro", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.ticks >= 28; } }, 5000 );
		GameHarness.press( GameHarness.FIRE );
		GameHarness.waitFor( "the catapult", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.weaponPhase == 1; } }, 3000 );
		// a shot let go at once misses, and a key goes back to the road
		GameHarness.key( GameHarness.FIRE );
		GameHarness.release( GameHarness.FIRE );
		GameHarness.waitFor( "the result", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.weaponPhase > 5; } }, 3000 );
		GameHarness.press( '8' );
		GameHarness.assertState( 12293 );
		// special and bonus cars: their hints open once too
		GameCanvasBase.specialHintSeen = 0;
		GameHarness.specialCar( 2 );
		GameHarness.waitForState( 12296, 3000 );
		assertEquals( 2, GameCanvasBase.hintType );
		GameHarness.pressUntil( GameHarness.FIRE, 12293, 5 );
		// Closing the kind 2 hint leaves weaponState at 6 until the rescue resets it to 0.
		assertEquals( 6, GameCanvasBase.weaponState );
		// Setting signal 1 on exit 1 (index 0) lets the car, which is bound there, leave and score
		// the rescue.
		GameCanvasBase.exitSignals[0] = 1;
		GameHarness.waitFor( "the rescue", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.scoreRescue == 5; } }, 5000 );
		assertEquals( 0, GameCanvasBase.weaponState );
		GameCanvasBase.bonusHintSeen = 0;
		GameHarness.specialCar( 3 );
		GameHarness.waitForState( 12296, 3000 );
		assertEquals( 3, GameCanvasBase.hintType );
		GameHarness.pressUntil( GameHarness.FIRE, 12293, 5 );
		GameHarness.waitFor( "the bonus", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.scoreBonus == 10; } }, 5000 );
		// seen hints stay closed
		GameHarness.specialCar( 2 );
		GameHarness.sleep( 600 );
		GameHarness.assertState( 12293 );
		quitFromPause();
	}

	@Test
	public void d_bonusLevelIsWonByHittingBothTargets() throws Exception
	{
		// Level 3 is a bonus level: levelSectionCounts has 0 at every third entry.
		GameHarness.startLevel( 3 );
		assertTrue( GameCanvasBase.bonusMode );
		assertEquals( 1, GameCanvasBase.bonusStage );
		GameHarness.key( GameHarness.FIRE );
		// a full energy meter alone does not win a bonus level
		GameCanvasBase.energy = GameCanvasBase.meterMax + 20;
		GameHarness.sleep( 400 );
		GameHarness.assertState( 12293 );
		assertEquals( GameCanvasBase.meterMax, GameCanvasBase.energy );
		GameCanvasBase.bonusHits[0] = true;
		GameHarness.sleep( 300 );
		GameHarness.assertState( 12293 );
		GameCanvasBase.bonusHits[1] = true;
		GameHarness.waitForState( 12305, 3000 );
		GameCanvasBase.state = 4099;
		GameHarness.settle();
	}

	@Test
	public void e_pauseMenuResumesShowsRecordsAndChangesSettings() throws Exception
	{
		GameHarness.startLevel( 2 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 12296 );
		// DOWN moves from resume to records, and FIRE opens record table 0 in state 4105. RIGHT
		// steps to table 1.
		GameHarness.key( GameHarness.DOWN );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.assertState( 4105 );
		GameHarness.key( GameHarness.RIGHT );
		assertEquals( 1, GameCanvasBase.recordTable );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 12296 );
		// The cursor is still on records after coming back, so one DOWN reaches the music row.
		GameHarness.key( GameHarness.DOWN );
		int music = GameCanvasBase.musicOn;
		GameHarness.key( GameHarness.FIRE );
		assertEquals( 1 - music, GameCanvasBase.musicOn );
		GameHarness.key( GameHarness.DOWN );
		// With speed forced to 5, FIRE wraps it to 1.
		GameCanvasBase.gameSpeed = 5;
		GameHarness.key( GameHarness.FIRE );
		assertEquals( 1, GameCanvasBase.gameSpeed );
		// DOWN wraps from the speed row past quit to resume.
		GameHarness.keyUntil( GameHarness.DOWN, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.pauseMenuIndex == LevelData.pauseResume; } } );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.assertState( 12293 );
		// the program hidden while driving opens the pause menu when it comes back
		GameHarness.screen().hideNotify();
		GameHarness.screen().showNotify();
		GameHarness.waitForState( 12296, 2000 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.assertState( 12293 );
		int attempts = GameCanvasBase.storyScore;
		quitFromPause();
		// Quitting a level from the pause menu lowers storyScore by one.
		assertEquals( attempts - 1, GameCanvasBase.storyScore );
	}

	@Test
	public void f_endlessLevelsUpAndRecordsTheReachedLevel() throws Exception
	{
		assertEquals( 1, GameCanvasBase.endlessUnlocked );
		// Main menu item 0 opens state 4100. Its row 1 leads to 12290, and one more FIRE starts
		// endless driving in 12294 at level 1.
		GameHarness.keyUntil( GameHarness.UP, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.mainMenuIndex == 0; } } );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 4100, 2000 );
		GameHarness.key( GameHarness.DOWN );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 12290, 2000 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.assertState( 12294 );
		assertEquals( 1, GameCanvasBase.endlessLevel );
		condition( "endless cars", new GameHarness.Condition() { public boolean holds() { return GameHarness.carsOnRoad() > 0; } }, 5000 );
		for (int level = 2; level <= 6; level++)
		{
			// With the cheats on, key 7 raises the endless level. The wait also needs
			// levelUpPending to clear, so the next press lands on a finished level change.
			GameHarness.key( '7' );
			final int next = level;
			condition( "endless level " + next, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.endlessLevel == next
				&& !GameCanvasBase.levelUpPending; } }, 5000 );
		}
		// Empty energy ends the run in 12297. FIRE restarts endless at level 1 and records the
		// reached level 6.
		GameCanvasBase.energy = 0;
		GameHarness.waitForState( 12297, 2000 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.assertState( 12294 );
		// ranked below the level 6 already in the table
		assertEquals( 50, GameCanvasBase.endlessNames[3] );
		assertEquals( 6, GameCanvasBase.endlessScores[3] );
		assertEquals( 6, GameCanvasBase.endlessScores[2] );
		assertEquals( 1, GameCanvasBase.endlessLevel );
		GameHarness.key( '7' );
		condition( "endless level 2", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.endlessLevel == 2; } }, 5000 );
		quitFromPause();
	}

	@Test
	public void g_cheatZeroJumpsToTheEnding() throws Exception
	{
		GameHarness.startLevel( 5 );
		GameHarness.key( GameHarness.FIRE );
		// With the cheats on, key 0 during level 5 goes to state 12310 and sets creditsLine to 1.
		GameHarness.key( '0' );
		GameHarness.assertState( 12310 );
		assertEquals( 1, GameCanvasBase.creditsLine );
	}
}
