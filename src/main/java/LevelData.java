/**
 * Static level tables. Coordinates are laid out for a 176 pixel wide screen; GameScreen.run scales
 * them once to 240.
 */
public final class LevelData
{
	// main menu items; GameScreen lowers it by one when there is no portal
	public static int menuItemCount = 7;

	// settings rows
	public static final int settingMusic = 0;
	public static final int settingVolume = 1;
	public static final int settingVibration = 2;
	public static final int settingSpeed = 3;

	// pause menu rows
	public static final int pauseItemCount = 5;
	public static final int pauseResume = 0;
	public static final int pauseRecords = 1;
	public static final int pauseMusic = 2;
	public static final int pauseSpeed = 3;
	public static final int pauseQuit = 4;

	// Routes: x, y pairs ending with 500. Both run clockwise round the ring road and pass all four
	// exits: route 0 enters at the top left, route 1 at the bottom right.
	public static int[][] routePoints = {
		{ 4, 28, 152, 28, 152, 176, 24, 176, 24, 40, 500 },
		{ 172, 176, 24, 176, 24, 28, 152, 28, 152, 164, 500 },
	};

	// Exits 1 to 4 (top, right, bottom, left): the gate on the ring, then the end of the exit road.
	public static int[][] goalPoints = {
		{ 88, 28, 88, 0 },
		{ 152, 102, 176, 102 },
		{ 88, 176, 88, 196 },
		{ 24, 102, 0, 102 },
	};

	// Draw offsets per sprite (x, y) that centre it on its position.
	public static int[][] spriteOffsets = {
		{ -6, -6 }, { -6, -6 }, { -6, -6 }, { -6, -6 }, { -6, -6 }, { -6, -6 }, { -6, -6 },
		{ -4, -4 }, { -6, -6 }, { -12, -12 }, { -6, -6 }, { -9, -9 },
	};

	// Houses and trees per level: object index, x, y.
	public static int[][] placedObjects = {
		{ 10, 50, 60, 11, 110, 60, 12, 60, 130, 13, 116, 136 },
		{ 14, 50, 60, 10, 110, 70, 11, 70, 128, 15, 120, 130 },
		{ 16, 48, 64, 17, 112, 64, 18, 80, 100, 12, 120, 140 },
		{ 10, 44, 56, 12, 84, 56, 14, 124, 56, 16, 60, 130, 18, 110, 130 },
		{ 11, 52, 70, 13, 112, 70, 15, 52, 130, 17, 112, 130 },
		{ 19, 60, 60, 10, 110, 60, 12, 60, 140, 14, 110, 140 },
		{ 10, 50, 58, 11, 90, 58, 12, 126, 58, 13, 50, 136, 14, 90, 136, 15, 126, 136 },
		{ 16, 56, 66, 17, 116, 66, 18, 56, 126, 19, 116, 126 },
		{ 10, 60, 100, 12, 88, 60, 14, 116, 100, 16, 88, 140 },
		{ 11, 46, 60, 13, 130, 60, 15, 46, 144, 17, 130, 144 },
		{ 18, 60, 70, 19, 110, 70, 10, 60, 130, 11, 110, 130, 12, 88, 100 },
		{ 13, 50, 56, 14, 126, 56, 15, 50, 146, 16, 126, 146, 17, 88, 100 },
		{ 18, 56, 60, 10, 88, 60, 11, 120, 60, 12, 56, 140, 13, 88, 140, 14, 120, 140 },
		{ 15, 52, 80, 16, 124, 80, 17, 52, 124, 18, 124, 124 },
		{ 19, 50, 60, 10, 88, 80, 11, 126, 60, 12, 50, 140, 13, 88, 120, 14, 126, 140 },
	};

	// Per level, exits 1 to 4: type (0 absent, 1, 2, 3), then its parameter.
	public static int[][] levelExits = {
		{ 1, 0, 1, 0, 1, 0, 0, 0 },
		{ 1, 0, 2, 0, 1, 0, 0, 0 },
		{ 1, 0, 1, 0, 1, 0, 0, 0 },
		{ 1, 0, 1, 0, 1, 0, 1, 0 },
		{ 1, 2, 1, 0, 2, 0, 1, 0 },
		{ 1, 0, 2, 0, 1, 0, 1, 0 },
		{ 3, 0, 1, 0, 2, 0, 1, 0 },
		{ 1, 3, 2, 0, 1, 0, 3, 0 },
		{ 2, 0, 1, 0, 1, 0, 2, 0 },
		{ 1, 0, 3, 0, 1, 2, 2, 0 },
		{ 2, 0, 1, 3, 3, 0, 1, 0 },
		{ 1, 0, 2, 0, 2, 0, 1, 0 },
		{ 3, 0, 2, 0, 1, 3, 1, 2 },
		{ 2, 0, 3, 0, 1, 0, 1, 3 },
		{ 1, 2, 2, 0, 3, 0, 2, 0 },
	};

	// Tutorial stages 1 to 4, same layout as levelExits.
	public static int[][] tutorialExits = {
		{ 1, 0, 0, 0, 0, 0, 0, 0 },
		{ 1, 0, 1, 0, 1, 0, 0, 0 },
		{ 1, 0, 1, 0, 1, 0, 1, 0 },
		{ 1, 0, 1, 0, 0, 0, 0, 0 },
	};

	// Entry k is the total score at which level k + 2 is reached; entry 14 finishes level 15.
	public static int[] levelScores = { 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500 };

	// Briefing sections per level; bonus levels (every third) use bonusSectionCounts.
	public static int[] levelSectionCounts = { 3, 3, 0, 3, 3, 0, 3, 3, 0, 3, 3, 0, 3, 3, 0 };

	// Briefing sections per bonus stage and round.
	public static int[][] bonusSectionCounts = {
		{ 2, 0, 0 },
		{ 2, 0, 0 },
		{ 2, 2, 0 },
		{ 3, 3, 0 },
		{ 3, 3, 2 },
	};

	// Academy sections per level.
	public static int[] academySectionCounts = { 7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };

	// Tutorial hand animation (stage 4): x, y, -, -, sprite id, frame * 13. The hand moves to key 5
	// and presses it.
	public static int[][] tutorialHandFrames = {
		{ 100, 110, 0, 0, 108, 0 },
		{ 92, 96, 0, 0, 108, 0 },
		{ 84, 82, 0, 0, 108, 0 },
		{ 76, 70, 0, 0, 108, 0 },
		{ 68, 60, 0, 0, 108, 13 },
		{ 68, 60, 0, 0, 108, 13 },
		{ 76, 70, 0, 0, 108, 0 },
		{ 88, 90, 0, 0, 108, 0 },
		{ 100, 110, 0, 0, 108, 0 },
	};

	// Tutorial car animation (stage 4): the marked car drives right and is stopped once the key is
	// pressed.
	public static int[][] tutorialCarFrames = {
		{ 0, 20, 0, 0, 104, 13 },
		{ 12, 20, 0, 0, 104, 13 },
		{ 24, 20, 0, 0, 104, 13 },
		{ 36, 20, 0, 0, 104, 13 },
		{ 48, 20, 0, 0, 104, 13 },
		{ 48, 20, 0, 0, 104, 13 },
		{ 48, 20, 0, 0, 104, 13 },
		{ 48, 20, 0, 0, 104, 13 },
		{ 48, 20, 0, 0, 104, 13 },
	};
}
