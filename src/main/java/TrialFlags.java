/**
 * Trial state of the game, set through GameScreen.setMuted.
 */
public final class TrialFlags
{
	// true while the game runs as a trial
	public static boolean trial = false;
}
