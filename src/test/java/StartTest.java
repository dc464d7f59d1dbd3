/*
 * Drives the game from launch to the main menu through GameHarness, reading GameCanvasBase fields
 * to check each screen. The tests run in name order on one running game, and each starts where the
 * one before left off: a starts the game, b confirms the prompt, c sets state back to the prompt
 * to try the other key, and d checks word wrapping alone.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start: splash, loading, sound prompt and main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	@Test
	public void a_startReachesSoundPromptWithTextsAndFonts()
	{
		GameHarness.start();
		assertEquals( 4098, GameCanvasBase.state );
		assertEquals( "Play", TextBox.getLine( 0 ) );
		assertEquals( "Start", TextBox.getLine( 387 ) );
		assertTrue( GameFont.stringWidth( "Play" ) > 0 );
		assertTrue( GameScreen.portalEnabled );
	}

	@Test
	public void b_confirmTurnsMusicOnAndOpensMainMenu()
	{
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 4099, 2000 );
		assertEquals( 1, GameCanvasBase.musicOn );
	}

	@Test
	public void c_rightSoftKeyTurnsMusicOff()
	{
		// Sets the state back to the prompt that b left, so the right soft key is judged from the
		// same screen as confirm was.
		GameCanvasBase.state = 4098;
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.waitForState( 4099, 2000 );
		assertEquals( 0, GameCanvasBase.musicOn );
	}

	@Test
	public void d_wrapAtASpaceBeforeQuestionMarkKeepsTheWordAfterAHyphen()
	{
		GameHarness.start();
		String text = "Is it one-way ? Yes.";
		// the line is full just before the space that stays with its '?', so it breaks after the hyphen
		int width = GameFont.stringWidth( text.substring( 0, text.indexOf( " ?" ) ) );
		java.util.Vector lines = new java.util.Vector();
		TextBox.wrapText( lines, text, width );
		assertEquals( "Is it one-", lines.elementAt( 0 ) );
		assertEquals( "way ? Yes.", lines.elementAt( 1 ) );
	}
}
