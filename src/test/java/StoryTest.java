/*
 * Plays story mode end to end through GameHarness, checking each screen through the static fields
 * of GameCanvasBase. The tests run in name order on one running game, so each starts where the one
 * before left off: b ends the trial, c turns the licence on, d and e carry on the licensed story,
 * and g and h set fields directly instead of playing. Helper methods hold the key sequences that
 * repeat: starting a story, passing the academy and losing a level.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story: intro, briefing, results, score, academy, path choice, trial end, lost levels, ending
 * and Continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
	@BeforeClass
	public static void start()
	{
		GameHarness.toMainMenu();
	}

	// main menu: Play, then story
	private static void newStory()
	{
		GameHarness.assertState( 4099 );
		// Presses up until the index is 0 rather than a fixed number of times, since the cursor
		// sits wherever the previous test left it.
		GameHarness.keyUntil( GameHarness.UP, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.mainMenuIndex == 0; } } );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 4100, 2000 );
		// This second confirm does not wait for a state, so it acts on whatever 4100 shows; d
		// relies on this to find the overwrite dialog open.
		GameHarness.key( GameHarness.FIRE );
	}

	private static void waitLoaded( int state )
	{
		GameHarness.waitForState( state, 5000 );
		GameHarness.settle();
	}

	// from the score screen through the academy to the path choice, choosing path 1
	private static void academyAndPath()
	{
		// Confirm is pressed until state 12306 appears, with 3 passed as pressUntil's limit;
		// reachedLevel must then be one past level, e.g. 2 after level 1.
		GameHarness.pressUntil( GameHarness.FIRE, 12306, 3 );
		assertEquals( GameCanvasBase.level + 1, GameCanvasBase.reachedLevel );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		assertEquals( 100, GameCanvasBase.textPage );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.assertState( 12307 );
		GameHarness.key( GameHarness.RIGHT );
		assertEquals( 2, GameCanvasBase.textPage );
		GameHarness.key( GameHarness.RIGHT );
		assertEquals( 1, GameCanvasBase.pathIndex );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		assertEquals( 2, GameCanvasBase.textPage );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.FIRE );
		assertEquals( 4, GameCanvasBase.textPage );
		GameHarness.key( GameHarness.FIRE );
	}

	// starts driving, opens every exit and waits for the energy to run out
	private static void loseLevel()
	{
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.UP );
		GameHarness.key( GameHarness.RIGHT );
		GameHarness.key( GameHarness.DOWN );
		// The 120000 ms bound leaves time for the wrong-way cars to drain the energy.
		GameHarness.waitForState( 12297, 120000 );
		assertTrue( GameCanvasBase.energy <= 0 );
		assertTrue( GameCanvasBase.lostCount > 0 );
	}

	@Test
	public void a_newStoryIntroTutorialAndBriefing()
	{
		newStory();
		waitLoaded( 12289 );
		assertEquals( 3, GameCanvasBase.pageCount );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.FIRE );
		assertEquals( 2, GameCanvasBase.textPage );
		GameHarness.key( GameHarness.FIRE );
		// the tutorial was never done
		GameHarness.assertState( 12292 );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 12291 );
		assertEquals( 1, GameCanvasBase.tutorialDone );
		int presses = 0;
		while (GameCanvasBase.state == 12291 && presses < 20)
		{
			GameHarness.key( GameHarness.FIRE );
			if (GameCanvasBase.state == 12291 && !GameCanvasBase.textDirty)
				assertEquals( GameCanvasBase.textPage * 3, GameCanvasBase.lineStart );
			presses++;
		}
		assertTrue( presses >= LevelData.levelSectionCounts[0] );
		GameHarness.assertState( 12293 );
		assertEquals( 1, GameCanvasBase.storyScore );
	}

	@Test
	public void b_wonLevelScoreAcademyAndTrialEnd()
	{
		GameHarness.cheat();
		GameHarness.winLevel();
		GameHarness.assertState( 12304 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 12305, 3000 );
		assertEquals( 100, GameCanvasBase.totalScore );
		assertTrue( GameCanvasBase.levelUpPending );
		GameHarness.sleep( 300 );
		// After 300 ms the shown score is still counting up, and the next confirm jumps it
		// straight to the total.
		assertTrue( GameCanvasBase.displayedScore < GameCanvasBase.totalScore );
		GameHarness.key( GameHarness.FIRE );
		assertEquals( GameCanvasBase.totalScore, GameCanvasBase.displayedScore );
		academyAndPath();
		// the unpaid stand-in ends the trial: back at the main menu with the progress reset
		GameHarness.waitForState( 4099, 5000 );
		assertEquals( 1, GameCanvasBase.level );
		assertEquals( 0, GameCanvasBase.storyScore );
		assertEquals( 0, GameCanvasBase.tutorialDone );
	}

	@Test
	public void c_licensedPathChoiceLeadsToNextBriefing() throws Exception
	{
		GameHarness.setLicensed( true );
		// After the '0' key TrialFlags.trial must be false, so this test and the later ones play
		// licensed.
		GameHarness.key( '0' );
		assertFalse( TrialFlags.trial );
		newStory();
		waitLoaded( 12289 );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 12293 );
		GameHarness.winLevel();
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 12305, 3000 );
		academyAndPath();
		GameHarness.assertState( 12291 );
		assertEquals( 2, GameCanvasBase.level );
		assertEquals( 1, GameCanvasBase.pathTwoCount );
		assertEquals( 0, GameCanvasBase.gameStage );
	}

	@Test
	public void d_existingStoryAsksBeforeOverwrite()
	{
		// From the briefing c ended on, right soft, confirm and right soft reach 12296; up and two
		// confirms then go to the main menu with storyScore still 1.
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 12296 );
		GameHarness.key( GameHarness.UP );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.assertState( 4099 );
		assertEquals( 1, GameCanvasBase.storyScore );
		newStory();
		// With a story saved, Play opens a dialog; right soft closes it and leaves level at 2, and
		// two confirms then start over at level 1 with storyScore 0.
		assertEquals( 1, GameCanvasBase.dialogState );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		assertEquals( 0, GameCanvasBase.dialogState );
		assertEquals( 2, GameCanvasBase.level );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.FIRE );
		waitLoaded( 12289 );
		assertEquals( 1, GameCanvasBase.level );
		assertEquals( 0, GameCanvasBase.storyScore );
	}

	@Test
	public void e_lostLevelRetryAndMenu()
	{
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 12293 );
		loseLevel();
		GameHarness.key( GameHarness.FIRE );
		GameHarness.assertState( 12293 );
		assertEquals( 2, GameCanvasBase.storyScore );
		assertEquals( 40, GameCanvasBase.energy );
		loseLevel();
		// After the second loss, right soft goes to the main menu, and canContinue must still
		// hold, which f relies on.
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.assertState( 4099 );
		assertEquals( 0, GameCanvasBase.gameStage );
		assertTrue( GameCanvasBase.canContinue() );
	}

	@Test
	public void f_levelFifteenLeadsToTheEnding()
	{
		// the level cheat: level 15 with the score at which it is reached
		GameHarness.key( '#' );
		assertEquals( 15, GameCanvasBase.level );
		assertEquals( LevelData.levelScores[13], GameCanvasBase.totalScore );
		GameHarness.keyUntil( GameHarness.DOWN, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.mainMenuIndex == 1; } } );
		GameHarness.key( GameHarness.FIRE );
		waitLoaded( 12291 );
		assertTrue( GameCanvasBase.bonusMode );
		int attempts = GameCanvasBase.storyScore;
		for (int round = 0; round < 3; round++)
		{
			GameHarness.waitForState( 12291, 3000 );
			assertEquals( round, GameCanvasBase.bonusRound );
			GameHarness.key( GameHarness.SOFT_RIGHT );
			GameHarness.winLevel();
		}
		GameHarness.waitForState( 12305, 3000 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.pressUntil( GameHarness.FIRE, 12306, 3 );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		waitLoaded( 12310 );
		int score = attempts + 3;
		int rank = 0;
		// Finds the rank whose stored score is attempts + 3; storyNames must hold 50 there, and
		// storyScores must be sorted lowest first.
		while (rank < 5 && GameCanvasBase.storyScores[rank] != score)
			rank++;
		assertEquals( 50, GameCanvasBase.storyNames[rank] );
		for (int i = 1; i < 5; i++)
			assertTrue( GameCanvasBase.storyScores[i - 1] <= GameCanvasBase.storyScores[i] );
		GameHarness.pressUntil( GameHarness.FIRE, 12310, 1 );
		for (int i = 0; i < 15; i++)
			GameHarness.key( GameHarness.FIRE );
		assertEquals( 16, GameCanvasBase.creditsLine );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.waitForState( 4099, 3000 );
	}

	@Test
	public void g_continueResumesEachGameStage()
	{
		// Maps gameStage 0 to 3 to the state that Continue resumes into; each pass rewrites every
		// field Continue reads and zeroes ticks before confirming on menu index 1.
		int[] states = { 12291, 12305, 12306, 12307 };
		for (int stage = 0; stage < 4; stage++)
		{
			GameCanvasBase.state = 4099;
			GameCanvasBase.level = 4;
			GameCanvasBase.reachedLevel = 4;
			GameCanvasBase.storyScore = 5;
			GameCanvasBase.gameStage = stage;
			GameCanvasBase.mainMenuIndex = 1;
			GameCanvasBase.ticks = 0;
			GameHarness.key( GameHarness.FIRE );
			GameHarness.waitForState( states[stage], 3000 );
		}
	}

	@Test
	public void h_levelUpNeedsTheLevelsThreshold()
	{
		GameCanvasBase.level = 2;
		// One point below levelScores[1] gives no level-up at level 2, and one more gives it, so
		// reaching the threshold is enough.
		GameCanvasBase.totalScore = LevelData.levelScores[1] - 1;
		GameCanvasBase.showScore();
		assertFalse( GameCanvasBase.levelUpPending );
		GameCanvasBase.totalScore++;
		GameCanvasBase.showScore();
		assertTrue( GameCanvasBase.levelUpPending );
	}
}
