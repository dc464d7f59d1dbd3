import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The portal page: opened from the main menu through the stand-in, paged, left and opened (a JVM
 * of its own, since opening the URL ends the game).
 */
public class PortalTest
{
	@Test
	public void portalPagesBackAndOpen()
	{
		GameHarness.toMainMenu();
		GameHarness.keyUntil( GameHarness.DOWN, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.mainMenuIndex == 3; } } );
		GameHarness.key( GameHarness.FIRE );
		assertEquals( 8193, GameCanvasBase.state );
		assertEquals( 0, GameCanvasBase.portalPage );
		assertTrue( GameCanvasBase.portalPageCount >= 2 );
		GameHarness.key( GameHarness.RIGHT );
		assertEquals( 1, GameCanvasBase.portalPage );
		GameHarness.key( GameHarness.LEFT );
		GameHarness.key( GameHarness.LEFT );
		assertEquals( GameCanvasBase.portalPageCount - 1, GameCanvasBase.portalPage );
		GameHarness.key( GameHarness.SOFT_RIGHT );
		GameHarness.waitForState( 4099, 2000 );
		GameHarness.key( GameHarness.FIRE );
		GameHarness.waitForState( 8193, 2000 );
		GameHarness.key( GameHarness.SOFT_LEFT );
		assertTrue( GameCanvasBase.exitRequested );
	}
}
