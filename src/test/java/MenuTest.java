/*
 * Walks the screens that open from the main menu, using keys on one game started at that menu. It
 * covers the menu's wrap and its Continue skip, settings, help, the three extras screens and the
 * story menu. The tests run in name order, and each one ends back in state 4099 through back or
 * the settings soft key. a restores the licence and trial flag it changes, and b restores musicOn,
 * so later tests start with the trial on and the music off.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menus from the main menu, as a player uses them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/**
	 * toMainMenu answers the sound prompt with the music off, so musicOn starts at 0.
	 */
	@BeforeClass
	public static void start()
	{
		GameHarness.toMainMenu();
	}

	/**
	 * Waits for the target state and then settles, so the caller's next key is not pressed into a
	 * screen that is still moving.
	 */
	private static void back( int toState )
	{
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.waitForState( toState, 2000 );
		GameHarness.settle();
	}

	// moves the main menu cursor to index, then confirms
	private static void open( int index, int state )
	{
		// The main menu wraps, so any index is reached within keyUntil's ten DOWN presses.
		GameHarness.keyUntil( GameHarness.DOWN, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.mainMenuIndex == index; } } );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( state, 2000 );
		GameHarness.settle();
	}

	@Test
	public void a_mainMenuWrapsAndSkipsContinueOutsideTrial() throws Exception
	{
		// The count of 7 means GameScreen did not lower it, so the portal item is present.
		assertEquals( 7, LevelData.menuItemCount );
		// in trial mode Continue stays selectable
		GameHarness.key( GameHarness.DOWN );
		assertEquals( 1, GameCanvasBase.mainMenuIndex );
		GameHarness.key( GameHarness.UP );
		GameHarness.key( GameHarness.UP );
		assertEquals( 6, GameCanvasBase.mainMenuIndex );
		GameHarness.key( GameHarness.DOWN );
		assertEquals( 0, GameCanvasBase.mainMenuIndex );
		// licensed, key 0 ends the trial: with no story saved Continue is skipped both ways
		GameHarness.setLicensed( true );
		GameHarness.key( '0' );
		assertFalse( TrialFlags.trial );
		GameHarness.key( GameHarness.DOWN );
		assertEquals( 2, GameCanvasBase.mainMenuIndex );
		GameHarness.key( GameHarness.UP );
		assertEquals( 0, GameCanvasBase.mainMenuIndex );
		// Puts the licence and the trial flag back, because key 0 left the trial off for the tests
		// that follow.
		GameHarness.setLicensed( false );
		TrialFlags.trial = true;
	}

	@Test
	public void b_settingsChangeAndWrap()
	{
		// Item 4 opens settings in state 4112 on the music row, where FIRE toggles musicOn.
		open( 4, 4112 );
		GameHarness.key( GameHarness.FIRE );
		assertEquals( 1, GameCanvasBase.musicOn );
		GameHarness.key( GameHarness.FIRE );
		assertEquals( 0, GameCanvasBase.musicOn );
		GameHarness.key( GameHarness.DOWN );
		int volume = GameCanvasBase.volume;
		// Volume runs from 1 to 5 and wraps. From 3, RIGHT gives 4 and two LEFTs give 2. From 5,
		// the same keys give 1, then 5, then 4.
		GameHarness.key( GameHarness.RIGHT );
		assertEquals( volume % 5 + 1, GameCanvasBase.volume );
		GameHarness.key( GameHarness.LEFT );
		GameHarness.key( GameHarness.LEFT );
		assertEquals( volume == 1 ? 5 : volume - 1, GameCanvasBase.volume );
		GameHarness.key( GameHarness.DOWN );
		int vibration = GameCanvasBase.vibration;
		GameHarness.key( GameHarness.FIRE );
		assertEquals( 1 - vibration, GameCanvasBase.vibration );
		GameHarness.key( GameHarness.DOWN );
		// Speed wraps both ways: forced to 5, RIGHT gives 1 and LEFT gives 5 again.
		GameCanvasBase.gameSpeed = 5;
		GameHarness.key( GameHarness.RIGHT );
		assertEquals( 1, GameCanvasBase.gameSpeed );
		GameHarness.key( GameHarness.LEFT );
		assertEquals( 5, GameCanvasBase.gameSpeed );
		// down from the last row wraps to the first
		GameHarness.key( GameHarness.DOWN );
		assertEquals( 0, GameCanvasBase.settingsIndex );
		// This FIRE turns the music on again. press skips settling, so the test reads musicDelay
		// at 20 before it counts down.
		GameHarness.key( GameHarness.FIRE );
		GameHarness.press( GameHarness.SOFT_RIGHT );
		// the menu music waits for musicDelay
		assertEquals( 20, GameCanvasBase.musicDelay );
		GameHarness.waitFor( "the music delay", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.musicDelay == 0; } }, 5000 );
		assertEquals( 4099, GameCanvasBase.state );
		assertEquals( 1, GameCanvasBase.musicOn );
		// Switches the music off again for later tests.
		GameCanvasBase.musicOn = 0;
	}

	@Test
	public void c_helpTogglesItsTwoPages()
	{
		// Item 2 opens help in state 4113.
		open( 2, 4113 );
		GameHarness.key( GameHarness.RIGHT );
		assertEquals( 1, GameCanvasBase.helpPage );
		GameHarness.key( GameHarness.LEFT );
		assertEquals( 0, GameCanvasBase.helpPage );
		back( 4099 );
	}

	@Test
	public void d_extrasPagesAndRecords()
	{
		// Item 5 opens extras in state 4101. Each DOWN with FIRE opens the next row, since the
		// cursor keeps its row after back.
		open( 5, 4101 );
		GameHarness.key( GameHarness.DOWN );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 4104, 2000 );
		GameHarness.settle();
		assertTrue( GameCanvasBase.infoPageCount >= 2 );
		// LEFT from page 0 wraps to the last page, and lineStart follows as page times
		// linesPerPage.
		GameHarness.key( GameHarness.LEFT );
		assertEquals( GameCanvasBase.infoPageCount - 1, GameCanvasBase.infoPage );
		assertEquals( GameCanvasBase.infoPage * GameCanvasBase.linesPerPage, GameCanvasBase.lineStart );
		GameHarness.key( GameHarness.RIGHT );
		assertEquals( 0, GameCanvasBase.infoPage );
		back( 4101 );
		GameHarness.key( GameHarness.DOWN );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 4105, 2000 );
		// There are four record tables: RIGHT steps through 1, 2, 3 and wraps to 0, and LEFT from
		// 0 wraps to 3.
		for (int i = 1; i <= 4; i++)
		{
			GameHarness.key( GameHarness.RIGHT );
			assertEquals( i % 4, GameCanvasBase.recordTable );
		}
		GameHarness.key( GameHarness.LEFT );
		assertEquals( 3, GameCanvasBase.recordTable );
		back( 4101 );
		GameHarness.key( GameHarness.DOWN );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 4117, 2000 );
		GameHarness.settle();
		assertTrue( GameCanvasBase.extraPageCount >= 2 );
		GameHarness.key( GameHarness.RIGHT );
		GameHarness.key( GameHarness.RIGHT );
		// Two RIGHT presses give 2 mod the page count. With 2 pages that is page 0.
		assertEquals( 2 % GameCanvasBase.extraPageCount, GameCanvasBase.extraPage );
		back( 4101 );
		// Leaving the extra pages resets extraPage to 0.
		assertEquals( 0, GameCanvasBase.extraPage );
		back( 4099 );
	}

	@Test
	public void e_storyMenuTogglesAndShowsLockedEndless()
	{
		open( 0, 4100 );
		// FIRE on story row 1 opens a dialog (dialogState 1). Any key, here 7, closes it and stays
		// in state 4100.
		GameHarness.key( GameHarness.DOWN );
		assertEquals( 1, GameCanvasBase.storyMenuIndex );
		GameHarness.key( GameHarness.FIRE );
		assertEquals( 1, GameCanvasBase.dialogState );
		GameHarness.key( '7' );
		assertEquals( 0, GameCanvasBase.dialogState );
		assertEquals( 4100, GameCanvasBase.state );
		GameHarness.key( GameHarness.UP );
		assertEquals( 0, GameCanvasBase.storyMenuIndex );
		back( 4099 );
	}
}
