import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The traffic rules the levels rest on, run frame by frame on level 1 with the game loop held.
 */
public class TrafficRulesTest
{
	private static int gateOne;

	@BeforeClass
	public static void setUp()
	{
		GameHarness.toMainMenu();
		synchronized (GameHarness.screen())
		{
			GameCanvasBase.paused = true;
			GameCanvasBase.state = 12293;
			GameCanvasBase.level = 1;
			GameCanvasBase.initLevel();
			GameCanvasBase.roadSpeed = 3;
		}
		// route 0 starts on the road of exit 1
		gateOne = LevelData.goalPoints[0][0] - LevelData.routePoints[0][0];
	}

	private static void car( int i, int exit, int distance )
	{
		int[] c = GameCanvasBase.cars[i];
		c[0] = 1;
		c[1] = 0;
		c[2] = exit;
		c[3] = distance;
		c[5] = 0;
		c[6] = 0;
		c[8] = 0;
	}

	@Test
	public void openExitDeliversItsCarsAndTakesOthersTheWrongWay()
	{
		synchronized (GameHarness.screen())
		{
			GameCanvasBase.exitSignals[0] = 1;
			car( 0, 2, gateOne - 2 );
			car( 1, 1, gateOne - 40 );
			GameCanvasBase.updateTraffic();
			assertEquals( 1, GameCanvasBase.lostCount );
			assertEquals( 30, GameCanvasBase.energy );
			assertEquals( 1, GameCanvasBase.cars[0][2] );
			assertTrue( GameCanvasBase.cars[0][6] >= 3 );
			for (int i = 0; i < 14; i++)
				GameCanvasBase.updateTraffic();
			assertEquals( 1, GameCanvasBase.deliveredCount );
			assertEquals( 38, GameCanvasBase.energy );
			// both have driven off
			assertEquals( 0, GameCanvasBase.cars[0][0] );
		}
	}

	@Test
	public void closedExitQueuesUpToFourThenCrashes()
	{
		synchronized (GameHarness.screen())
		{
			GameCanvasBase.initLevel();
			GameCanvasBase.roadSpeed = 3;
			// a car for exit 2 drives past closed exit 1
			car( 5, 2, gateOne - 2 );
			for (int i = 0; i < 5; i++)
			{
				car( i, 1, gateOne - 2 - i * 18 );
				GameCanvasBase.updateTraffic();
			}
			assertEquals( 0, GameCanvasBase.cars[5][6] );
			for (int s = 0; s < 4; s++)
			{
				assertEquals( s, GameCanvasBase.exitQueues[s] );
				assertEquals( 1, GameCanvasBase.cars[s][6] );
			}
			assertEquals( 1, GameCanvasBase.crashCount );
			assertEquals( 20, GameCanvasBase.damage );
			assertEquals( 0, GameCanvasBase.cars[4][0] );
			// opening lets the first through and the others move up
			GameCanvasBase.exitSignals[0] = 1;
			GameCanvasBase.updateTraffic();
			assertEquals( 1, GameCanvasBase.deliveredCount );
			assertEquals( 1, GameCanvasBase.exitQueues[0] );
			assertEquals( -500, GameCanvasBase.exitQueues[3] );
		}
	}
}
