/*
 * Plays the catapult, arrow and laser mini games through GameHarness in a licensed game with
 * cheats, in name order on one running game. order spawns a weapon car, orders it with the '5' key
 * and confirms past the intro until weaponPhase is 1; waitResult then waits for a phase above 5,
 * and backToRoad returns to 12293 with weaponState cleared. Each game is played once badly and
 * once well, checking weaponReward and the score and damage that follow.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The three weapon mini games, each failed and won, with their rewards.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.licensedWithCheats();
	}

	private static void until( String what, GameHarness.Condition c )
	{
		GameHarness.waitFor( what, c, 15000 );
	}

	// a weapon car on the road, ordered: waits in the mini game's intro
	private static void order( int weapon )
	{
		GameCanvasBase.weaponHintSeen = 1;
		// Waits out the previous weapon first: the cooldown must be 0 and no weapon active.
		until( "the cooldown", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.weaponCooldown == 0
			&& GameCanvasBase.weaponActive == 0; } } );
		GameHarness.specialCar( 1 );
		until( "the weapon car", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.weaponState == 1; } } );
		GameHarness.key( '5' );
		// The '5' key changes weaponState from 1 to the number passed in, which the tests give as
		// 2, 3 or 4.
		assertEquals( weapon, GameCanvasBase.weaponState );
		GameHarness.waitForState( 12295, 3000 );
		// Confirm is pressed only after ticks reach 28, and weaponPhase must still be 0 then.
		until( "the intro", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.ticks >= 28; } } );
		assertEquals( 0, GameCanvasBase.weaponPhase );
		GameHarness.press( GameHarness.FIRE );
		until( "the game", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.weaponPhase == 1; } } );
	}

	private static void waitResult()
	{
		until( "the result", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.weaponPhase > 5; } } );
	}

	// a key after the result returns to the road
	private static void backToRoad()
	{
		GameHarness.press( '8' );
		GameHarness.assertState( 12293 );
		assertEquals( 0, GameCanvasBase.weaponState );
	}

	private static void charge( final int power )
	{
		GameHarness.key( GameHarness.FIRE );
		// Holds confirm for power ticks counted from chargeStart, so charge(0) lets go at once and
		// charge(catapultPower) lets go at the expected power.
		until( "the power", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.ticks - GameCanvasBase.chargeStart >= power; } } );
		GameHarness.release( GameHarness.FIRE );
		waitResult();
	}

	@Test
	public void a_catapultPaysForTheRightPower() throws Exception
	{
		GameHarness.startLevel( 4 );
		GameHarness.key( GameHarness.FIRE );
		order( 2 );
		charge( 0 );
		assertEquals( 0, GameCanvasBase.weaponReward );
		assertEquals( 0, GameCanvasBase.weaponActive );
		backToRoad();
		assertEquals( 0, GameCanvasBase.scoreCatapult );
		order( 2 );
		charge( GameCanvasBase.catapultPower );
		assertEquals( 10, GameCanvasBase.weaponReward );
		int damage = GameCanvasBase.damage;
		backToRoad();
		assertEquals( 10, GameCanvasBase.scoreCatapult );
		// A paying shot adds 10 to scoreCatapult and takes 10 off damage.
		assertEquals( damage - 10, GameCanvasBase.damage );
		// the hit car is taken off the road
		until( "the hit", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.cars[0][0] == 0
			&& GameCanvasBase.weaponActive == 0; } } );
	}

	@Test
	public void b_catapultOfAnEngineerFiresByItself() throws Exception
	{
		// With pathTwoCount at 1, one confirm is enough for the catapult to fire and pay 10; the
		// count is set back afterwards, and scoreCatapult reaches 20.
		GameCanvasBase.pathTwoCount = 1;
		order( 2 );
		GameHarness.key( GameHarness.FIRE );
		waitResult();
		assertEquals( 10, GameCanvasBase.weaponReward );
		GameCanvasBase.pathTwoCount = 0;
		// the result goes back to the road by itself
		GameHarness.waitForState( 12293, 5000 );
		assertEquals( 20, GameCanvasBase.scoreCatapult );
	}

	@Test
	public void c_arrowsJudgeTheEnteredSequence() throws Exception
	{
		GameCanvasBase.state = 4099;
		GameHarness.settle();
		GameHarness.startLevel( 5 );
		GameHarness.key( GameHarness.FIRE );
		int[] keys = { GameHarness.UP, GameHarness.RIGHT, GameHarness.LEFT, GameHarness.DOWN };
		for (int round = 0; round < 3; round++)
		{
			order( 3 );
			if (round < 2)
			{
				for (int i = 0; i < 4; i++)
				{
					// Arrow i is entered once ticks reach 40 + i, one tick apart.
					final int tick = 40 + i;
					until( "tick " + tick, new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.ticks >= tick; } } );
					// the second round enters every arrow wrong
					int arrow = round == 0 ? GameCanvasBase.arrowTargets[i] : 3 - GameCanvasBase.arrowTargets[i];
					// 3 - target swaps up with down and right with left, e.g. target 1 (right)
					// gives 2 (left), so every arrow is wrong.
					GameHarness.press( keys[arrow] );
				}
			}
			// The third round enters nothing and must also pay 0, so scoreCatapult stays at 10.
			waitResult();
			assertEquals( round == 0 ? 10 : 0, GameCanvasBase.weaponReward );
			backToRoad();
		}
		assertEquals( 10, GameCanvasBase.scoreCatapult );
	}

	@Test
	public void d_laserInBonusModeHitsATarget() throws Exception
	{
		GameCanvasBase.state = 4099;
		GameHarness.settle();
		GameHarness.startLevel( 3 );
		GameHarness.key( GameHarness.FIRE );
		order( 4 );
		// time runs out
		waitResult();
		assertEquals( 0, GameCanvasBase.weaponReward );
		assertFalse( GameCanvasBase.bonusHits[0] );
		backToRoad();
		order( 4 );
		int loaded = 0;
		// Fires each lane's laserCounts shots with keys '1' to '6', nine shots in all for this
		// level.
		for (int lane = 0; lane < 6; lane++)
			for (int shot = GameCanvasBase.laserCounts[lane]; shot > 0; shot--, loaded++)
				GameHarness.press( '1' + lane );
		assertEquals( 9, loaded );
		waitResult();
		assertEquals( 10, GameCanvasBase.weaponReward );
		assertTrue( GameCanvasBase.bonusHits[0] );
		assertFalse( GameCanvasBase.bonusHits[1] );
		backToRoad();
	}

	@Test
	public void e_hiddenDuringTheIntroTheSceneWaits() throws Exception
	{
		GameHarness.specialCar( 1 );
		until( "the weapon car", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.weaponState == 1; } } );
		GameHarness.key( '5' );
		GameHarness.waitForState( 12295, 3000 );
		// Hides and shows the screen during the intro; afterwards weaponPhase must still be 0, and
		// confirm must still start the game.
		GameHarness.screen().hideNotify();
		GameHarness.sleep( 300 );
		GameHarness.screen().showNotify();
		GameHarness.settle();
		assertEquals( 0, GameCanvasBase.weaponPhase );
		GameHarness.press( GameHarness.FIRE );
		until( "the game", new GameHarness.Condition() { public boolean holds() { return GameCanvasBase.weaponPhase == 1; } } );
	}
}
