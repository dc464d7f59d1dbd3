import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The quit item with its confirmation ends the MIDlet (a JVM of its own).
 */
public class QuitTest
{
	@Test
	public void quitItemWithConfirmationEndsTheGame()
	{
		GameHarness.toMainMenu();
		GameHarness.key( GameHarness.UP );
		assertEquals( LevelData.menuItemCount - 1, GameCanvasBase.mainMenuIndex );
		GameHarness.key( GameHarness.FIRE );
		assertTrue( GameCanvasBase.quitConfirm );
		// the right soft key keeps the game
		GameHarness.key( GameHarness.SOFT_RIGHT );
		assertFalse( GameCanvasBase.quitConfirm );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitFor( "the MIDlet to end", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.exitRequested; } }, 5000 );
		assertTrue( GameCanvasBase.quitRequested );
	}
}
