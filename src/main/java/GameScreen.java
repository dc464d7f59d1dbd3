/*
 * Runs the game as a full-screen canvas with its own thread. run() scales the level tables to the
 * screen once, resets the shared counters held in GameCanvasBase, and then loops updateState,
 * repaint and key polling at a fixed frame time. Nearly all game state lives in static
 * GameCanvasBase fields and is steered by the numeric value of GameCanvasBase.state. keyPressed,
 * updateState and paint each switch on that value, and paint also advances several states rather
 * than only drawing them. Startup walks through 12288 (splash), 4097 (resource loading) and 4098
 * (sound prompt) to reach 4099 (main menu). Settings, progress and high-score tables are persisted
 * as 44 ints in one RecordStore record through loadSave and writeSave.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instance state is only the midlet reference and the started flag; everything else is static, so
 * two instances would share all of it.
 */
public final class GameScreen extends GameCanvasBase implements Runnable
{
	// REFERENCES
	private GameMIDlet midlet = null;

	// cheat sequence "#00*"
	private static int[] cheatSequence = {KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_STAR};
	/**
	 * Number of keys of cheatSequence matched so far; a key that breaks the sequence sets it back
	 * to 0, and matching all four toggles cheatActive.
	 */
	private static int cheatIndex = 0;
	/**
	 * When set, the main menu lets '#' and '*' change the level, the driving states accept '7'
	 * (energy) and '0' (jump to the ending), and paint draws the current level number in the
	 * corner.
	 */
	private static boolean cheatActive = false;
	/**
	 * Guards paint: paint sets it on entry, clears it when done and returns at once while it is
	 * set, so an overlapping paint call draws nothing; run clears it before every repaint request
	 * so the requested frame is not skipped.
	 */
	private static boolean repaintPending = true;

	// save store
	private static RecordStore saveStore = null;
	/**
	 * Name of the RecordStore holding the save; the save is record 1, written by writeSave and
	 * read by loadSave and hasSave.
	 */
	private static String saveStoreName = "dpd";
	static int pendingCount = 0;
	/**
	 * Count of languages whose text__<code>.txt resource could be opened during startup; set once
	 * the language list has been parsed.
	 */
	private static int languageCount;
	/**
	 * Language codes from lang.txt; only the first languageCount entries are meaningful, because a
	 * skipped language is overwritten in place by the next one. Entry 0 selects both the text file
	 * and the portal file.
	 */
	static String[] languageCodes;
	/**
	 * Display names of the usable languages; rebuilt at the end of the language scan to exactly
	 * languageCount entries.
	 */
	private static String[] languageNames;
	/**
	 * Shared parser handle reused for lang.txt, the language text file and the portal file; after
	 * each use its sections are cleared and the reference dropped before System.gc() so the memory
	 * can be reclaimed.
	 */
	private static ConfigFile textFile = null;

	// Portal support
	private static String portalUrl = null;
	/**
	 * First line of the "portal" section of portal__<code>.txt, set by loadPortalText.
	 */
	static String portalText = null;
	/**
	 * Set only by loadPortalText when lang.txt has a urls section whose first line starts with
	 * "portal="; when false, the main menu has one row fewer and selections from row 3 on are
	 * shifted past the portal item.
	 */
	static boolean portalEnabled = false;

	//FIELDS
	private boolean started;

	/**
	* constructor
	* @param	midlet	midlet reference
	*/
	public GameScreen( GameMIDlet midlet )
	{
		// save Midlet
		this.midlet = midlet;
		// set Fullscreen
		setFullScreenMode(true);
	}

	/**
	* run
	*/
	public final void run()
	{
		// short delay before start
		try
		{
			// An interruption of this sleep is ignored; setup simply starts a little early.
			Thread.sleep(100);
		}
		catch( Exception e )
		{
		}

		// set dims and scale the level tables to the screen
		GameCanvasBase.paused = false;
		// A quit request left set would end the main loop at once, so it is cleared before
		// looping.
		GameCanvasBase.quitRequested = false;
		GameCanvasBase.screenWidth = getWidth();
		GameCanvasBase.screenHeight = getHeight();
		// The 120x143 design area is centred on the screen; on a 240x320 display offsetX =
		// (240-120)/2 = 60 and offsetY = (320-143)/2 = 88, integer division dropping the half
		// pixel.
		GameCanvasBase.offsetX = (GameCanvasBase.screenWidth - 120) / 2;
		GameCanvasBase.offsetY = (GameCanvasBase.screenHeight - 143) / 2;
		// Converts route coordinates from the 176-pixel design width to 240 in place, multiplying
		// before dividing so integer division keeps precision: 88 becomes 88*240/176 = 120. The
		// values 0 and 500 are kept as they are. Because the static tables are rewritten, this
		// must run once per process; startGame starts this thread only while started is false.
		for (int i = 0; i < LevelData.routePoints.length; i++)
		{
			for (int j = 0; j < LevelData.routePoints[i].length; j++)
				if (LevelData.routePoints[i][j] != 0 && LevelData.routePoints[i][j] != 500)
					LevelData.routePoints[i][j] = LevelData.routePoints[i][j] * 240 / 176;

		}

		// Goal coordinates get the same in-place 240/176 scaling, again leaving 0 and 500
		// untouched.
		for (int i = 0; i < LevelData.goalPoints.length; i++)
		{
			for (int j = 0; j < LevelData.goalPoints[i].length; j++)
				if (LevelData.goalPoints[i][j] != 0 && LevelData.goalPoints[i][j] != 500)
					LevelData.goalPoints[i][j] = LevelData.goalPoints[i][j] * 240 / 176;

		}

		// Sprite offsets are scaled with no exceptions; zero stays zero and negative values
		// truncate toward zero, e.g. -10 becomes -2400/176 = -13.
		for (int i = 0; i < LevelData.spriteOffsets.length; i++)
		{
			for (int j = 0; j < LevelData.spriteOffsets[i].length; j++)
				LevelData.spriteOffsets[i][j] = LevelData.spriteOffsets[i][j] * 240 / 176;

		}

		// Within each row the entries at indexes 0, 3, 6 and so on keep their values; only indexes
		// 1, 2, 4, 5 and so on are scaled.
		for (int i = 0; i < LevelData.placedObjects.length; i++)
		{
			// every third entry is not a coordinate
			for (int j = 0; j < LevelData.placedObjects[i].length; j++)
				if (j % 3 != 0)
					LevelData.placedObjects[i][j] = LevelData.placedObjects[i][j] * 240 / 176;

		}

		// Fixed pixel heights for menu rows, text lines and pause items; cursor positions are
		// index times these heights, e.g. main menu row 3 sits at 3*20 = 60.
		GameCanvasBase.menuItemHeight = 20;
		GameCanvasBase.textLineHeight = 21;
		GameCanvasBase.pauseItemHeight = 20;
		GameCanvasBase.smallLineHeight = 18;
		GameCanvasBase.largeLineHeight = 24;
		GameCanvasBase.marginX = 0;
		GameCanvasBase.marginY = 0;
		// Shorter screens show one text line fewer per page; linesPerPage sets the
		// lineStart/lineEnd window of the paged info, extras and portal screens.
		if (GameCanvasBase.screenHeight < 260)
		{
			GameCanvasBase.linesPerPage--;
		}
		GameCanvasBase.initLayout();
		// Off-screen image the size of the screen; paint copies it to the screen in the driving,
		// pause, result and statistics states before drawing over it.
		GameCanvasBase.backBuffer = Image.createImage(GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
		GameCanvasBase.backGraphics = GameCanvasBase.backBuffer.getGraphics();
		// All counters read by the tutorial, level, weapon and result code get a start value here
		// before the first state runs.
		GameCanvasBase.ticks = 0;
		GameCanvasBase.endlessLevel = 0;
		GameCanvasBase.endlessScore = 0;
		// The tutorial begins at stage 1; the key handler and paintTutorial move it through stages
		// 1 to 4, and stage 5 marks it finished.
		GameCanvasBase.tutorialStage = 1;
		GameCanvasBase.tutorialStep = 0;
		GameCanvasBase.tutorialBlinkTimer = 0;
		GameCanvasBase.tutorialSavedY = 0;
		GameCanvasBase.tutorialWeaponTimer = 0;
		GameCanvasBase.tutorialAnimFrame = 0;
		GameCanvasBase.tutorialAnimPause = 0;
		GameCanvasBase.textPage = 0;
		GameCanvasBase.sectionIndex = 0;
		GameCanvasBase.textDirty = false;
		// -1 means no car is selected; ordering a weapon needs selectedCar != -1.
		GameCanvasBase.selectedCar = -1;
		GameCanvasBase.weaponState = 0;
		GameCanvasBase.catapultPower = 0;
		GameCanvasBase.arrowTime = 0;
		GameCanvasBase.laserTime = 0;
		GameCanvasBase.hintActive = false;
		GameCanvasBase.hitCount = 0;
		GameCanvasBase.missCount = 0;
		GameCanvasBase.deliveredCount = 0;
		GameCanvasBase.lostCount = 0;
		GameCanvasBase.crashCount = 0;
		GameCanvasBase.resultDelivered = 0;
		GameCanvasBase.resultLost = 0;
		GameCanvasBase.resultCrashes = 0;
		GameCanvasBase.resultTotal = 0;
		GameCanvasBase.weaponReward = 0;
		GameCanvasBase.penaltyCount = 0;
		GameCanvasBase.scoreBonus = 0;
		GameCanvasBase.scoreCatapult = 0;
		GameCanvasBase.scoreRescue = 0;
		GameCanvasBase.weaponHintSeen = 0;
		GameCanvasBase.specialHintSeen = 0;
		GameCanvasBase.bonusHintSeen = 0;
		// Both meters start at 50; a story level ends when energy reaches meterMax or 0, or when
		// damage reaches meterMax (except on level 1), as checked in paintDriving.
		GameCanvasBase.energy = 50;
		GameCanvasBase.damage = 50;
		GameCanvasBase.meterExtra = 0;
		GameCanvasBase.tutorialFromMenu = 0;
		GameCanvasBase.roadOffset = 0;
		GameCanvasBase.roadProgress = 0;
		GameCanvasBase.bonusStage = 0;
		GameCanvasBase.bonusWon = false;
		GameCanvasBase.bonusMode = false;
		GameCanvasBase.quitConfirm = false;
		// -1 means no pathTwoCount value is stashed; the tutorial's catapult demonstration stashes
		// the real count here, and the end of the tutorial puts it back.
		savedPathTwoCount = -1;
		GameCanvasBase.bonusTargets[0] = 0;
		GameCanvasBase.bonusTargets[1] = 0;
		// splash screen
		GameCanvasBase.state = 12288;

		/** GAME ***************************************************************************/
		// loop
		while( !GameCanvasBase.quitRequested )
		{
			// start time
			long l_t = System.currentTimeMillis();
			// check if game is paused
			if( GameCanvasBase.paused )
			{
				// wait and continue
				try
				{
					// While paused the loop only polls every 200 ms; ticks, updates, repaints and
					// key polling are all skipped, so game time stands still.
					Thread.sleep(200);
				}
				catch( Exception e )
				{
				}
				continue;
			}
			// increase timer
			GameCanvasBase.ticks++;
			if( GameCanvasBase.ticks >= 100000 )
			{
				GameCanvasBase.ticks = 0;
			}

			// update screen
			updateState();
			// repaint screen
			repaintPending = false;
			// serviceRepaints blocks until the requested paint has run, so updateState, paint and
			// updateKeys run one after another on this thread and do not overlap within one frame.
			repaint();
			serviceRepaints();

			// check buttons
			GameCanvasBase.updateKeys();

			// back in the main menu after an interruption: restart the menu music
			if (GameMIDlet.instance.interrupted && isShown() && GameCanvasBase.state == 4099 && GameCanvasBase.quitConfirm == false)
			{
				// hideNotify sets interrupted; it is cleared here only once the canvas is visible
				// again on the main menu with no quit prompt open, and the menu music (sound 20)
				// is restarted from the start.
				GameMIDlet.instance.interrupted = false;
				GameCanvasBase.stopSound();
				playSound(20);
			}

			// calculate required wait time
			long l_wait = 100;
			// Driving frames depend on gameSpeed: speed 1 gives 160-25 = 135 ms, speed 3 gives 85
			// ms and speed 5 gives 35 ms. All other states use 100 ms.
			if( GameCanvasBase.state == 12293 || GameCanvasBase.state == 12294 )
			{
				l_wait = 160 - GameCanvasBase.gameSpeed * 25;
			}
			// The time the frame itself took is subtracted, with a floor of 10 ms so the thread
			// always sleeps: a 100 ms target with 95 ms of work sleeps 10 ms, not 5.
			long l_sleep = l_wait - (System.currentTimeMillis() - l_t);
			if( l_sleep <= 10 )
			{
				l_sleep = 10;
			}

			// wait
			try
			{
				Thread.sleep(l_sleep);
			}
			catch( Exception e )
			{
			}
		}
		/** ******* *******************************************************************************/
		// exit
		GameMIDlet.shutdown();
	}

	/**
	 * Start thread
	 */
	public final void showNotify()
	{
		// started is true once the game thread exists; on a later show the game is unpaused and
		// redrawFrames is set to 4, which paint counts down by one per frame.
		if( started )
		{
			GameCanvasBase.paused = false;
			GameCanvasBase.redrawFrames = 4;
		}
		// On the first show startGame creates the thread; on later shows it only makes this canvas
		// current again.
		startGame();
	}

	/**
	 * Lost focus
	 */
	public final void hideNotify()
	{
		// Flagging the interruption lets the main loop restart the menu music once the menu is
		// visible again.
		GameMIDlet.instance.interrupted = true;
		GameCanvasBase.stopSound();
		// if driving, open the pause menu
		if( GameCanvasBase.state == 12293 || GameCanvasBase.state == 12294 )
		{
			// In a driving state the pause menu is not opened here but requested; updateState
			// opens it on the first unpaused frame.
			GameCanvasBase.pauseRequested = true;
		}
		// Keeps the main loop from ticking until showNotify or a key press clears the flag.
		GameCanvasBase.paused = true;
	}

	/**
	 * Enter pause state
	 */
	private void enterPause()
	{
		// pausedState is recorded only on the first entry, so entering again while inPauseMenu is
		// set does not overwrite the state that resume returns to.
		if (super.inPauseMenu == false)
			GameCanvasBase.pausedState = GameCanvasBase.state;

		super.inPauseMenu = true;
		// Resume copies pausedTicks back into ticks, so timing inside a level continues from where
		// it stopped.
		GameCanvasBase.pausedTicks = GameCanvasBase.ticks;
		// 12296 is the pause state; its keys are handled in the pause-menu case of keyPressed.
		GameCanvasBase.state = 12296;
		GameCanvasBase.stopSound();
	}

	/**
	 * keyPressed
	 *
	 * Maps the key to a game action and handles it according to the
	 * current play mode.
	 * @param keycode
	*/
	public final synchronized void keyPressed( int keycode )
	{
		// Any key while paused resumes the game through showNotify before the key itself is
		// handled.
		if (GameCanvasBase.paused == true)
			showNotify();

		// The licence manager sees every raw key code before any mapping below.
		LicenseManager.onKey(keycode);

		// key 0 clears the trial flag once licensed
		if (keycode == KEY_NUM0 && LicenseManager.isLicensed())
		{
			setMuted(false);
		}

		// Puts the drawing origin back to the centred offsets; paintTutorial shifts it temporarily
		// while drawing.
		GameCanvasBase.drawOriginX = GameCanvasBase.offsetX;
		GameCanvasBase.drawOriginY = GameCanvasBase.offsetY;
		// Cheat mode
		if (keycode == cheatSequence[cheatIndex])
		{
			// On a full match the toggle consumes the key: keycode becomes 0, so the final '*' is
			// not also handled as a menu action.
			cheatIndex++;
			if (cheatIndex == cheatSequence.length)
			{
				cheatIndex = 0;
				cheatActive = !cheatActive;
				keycode = 0;
			}
		}
		else
		{
			// A mismatch restarts matching from the first element of the sequence.
			cheatIndex = 0;
		}
		// map key -11 to the right soft key
		if (keycode == -11)
			keycode = -7;
		// The soft keys -6 and -7 keep their codes; every other key is translated through
		// getGameAction into the internal codes -800 up, -801 down, -802 left, -803 right and -804
		// fire. getGameAction throws for invalid codes, and the catch then leaves the key
		// unchanged, so keys without a game action keep their character value.
		if (keycode != -6 && keycode != -7)
		{
			try
			{
				int action = getGameAction(keycode);
				if (action == FIRE)
					keycode = -804;
				if (action == UP)
					keycode = -800;
				if (action == DOWN)
					keycode = -801;
				if (action == LEFT)
					keycode = -802;
				if (action == RIGHT)
					keycode = -803;

			}
			catch (Exception e) {}
		}

		// parse keystrokes
		switch (GameCanvasBase.state)
		{
		// Sound prompt: confirming turns music on and starts the menu music, the right soft key
		// leaves it off; both save the choice with gameStage 0 and open the main menu.
		case 4098:
			// sound prompt
			if (isConfirmKey(keycode) || keycode == -7)
			{
				if (isConfirmKey(keycode))
				{
					GameCanvasBase.musicOn = 1;
					playSound(20);
				}
				else GameCanvasBase.musicOn = 0;
				GameCanvasBase.gameStage = 0;
				writeSave(0);
				GameCanvasBase.state = 4099;
				// init main menu
				initMenu();
				GameCanvasBase.ticks = 0;
			}
			break;
		case 4099:
			// main menu; level cheats
			if (cheatActive && (keycode == '#' || keycode == '*'))
			{
				if(keycode == '#')
				{
					GameCanvasBase.level--;
					if (GameCanvasBase.level < 1)
						GameCanvasBase.level = 15;
				}
				if(keycode == '*')
				{
					GameCanvasBase.level++;
					if (GameCanvasBase.level > 15)
						GameCanvasBase.level = 1;
				}


				// The level cheat also sets matching progress: the total score becomes the stored
				// score after the previous level (level 5 reads levelScores[3]), or 0 for level 1,
				// and the level counts as reached.
				if (GameCanvasBase.level < 2)
					GameCanvasBase.totalScore = 0;
				else
					GameCanvasBase.totalScore = LevelData.levelScores[GameCanvasBase.level - 2];
				GameCanvasBase.reachedLevel = GameCanvasBase.level;
				// A nonzero storyScore makes the story menu ask before a new game replaces this
				// progress.
				if (GameCanvasBase.storyScore == 0)
					GameCanvasBase.storyScore = 1;
				// Endless mode counts as unlocked from level 7 on, and the tutorial is marked done
				// so continuing skips it.
				if (GameCanvasBase.level >= 7)
					GameCanvasBase.endlessUnlocked = 1;

				GameCanvasBase.tutorialDone = 1;
				writeSave(0);

			}
			// While the quit prompt is open only quit or cancel are accepted, and only after more
			// than 3 ticks, since opening the prompt reset ticks to 0.
			if (GameCanvasBase.quitConfirm)
			{
				if (GameCanvasBase.ticks > 3)
				{
					if (keycode == -804 || keycode == -6 || keycode == KEY_NUM5)
						GameCanvasBase.quitRequested = true;
					else if (keycode == -7)
					{
						GameCanvasBase.quitConfirm = false;
						GameCanvasBase.stopSound();
						playSound(20);
						GameCanvasBase.ticks = 0;
					}
				}
			}
			else if (GameCanvasBase.dialogState > 0 && keycode == -7)
			{
				// On the main menu an open dialog is closed by the right soft key only.
				GameCanvasBase.dialogState = 0;
			}
			else if (isConfirmKey(keycode))
			{
				GameCanvasBase.titleBackImage = null;
				GameCanvasBase.stopSound();
				// Maps the visible row to a fixed item number: without the portal item, rows 0, 1,
				// 2, 3, 4, 5 become items 0, 1, 2, 4, 5, 6, so item 3 (the portal) is never
				// chosen.
				int offset = GameCanvasBase.mainMenuIndex;
				// without portal entry the items after it move up
				if (!portalEnabled && offset >= 3)
					offset++;

				if (offset == 0)
				{ // story
					startTransition(4099, 4100);
					GameCanvasBase.state = 4100;
					GameCanvasBase.ticks = 0;
				}
				else if (offset == 1)
				{ // continue game
					// In trial mode without a licence, Continue shows the purchase screen and
					// returns, skipping the loading check at the end of keyPressed.
					if (TrialFlags.trial && !LicenseManager.isLicensed())
					{
						LicenseManager.showPurchase();
						return;
					}

					// A player already past level 15 resumes in the academy stage instead of a
					// level.
					if (GameCanvasBase.reachedLevel > 15 && GameCanvasBase.level >= 15)
						GameCanvasBase.gameStage = 2;
					// init
					if (GameCanvasBase.bonusImagesLoaded != 1)
					{
						// releaseImages leaves bonusImage, crashImage, endlessImage, signalImage
						// and missionIconImage alone, so this flag lets that set be loaded just
						// once.
						loadBonusImages();
						GameCanvasBase.bonusImagesLoaded = 1;
					}
					GameCanvasBase.ticks = 0;
					GameCanvasBase.textPage = 0;
					GameCanvasBase.bonusRound = 0;
					GameCanvasBase.stopSound();
					// gameStage records where the story stopped and picks the screen to resume: 0
					// the level briefing (12291), 1 the score screen (12305), 2 the academy text
					// (12306), 3 the path choice (12307). enterScoreScreen stores 1, the score
					// screen stores 2 when a level-up follows, and the academy stores 3.
					if (GameCanvasBase.gameStage == 0)
					{
						GameCanvasBase.state = 12291;
						GameCanvasBase.textDirty = true;
						GameCanvasBase.sectionIndex = 0;
						loadCityImages();
						GameCanvasBase.endlessLevel = 0;
						// The briefing resumes at the saved level; endlessLevel is cleared so the
						// run is treated as story mode.
						initLevel();
						playSound(7);
					}
					else if (GameCanvasBase.gameStage == 1)
					{
						GameCanvasBase.state = 12305;
						// clear keys
						GameCanvasBase.stopSound();
						GameCanvasBase.ticks = 0;
						loadCharacterImages();
						showScore();
					}
					else if (GameCanvasBase.gameStage == 2)
					{
						GameCanvasBase.state = 12306;
						GameCanvasBase.textDirty = true;
						GameCanvasBase.sectionIndex = 0;
						loadAcademyImages();
						GameCanvasBase.redrawFrames = 2;
						initAcademy();
						playSound(7);
					}
					else if (GameCanvasBase.gameStage == 3)
					{
						GameCanvasBase.state = 12307;
						loadAcademyImages();
						initRankChoice();
						GameCanvasBase.textPage = 0;
					}
				}
				else if (offset == 2)
				{ // help
					startTransition( 4099, 4113 );
					GameCanvasBase.state = 4113;
					GameCanvasBase.ticks = 0;
					GameCanvasBase.helpPage = 0;
				}
				else if (offset == 4)
				{ // settings
					startTransition(4099, 4112);
					GameCanvasBase.state = 4112;
					GameCanvasBase.ticks = 0;
				}
				else if (offset == 5)
				{ // extras
					startTransition( 4099, 4101 );
					GameCanvasBase.state = 4101;
					GameCanvasBase.ticks = 0;
				}
				else if (offset == 3)
				{
					// game portal
					GameMIDlet.instance.interrupted = true;
					// interrupted is set first, so the menu music restarts when the game is shown
					// again after the portal.
					LicenseManager.openPortal();
				}
				else if (offset == 6)
				{ // quit
					GameCanvasBase.quitConfirm = true;
					GameCanvasBase.ticks = 0;
				}
			}
			else if (GameCanvasBase.dialogState == 0 && (isDownKey(keycode) || isUpKey(keycode)))
			{
				// The highlight slides instead of jumping: cursorY starts at the old row and
				// updateState moves it toward cursorTargetY, while isConfirmKey ignores selections
				// until it arrives.
				GameCanvasBase.cursorMoving = true;
				GameCanvasBase.cursorY = GameCanvasBase.mainMenuIndex * GameCanvasBase.menuItemHeight;
				if (isDownKey(keycode))
				{
					GameCanvasBase.mainMenuIndex++;
					// When there is nothing to continue, the Continue row (index 1) is stepped
					// over, except in trial mode, where choosing it leads to the purchase screen.
					if (GameCanvasBase.mainMenuIndex == 1 && GameCanvasBase.canContinue() == false && TrialFlags.trial == false)
						GameCanvasBase.mainMenuIndex++;

					// Wraps around using menuItemCount, which startup lowers by one when the
					// portal item is missing.
					if (GameCanvasBase.mainMenuIndex > LevelData.menuItemCount - 1)
						GameCanvasBase.mainMenuIndex = 0;
				}
				else if (isUpKey(keycode))
				{
					GameCanvasBase.mainMenuIndex--;
					if (GameCanvasBase.mainMenuIndex == 1 && GameCanvasBase.canContinue() == false && TrialFlags.trial == false)
						GameCanvasBase.mainMenuIndex--;

					if (GameCanvasBase.mainMenuIndex < 0)
						GameCanvasBase.mainMenuIndex = LevelData.menuItemCount - 1;
				}
				GameCanvasBase.cursorTargetY = GameCanvasBase.mainMenuIndex * GameCanvasBase.menuItemHeight;
			}
			break;
		// Story menu with two rows: 0 starts the story, 1 starts endless mode.
		case 4100:
			// story menu
			if (GameCanvasBase.dialogState > 0)
			{
				if (GameCanvasBase.storyMenuIndex == 0)
				{
					// Confirming the overwrite prompt starts a new story: writeSave(3) resets
					// level, scores, stage and path counts both in memory and in the save, and the
					// intro text state 12289 follows. The prompt ignores keys in its first 2
					// ticks.
					if ((keycode == -804 || keycode == -6 || keycode == KEY_NUM5) && GameCanvasBase.ticks > 2)
					{
						// overwrite the running story with a new game
						if( GameCanvasBase.bonusImagesLoaded != 1 )
						{
							// sprites
							loadBonusImages();
							GameCanvasBase.bonusImagesLoaded = 1;
						}

						resetLevelState();
						GameCanvasBase.bonusMode = false;
						writeSave(3);
						GameCanvasBase.dialogState = 0;
						GameCanvasBase.state = 12289;
						GameCanvasBase.textPage = 0;
						GameCanvasBase.pageCount = 0;
						GameCanvasBase.textDirty = true;
						GameCanvasBase.reachedLevel = 1;
						GameCanvasBase.totalScore = 0;
						GameCanvasBase.pathOneCount = 0;
						GameCanvasBase.pathTwoCount = 0;
						GameCanvasBase.pathThreeCount = 0;
						GameCanvasBase.storyMenuIndex = 0;
						GameCanvasBase.ticks = 0;
						GameCanvasBase.redrawFrames = 2;
						loadCityImages();
						GameCanvasBase.initIntroText();
						GameCanvasBase.stopSound();
						playSound(7);
					}
					else if (keycode == -7)
					{
						GameCanvasBase.dialogState = 0;
						closeDialog();
					}
				}
				else if (GameCanvasBase.storyMenuIndex == 1)
				{
					// The locked-endless notice closes on any key.
					GameCanvasBase.dialogState = 0;
					closeDialog();
				}
			}
			else if (GameCanvasBase.dialogState == 0 && isConfirmKey(keycode))
			{
				// In trial mode storyScore is forced to 0, so the overwrite prompt never appears
				// there.
				if (TrialFlags.trial)
					GameCanvasBase.storyScore = 0;

				// Three outcomes: the story with existing progress opens the overwrite prompt,
				// endless while locked opens the locked notice (paint draws it for row 1), and
				// anything else starts the chosen mode directly.
				if (GameCanvasBase.storyMenuIndex == 0 && GameCanvasBase.storyScore > 0 && GameCanvasBase.dialogState == 0)
				{
					GameCanvasBase.storyMenuIndex = 0;
					GameCanvasBase.dialogState = 1;
				}
				else if (GameCanvasBase.storyMenuIndex == 1 && GameCanvasBase.endlessUnlocked == 0)
				{
					GameCanvasBase.storyMenuIndex = 1;
					GameCanvasBase.dialogState = 1;
				}
				else
				{
					if (GameCanvasBase.bonusImagesLoaded != 1)
					{
						loadBonusImages();
						GameCanvasBase.bonusImagesLoaded = 1;
					}
					// Row 0 goes to the story intro 12289 with fresh progress, row 1 to the
					// endless intro 12290; both reset the level state and start the text from page
					// 0.
					if (GameCanvasBase.storyMenuIndex == 0)
					{
						GameCanvasBase.textPage = 0;
						GameCanvasBase.pageCount = 0;
						GameCanvasBase.textDirty = true;
						GameCanvasBase.state = 12289;
						GameCanvasBase.reachedLevel = 1;
						GameCanvasBase.totalScore = 0;
						GameCanvasBase.pathOneCount = 0;
						GameCanvasBase.pathTwoCount = 0;
						GameCanvasBase.pathThreeCount = 0;
						resetLevelState();
					}
					else if (GameCanvasBase.storyMenuIndex == 1)
					{
						GameCanvasBase.state = 12290;
						GameCanvasBase.textPage = 0;
						GameCanvasBase.pageCount = 0;
						GameCanvasBase.textDirty = true;
						resetLevelState();
					}
					GameCanvasBase.storyMenuIndex = 0;
					GameCanvasBase.ticks = 0;
					GameCanvasBase.redrawFrames = 2;
					loadCityImages();
					GameCanvasBase.initIntroText();
					playSound(7);
				}
			}
			else if (keycode == -7)
			{
				startTransition(4100, 4099);
				GameCanvasBase.state = 4099;
				GameCanvasBase.stopSound();
				playSound(20);
				GameCanvasBase.storyMenuIndex = 0;
				GameCanvasBase.ticks = 0;
			}
			else if (isDownKey(keycode) || isUpKey(keycode))
			{
				GameCanvasBase.cursorMoving = true;
				GameCanvasBase.cursorY = GameCanvasBase.storyMenuIndex * GameCanvasBase.menuItemHeight;
				// With two rows, 1 - index flips between 0 and 1 for both up and down.
				GameCanvasBase.storyMenuIndex = 1 - GameCanvasBase.storyMenuIndex;
				GameCanvasBase.cursorTargetY = GameCanvasBase.storyMenuIndex * GameCanvasBase.menuItemHeight;
			}
			break;
		// Extras menu with four rows: tutorial, info pages (4104), records (4105) and extra pages
		// (4117).
		case 4101:
			// extras menu
			if (isConfirmKey(keycode))
			{
				if (GameCanvasBase.extrasMenuIndex == 0)
				{ // tutorial
					if (GameCanvasBase.bonusImagesLoaded != 1)
					{
						loadBonusImages();
						GameCanvasBase.bonusImagesLoaded = 1;
					}
					// tutorialFromMenu = 1 makes the end of the tutorial return to this menu
					// instead of going on to the level 1 briefing.
					GameCanvasBase.tutorialFromMenu = 1;
					GameCanvasBase.state = 12292;
					resetLevelState();
					GameCanvasBase.tutorialBlinkTimer = 0;
					GameCanvasBase.tutorialSavedY = 0;
					GameCanvasBase.tutorialWeaponTimer = 0;
					GameCanvasBase.tutorialAnimPause = 0;
					GameCanvasBase.chargeStart = 0;
					GameCanvasBase.tutorialStage = 1;
					GameCanvasBase.stopSound();
					loadCarImages();
					initLevel();
					GameCanvasBase.ticks = 0;
				}
				else if (GameCanvasBase.extrasMenuIndex == 1)
				{
					startTransition(4101, 4104);
					GameCanvasBase.state = 4104;
					GameCanvasBase.textDirty = true;
					GameCanvasBase.ticks = 0;
				}
				else if (GameCanvasBase.extrasMenuIndex == 2)
				{
					startTransition(4101, 4105);
					GameCanvasBase.state = 4105;
					GameCanvasBase.ticks = 0;
				}
				else if (GameCanvasBase.extrasMenuIndex == 3)
				{
					startTransition(4101, 4117);
					GameCanvasBase.state = 4117;
					GameCanvasBase.textDirty = true;
					GameCanvasBase.ticks = 0;
				}
			}
			else if (keycode == -7)
			{
				startTransition(4101, 4099);
				GameCanvasBase.state = 4099;
				GameCanvasBase.stopSound();
				playSound(20);
				GameCanvasBase.extrasMenuIndex = 0;
				GameCanvasBase.ticks = 0;
			}
			else if (isDownKey(keycode) || isUpKey(keycode))
			{
				GameCanvasBase.cursorMoving = true;
				GameCanvasBase.cursorY = GameCanvasBase.extrasMenuIndex * GameCanvasBase.menuItemHeight;
				if (isDownKey(keycode))
				{
					GameCanvasBase.extrasMenuIndex++;
					if (GameCanvasBase.extrasMenuIndex > 3)
						GameCanvasBase.extrasMenuIndex = 0;
				}
				else if (isUpKey(keycode))
				{
					GameCanvasBase.extrasMenuIndex--;
					if (GameCanvasBase.extrasMenuIndex < 0)
						GameCanvasBase.extrasMenuIndex = 3;
				}
				GameCanvasBase.cursorTargetY = GameCanvasBase.extrasMenuIndex * GameCanvasBase.menuItemHeight;
			}
			break;
		case 4104:
		case 4105:
			// Left and right page through the info text or the record tables, wrapping at both
			// ends.
			if (isLeftKey(keycode) || isRightKey(keycode))
			{
				if (GameCanvasBase.state == 4104)
				{
					if (isLeftKey(keycode))
					{
						GameCanvasBase.infoPage--;
						if (GameCanvasBase.infoPage < 0)
							GameCanvasBase.infoPage = GameCanvasBase.infoPageCount - 1;
					}
					else if (isRightKey(keycode))
					{
						GameCanvasBase.infoPage++;
						if (GameCanvasBase.infoPage >= GameCanvasBase.infoPageCount)
							GameCanvasBase.infoPage = 0;
					}
					GameCanvasBase.lineStart = GameCanvasBase.infoPage * GameCanvasBase.linesPerPage;
					GameCanvasBase.lineEnd = (GameCanvasBase.infoPage + 1) * GameCanvasBase.linesPerPage;
					showPages();
				}
				else if (GameCanvasBase.state == 4105)
				{
					if (keycode == -802)
					{ // left key
						// The record screen cycles through four tables, 0 to 3, wrapping in both
						// directions.
						if (GameCanvasBase.recordTable > 0)
							GameCanvasBase.recordTable--;
						else
							GameCanvasBase.recordTable = 3;
					}
					else if (keycode == -803)
					{ // right key
						if (GameCanvasBase.recordTable < 3)
							GameCanvasBase.recordTable++;
						else
							GameCanvasBase.recordTable = 0;
					}
					showRecords();
				}
				GameCanvasBase.ticks = 0;
			}
			else if (keycode == -7)
			{
				// A pauseMenuIndex of 1 marks records opened from the pause menu; the right soft
				// key then goes back to the pause state with the frozen frame redrawn, otherwise
				// it animates back to the extras menu. paint uses the same index to draw either
				// the menu or the table alone.
				if (GameCanvasBase.pauseMenuIndex == 1)
				{
					// opened from the pause menu
					GameCanvasBase.state = 12296;
					GameCanvasBase.recordTable = 0;
					GameCanvasBase.drawImage(GameCanvasBase.backBuffer, 0, 0);
				}
				else
				{
					startTransition(GameCanvasBase.state, 4101);
					GameCanvasBase.state = 4101;
					GameCanvasBase.infoPage = 0;
					GameCanvasBase.recordTable = 0;
					GameCanvasBase.ticks = 0;
				}
			}
			break;
		case 4112:
			// settings
			if (keycode == -7)
			{
				// Leaving settings saves them; gameStage is set to 0 first because writeSave(0)
				// also stores it.
				if (GameCanvasBase.musicOn == 1)
					GameCanvasBase.musicDelay = 20;
				GameCanvasBase.gameStage = 0;
				writeSave(0);
				startTransition(4112, 4099);
				GameCanvasBase.state = 4099;
				GameCanvasBase.stopSound();
				playSound(20);
				GameCanvasBase.settingsIndex = 0;
				initMenu();
				GameCanvasBase.ticks = 0;
			}
			else if (isDownKey(keycode) || isUpKey(keycode))
			{
				GameCanvasBase.cursorMoving = true;
				GameCanvasBase.cursorY = GameCanvasBase.settingsIndex * GameCanvasBase.menuItemHeight;
				if (isDownKey(keycode))
				{
					GameCanvasBase.settingsIndex++;
					if (GameCanvasBase.settingsIndex > GameCanvasBase.settingsCount - 1)
						GameCanvasBase.settingsIndex = 0;
				}
				else if (isUpKey(keycode))
				{
					GameCanvasBase.settingsIndex--;
					if (GameCanvasBase.settingsIndex < 0)
						GameCanvasBase.settingsIndex = GameCanvasBase.settingsCount - 1;
				}
				GameCanvasBase.cursorTargetY = GameCanvasBase.settingsIndex * GameCanvasBase.menuItemHeight;
			}
			else if (isLeftKey(keycode) || isRightKey(keycode) || isConfirmKey(keycode))
			{
				// Rows are matched against the LevelData setting indexes, so the row order is
				// defined there rather than here.
				if (GameCanvasBase.settingsIndex == LevelData.settingMusic)
				{ // music
					GameCanvasBase.musicOn = 1 - GameCanvasBase.musicOn;
					if (GameCanvasBase.musicOn == 0)
						GameCanvasBase.stopSound();
					else
						resumeMusic();
				}
				else if (GameCanvasBase.settingsIndex == LevelData.settingVolume)
				{ // volume
					// Volume cycles 1 to 5: left from 1 gives 5, right from 5 gives 1. setVolume
					// applies it and the music is restarted at the new level.
					if (isLeftKey(keycode))
					{
						GameCanvasBase.volume--;
						if (GameCanvasBase.volume < 1)
							GameCanvasBase.volume = 5;
					}
					else
					{
						GameCanvasBase.volume++;
						if (GameCanvasBase.volume > 5)
							GameCanvasBase.volume = 1;
					}
					GameCanvasBase.setVolume(GameCanvasBase.volume);
					resumeMusic();
				}
				else if (GameCanvasBase.settingsIndex == LevelData.settingVibration)
				{ // vibration
					// Turning vibration on gives one vibration as feedback.
					GameCanvasBase.vibration = 1 - GameCanvasBase.vibration;
					if (GameCanvasBase.vibration != 0)
						GameCanvasBase.vibrate();
				}
				else if (GameCanvasBase.settingsIndex == LevelData.settingSpeed)
				{ // game speed
					// Game speed cycles 1 to 5 the same way and sets the driving frame time in
					// run.
					if (isLeftKey(keycode))
					{
						GameCanvasBase.gameSpeed--;
						if (GameCanvasBase.gameSpeed < 1)
							GameCanvasBase.gameSpeed = 5;
					}
					else
					{
						GameCanvasBase.gameSpeed++;
						if (GameCanvasBase.gameSpeed > 5)
							GameCanvasBase.gameSpeed = 1;
					}
				}
			}
			break;
		// Help screen with two pages, toggled by left or right; the right soft key returns to the
		// main menu.
		case 4113:
			// help
			if (isLeftKey(keycode) || isRightKey(keycode))
			{
				// toggle between tutorial and help
				GameCanvasBase.helpPage = 1 - GameCanvasBase.helpPage;
				showHelp();
			}
			if (keycode == -7)
			{
				startTransition(4113, 4099);
				GameCanvasBase.state = 4099;
				GameCanvasBase.stopSound();
				playSound(20);
				GameCanvasBase.ticks = 0;
			}
			break;
		// Extra pages screen, paged like the info screen; leaving it rebuilds the menu for the
		// extras screen.
		case 4117:
			if (isLeftKey(keycode) || isRightKey(keycode))
			{
				if (isLeftKey(keycode))
				{
					GameCanvasBase.extraPage--;
					if (GameCanvasBase.extraPage < 0)
						GameCanvasBase.extraPage = GameCanvasBase.extraPageCount - 1;
				}
				else if (isRightKey(keycode))
				{
					GameCanvasBase.extraPage++;
					if (GameCanvasBase.extraPage >= GameCanvasBase.extraPageCount)
						GameCanvasBase.extraPage = 0;
				}
				GameCanvasBase.lineStart = GameCanvasBase.extraPage * GameCanvasBase.linesPerPage;
				GameCanvasBase.lineEnd = (GameCanvasBase.extraPage + 1) * GameCanvasBase.linesPerPage;
				showPages();
				GameCanvasBase.ticks = 0;
			}
			else if (keycode == -7)
			{
				GameCanvasBase.extraPage = 0;
				startTransition(4117, 4101);
				GameCanvasBase.state = 4101;
				GameCanvasBase.infoPage = 0;
				GameCanvasBase.recordTable = 0;
				initMenu();
				GameCanvasBase.ticks = 0;
			}
			break;
		// Portal screen: the left soft key opens portalUrl and then shuts the MIDlet down, the
		// right soft key goes back, and left and right page through the text.
		case 8193:
			// portal
			if (keycode == -6)
			{
				GameMIDlet.openUrl(portalUrl);
				GameMIDlet.shutdown();
			}
			else if (keycode == -7)
			{
				startTransition(8193, 4099);
				GameCanvasBase.state = 4099;
				GameCanvasBase.stopSound();
				playSound(20);
				GameCanvasBase.ticks = 0;
			}
			else if (keycode == -802 || keycode == -803)
			{
				if (keycode == -802)
				{
					GameCanvasBase.portalPage--;
					if (GameCanvasBase.portalPage < 0)
						GameCanvasBase.portalPage = GameCanvasBase.portalPageCount - 1;
				}
				else if (keycode == -803)
				{
					GameCanvasBase.portalPage++;
					if (GameCanvasBase.portalPage >= GameCanvasBase.portalPageCount)
						GameCanvasBase.portalPage = 0;
				}
				GameCanvasBase.lineStart = GameCanvasBase.portalPage * GameCanvasBase.linesPerPage;
				GameCanvasBase.lineEnd = (GameCanvasBase.portalPage + 1) * GameCanvasBase.linesPerPage;
				showPortalPages();
				GameCanvasBase.ticks = 0;
			}
			break;
		// Story intro text: presses in the first 6 ticks after a page change are ignored, and the
		// right soft key skips all remaining pages.
		case 12289:
			// story intro text
			if ((isConfirmKey(keycode) || keycode == -7) && GameCanvasBase.ticks > 6)
			{
				GameCanvasBase.ticks = 0;
				GameCanvasBase.textPage++;
				if (GameCanvasBase.textPage < GameCanvasBase.pageCount && keycode != -7)
				{
					GameCanvasBase.initIntroText();
				}
				else
				{
					GameCanvasBase.textPage = 0;
					// A player who has not finished the tutorial is sent through it first;
					// otherwise the level 1 briefing starts.
					if (GameCanvasBase.tutorialDone != 1)
					{
						GameCanvasBase.state = 12292;
						GameCanvasBase.stopSound();
						loadCarImages();
						initLevel();
					}
					else
					{
						GameCanvasBase.state = 12291;
						GameCanvasBase.textDirty = true;
						GameCanvasBase.sectionIndex = 0;
						GameCanvasBase.level = 1;
						initLevel();
						playSound(7);
					}
				}
			}
			break;
		// Endless intro; at its end endless mode starts on the level 15 data with endlessLevel 1
		// and a zero score.
		case 12290:
			// endless intro text
			if ((isConfirmKey(keycode) || keycode == -7) && GameCanvasBase.ticks > 6)
			{
				GameCanvasBase.ticks = 0;
				GameCanvasBase.textPage++;
				if (GameCanvasBase.textPage < GameCanvasBase.pageCount && keycode != -7)
				{
					GameCanvasBase.initIntroText();
				}
				else
				{
					GameCanvasBase.textPage = 0;
					GameCanvasBase.state = 12294;
					GameCanvasBase.stopSound();
					loadLevelUpImages();
					GameCanvasBase.level = 15;
					GameCanvasBase.endlessLevel = 1;
					GameCanvasBase.endlessScore = 0;
					initLevel();
				}
			}
			break;
		// Briefing text: the section count comes from levelSectionCounts for the level, or in
		// bonus mode from bonusSectionCounts by bonus stage and round.
		case 12291:
			// level briefing
			if ((isConfirmKey(keycode) || keycode == -7) && GameCanvasBase.ticks > 2)
			{
				GameCanvasBase.ticks = 0;
				GameCanvasBase.textPage++;
				if(GameCanvasBase.bonusMode)
					GameCanvasBase.sectionCount = LevelData.bonusSectionCounts[(GameCanvasBase.bonusStage -1)][GameCanvasBase.bonusRound];
				else
					GameCanvasBase.sectionCount = LevelData.levelSectionCounts[GameCanvasBase.level - 1];
				if( GameCanvasBase.textPage >= GameCanvasBase.pageCount )
				{
					GameCanvasBase.sectionIndex++;
					if( GameCanvasBase.sectionIndex < GameCanvasBase.sectionCount )
					{
						GameCanvasBase.textDirty = true;
					}
				}
				if( (GameCanvasBase.sectionIndex < GameCanvasBase.sectionCount) && (keycode != -7))
				{
					// next line
					if( GameCanvasBase.textDirty == false )
					{
						GameCanvasBase.lineStart = GameCanvasBase.textPage * 3;
						GameCanvasBase.lineEnd = (GameCanvasBase.textPage + 1) * 3;
					}
				}
				else
				{
					// After the last section, or on the right soft key, the level starts in
					// driving state 12293.
					GameCanvasBase.initDriving();
					GameCanvasBase.textPage = 0;
					GameCanvasBase.endlessLevel = 0;
					GameCanvasBase.state = 12293;
					GameCanvasBase.stopSound();
					loadCarImages();
					initLevel();
				}
			}
			break;
		case 12292:
			// tutorial
			GameCanvasBase.tutorialInputOpen = false;
			// tutorialInputOpen marks the steps where direction keys switch exits: stage 1 steps
			// 14 to 19, stage 2 steps 6 to 26, stage 3 steps 8 to 30. Outside these windows the
			// steps are text pages moved on by confirm.
			if (GameCanvasBase.tutorialStage == 1 && GameCanvasBase.tutorialStep >= 14 && GameCanvasBase.tutorialStep < 20)
				GameCanvasBase.tutorialInputOpen = true;
			if (GameCanvasBase.tutorialStage == 2 && GameCanvasBase.tutorialStep > 5 && GameCanvasBase.tutorialStep < 27 && GameCanvasBase.tutorialStep < 50)
				GameCanvasBase.tutorialInputOpen = true;
			if (GameCanvasBase.tutorialStage == 3 && GameCanvasBase.tutorialStep > 7 && GameCanvasBase.tutorialStep < 31)
				GameCanvasBase.tutorialInputOpen = true;

			// Stage 1 text pages are steps 0 to 4; the confirm after page 4 jumps to step 15,
			// inside the input window.
			if (GameCanvasBase.tutorialStage == 1 && GameCanvasBase.tutorialStep < 5 && !GameCanvasBase.tutorialInputOpen && isConfirmKey(keycode))
			{
				if (GameCanvasBase.tutorialStep == 4)
					GameCanvasBase.tutorialStep = 15;
				else
					GameCanvasBase.tutorialStep++;
				GameCanvasBase.ticks = 0;
			}
			else if (GameCanvasBase.tutorialStage == 1 && GameCanvasBase.tutorialStep == 20 && isConfirmKey(keycode))
			{
				// Step 20 is reached once exit 1 is back at signal 2 (checked in paintTutorial);
				// confirming it starts stage 2.
				GameCanvasBase.tutorialStage++;
				GameCanvasBase.tutorialStep = 0;
				GameCanvasBase.ticks = 0;
				initLevel();
			}
			else if (GameCanvasBase.tutorialStage == 2 && GameCanvasBase.tutorialStep <= 3 && isConfirmKey(keycode))
			{
				// Stage 2 pages are steps 0 to 3, after which step 6 opens input; steps 50 to 60
				// end the stage, and steps 100 and 101 are an extra pair of pages that lead back
				// to step 6.
				if (GameCanvasBase.tutorialStep == 3)
					GameCanvasBase.tutorialStep = 6;
				else
					GameCanvasBase.tutorialStep++;
				GameCanvasBase.ticks = 0;
			}
			else if (GameCanvasBase.tutorialStage == 2 && GameCanvasBase.tutorialStep >= 50 && GameCanvasBase.tutorialStep <= 60 && keycode != -7 && isConfirmKey(keycode))
			{
				GameCanvasBase.tutorialStage = 3;
				GameCanvasBase.tutorialStep = 0;
				initLevel();
				GameCanvasBase.ticks = 0;
			}
			else if (GameCanvasBase.tutorialStage == 2 && GameCanvasBase.tutorialStep == 100 && isConfirmKey(keycode))
			{
				GameCanvasBase.tutorialStep++;
				GameCanvasBase.ticks = 0;
			}
			else if (GameCanvasBase.tutorialStage == 2 && GameCanvasBase.tutorialStep == 101 && isConfirmKey(keycode))
			{
				GameCanvasBase.tutorialStep = 6;
				GameCanvasBase.ticks = 0;
			}
			else if (GameCanvasBase.tutorialStage == 3 && GameCanvasBase.tutorialStep <= 4 && isConfirmKey(keycode))
			{
				// Stage 3 pages are steps 0 to 4, leading to step 8; step 32, set when a meter
				// fills, moves on to stage 4.
				if (GameCanvasBase.tutorialStep == 4)
					GameCanvasBase.tutorialStep = 8;
				else
					GameCanvasBase.tutorialStep++;
				GameCanvasBase.ticks = 0;
			}
			else if (GameCanvasBase.tutorialStage == 3 && GameCanvasBase.tutorialStep > 31 && GameCanvasBase.tutorialStep < 100 && isConfirmKey(keycode))
			{
				if (GameCanvasBase.tutorialStage == 3 && GameCanvasBase.tutorialStep == 32)
				{
					GameCanvasBase.tutorialStage = 4;
					GameCanvasBase.tutorialStep = 0;
					initLevel();
					GameCanvasBase.ticks = 0;
				}
			}
			else if (GameCanvasBase.tutorialStage == 4 && GameCanvasBase.tutorialStep < 32 && isConfirmKey(keycode))
			{
				// Stage 4 steps: 1 jumps to 3, 4 resets the weapon demonstration timer before step
				// 5, 6 rebuilds the level before step 7, and 8 jumps to 31 and then to 32 through
				// the common increment.
				if (GameCanvasBase.tutorialStep == 4)
					GameCanvasBase.tutorialWeaponTimer = 0;
				else if (GameCanvasBase.tutorialStep == 6)
					initLevel();
				else if (GameCanvasBase.tutorialStep == 8)
					GameCanvasBase.tutorialStep = 31;
				if (GameCanvasBase.tutorialStep == 1)
					GameCanvasBase.tutorialStep = 3;
				else
					GameCanvasBase.tutorialStep++;
				GameCanvasBase.ticks = 0;
			}
			else if (GameCanvasBase.tutorialStage == 4 && GameCanvasBase.tutorialStep == 32 || keycode == -7)
			{
				// tutorial finished or skipped
				if (GameCanvasBase.tutorialStage == 4 && GameCanvasBase.tutorialStep == 32)
					GameCanvasBase.tutorialStage = 5;
				// As && binds tighter than ||, this branch is (stage 4 and step 32) or the right
				// soft key. The earlier branches all need a confirm key, which -7 never is, so the
				// right soft key lands here and skips the rest of the tutorial.
				GameCanvasBase.tutorialStep++;
				GameCanvasBase.tutorialStep = 0;
				GameCanvasBase.ticks = 0;
				if (GameCanvasBase.tutorialStage != 5 && keycode != -7)
				{
					initLevel();
				}
				else
				{
					// Puts back the real pathTwoCount stashed by the catapult demonstration.
					if (super.savedPathTwoCount != -1)
					{
						GameCanvasBase.pathTwoCount = super.savedPathTwoCount;
						super.savedPathTwoCount = -1;
					}
					GameCanvasBase.tutorialDone = 1;
					// Started from extras: restore savedLevel when set and return there. Started
					// from a new story: save with level 1 and open its briefing.
					if (GameCanvasBase.tutorialFromMenu == 1)
					{
						if (GameCanvasBase.savedLevel != 0)
						{
							GameCanvasBase.level = GameCanvasBase.savedLevel;
							GameCanvasBase.savedLevel = 0;
						}
						GameCanvasBase.tutorialFromMenu = 0;
						GameCanvasBase.state = 4101;
						GameCanvasBase.stopSound();
						loadMenuImages();
						initMenu();
						initOptionsMenu();
					}
					else
					{
						GameCanvasBase.level = 1;
						writeSave(0);
						GameCanvasBase.state = 12291;
						GameCanvasBase.textDirty = true;
						GameCanvasBase.sectionIndex = 0;
						loadCityImages();
						GameCanvasBase.level = 1;
						initLevel();
						playSound(7);
					}
					GameCanvasBase.ticks = 0;
					GameCanvasBase.tutorialStage = 1;
				}
			}
			else if (GameCanvasBase.tutorialInputOpen)
			{
				// choose an exit
				GameCanvasBase.exitChosen = false;
				// Direction keys pick exits: up exit 1, right exit 2, down exit 3, left exit 4,
				// using columns 0, 2, 4 and 6 of the stage's tutorialExits row. Each exit owns a
				// pair of columns; a 0 in the first means the exit is absent and the key is
				// ignored.
				if (isUpKey(keycode) && LevelData.tutorialExits[GameCanvasBase.tutorialStage - 1][0] != 0)
				{
					GameCanvasBase.selectedExit = 1;
					GameCanvasBase.exitChosen = true;
					GameCanvasBase.exitColumn = 0;
					if (GameCanvasBase.tutorialStage == 1)
					{
						// These progress checks read the signal before the toggle below changes
						// it.
						if (GameCanvasBase.tutorialStep == 9 && GameCanvasBase.cars[0][6] < 3 && GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] != 2)
						{
							GameCanvasBase.tutorialStep++;
							GameCanvasBase.ticks = 0;
						}
						if (GameCanvasBase.tutorialStep == 14)
						{
							GameCanvasBase.tutorialStep++;
							GameCanvasBase.ticks = 0;
						}
					}
				}
				else if (isLeftKey(keycode) && LevelData.tutorialExits[GameCanvasBase.tutorialStage - 1][6] != 0)
				{
					GameCanvasBase.selectedExit = 4;
					GameCanvasBase.exitChosen = true;
					GameCanvasBase.exitColumn = 6;
				}
				else if (isRightKey(keycode) && LevelData.tutorialExits[GameCanvasBase.tutorialStage - 1][2] != 0)
				{
					GameCanvasBase.selectedExit = 2;
					GameCanvasBase.exitChosen = true;
					GameCanvasBase.exitColumn = 2;
				}
				else if (isDownKey(keycode) && LevelData.tutorialExits[GameCanvasBase.tutorialStage - 1][4] != 0)
				{
					GameCanvasBase.selectedExit = 3;
					GameCanvasBase.exitChosen = true;
					GameCanvasBase.exitColumn = 4;
				}
				if (GameCanvasBase.exitChosen)
				{
					// A signal at 2 is switched to a value set by the exit's type: type 1 gives 3
					// when the paired column holds 2 or 3, else 1; type 2 gives 0; type 3 gives 3.
					// Any other signal goes back to 2, so repeated presses alternate between 2 and
					// the typed value.
					if (GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] == 2)
					{
						if (LevelData.tutorialExits[GameCanvasBase.tutorialStage - 1][GameCanvasBase.exitColumn] == 1)
						{
							if (LevelData.tutorialExits[GameCanvasBase.tutorialStage - 1][GameCanvasBase.exitColumn + 1] == 2
									|| LevelData.tutorialExits[GameCanvasBase.tutorialStage - 1][GameCanvasBase.exitColumn + 1] == 3)
							{
								GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] = 3;
							}
							else
							{
								GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] = 1;
							}
						}
						else if (LevelData.tutorialExits[GameCanvasBase.tutorialStage - 1][GameCanvasBase.exitColumn] == 2)
						{
							GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] = 0;
						}
						else if (LevelData.tutorialExits[GameCanvasBase.tutorialStage - 1][GameCanvasBase.exitColumn] == 3)
						{
							GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] = 3;
						}

						// cars waiting at this exit?
						if ((GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2] != -500 || GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1] != -500)
							&& (GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2] == -500 || GameCanvasBase.cars[GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2]][6] <= 2)
							&& (GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1] == -500 || GameCanvasBase.cars[GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1]][6] <= 2))
						{
							// Sound 10 plays when the exit's queue (four slots per exit, the first
							// two checked, -500 meaning empty) holds at least one car and each
							// occupied slot's car has cars[id][6] of 2 or less; exit 2 uses slots
							// 4 and 5.
							playSound(10);
						}
					}
					else
					{
						GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] = 2;

						// cars waiting at this exit?
						if ((GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2] != -500 || GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1] != -500)
							&& (GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2] == -500 || GameCanvasBase.cars[GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2]][6] <= 2)
							&& (GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1] == -500 || GameCanvasBase.cars[GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1]][6] <= 2))
						{
							// Switching back to 2 uses the same queue test but plays sound 11.
							playSound(11);
						}
					}
				}
			}
			break;
		// Driving: story levels (12293) and endless mode (12294) share this key handling.
		case 12293:
		case 12294:
			// driving
			if ((GameCanvasBase.state == 12293)
					&& (GameCanvasBase.driveStarted == 0) && (GameCanvasBase.ticks > 1))
			{
				// A story level waits on its intro until confirmed after the first 2 ticks; then
				// the bonus tallies and road are reset and exits 1 to 3 start at signal 2.
				if (isConfirmKey(keycode))
				{
					GameCanvasBase.driveStarted = 1;
					GameCanvasBase.scoreBonus = 0;
					GameCanvasBase.scoreCatapult = 0;
					GameCanvasBase.scoreRescue = 0;
					GameCanvasBase.roadProgress = 0;
					GameCanvasBase.roadSpeed = 0;
					GameCanvasBase.exitSignals[0] = 2;
					GameCanvasBase.exitSignals[1] = 2;
					GameCanvasBase.exitSignals[2] = 2;
				}
			}
			else
			{
				// choose an exit
				GameCanvasBase.exitChosen = false;
				// Exit switching works as in the tutorial but reads levelExits for the current
				// level; endless mode runs on the row for level 15.
				if (isUpKey(keycode)
						&& LevelData.levelExits[GameCanvasBase.level - 1][0] != 0)
				{
					GameCanvasBase.selectedExit = 1;
					GameCanvasBase.exitChosen = true;
					GameCanvasBase.exitColumn = 0;
				}
				else if (isLeftKey(keycode)
						&& LevelData.levelExits[GameCanvasBase.level - 1][6] != 0)
				{
					GameCanvasBase.selectedExit = 4;
					GameCanvasBase.exitChosen = true;
					GameCanvasBase.exitColumn = 6;
				}
				else if (isRightKey(keycode)
						&& LevelData.levelExits[GameCanvasBase.level - 1][2] != 0)
				{
					GameCanvasBase.selectedExit = 2;
					GameCanvasBase.exitChosen = true;
					GameCanvasBase.exitColumn = 2;
				}
				else if (isDownKey(keycode)
						&& LevelData.levelExits[GameCanvasBase.level - 1][4] != 0)
				{
					GameCanvasBase.selectedExit = 3;
					GameCanvasBase.exitChosen = true;
					GameCanvasBase.exitColumn = 4;
				}
				if (GameCanvasBase.exitChosen)
				{
					if (GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] == 2)
					{
						if (LevelData.levelExits[GameCanvasBase.level - 1][GameCanvasBase.exitColumn] == 1)
						{
							if (LevelData.levelExits[GameCanvasBase.level - 1][GameCanvasBase.exitColumn + 1] == 2
									|| LevelData.levelExits[GameCanvasBase.level - 1][GameCanvasBase.exitColumn + 1] == 3)
							{
								GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] = 3;
							}
							else
							{
								GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] = 1;
							}
						}
						else if (LevelData.levelExits[GameCanvasBase.level - 1][GameCanvasBase.exitColumn] == 2)
						{
							GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] = 0;
						}
						else if (LevelData.levelExits[GameCanvasBase.level - 1][GameCanvasBase.exitColumn] == 3)
						{
							GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] = 3;
						}

						// cars waiting at this exit?
						if ((GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2] != -500 || GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1] != -500)
							&& (GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2] == -500 || GameCanvasBase.cars[GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2]][6] <= 2)
							&& (GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1] == -500 || GameCanvasBase.cars[GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1]][6] <= 2))
						{
							// Same queue test and sound as in the tutorial.
							playSound(10);
						}

					}
					else
					{
						GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] = 2;

						// cars waiting at this exit?
						if ((GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2] != -500 || GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1] != -500)
							&& (GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2] == -500 || GameCanvasBase.cars[GameCanvasBase.exitQueues[(GameCanvasBase.selectedExit - 1) << 2]][6] <= 2)
							&& (GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1] == -500 || GameCanvasBase.cars[GameCanvasBase.exitQueues[((GameCanvasBase.selectedExit - 1) << 2) + 1]][6] <= 2))
						{
							playSound(11);

						}

					}
				}

				/* Order a special weapon */
				if ((keycode == KEY_NUM5 || keycode == -804) && GameCanvasBase.selectedCar != -1
						&& (GameCanvasBase.state == 12294 || GameCanvasBase.level >= 3)
						&& GameCanvasBase.weaponState == 1)
				{
					// A weapon can be ordered with 5 or fire when a car is selected and
					// weaponState is 1, in endless mode or from level 3 on. Resetting ticks makes
					// startWeaponIfReady wait 5 ticks before the mini game opens.
					GameCanvasBase.catapultTimer = 0;
					GameCanvasBase.weaponActive = 0;
					for (int i = 0; i < GameCanvasBase.carCount; i++)
					{
						GameCanvasBase.cars[i][8] = 0;
					}
					GameCanvasBase.ticks = 0;
					// weapon type depends on mode and level
					if (GameCanvasBase.state == 12294)
					{
						// In endless mode every fourth level (endlessLevel 3, 7, 11, ...) adds the
						// laser (4) to the choice of catapult (2) and arrows (3).
						if (GameCanvasBase.endlessLevel % 4 == 3)
							GameCanvasBase.weaponState = random(2, 4);
						else GameCanvasBase.weaponState = random(2, 3);
					}
					else
					{
						// Story levels: 3 laser, 4 catapult, 5 arrows, 8 catapult, 9 to 11 any of
						// the three, 7 and 12 to 15 catapult or arrows. On level 6 a weapon is
						// picked only in bonus mode, where a hit first bonus target forces arrows
						// and a hit second target forces the catapult; outside bonus mode
						// weaponState stays 1 and nothing starts.
						if (GameCanvasBase.level == 3)
							GameCanvasBase.weaponState = 4;
						else if (GameCanvasBase.level == 4)
							GameCanvasBase.weaponState = 2;
						else if (GameCanvasBase.level == 5)
							GameCanvasBase.weaponState = 3;
						else if (GameCanvasBase.level == 6)
						{
							if (GameCanvasBase.bonusMode)
							{
								GameCanvasBase.weaponState = random(2, 3);
								if (GameCanvasBase.bonusHits[0])
									GameCanvasBase.weaponState = 3;

								if (GameCanvasBase.bonusHits[1])
									GameCanvasBase.weaponState = 2;
							}
						}
						else if (GameCanvasBase.level == 8)
							GameCanvasBase.weaponState = 2;
						else if (GameCanvasBase.level == 9 || GameCanvasBase.level == 10 || GameCanvasBase.level == 11)
						{
							GameCanvasBase.weaponState = random(2, 4);
						}
						else if (GameCanvasBase.level == 7 || GameCanvasBase.level == 12 || GameCanvasBase.level == 13 || GameCanvasBase.level == 14 || GameCanvasBase.level == 15)
						{
							GameCanvasBase.weaponState = random(2, 3);

							// level / 3 == 5 holds only for level 15 within levels 1 to 15; in its
							// second bonus round the hit targets pick the weapons the other way
							// round from level 6.
							if ((GameCanvasBase.bonusMode) && GameCanvasBase.bonusRound == 1 && GameCanvasBase.level / 3 == 5)
							{
								if (GameCanvasBase.bonusHits[0])
									GameCanvasBase.weaponState = 2;

								if (GameCanvasBase.bonusHits[1])
									GameCanvasBase.weaponState = 3;
							}
						}
					}
					// Parameters for the chosen weapon: catapult power 11-20, arrow time 20-88 and
					// laser time 45-88, the arrow time being counted in ticks as the hit-rate
					// formula shows.
					if (GameCanvasBase.weaponState == 2)
						GameCanvasBase.catapultPower = random(11, 20);
					if (GameCanvasBase.weaponState == 3)
						GameCanvasBase.arrowTime = random(20, 88);
					if (GameCanvasBase.weaponState == 4)
						GameCanvasBase.laserTime = random(45, 88);
					playSound(12);
				}
				else if (keycode == -7 && GameCanvasBase.ticks > 2)
				{
					// After 2 ticks in the state, the right soft key opens the pause menu over the
					// frozen frame.
					enterPause();
					GameCanvasBase.drawImage(GameCanvasBase.backBuffer, 0, 0);
					GameCanvasBase.stopSound();
				}
			}

			if (cheatActive)
			{
				// '7' adds 100 energy (200 energy and 100 score in endless mode) and wins a bonus
				// level outright.
				if (keycode == '7')
				{ // add energy
					GameCanvasBase.energy += 100;
					if (GameCanvasBase.bonusMode)
					{
						GameCanvasBase.bonusWon = true;
					}

					if (GameCanvasBase.state == 12294)
					{
						GameCanvasBase.energy += 100;
						GameCanvasBase.endlessScore += 100;
					}
				}

				// '0' runs the same ending setup as finishing level 15 in the academy, including
				// entering storyScore into the story table.
				if (keycode == '0')
				{ // jump to the ending
					GameCanvasBase.textPage = 0;
					GameCanvasBase.state = 12310;
					GameCanvasBase.creditsLine = 1;
					GameCanvasBase.creditsState[0] = 0;
					GameCanvasBase.creditsState[1] = 0;
					GameCanvasBase.creditsState[2] = 0;
					insertScore(12293, GameCanvasBase.storyScore);
					GameCanvasBase.creditsChanged = false;
					GameCanvasBase.initEnding();
					loadEndingImages();
					GameCanvasBase.creditsScroll = 0;
				}
			}
			break;
		case 12295:
			// special weapon mini game
			if (GameCanvasBase.weaponPhase > 5)
			{
				GameCanvasBase.ticks = 0;
				if (GameCanvasBase.endlessLevel > 0)
				{
					// endless map
					GameCanvasBase.state = 12294;
					GameCanvasBase.energy += GameCanvasBase.weaponReward;
				}
				else
				{
					GameCanvasBase.state = 12293;
					GameCanvasBase.scoreCatapult += GameCanvasBase.weaponReward;
					if (GameCanvasBase.weaponReward == 10)
					{
						GameCanvasBase.damage -= 10;
					}
				}
				GameCanvasBase.weaponReward = 0;
				GameCanvasBase.weaponState = 0;
				GameCanvasBase.weaponPhase = 0;
				GameCanvasBase.weaponCooldown = 0;
			}
			else if (GameCanvasBase.weaponState == 2)
			{
				if (GameCanvasBase.weaponPhase == 0 && isConfirmKey(keycode))
				{ // skip intro
					// While the intro runs (phase 0), paint holds ticks at 28 and switches to
					// phase 1 only once ticks exceeds 50, so setting 51 ends the intro on the next
					// frame.
					GameCanvasBase.ticks = 51;
				}
				else if (isConfirmKey(keycode) && GameCanvasBase.chargeStart == 0)
				{ // start charge
					// chargeStart 0 means not charging; the first confirm stores the tick at which
					// the charge began.
					GameCanvasBase.chargeStart = GameCanvasBase.ticks;
				}
			}
			else if (GameCanvasBase.weaponState == 3)
			{
				if (GameCanvasBase.weaponPhase == 0 && isConfirmKey(keycode))
				{ // skip intro
					GameCanvasBase.ticks = 51;
				}
				// choose sequence of arrows
				else if (GameCanvasBase.arrowInputs[0] == -1 && GameCanvasBase.ticks >= 40)
				{
					// first step
					if (isUpKey(keycode))
						GameCanvasBase.arrowInputs[0] = 0;
					else if (isRightKey(keycode))
						GameCanvasBase.arrowInputs[0] = 1;
					else if (isDownKey(keycode))
						GameCanvasBase.arrowInputs[0] = 3;
					else if (isLeftKey(keycode))
						GameCanvasBase.arrowInputs[0] = 2;

					// Arrows are taken one slot at a time from tick 40 on; directions map to up 0,
					// right 1, left 2, down 3, the same numbering as the random targets, and each
					// match adds one hit. A key with no direction leaves the slot at -1.
					if (GameCanvasBase.arrowInputs[0] == GameCanvasBase.arrowTargets[0])
						GameCanvasBase.arrowHits++;
				}
				else if (GameCanvasBase.arrowInputs[1] == -1 && GameCanvasBase.ticks >= 41)
				{
					// second
					if (isUpKey(keycode))
						GameCanvasBase.arrowInputs[1] = 0;
					else if (isRightKey(keycode))
						GameCanvasBase.arrowInputs[1] = 1;
					else if (isDownKey(keycode))
						GameCanvasBase.arrowInputs[1] = 3;
					else if (isLeftKey(keycode))
						GameCanvasBase.arrowInputs[1] = 2;

					if (GameCanvasBase.arrowInputs[1] == GameCanvasBase.arrowTargets[1])
						GameCanvasBase.arrowHits++;
				}
				else if (GameCanvasBase.arrowInputs[2] == -1 && GameCanvasBase.ticks >= 42)
				{
					// third
					if (isUpKey(keycode))
						GameCanvasBase.arrowInputs[2] = 0;
					else if (isRightKey(keycode))
						GameCanvasBase.arrowInputs[2] = 1;
					else if (isDownKey(keycode))
						GameCanvasBase.arrowInputs[2] = 3;
					else if (isLeftKey(keycode))
						GameCanvasBase.arrowInputs[2] = 2;

					if (GameCanvasBase.arrowInputs[2] == GameCanvasBase.arrowTargets[2])
						GameCanvasBase.arrowHits++;
				}
				else if (GameCanvasBase.arrowInputs[3] == -1 && GameCanvasBase.ticks >= 43)
				{
					// fourth
					boolean completed = false;
					// The fourth arrow ends input only when it is a direction; any other key
					// leaves completed false.
					if (isUpKey(keycode))
					{
						GameCanvasBase.arrowInputs[3] = 0;
						completed = true;
					}
					else if (isRightKey(keycode))
					{
						GameCanvasBase.arrowInputs[3] = 1;
						completed = true;
					}
					else if (isDownKey(keycode))
					{
						GameCanvasBase.arrowInputs[3] = 3;
						completed = true;
					}
					else if (isLeftKey(keycode))
					{
						GameCanvasBase.arrowInputs[3] = 2;
						completed = true;
					}

					if (completed == true)
					{
						// complete!
						if (GameCanvasBase.arrowInputs[3] == GameCanvasBase.arrowTargets[3])
							GameCanvasBase.arrowHits++;

						// calculate hit chance from the remaining time
						int hitRate = ((GameCanvasBase.arrowTime - (GameCanvasBase.ticks - 40)) * 100)
									/ GameCanvasBase.arrowTime;
						// hitRate is the share of arrowTime left, counted from tick 40: with
						// arrowTime 60 and completion at tick 70, (60-30)*100/60 = 50, giving
						// hitModifier -3; 66 or more gives 0 and below 33 gives -6.
						if (hitRate >= 66)
						{
							GameCanvasBase.hitModifier = 0;
						}
						else if (hitRate >= 33)
						{
							GameCanvasBase.hitModifier = -3;
						}
						else
						{
							GameCanvasBase.hitModifier = -6;
						}

						// Adding 100 keeps the 0-4 hit count in the low digits while values of 100
						// and above show that all four arrows were entered.
						GameCanvasBase.arrowHits += 100;
						GameCanvasBase.ticks = 0;
					}
				}
			}
			else if (GameCanvasBase.weaponState == 4)
			{
				if (GameCanvasBase.weaponPhase == 0 && isConfirmKey(keycode))
				{ // skip intro
					GameCanvasBase.ticks = 51;
				}
				else if (GameCanvasBase.laserCounts[0] + GameCanvasBase.laserCounts[1] + GameCanvasBase.laserCounts[2] + GameCanvasBase.laserCounts[3] + GameCanvasBase.laserCounts[4] + GameCanvasBase.laserCounts[5] != 0)
				{
					// Keys '1' to '6' fire into lanes 1 to 6, and up, left, confirm and right
					// double as '2', '4', '5' and '6'. A shot always counts in laserShots, but a
					// lane's count drops only while above 0. Input stops once all six counts are
					// 0.
					if (keycode == '1')
					{
						if (GameCanvasBase.laserCounts[0] > 0)
							GameCanvasBase.laserCounts[0]--;
						GameCanvasBase.laserShots++;
						GameCanvasBase.laserLane = 1;
						GameCanvasBase.laserFlash = 3;
					}
					else if (keycode == '2' || isUpKey(keycode))
					{
						if (GameCanvasBase.laserCounts[1] > 0)
							GameCanvasBase.laserCounts[1]--;
						GameCanvasBase.laserShots++;
						GameCanvasBase.laserLane = 2;
						GameCanvasBase.laserFlash = 3;
					}
					else if (keycode == '3')
					{
						if (GameCanvasBase.laserCounts[2] > 0)
							GameCanvasBase.laserCounts[2]--;
						GameCanvasBase.laserShots++;
						GameCanvasBase.laserLane = 3;
						GameCanvasBase.laserFlash = 3;
					}
					else if (keycode == '4' || isLeftKey(keycode))
					{
						if (GameCanvasBase.laserCounts[3] > 0)
							GameCanvasBase.laserCounts[3]--;
						GameCanvasBase.laserShots++;
						GameCanvasBase.laserLane = 4;
						GameCanvasBase.laserFlash = 3;
					}
					else if (keycode == '5' || isConfirmKey(keycode))
					{
						if (GameCanvasBase.laserCounts[4] > 0)
							GameCanvasBase.laserCounts[4]--;
						GameCanvasBase.laserShots++;
						GameCanvasBase.laserLane = 5;
						GameCanvasBase.laserFlash = 3;
					}
					else if (keycode == '6' || isRightKey(keycode))
					{
						if (GameCanvasBase.laserCounts[5] > 0)
							GameCanvasBase.laserCounts[5]--;
						GameCanvasBase.laserShots++;
						GameCanvasBase.laserLane = 6;
						GameCanvasBase.laserFlash = 3;
					}
				}
			}
			break;
		case 12296:
			// pause menu
			if (GameCanvasBase.quitDialog)
			{
				// Confirming quit: story progress is saved with gameStage 0 and storyScore lowered
				// by one; an endless run reloads the stored progress, dropping its in-memory level
				// and score changes while keeping the current music choice, then enters the
				// endless level reached into the endless table.
				if (keycode == -804 || keycode == -6 || keycode == KEY_NUM5)
				{
					GameCanvasBase.quitDialog = false;
					if (GameCanvasBase.endlessLevel == 0)
					{
						GameCanvasBase.storyScore--;
						GameCanvasBase.gameStage = 0;
						writeSave(0);
					}
					else
					{
						// loadSave overwrites the music setting; keep the current one
						int savedMusicOn = GameCanvasBase.musicOn;
						loadSave();
						if( GameCanvasBase.musicOn != savedMusicOn )
						{
							GameCanvasBase.musicOn = savedMusicOn;
							writeSave(0);
						}

						// save score
						insertScore(12294, GameCanvasBase.endlessLevel);
						GameCanvasBase.endlessLevel = 0;
					}
					GameCanvasBase.pauseMenuIndex = 0;
					GameCanvasBase.state = 4099;
					GameCanvasBase.stopSound();
					playSound(20);
					super.inPauseMenu = false;

					if (GameCanvasBase.musicOn == 1)
						GameCanvasBase.musicDelay = 20;
					loadMenuImages();
					initMenu();
					// The cursor lands on Continue when there is progress to continue.
					GameCanvasBase.mainMenuIndex = GameCanvasBase.canContinue() ? 1 : 0;
					GameCanvasBase.ticks = 0;
					GameCanvasBase.textPage = 0;
				}
				else if (keycode == -7)
				{
					GameCanvasBase.quitDialog = false;
				}
			}
			else if (GameCanvasBase.hintActive)
			{
				// Hint pages advance like the briefing; after the last page play returns directly
				// to 12293, the hint type is marked seen, and writeSave(4) stores only the hint
				// flags, volume and score tables.
				if (isConfirmKey(keycode))
				{
					// next line
					GameCanvasBase.ticks = 0;
					GameCanvasBase.textPage++;
					// back to the game
					if (GameCanvasBase.textPage >= GameCanvasBase.pageCount)
					{
						GameCanvasBase.state = 12293;
						if (GameCanvasBase.hintType == 1)
							GameCanvasBase.weaponHintSeen = 1;
						else if (GameCanvasBase.hintType == 2)
							GameCanvasBase.specialHintSeen = 1;
						else if (GameCanvasBase.hintType == 3)
							GameCanvasBase.bonusHintSeen = 1;

						GameCanvasBase.hintActive = false;
						writeSave(4);
					}
					else if( GameCanvasBase.textDirty == false )
					{
						// next line
						GameCanvasBase.lineStart = (GameCanvasBase.textPage * 3);
						GameCanvasBase.lineEnd = ((GameCanvasBase.textPage + 1) * 3);
					}
				}
			}
			else if (isDownKey(keycode) || isUpKey(keycode))
			{
				GameCanvasBase.cursorMoving = true;
				GameCanvasBase.cursorY = GameCanvasBase.pauseMenuIndex * GameCanvasBase.pauseItemHeight;
				if (isDownKey(keycode))
				{
					GameCanvasBase.pauseMenuIndex++;
					if (GameCanvasBase.pauseMenuIndex > LevelData.pauseItemCount - 1)
						GameCanvasBase.pauseMenuIndex = 0;
				}
				else if (isUpKey(keycode))
				{
					GameCanvasBase.pauseMenuIndex--;
					if (GameCanvasBase.pauseMenuIndex < 0)
						GameCanvasBase.pauseMenuIndex = LevelData.pauseItemCount - 1;
				}
				GameCanvasBase.cursorTargetY = GameCanvasBase.pauseMenuIndex * GameCanvasBase.pauseItemHeight;
			}
			else if (isConfirmKey(keycode))
			{
				// Resume restores the state and ticks saved by enterPause; a weapon mini game in
				// its first 30 ticks has its scene rebuilt, and the sounds for weaponState 1 and 5
				// are restarted.
				if (GameCanvasBase.pauseMenuIndex == LevelData.pauseResume)
				{
					super.inPauseMenu = false;
					// resume
					GameCanvasBase.ticks = GameCanvasBase.pausedTicks;
					GameCanvasBase.state = GameCanvasBase.pausedState;
					GameCanvasBase.redrawFrames = 2;
					if (GameCanvasBase.state == 12295 && GameCanvasBase.ticks < 30)
					{
						initWeaponScene();
					}
					if (GameCanvasBase.weaponState == 1)
						playSound(3);
					else if (GameCanvasBase.weaponState == 5)
					{
						playSound(26);
					}
				}
				else if (GameCanvasBase.pauseMenuIndex == LevelData.pauseRecords)
				{
					// The records screen keeps pauseMenuIndex, which tells it to come back here.
					GameCanvasBase.state = 4105;
				}
				else if (GameCanvasBase.pauseMenuIndex == LevelData.pauseMusic)
				{
					if (GameCanvasBase.musicOn == 0)
					{
						GameCanvasBase.musicOn = 1;
						resumeMusic();
					}
					else
					{
						GameCanvasBase.musicOn = 0;
						GameCanvasBase.stopSound();
					}
				}
				else if (GameCanvasBase.pauseMenuIndex == LevelData.pauseSpeed)
				{
					// Speed cycles 1 to 5, wrapping back to 1.
					GameCanvasBase.gameSpeed++;
					if (GameCanvasBase.gameSpeed > 5)
						GameCanvasBase.gameSpeed = 1;
				}
				else if (GameCanvasBase.pauseMenuIndex == LevelData.pauseQuit)
				{
					// quit-confirmation dialog
					GameCanvasBase.quitDialog = true;
				}
			}
			break;
		case 12297:
			// level end
			if (GameCanvasBase.energy > 0 && GameCanvasBase.damage < GameCanvasBase.meterMax)
			{
				if (GameCanvasBase.ticks > 10)
				{
					GameCanvasBase.state = 12304;
					GameCanvasBase.randomMin = 0;
					if (GameCanvasBase.deliveredCount > 20)
						GameCanvasBase.randomMin = GameCanvasBase.deliveredCount - 20;
					GameCanvasBase.resultDelivered = random(GameCanvasBase.randomMin, GameCanvasBase.deliveredCount);
					GameCanvasBase.randomMin = 0;
					if (GameCanvasBase.scoreCatapult > 20)
						GameCanvasBase.randomMin = GameCanvasBase.scoreCatapult - 20;
					GameCanvasBase.statValues[1] = random(GameCanvasBase.randomMin, GameCanvasBase.scoreCatapult);
					GameCanvasBase.randomMin = 0;
					if (GameCanvasBase.scoreRescue > 20)
						GameCanvasBase.randomMin = GameCanvasBase.scoreRescue - 20;
					GameCanvasBase.statValues[2] = random(GameCanvasBase.randomMin, GameCanvasBase.scoreRescue);
					GameCanvasBase.ticks = 0;
					GameCanvasBase.textPage = 0;
				}
				else if (GameCanvasBase.ticks > 3)
				{
					GameCanvasBase.ticks = 10;
				}
			}
			else if (GameCanvasBase.dialogState > 0)
			{
				// A result dialog closes on a confirm-type key.
				if (keycode == -804 || keycode == -6 || keycode == KEY_NUM5)
				{
					GameCanvasBase.dialogState = 0;
				}
			}
			else if (isConfirmKey(keycode))
			{
				// retry
				GameCanvasBase.ticks = 0;
				GameCanvasBase.textPage = 0;
				// Retry: a bonus level restarts its briefing from round 0 with the targets
				// cleared, and a normal level restarts driving; endless mode reloads the saved
				// progress, records the level reached and starts a new run from endless level 1.
				if (GameCanvasBase.endlessLevel == 0)
				{
					if (GameCanvasBase.bonusMode)
					{
						GameCanvasBase.state = 12291;
						GameCanvasBase.bonusTargets[0] = 0;
						GameCanvasBase.bonusTargets[1] = 0;
						GameCanvasBase.bonusHits[0] = false;
						GameCanvasBase.bonusHits[1] = false;
						GameCanvasBase.textDirty = true;
						GameCanvasBase.sectionIndex = 0;
						GameCanvasBase.bonusRound = 0;
						loadCityImages();
						initLevel();
						GameCanvasBase.gameStage = 0;
						writeSave(0);
						playSound(7);
						GameCanvasBase.redrawFrames = 2;
						showBriefing();
					}
					else
					{
						GameCanvasBase.state = 12293;
						loadCarImages();
						initLevel();
						GameCanvasBase.gameStage = 0;
						writeSave(0);
					}
				}
				else
				{
					GameCanvasBase.state = 12294;
					GameCanvasBase.stopSound();
					loadLevelUpImages();
					loadSave();
					insertScore(12294, GameCanvasBase.endlessLevel);
					GameCanvasBase.level = 15;
					GameCanvasBase.endlessLevel = 1;
					GameCanvasBase.endlessScore = 0;
					initLevel();
				}
			}
			else if (keycode == -7 && GameCanvasBase.ticks > 1)
			{
				// back to the main menu
				if (GameCanvasBase.endlessLevel == 0)
				{
					// Back to the main menu: story progress is saved with gameStage 0, while
					// endless mode restores the save and records the run exactly as quitting from
					// the pause menu does.
					GameCanvasBase.gameStage = 0;
					writeSave(0);
				}
				else
				{
					// loadSave overwrites the music setting; keep the current one
					int savedMusicOn = GameCanvasBase.musicOn;
					loadSave();
					if( GameCanvasBase.musicOn != savedMusicOn )
					{
						GameCanvasBase.musicOn = savedMusicOn;
						writeSave(0);
					}

					// save score
					insertScore(12294, GameCanvasBase.endlessLevel);
					GameCanvasBase.endlessLevel = 0;
				}
				GameCanvasBase.state = 4099;
				GameCanvasBase.stopSound();
				playSound(20);
				loadMenuImages();
				if (GameCanvasBase.musicOn == 1)
					GameCanvasBase.musicDelay = 20;
				initMenu();
				GameCanvasBase.mainMenuIndex = GameCanvasBase.canContinue() ? 1 : 0;
				resetTitle();
				GameCanvasBase.ticks = 0;
				GameCanvasBase.textPage = 0;
			}
			break;
		case 12304:
			// statistics
			if (isConfirmKey(keycode))
			{
				// The first confirm on page 0 from tick 4 on turns to page 1; paint then opens the
				// score screen once ticks exceeds 7.
				if (GameCanvasBase.ticks > 4 && (GameCanvasBase.ticks - 4) * 5 < 0
						&& GameCanvasBase.textPage == 0)
				{
					GameCanvasBase.ticks = 5;
				}
				else if ((GameCanvasBase.ticks - 4) * 5 >= 0
						&& GameCanvasBase.textPage == 0)
				{
					GameCanvasBase.textPage = 1;
					GameCanvasBase.ticks = 0;
				}
			}
			break;

		case 12305:
			// score
			if (isConfirmKey(keycode))
			{
				// Confirming while the displayed score still counts up shows the final total at
				// once. The next confirm moves on and saves: to the academy when a level-up is
				// pending (gameStage 2), to the next bonus briefing in bonus mode, otherwise to
				// driving the current level.
				if (GameCanvasBase.totalScore != GameCanvasBase.displayedScore && GameCanvasBase.displayedScore != GameCanvasBase.maxScore
						|| GameCanvasBase.ticks <= 1)
				{
					// first press shows the final value
					GameCanvasBase.displayedScore = GameCanvasBase.totalScore;
					GameCanvasBase.ticks = 0;
				}
				else
				{
					GameCanvasBase.ticks = 0;
					GameCanvasBase.displayedScore = 0;
					if (GameCanvasBase.levelUpPending)
					{
						GameCanvasBase.state = 12306;
						GameCanvasBase.textDirty = true;
						GameCanvasBase.sectionIndex = 0;
						loadAcademyImages();
						GameCanvasBase.redrawFrames = 2;
						initAcademy();
						GameCanvasBase.gameStage = 2;
						playSound(7);
					}
					else if (GameCanvasBase.bonusMode)
					{
						GameCanvasBase.state = 12291;
						GameCanvasBase.textDirty = true;
						GameCanvasBase.sectionIndex = 0;
						loadCityImages();
						initLevel();
						GameCanvasBase.gameStage = 0;
						playSound(7);
					}
					else
					{
						GameCanvasBase.state = 12293;
						GameCanvasBase.stopSound();
						loadCarImages();
						initLevel();
						GameCanvasBase.gameStage = 0;
					}
					writeSave(0);
				}
			}
			break;
		case 12306:
			// academy text
			if (GameCanvasBase.textPage == 100)
			{
				// textPage 100 marks the end of the academy text; confirm then opens the path
				// choice and saves gameStage 3.
				if (isConfirmKey(keycode))
				{
					GameCanvasBase.textPage = 0;
					GameCanvasBase.state = 12307;
					GameCanvasBase.stopSound();
					GameCanvasBase.gameStage = 3;
					writeSave(0);
					initRankChoice();
					GameCanvasBase.textDirty = true;
				}
			}
			else if (keycode == -7 || isConfirmKey(keycode))
			{
				GameCanvasBase.ticks = 0;
				GameCanvasBase.textPage++;
				// Sections per level come from academySectionCounts; paging works as in the
				// briefing, with showAcademy redrawing each 3-line page.
				GameCanvasBase.sectionCount = LevelData.academySectionCounts[GameCanvasBase.level - 1];
				if (GameCanvasBase.textPage >= GameCanvasBase.pageCount)
				{
					GameCanvasBase.sectionIndex++;
					if (GameCanvasBase.sectionIndex < GameCanvasBase.sectionCount)
					{
						GameCanvasBase.textDirty = true;
					}
				}
				if (GameCanvasBase.textPage <= 100 && (GameCanvasBase.sectionIndex >= GameCanvasBase.sectionCount || keycode == -7))
				{
					if( GameCanvasBase.level != 15 )
					{
						GameCanvasBase.textPage = 100;
					}
					else
					{
						GameCanvasBase.textPage = 0;
						GameCanvasBase.state = 12310;
						GameCanvasBase.stopSound();
						GameCanvasBase.creditsLine = 1;
						GameCanvasBase.creditsState[0] = 0;
						GameCanvasBase.creditsState[1] = 0;
						GameCanvasBase.creditsState[2] = 0;
						insertScore(12293, GameCanvasBase.storyScore);
						GameCanvasBase.creditsChanged = false;
						GameCanvasBase.initEnding();
						loadEndingImages();
						GameCanvasBase.creditsScroll = 0;
					}
				}
				else if (GameCanvasBase.textDirty == false)
				{
					// next line
					GameCanvasBase.lineStart = GameCanvasBase.textPage * 3;
					GameCanvasBase.lineEnd = (GameCanvasBase.textPage + 1) * 3;
					GameCanvasBase.redrawFrames = 2;
					showAcademy();
				}
			}
			break;
		case 12307:
			// path choice
			if (GameCanvasBase.textPage == 0)
			{
				// Path choice pages: 0 waits for any key, 2 picks one of three paths with left and
				// right (wrapping), 3 asks for confirmation, and 4 goes on to the next level.
				GameCanvasBase.textPage = 2;
				GameCanvasBase.ticks = 0;
			}
			else if (GameCanvasBase.textPage == 2)
			{
				if (isRightKey(keycode))
				{
					GameCanvasBase.pathIndex++;
					if (GameCanvasBase.pathIndex > 2)
						GameCanvasBase.pathIndex = 0;
					GameCanvasBase.ticks = 0;
				}
				else if (isLeftKey(keycode))
				{
					GameCanvasBase.pathIndex--;
					if (GameCanvasBase.pathIndex < 0)
						GameCanvasBase.pathIndex = 2;
					GameCanvasBase.ticks = 0;
				}
				else if (isConfirmKey(keycode))
				{
					GameCanvasBase.textPage = 3;
				}
				// Every key on page 2 clears the three chosen flags, so confirming page 3 leaves
				// exactly one of them set.
				GameCanvasBase.pathOneChosen = 0;
				GameCanvasBase.pathTwoChosen = 0;
				GameCanvasBase.pathThreeChosen = 0;
			}
			else if (GameCanvasBase.textPage == 3)
			{ // confirmation
				if (keycode == -804 || keycode == -6 || keycode == KEY_NUM5)
				{
					if (GameCanvasBase.pathIndex == 0)
						GameCanvasBase.pathOneChosen = 1;
					else if (GameCanvasBase.pathIndex == 1)
						GameCanvasBase.pathTwoChosen = 1;
					else if (GameCanvasBase.pathIndex == 2)
						GameCanvasBase.pathThreeChosen = 1;
					GameCanvasBase.textPage = 4;
					GameCanvasBase.ticks = 0;
					playSound(14);
				}
				else if (keycode == -7)
				{
					GameCanvasBase.textPage = 2;
					GameCanvasBase.ticks = 0;
				}
			}
			else if (GameCanvasBase.textPage == 4 && GameCanvasBase.ticks > 2 && (isConfirmKey(keycode)))
			{ // next level
				// In trial mode the next level is not started; the trial-end screen is shown
				// instead.
				if (TrialFlags.trial)
				{
					LicenseManager.showTrialEnd();
					return;
				}

				// The next level starts with its briefing, the chosen path's counter goes up, and
				// progress is saved with gameStage 0 so that continuing resumes at this briefing.
				GameCanvasBase.level++;
				GameCanvasBase.state = 12291;
				GameCanvasBase.textDirty = true;
				GameCanvasBase.sectionIndex = 0;
				initLevel();
				GameCanvasBase.ticks = 0;
				GameCanvasBase.textPage = 0;
				GameCanvasBase.pathIndex = 0;

				if (GameCanvasBase.pathOneChosen == 1)
					GameCanvasBase.pathOneCount++;
				else if (GameCanvasBase.pathTwoChosen == 1)
					GameCanvasBase.pathTwoCount++;
				else if (GameCanvasBase.pathThreeChosen == 1)
					GameCanvasBase.pathThreeCount++;

				// store next level and choice to the record store
				GameCanvasBase.gameStage = 0;
				writeSave(0);
				GameCanvasBase.redrawFrames = 2;
				showBriefing();
				playSound(7);
			}
			break;
		case 12310:
			// ending
			if ((isConfirmKey(keycode) || isDownKey(keycode) || isRightKey(keycode)) && GameCanvasBase.creditsLine < 16)
			{
				// creditsLine runs from 1 to 17: confirm, down or right step it up to 16. The
				// right soft key steps from 1 to 2, jumps from any line between 2 and 15 to 16,
				// and from 16 moves on to 17 with ticks reset.
				GameCanvasBase.creditsLine++;
				GameCanvasBase.creditsChanged = true;
			}
			if (keycode == -7)
			{
				if (GameCanvasBase.creditsLine == 1)
				{
					GameCanvasBase.creditsLine++;
					GameCanvasBase.creditsChanged = true;
				}
				else if (GameCanvasBase.creditsLine > 1 && GameCanvasBase.creditsLine < 16)
				{
					GameCanvasBase.creditsLine = 16;
					GameCanvasBase.creditsChanged = true;
				}
				else if (GameCanvasBase.creditsLine == 16)
				{
					GameCanvasBase.creditsLine = 17;
					GameCanvasBase.ticks = 0;
				}
			}
			break;
		default:
			break;
		} // end switch

		// After any key, a state that needs object data finds it missing is diverted to the
		// loading state 8195, which remembers the target in stateBeforeLoading and returns there
		// when done.
		if (isLoadableState(GameCanvasBase.state))
		{
			if (GameCanvasBase.objectData == null || GameCanvasBase.objectImages == null)
			{	 // cache the old state and go to loading state
				super.stateBeforeLoading = GameCanvasBase.state;
				GameCanvasBase.state = 8195;
				GameCanvasBase.ticks = 0;
				super.loadStartTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * States that need objectData and objectImages before they run: the story and endless intros,
	 * the briefing, endless driving, the tutorial, and the academy on level 15, which leads into
	 * the ending.
	 */
	private static boolean isLoadableState(int state)
	{
		if (state == 12289 || state == 12291 || state == 12294 || state == 12290 || state == 12292 || (state == 12306 && GameCanvasBase.level == 15))
			return true;
		else return false;
	}

	/**
	 * isConfirmKey
	 *
	 * convenience method for checking if confirmation key has been pressed.
	 * Ignored while the menu cursor moves and shortly after a state change
	 * (except in the tutorial).
	 * @param keycode	keycode of event
	 */
	private static boolean isConfirmKey( int keycode )
	{
		// Confirm keys are fire (-804), soft key -6 and 5, and -7 never confirms. "Shortly after"
		// means ticks of 2 or less, and most state changes reset ticks to 0, so presses in the
		// first frames of a screen are dropped.
		if( GameCanvasBase.cursorMoving )
		{
			return false;
		}
		if( GameCanvasBase.ticks <= 2 && GameCanvasBase.state != 12292)
		{
			return false;
		}
		// check
		if (keycode == -804 || keycode == -6 || keycode == KEY_NUM5)
		{
			return true;
		}
		// false
		return false;
	}

	/**
	 * Digits are compared as characters because MIDP key codes for 0-9 equal their character codes
	 * ('2' is KEY_NUM2, 50); the negative code comes from the game-action mapping in keyPressed.
	 */
	private static boolean isUpKey(int keycode)
	{
		if(keycode == -800 || keycode == '2')
			return true;
		else return false;

	}

	private static boolean isDownKey(int keycode)
	{
		if(keycode == -801 || keycode == '8')
			return true;
		else return false;

	}

	private static boolean isLeftKey(int keycode)
	{
		if(keycode == -802 || keycode == '4')
			return true;
		else return false;

	}

	private static boolean isRightKey(int keycode)
	{
		if(keycode == -803 || keycode == '6')
			return true;
		else return false;

	}

	/**
	 * update main state loop
	 * loads resources step by step and animates cursor and transitions
	 */
	private synchronized void updateState()
	{
		switch( GameCanvasBase.state )
		{
		// Resource loading does one step per tick over ticks 1 to 5, then waits until tick 29
		// before showing the sound prompt.
		case 4097:
			if( GameCanvasBase.ticks == 1 )
			{ // languages
				try
				{
					// Reads the "lang" section of lang.txt, one "code,name" line per language; the
					// scan stops at the first empty line.
					textFile = new ConfigFile( "lang.txt" );
					String languageLines[] = textFile.getSection( "lang" );
					textFile.sections.clear();
					textFile = null;
					System.gc();

					languageCodes = new String[languageLines.length];
					languageNames = new String[languageLines.length];
					int maxLanguage = 0;
					Vector names = new Vector();

					for (int i=0; i<languageLines.length && languageLines[i].length()!= 0; i++)
					{
						// A line without a comma makes substring throw, and the outer catch
						// abandons the rest of the scan.
						int ind = languageLines[i].indexOf( "," );
						languageCodes[maxLanguage] = languageLines[i].substring( 0, ind );
						languageNames[maxLanguage] = languageLines[i].substring( ind+1, languageLines[i].length() );
						// only languages with a text file are offered
						try
						{
							// A language is offered only if /text__<code>.txt exists:
							// getResourceAsStream returns null for a missing resource, closing the
							// wrapper then throws, and the catch skips the entry without advancing
							// maxLanguage, so the next language reuses its slot.
							DataInputStream stream = new DataInputStream
									( GameMIDlet.getInstance()
									.getClass().getResourceAsStream
									( "/text__" + languageCodes[maxLanguage] + ".txt" ) );
							stream.close();
							System.gc();
						} catch (Exception e) { continue; }

						names.addElement( languageNames[maxLanguage] );
						maxLanguage++;
					}
					languageCount = maxLanguage;
					languageNames = new String[maxLanguage];
					int i=0;
					for (Enumeration e = names.elements(); e.hasMoreElements(); i++)
						languageNames[i] = (String)e.nextElement();

					System.gc();

				} catch (Exception e) {}
			}
			if (GameCanvasBase.ticks == 2)
			{ // Portal
				// Portal settings are read here; without a portal URL the main menu loses one row.
				loadPortalText();
				if (!portalEnabled)
					LevelData.menuItemCount--;
			}
			if (GameCanvasBase.ticks == 3)
			{
				hasSave();
			}
			if (GameCanvasBase.ticks == 4)
			{
				// loadSave fills settings, progress and high scores (or writes defaults), and the
				// stored volume is applied right after.
				loadSave();
				GameCanvasBase.setVolume(GameCanvasBase.volume);
				GameCanvasBase.initDriving();
			}
			if (GameCanvasBase.ticks == 5)
			{ // texts
				// Texts always come from languageCodes[0], the first language with a text file.
				loadPortalText();
				String lang = "__" + languageCodes[0];
				try {
					textFile = new ConfigFile( "/text" + lang + ".txt" );
					// init lines
					if (TextBox.lines == null)
					{
						// The line table is created once and reused by later loads.
						TextBox.lines = new String[388];
						TextBox.wrapped = new Vector();
						TextBox.lastMessageIndex = -1;
					}

					// The numbers are start indexes into TextBox.lines; they rise section by
					// section and stay below the 388 entries allocated above.
					TextBox.copySection( textFile, "menu", 0 );
					TextBox.copySection( textFile, "about", 18 );
					TextBox.copySection( textFile, "events", 20 );
					TextBox.copySection( textFile, "intro", 25 );
					TextBox.copySection( textFile, "end", 29 );
					TextBox.copySection( textFile, "help", 30 );
					TextBox.copySection( textFile, "game", 31 );
					TextBox.copySection( textFile, "lost", 52 );
					TextBox.copySection( textFile, "streets", 61 );
					TextBox.copySection( textFile, "rank", 77 );
					TextBox.copySection( textFile, "briefing", 83 );
					TextBox.copySection( textFile, "msg", 135 );
					TextBox.copySection( textFile, "tutorial", 138 );
					TextBox.copySection( textFile, "story", 193 );
					TextBox.copySection( textFile, "promo", 288 );
					TextBox.copySection( textFile, "credits", 315 );
					TextBox.copySection( textFile, "menutext", 360 );
					TextBox.copySection( textFile, "imgtext", 373 );
					TextBox.copySection( textFile, "softkey", 376 );

					textFile.sections.clear();
					textFile = null;
					System.gc();

				} catch( Exception e ) {}
			}

			// Four shared images are loaded only if still null, the others every time;
			// loadMenuImages then releases the splash and title images before the sound prompt
			// appears.
			if (GameCanvasBase.ticks > 28)
			{
				GameCanvasBase.ticks = 0;

				// load general menu images
				try
				{
					if (GameCanvasBase.boxImage == null) GameCanvasBase.boxImage = Image.createImage("/c_box.png");
					if (GameCanvasBase.starImage == null) GameCanvasBase.starImage = Image.createImage("/star.png");
					if (GameCanvasBase.turtleImage == null) GameCanvasBase.turtleImage = Image.createImage("/turtle.png");
					if (GameCanvasBase.ambulanceImage == null) GameCanvasBase.ambulanceImage = Image.createImage("/ambulance.png");
					GameCanvasBase.menuHelpImage = Image.createImage("/menuhelp.png");
					GameCanvasBase.snowImage = Image.createImage("/snow.png");
					GameCanvasBase.speedImage = Image.createImage("/speed.png");
					GameCanvasBase.whereImage = Image.createImage("/where.png");
				} catch( Exception e ) {}
				loadMenuImages();
				// sound prompt
				GameCanvasBase.state = 4098;
				initMenu();
			}
			break;
		case 8195:
			// loading game data
			if( GameCanvasBase.ticks == 2 )
			{
				// All loading happens in one frame at tick 2, after the loading screen has been
				// painted on tick 1.
				if( isLoadableState(super.stateBeforeLoading) )
				{
					try {
						releaseImages();

						if (GameCanvasBase.objectImages == null) GameCanvasBase.loadObjectImages("/object.pak");
						if (GameCanvasBase.objectData == null) GameCanvasBase.loadObjectData("/object.bin");

						// The tutorial and the level 15 academy get the tutorial scene and car
						// images, everything else gets the city images. For initTutorialScene the
						// state is set to 12292 and then set back to 8195.
						if (super.stateBeforeLoading != 12292 && (super.stateBeforeLoading != 12306 || GameCanvasBase.level != 15))
						{
							loadCityImages();
						}
						else
						{
							GameCanvasBase.state = 12292;
							initTutorialScene();
							GameCanvasBase.state = 8195;
							loadCarImages();
						}

					}
					catch( Exception e ) {}
				}

				// show the loading screen for at least 1.2 seconds
				long now;
				// The loading screen stays up for at least 1.2 s: if loading took 500 ms the
				// thread sleeps the remaining 700 ms.
				if ((now = System.currentTimeMillis()) - super.loadStartTime < 1200)
				{
					try {
						Thread.sleep( 1200 - now + super.loadStartTime );
					} catch( Exception e ) {}
				}

				// Returns to the diverted state with ticks starting over.
				GameCanvasBase.state = super.stateBeforeLoading;
				GameCanvasBase.ticks = 0;
				GameCanvasBase.redrawFrames = 2; // for paint
			}
			break;
		case 12288:
			// splash screen
			if (GameCanvasBase.ticks == 1)
			{
				// The splash spreads loading over ticks 1 to 3 (fonts and the first logo, then the
				// title images, then the loading animation) and moves to resource loading after
				// tick 30.
				GameFont.loadFonts();
				try
				{
					GameCanvasBase.logoImages[0] = Image.createImage( "/lm_logo1.png" );
				} catch (Exception e) { }
			}
			else if (GameCanvasBase.ticks == 2)
			{
				try {
					GameCanvasBase.logoImage = Image.createImage("/logo.png");
					GameCanvasBase.menuObjectImage = Image.createImage("/c_menuobject.png");
					GameCanvasBase.titleBackImage = Image.createImage("/title_back.png");
				} catch (Exception e) {}
			}
			else if (GameCanvasBase.ticks == 3)
			{
				GameCanvasBase.loadingAnimation = new Animation(1, 26);
			}

			if( GameCanvasBase.ticks > 30 )
			{
				// load menu resources
				GameCanvasBase.state = 4097;
				GameCanvasBase.ticks = 0;
				// gc
				System.gc();
			}
			break;
		case 12293:
		case 12294:
			// open the pause menu after an interruption
			if (!(GameCanvasBase.state == 12293
					&& GameCanvasBase.driveStarted == 0
					&& GameCanvasBase.ticks > 1)
				&& GameCanvasBase.pauseRequested)
			{
				// A pause requested by hideNotify is carried out here, except while a story level
				// is still waiting on its intro after tick 1.
				GameCanvasBase.pauseRequested = false;
				enterPause();
				GameCanvasBase.drawImage(GameCanvasBase.backBuffer, 0, 0);
				GameCanvasBase.stopSound();
			}
			break;

		default:
			break;
		}

		if( GameCanvasBase.cursorMoving )
		{
			// Speed depends on the remaining distance: 24 px per frame beyond 50, 12 beyond 20,
			// else 4. Moving from 0 to 40 goes 12, 24, 28, 32, 36, 40. cursorY is not clamped, so
			// it can end past the target when the distance is not a multiple of the step.
			int slope = 4;
			// calc slope
			if( Math.abs( GameCanvasBase.cursorY - GameCanvasBase.cursorTargetY ) > 50 )
			{
				slope = 24;
			}
			else if( Math.abs( GameCanvasBase.cursorY - GameCanvasBase.cursorTargetY ) > 20 )
			{
				slope = 12;
			}

			// update positon
			if( GameCanvasBase.cursorY < GameCanvasBase.cursorTargetY )
			{
				GameCanvasBase.cursorY += slope;
				if( GameCanvasBase.cursorY >= GameCanvasBase.cursorTargetY )
				{
					// end of cursor movement
					GameCanvasBase.cursorMoving = false;
				}
			}
			else
			{
				GameCanvasBase.cursorY -= slope;
				if( GameCanvasBase.cursorY <= GameCanvasBase.cursorTargetY )
				{
					// end of cursor movement
					GameCanvasBase.cursorMoving = false;
				}
			}
		}

		if( GameCanvasBase.transitioning )
		{
			// menu transition
			int riseSlope = 5;
			// Vertical speed is 12 px per frame when more than 20 px away, else 4; the horizontal
			// step grows with the ratio of the distances so x keeps pace with y: distX 60 and
			// distY 40 give 60*4/40+1 = 7 px. The move ends once y reaches its target while x is
			// within 5 px, and the menu is then rebuilt for the new screen.
			int slope = 4;
			int distXD = Math.abs( GameCanvasBase.transitionX - GameCanvasBase.targetX );
			int distYD = Math.abs( GameCanvasBase.transitionY - GameCanvasBase.targetY );

			if( distYD > 20 ) slope = 12;

			if( GameCanvasBase.transitionY < GameCanvasBase.targetY )
			{
				GameCanvasBase.transitionY += slope;
				if( distXD < 5 && GameCanvasBase.transitionY >= GameCanvasBase.targetY )
				{
					// end of traveling
					GameCanvasBase.transitioning = false;
				}
			}
			else
			{
				GameCanvasBase.transitionY -= slope;
				if( distXD < 5 && GameCanvasBase.transitionY <= GameCanvasBase.targetY )
				{
					// end of travel
					GameCanvasBase.transitioning = false;
				}
			}

			// traveling dx
			if( distYD > 0 ) riseSlope = ((distXD * 4 / distYD) + 1);
			if( GameCanvasBase.transitionX < GameCanvasBase.targetX )
			{
				GameCanvasBase.transitionX += riseSlope;
				if( GameCanvasBase.transitionX > GameCanvasBase.targetX )
				{
					// end of traveling
					GameCanvasBase.transitionX = GameCanvasBase.targetX;
				}
			}
			else if( GameCanvasBase.transitionX > GameCanvasBase.targetX )
			{
				GameCanvasBase.transitionX -= riseSlope;
				if( GameCanvasBase.transitionX < GameCanvasBase.targetX )
				{
					// end of traveling
					GameCanvasBase.transitionX = GameCanvasBase.targetX;
				}
			}

			if( GameCanvasBase.transitioning == false )
			{
				// reinit
				initMenu();
			}
		}
	}

	/**
	 * Sets up the animated move of the menu title and icon from one menu screen's position to
	 * another's; the title is the start screen's unless that screen has no icon (-1), in which
	 * case the end screen's title is used.
	 */
	private void startTransition(int start,int end)
	{
		GameCanvasBase.transitionFrom = start;
		GameCanvasBase.transitionX = GameCanvasBase.menuX( start );
		GameCanvasBase.transitionY = GameCanvasBase.menuY( start );
		GameCanvasBase.targetX = GameCanvasBase.menuX( end );
		GameCanvasBase.targetY = GameCanvasBase.menuY( end );
		if (GameCanvasBase.menuIcon(start) == -1)
			GameCanvasBase.transitionTitle = GameCanvasBase.menuTitle(end);
		else GameCanvasBase.transitionTitle = GameCanvasBase.menuTitle(start);
		GameCanvasBase.transitionIcon = GameCanvasBase.menuIcon( end );
		GameCanvasBase.transitioning = true;
	}

	/**
	 * Draws the current state through the GameCanvasBase helpers. Several cases also change state
	 * (new story reset, endless level-up, weapon end, level results), so the game flow depends on
	 * paint running each frame; an exception in any case is swallowed and the frame ends.
	 */
	public final synchronized void paint( Graphics g )
	{
		if( GameCanvasBase.paused )
		{
			return;
		}
		if( repaintPending )
		{
			return;
		}
		repaintPending = true;

		// Points the drawing helpers at this frame's Graphics.
		GameCanvasBase.screenGraphics = g;

		// pos
		GameCanvasBase.drawOriginX = GameCanvasBase.offsetX;
		GameCanvasBase.drawOriginY = GameCanvasBase.offsetY;
		try
		{
			switch( GameCanvasBase.state )
			{
			case 4097:
				GameCanvasBase.paintStartup();
				break;
			case 4098:
				paintSoftkeyPrompt( 4098 );
				break;
			case 4099:
				paintMenu();
				if (GameCanvasBase.dialogState > 0 && GameCanvasBase.mainMenuIndex == 4100)
					paintConfirmDialog();
				break;
			case 4100:
				paintMenu();
				if (GameCanvasBase.dialogState > 0 && GameCanvasBase.storyMenuIndex == 0)
					paintConfirmDialog();
				else if (GameCanvasBase.dialogState > 0 && GameCanvasBase.storyMenuIndex == 1)
					paintLockedDialog();
				break;
			case 4101:
			case 4112:
			case 4104:
			case 4113:
			case 4117:
			case 8193:
				paintMenu();
				break;
			case 4105:
				if (GameCanvasBase.pauseMenuIndex == 0)
				{
					paintMenu();
				}
				else showRecords();
				break;
			case 4120:
			case 4121:
				paintInfoScreen();
				break;
			case 8195:
				paintLoading();
				break;
			case 12288:
				GameCanvasBase.paintSplash();
				break;
			case 12289:
				// The first frame of the story intro wipes progress and saves it, so a new story
				// starts clean even when no overwrite prompt was shown.
				if (GameCanvasBase.ticks == 1 && GameCanvasBase.textPage == 0)
				{
					// new story
					GameCanvasBase.level = 1;
					GameCanvasBase.storyScore = 0;
					GameCanvasBase.reachedLevel = 1;
					GameCanvasBase.totalScore = 0;
					GameCanvasBase.gameStage = 0;
					GameCanvasBase.pathOneCount = 0;
					GameCanvasBase.pathTwoCount = 0;
					GameCanvasBase.pathThreeCount = 0;
					writeSave(0);
				}
				showStoryText();
				break;
			case 12290:
				showStoryText();
				break;
			case 12291:
				showBriefing();
				break;
			case 12292:
				paintTutorial();
				break;
			case 12293:
				paintDriving();
				break;
			case 12294:
				// The endless level-up screen runs for 15 ticks with a sound at tick 2, then moves
				// to the next endless level and resets the road.
				if (GameCanvasBase.levelUpPending)
				{
					paintLevelUp();
					if (GameCanvasBase.ticks == 2)
						playSound(14);
					if (GameCanvasBase.ticks >= 15)
					{
						GameCanvasBase.endlessLevel++;
						initLevel();
						GameCanvasBase.levelUpPending = false;
						GameCanvasBase.roadSpeed = 0;
						GameCanvasBase.roadProgress = 0;
					}
				}
				// Endless frame: road, cars and HUD over the saved frame, then the weapon start
				// check; the run ends in 12297 when energy drops to 0 or below.
				if (!GameCanvasBase.levelUpPending)
				{
					GameCanvasBase.drawImage(GameCanvasBase.backBuffer, 0, 0);
					GameCanvasBase.updateTraffic();
					drawRoad();
					drawCars(GameCanvasBase.carCount);
					drawHud();
					updateSpecial();
					startWeaponIfReady();
					drawSoftkeys();
					if (GameCanvasBase.energy <= 0)
					{
						GameCanvasBase.state = 12297;
						GameCanvasBase.ticks = 0;
						playSound(24);
						loadCharacterImages();
					}
				}
				break;
			case 12295:
				// Phase 0 holds ticks at 28, so the intro waits until a confirm key jumps ticks to
				// 51 in keyPressed.
				if (GameCanvasBase.weaponPhase == 0 && GameCanvasBase.ticks < 30)
				{
					if (GameCanvasBase.ticks >= 28)
						GameCanvasBase.ticks = 28;
				}
				else if (GameCanvasBase.weaponPhase == 0 && GameCanvasBase.ticks > 50)
				{
					// Phase 1 starts at tick 0, or at tick 20 for arrows, so arrow input (from
					// tick 40) opens 20 frames later.
					if (GameCanvasBase.weaponState != 3)
						GameCanvasBase.ticks = 0;
					else
						GameCanvasBase.ticks = 20;
					GameCanvasBase.weaponPhase = 1;
					GameCanvasBase.drawRegion(GameCanvasBase.backBuffer, 0, 0, GameCanvasBase.backBuffer.getWidth(), GameCanvasBase.backBuffer.getHeight(), 0, 0);
				}
				else if (GameCanvasBase.weaponPhase > 0)
				{
					if (GameCanvasBase.weaponState == 2)
						paintCatapult();
					else if (GameCanvasBase.weaponState == 3)
						paintArrows();
					else if (GameCanvasBase.weaponState == 4)
						paintLaser();
					// The mini game ends by itself after phase 30, with the same payout as the
					// early key exit in keyPressed.
					if (GameCanvasBase.weaponPhase > 30)
					{
						GameCanvasBase.ticks = 0;
						if (GameCanvasBase.endlessLevel > 0)
						{
							GameCanvasBase.state = 12294;
							GameCanvasBase.energy += GameCanvasBase.weaponReward;
						}
						else
						{
							GameCanvasBase.state = 12293;
							GameCanvasBase.scoreCatapult += GameCanvasBase.weaponReward;
							if (GameCanvasBase.weaponReward == 10)
								GameCanvasBase.damage -= 10;
						}
						GameCanvasBase.weaponReward = 0;
						GameCanvasBase.weaponState = 0;
						GameCanvasBase.weaponPhase = 0;
						GameCanvasBase.weaponCooldown = 0;
					}
				}
				break;
			case 12296:
				// A driving hint uses the pause state but draws only the hint text.
				if (GameCanvasBase.hintActive)
				{
					paintHint();
					break;
				}
				// Paused outside driving, the background is cleared to black; while driving, the
				// frozen frame stays behind the menu.
				if (GameCanvasBase.pausedState != 12293 && GameCanvasBase.pausedState != 12294)
					GameCanvasBase.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight, GameCanvasBase.rgb(0, 0, 0));
				else
					GameCanvasBase.drawImage(GameCanvasBase.backBuffer, 0, 0);
				if (GameCanvasBase.quitDialog)
					paintQuitDialog();
				else
					paintPauseMenu();
				break;
			case 12297:
				GameCanvasBase.drawImage(GameCanvasBase.backBuffer, 0, 0);
				// Won level: ticks is set to 11 so the results advance on this very frame. Normal
				// levels go to statistics, bonus stages below 3 straight to the score screen,
				// stages 3 and 4 play one extra round, and stage 5 plays two extra rounds before
				// scoring.
				if (GameCanvasBase.energy > 0 && GameCanvasBase.damage < GameCanvasBase.meterMax)
				{
					GameCanvasBase.updateTraffic();
					GameCanvasBase.ticks = 11;
					if (GameCanvasBase.ticks > 10)
					{
						if (!GameCanvasBase.bonusMode)
						{
							// statistics
							GameCanvasBase.state = 12304;
							GameCanvasBase.randomMin = 0;
							if (GameCanvasBase.deliveredCount > 20)
								GameCanvasBase.randomMin = GameCanvasBase.deliveredCount - 20;
							GameCanvasBase.resultDelivered = random(GameCanvasBase.randomMin, GameCanvasBase.deliveredCount);
							GameCanvasBase.randomMin = 0;
							if (GameCanvasBase.scoreCatapult > 20)
								GameCanvasBase.randomMin = GameCanvasBase.scoreCatapult - 20;
							GameCanvasBase.statValues[1] = random(GameCanvasBase.randomMin, GameCanvasBase.scoreCatapult);
							GameCanvasBase.randomMin = 0;
							if (GameCanvasBase.scoreRescue > 20)
								GameCanvasBase.randomMin = GameCanvasBase.scoreRescue - 20;
							GameCanvasBase.statValues[2] = random(GameCanvasBase.randomMin, GameCanvasBase.scoreRescue);
							GameCanvasBase.ticks = 0;
							GameCanvasBase.textPage = 0;
						}
						else if (GameCanvasBase.bonusStage < 3)
						{
							enterScoreScreen();
						}
						else if (GameCanvasBase.bonusStage == 3 || GameCanvasBase.bonusStage == 4)
						{
							if (GameCanvasBase.bonusRound == 0)
							{
								// next bonus round
								GameCanvasBase.bonusRound++;
								GameCanvasBase.sectionIndex = 0;
								GameCanvasBase.bonusTargets[0] = 0;
								GameCanvasBase.bonusTargets[1] = 0;
								GameCanvasBase.bonusHits[0] = false;
								GameCanvasBase.bonusHits[1] = false;
								GameCanvasBase.bonusWon = false;
								GameCanvasBase.state = 12291;
								GameCanvasBase.textDirty = true;
								GameCanvasBase.sectionIndex = 0;
								loadCityImages();
								initLevel();
								GameCanvasBase.ticks = 0;
								GameCanvasBase.redrawFrames = 2;
								GameCanvasBase.textPage = 0;
								playSound(7);
								showBriefing();
							}
							else
							{
								enterScoreScreen();
							}
						}
						else if (GameCanvasBase.bonusStage == 5)
						{
							if (GameCanvasBase.bonusRound == 0 || GameCanvasBase.bonusRound == 1)
							{
								// next bonus round
								GameCanvasBase.bonusRound++;
								GameCanvasBase.sectionIndex = 0;
								GameCanvasBase.bonusTargets[0] = 0;
								GameCanvasBase.bonusTargets[1] = 0;
								GameCanvasBase.bonusHits[0] = false;
								GameCanvasBase.bonusHits[1] = false;
								GameCanvasBase.bonusWon = false;
								GameCanvasBase.state = 12291;
								playSound(7);
								GameCanvasBase.textDirty = true;
								GameCanvasBase.sectionIndex = 0;
								loadCityImages();
								initLevel();
								GameCanvasBase.ticks = 1;
								GameCanvasBase.textPage = 0;
								GameCanvasBase.redrawFrames = 2;
								showBriefing();
							}
							else
							{
								enterScoreScreen();
							}
						}
					}
					break;
				}
				// A lost level shows the failure screen, or the end-of-run screen in endless mode.
				if (GameCanvasBase.endlessLevel == 0)
					paintLevelFailed();
				else
					paintEndlessOver();
				break;
			case 12304:
				GameCanvasBase.drawImage(GameCanvasBase.backBuffer, 0, 0);
				if (GameCanvasBase.textPage != 1)
				{
					drawHud();
					GameCanvasBase.updateTraffic();
				}
				// On the second statistics page the score screen opens once ticks exceeds 7.
				if (GameCanvasBase.ticks > 7 && GameCanvasBase.textPage == 1)
				{
					enterScoreScreen();
					break;
				}
				paintStatistics();
				drawSoftkeys();
				break;
			case 12305:
				paintScore();
				break;
			case 12306:
				showAcademy();
				break;
			case 12307:
				paintRankChoice();
				break;
			case 12310:
				paintEnding();
				break;
			default:
				break;
			}
		}
		catch( Exception e ) {}

		// redrawFrames counts down one per paint; states set it to 2 or 4 after a change to ask
		// for that many redraws.
		if( GameCanvasBase.redrawFrames > 0 )
		{
			GameCanvasBase.redrawFrames--;
		}
		// cheat mode
		if (cheatActive)
		{
			// The cheat mode shows the current level in the top-left corner.
			GameFont.drawOutlinedText(GameCanvasBase.screenGraphics, 6, 6, "L" + GameCanvasBase.level, 2, 3);
		}
		// finish
		repaintPending = false;
	}

	/**
	 * Paint the tutorial.
	 */
	private void paintTutorial()
	{
		// The frozen frame is copied either over the whole screen or over all but the bottom 55 px
		// (35 + 20); on a 320 px screen that is 265 px.
		if (GameCanvasBase.tutorialStage == 1)
		{
			GameCanvasBase.drawRegion(GameCanvasBase.backBuffer, 0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight - 35 - 20, 0, 0);
		}
		else if (GameCanvasBase.tutorialStage == 2)
		{
			if (GameCanvasBase.tutorialStep > 5 && GameCanvasBase.tutorialStep != 100 && GameCanvasBase.tutorialStep != 101 && (GameCanvasBase.tutorialStep < 50 || GameCanvasBase.tutorialStep > 60))
				GameCanvasBase.drawRegion(GameCanvasBase.backBuffer, 0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight, 0, 0);
			else
				GameCanvasBase.drawRegion(GameCanvasBase.backBuffer, 0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight - 35 - 20, 0, 0);
		}
		else if (GameCanvasBase.tutorialStage == 3)
		{
			if (GameCanvasBase.tutorialStep >= 0 && GameCanvasBase.tutorialStep <= 7 || GameCanvasBase.tutorialStep == 32)
				GameCanvasBase.drawRegion(GameCanvasBase.backBuffer, 0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight - 35 - 20, 0, 0);
			else
				GameCanvasBase.drawRegion(GameCanvasBase.backBuffer, 0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight, 0, 0);
		}
		else if (GameCanvasBase.tutorialStage == 4)
		{
			GameCanvasBase.drawRegion(GameCanvasBase.backBuffer, 0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight - 35 - 20, 0, 0);
		}
		if (GameCanvasBase.tutorialStage == 4)
		{
			// During stage 4 steps 3 and 4, exit 1 is forced to signal 3 and car 0 is held: once
			// its y passes 88 the position is saved and restored while the blink count is 2 to 9,
			// then released until the count reaches 16 and restarts.
			if (GameCanvasBase.tutorialStep == 3 || GameCanvasBase.tutorialStep == 4)
			{
				// let the first car wait at the exit
				GameCanvasBase.exitSignals[0] = 3;
				if (GameCanvasBase.tutorialBlinkTimer == 0)
				{
					if (GameCanvasBase.cars[0][7] > 88)
					{
						GameCanvasBase.tutorialSavedY = GameCanvasBase.cars[0][7];
						GameCanvasBase.tutorialBlinkTimer++;
					}
				}
				else if (++GameCanvasBase.tutorialBlinkTimer >= 16)
				{
					GameCanvasBase.tutorialBlinkTimer = 0;
					GameCanvasBase.tutorialSavedY = 0;
				}
				else if (GameCanvasBase.tutorialBlinkTimer < 10)
				{
					GameCanvasBase.cars[0][7] = GameCanvasBase.tutorialSavedY;
				}
			}
			else if (GameCanvasBase.tutorialStep == 5 || GameCanvasBase.tutorialStep == 6)
			{
				// catapult demonstration
				if (GameCanvasBase.tutorialWeaponTimer < 25)
				{
					// Catapult demonstration: for 25 frames traffic runs with car 0 selected,
					// frame 25 sets up a catapult with power 20, and after that paintCatapult
					// draws it with the charge forced to begin at tick 20.
					GameCanvasBase.selectedCar = 0;
					GameCanvasBase.weaponActive = 1;
					GameCanvasBase.updateTraffic();
					updateSpecial();
				}
				else if (GameCanvasBase.tutorialWeaponTimer == 25)
				{
					GameCanvasBase.weaponState = 2;
					GameCanvasBase.catapultPower = 20;
					GameCanvasBase.ticks = 0;
				}
				else
				{
					if (GameCanvasBase.ticks == 20)
					{
						GameCanvasBase.chargeStart = 20;
						// The real pathTwoCount is stashed before it is set to 1 for the
						// demonstration; the end of the tutorial restores it.
						savedPathTwoCount = GameCanvasBase.pathTwoCount;
						GameCanvasBase.pathTwoCount = 1;
					}
					paintCatapult();
				}
				GameCanvasBase.tutorialWeaponTimer++;
			}
			else if (GameCanvasBase.tutorialStep == 7 || GameCanvasBase.tutorialStep == 8)
			{
				// The origin moves 2 px left and up by 24 - (320 - height)/2, e.g. 24 on a 320 px
				// screen and 14 on a 300 px one; the same amounts are added back at the end so
				// later drawing is unaffected.
				GameCanvasBase.drawOriginX -= 2;
				GameCanvasBase.drawOriginY -= 24 - (320 - GameCanvasBase.screenHeight) / 2;
				GameCanvasBase.exitSignals[0] = 3;
				GameCanvasBase.exitSignals[1] = 0;
				if (GameCanvasBase.tutorialAnimFrame > 4)
				{
					// Animation frames 5 to 21 use table rows (frame-4)/2, rows 0 to 8, and frame
					// 4 draws nothing; each row gives x, y, a sprite id and a frame value divided
					// by 13.
					int handX = LevelData.tutorialHandFrames[(GameCanvasBase.tutorialAnimFrame - 4) / 2][0];
					int handY = LevelData.tutorialHandFrames[(GameCanvasBase.tutorialAnimFrame - 4) / 2][1];
					int handSprite = LevelData.tutorialHandFrames[(GameCanvasBase.tutorialAnimFrame - 4) / 2][4];
					int handFrame = LevelData.tutorialHandFrames[(GameCanvasBase.tutorialAnimFrame - 4) / 2][5];
					int handIndex = 0;
					// The sprite id is looked up in spriteIds; if nothing matches, index 0 is
					// used.
					for (int i = 0; i < GameCanvasBase.spriteIds.length; i++)
					{
						if (handSprite == GameCanvasBase.spriteIds[i])
							handIndex = i;
					}
					GameCanvasBase.drawSprite(handIndex, handFrame / 13, GameCanvasBase.drawOriginX + handX, GameCanvasBase.drawOriginY + handY);
					int carX = LevelData.tutorialCarFrames[(GameCanvasBase.tutorialAnimFrame - 4) / 2][0];
					int carY = LevelData.tutorialCarFrames[(GameCanvasBase.tutorialAnimFrame - 4) / 2][1];
					int carSprite = LevelData.tutorialCarFrames[(GameCanvasBase.tutorialAnimFrame - 4) / 2][4];
					int carFrame = LevelData.tutorialCarFrames[(GameCanvasBase.tutorialAnimFrame - 4) / 2][5];
					int carIndex = 0;
					for (int i = 0; i < GameCanvasBase.spriteIds.length; i++)
					{
						if (carSprite == GameCanvasBase.spriteIds[i])
							carIndex = i;
					}
					GameCanvasBase.drawSprite(carIndex, carFrame / 13, GameCanvasBase.drawOriginX + carX, GameCanvasBase.drawOriginY + carY);
				}
				// The frame advances on each paint and wraps from 22 to 4; reaching 12 starts a
				// pause of 20 paints, during which the pointer is drawn, before frame 13 follows.
				if (GameCanvasBase.tutorialAnimPause == 0)
				{
					if (++GameCanvasBase.tutorialAnimFrame >= 22)
						GameCanvasBase.tutorialAnimFrame = 4;
				}
				else if (++GameCanvasBase.tutorialAnimPause > 20)
				{
					GameCanvasBase.tutorialAnimPause = 0;
					GameCanvasBase.tutorialAnimFrame++;
				}
				if (GameCanvasBase.tutorialAnimFrame == 12)
					GameCanvasBase.tutorialAnimPause++;
				// The highlight blinks off on every sixth tick.
				if (GameCanvasBase.ticks % 6 != 0)
					GameCanvasBase.drawHighlight(GameCanvasBase.drawOriginX + 35, GameCanvasBase.drawOriginY + 52, 51, 39);
				if (GameCanvasBase.tutorialAnimPause != 0)
					GameCanvasBase.drawPointer(GameCanvasBase.drawOriginX + 61, GameCanvasBase.drawOriginY + 55);
				GameCanvasBase.drawOriginX += 2;
				GameCanvasBase.drawOriginY += 24 - (320 - GameCanvasBase.screenHeight) / 2;
			}
		}
		// Road and cars are skipped only while the catapult demonstration is on screen (stage 4,
		// step 5 or 6, timer past 25).
		if (GameCanvasBase.tutorialStage != 4 || GameCanvasBase.tutorialStep != 5 && GameCanvasBase.tutorialStep != 6 || GameCanvasBase.tutorialWeaponTimer <= 25)
			drawRoad();
		// carCount sets how many cars are drawn: one in stage 1 and early stage 4, none during the
		// demonstrations, five in stages 2 and 3; other stage 4 steps keep the previous count.
		if (GameCanvasBase.tutorialStage == 1)
		{
			GameCanvasBase.carCount = 1;
		}
		else if (GameCanvasBase.tutorialStage == 4)
		{
			if (GameCanvasBase.tutorialStep <= 4)
				GameCanvasBase.carCount = 1;
			else if (GameCanvasBase.tutorialStep == 5)
			{
				if (GameCanvasBase.tutorialWeaponTimer < 25)
					GameCanvasBase.carCount = 1;
				else
					GameCanvasBase.carCount = 0;
			}
			else if (GameCanvasBase.tutorialStep == 7 || GameCanvasBase.tutorialStep == 8 || GameCanvasBase.tutorialStep == 9)
				GameCanvasBase.carCount = 0;
		}
		else
		{
			GameCanvasBase.carCount = 5;
		}
		// With && binding before ||: step 100, or step 50 with an exit chosen, resets all four
		// signals to 2, clears the selection and sets ticks to 1.
		if (GameCanvasBase.tutorialStep == 100 || GameCanvasBase.tutorialStep == 50 && GameCanvasBase.selectedExit != 0)
		{
			GameCanvasBase.exitSignals[0] = 2;
			GameCanvasBase.exitSignals[1] = 2;
			GameCanvasBase.exitSignals[2] = 2;
			GameCanvasBase.exitSignals[3] = 2;
			GameCanvasBase.selectedExit = 0;
			GameCanvasBase.ticks = 1;
		}
		if (GameCanvasBase.tutorialStage != 4 || GameCanvasBase.tutorialStep != 5 && GameCanvasBase.tutorialStep != 6 || GameCanvasBase.tutorialWeaponTimer <= 25)
			drawCars(GameCanvasBase.carCount);
		if (GameCanvasBase.tutorialStage == 3)
			drawHud();
		drawTutorialOverlay();
		if (GameCanvasBase.ticks < 50)
			GameCanvasBase.drawTutorialHint();
		drawTutorialText();
		// Stage 3 ends when either meter fills.
		if ((GameCanvasBase.energy >= GameCanvasBase.meterMax || GameCanvasBase.damage >= GameCanvasBase.meterMax) && GameCanvasBase.tutorialStage == 3)
		{
			GameCanvasBase.tutorialStep = 32;
			GameCanvasBase.ticks = 0;
		}
		// Step 9 advances once car 0 reaches status 1 while the selected exit is at signal 2.
		if (GameCanvasBase.tutorialStep == 9 && GameCanvasBase.cars[0][6] == 1 && GameCanvasBase.exitSignals[GameCanvasBase.selectedExit - 1] == 2)
			GameCanvasBase.tutorialStep++;
		// Stage 1 finishes when exit 1 is back at signal 2 from step 18 on.
		if (GameCanvasBase.tutorialStage == 1 && GameCanvasBase.tutorialStep >= 18 && GameCanvasBase.exitSignals[0] == 2)
		{
			GameCanvasBase.tutorialStep = 20;
			GameCanvasBase.ticks = 0;
		}
		// Stage 2 steps 26 to 40 all jump to step 50, the end-of-stage page.
		if (GameCanvasBase.tutorialStage == 2 && GameCanvasBase.tutorialStep >= 26 && GameCanvasBase.tutorialStep <= 40)
		{
			GameCanvasBase.tutorialStep = 50;
			GameCanvasBase.ticks = 0;
		}
		// After 8 ticks on step 32, stage 3 moves to stage 4 even without a key.
		if (GameCanvasBase.tutorialStage == 3 && GameCanvasBase.tutorialStep == 32 && GameCanvasBase.ticks > 8)
		{
			GameCanvasBase.tutorialStage = 4;
			GameCanvasBase.tutorialStep = 0;
			GameCanvasBase.ticks = 0;
		}
		// Stage 4 finishes by itself 50 ticks after step 32. The return to extras or the move to
		// the level 1 briefing happens here only if the tutorial was already done or started from
		// the menu; otherwise stage 5 stays set and the state remains the tutorial.
		if (GameCanvasBase.tutorialStage == 4 && GameCanvasBase.tutorialStep == 32 && GameCanvasBase.ticks > 50)
		{
			// tutorial finished
			GameCanvasBase.ticks = 0;
			GameCanvasBase.tutorialStage = 5;
			GameCanvasBase.tutorialStep++;
			GameCanvasBase.tutorialStep = 0;
			if (GameCanvasBase.tutorialDone == 1 || GameCanvasBase.tutorialFromMenu == 1)
			{
				if (GameCanvasBase.tutorialStage == 5)
					GameCanvasBase.tutorialDone = 1;
				if (GameCanvasBase.tutorialFromMenu == 1)
				{
					GameCanvasBase.tutorialFromMenu = 0;
					if (GameCanvasBase.savedLevel != 0)
					{
						GameCanvasBase.level = GameCanvasBase.savedLevel;
						GameCanvasBase.savedLevel = 0;
					}
					GameCanvasBase.state = 4101;
					GameCanvasBase.stopSound();
					loadMenuImages();
					initMenu();
					initOptionsMenu();
				}
				else
				{
					GameCanvasBase.level = 1;
					writeSave(0);
					GameCanvasBase.state = 12291;
					GameCanvasBase.textDirty = true;
					GameCanvasBase.sectionIndex = 0;
					loadCityImages();
					initLevel();
				}
				GameCanvasBase.ticks = 0;
				GameCanvasBase.tutorialStage = 1;
			}
		}
		drawSoftkeys();
	}

	/**
	 * Paint a story level.
	 */
	private void paintDriving()
	{
		// Until confirmed, a story level shows only its intro over the saved frame.
		GameCanvasBase.drawImage(GameCanvasBase.backBuffer, 0, 0);
		if (GameCanvasBase.driveStarted == 0)
		{
			paintDriveIntro();
			drawSoftkeys();
			return;
		}
		GameCanvasBase.updateTraffic();
		drawRoad();
		drawCars(GameCanvasBase.carCount);
		// The marker image is drawn only while markerX is non-negative.
		if (markerX >= 0)
			GameCanvasBase.drawImage(GameCanvasBase.objectImages[70], markerX, markerY);
		drawHud();
		updateSpecial();
		if (GameCanvasBase.bonusMode)
			drawBonusTargets();
		startWeaponIfReady();
		// A car is spawned every 10 ticks unless spawning is paused.
		if (GameCanvasBase.spawnPaused == 0 && GameCanvasBase.ticks % 10 == 0)
			spawnCar();
		// bonus levels are every third level
		if (GameCanvasBase.level % 3 != 0)
			GameCanvasBase.bonusMode = false;
		// Bonus levels cannot be lost through damage: a full damage meter drops back to half, and
		// energy is capped at the maximum. Hitting both targets wins, empty energy loses.
		if (GameCanvasBase.bonusMode)
		{
			if (GameCanvasBase.energy >= GameCanvasBase.meterMax)
				GameCanvasBase.energy = GameCanvasBase.meterMax;
			if (GameCanvasBase.damage >= GameCanvasBase.meterMax)
				GameCanvasBase.damage = GameCanvasBase.meterMax / 2;
			if (GameCanvasBase.bonusHits[0] && GameCanvasBase.bonusHits[1])
				GameCanvasBase.bonusWon = true;
			if (GameCanvasBase.energy <= 0)
			{
				playSound(24);
				GameCanvasBase.state = 12297;
				GameCanvasBase.ticks = 0;
				loadCharacterImages();
			}
			else if (GameCanvasBase.bonusWon)
			{
				playSound(19);
				GameCanvasBase.state = 12297;
				GameCanvasBase.ticks = 0;
				loadCharacterImages();
			}
		}
		else if (GameCanvasBase.energy >= GameCanvasBase.meterMax || GameCanvasBase.damage >= GameCanvasBase.meterMax && GameCanvasBase.level != 1 || GameCanvasBase.energy <= 0)
		{
			if (GameCanvasBase.energy >= GameCanvasBase.meterMax)
				GameCanvasBase.energy = GameCanvasBase.meterMax;
			if (GameCanvasBase.damage >= GameCanvasBase.meterMax)
				GameCanvasBase.damage = GameCanvasBase.meterMax;
			GameCanvasBase.state = 12297;
			GameCanvasBase.ticks = 0;
			loadCharacterImages();
			if (GameCanvasBase.energy > 0 && GameCanvasBase.damage < GameCanvasBase.meterMax)
				playSound(19);
			else
				playSound(24);
		}
		drawSoftkeys();

		// show a hint the first time a special car is on screen
		boolean showHint = false;
		// Each hint type is shown once, when the selected car lies inside the screen margins (x
		// between 25 and width-32, y between 24 and height-80; on a 240 px wide screen x runs from
		// 26 to 207). A later type overrides an earlier one in the same frame.
		GameCanvasBase.hintType = 0;
		if (GameCanvasBase.weaponHintSeen == 0 && GameCanvasBase.selectedCar != -1 && GameCanvasBase.weaponState != 6 && GameCanvasBase.weaponState != 5
				&& GameCanvasBase.cars[GameCanvasBase.selectedCar][4] > 25 && GameCanvasBase.cars[GameCanvasBase.selectedCar][4] < GameCanvasBase.screenWidth - 32
				&& GameCanvasBase.cars[GameCanvasBase.selectedCar][7] > 24 && GameCanvasBase.cars[GameCanvasBase.selectedCar][7] < GameCanvasBase.screenHeight - 80)
		{
			showHint = true;
			GameCanvasBase.hintType = 1;
		}
		if (GameCanvasBase.specialHintSeen == 0 && GameCanvasBase.selectedCar != -1 && GameCanvasBase.weaponState == 6
				&& GameCanvasBase.cars[GameCanvasBase.selectedCar][4] > 25 && GameCanvasBase.cars[GameCanvasBase.selectedCar][4] < GameCanvasBase.screenWidth - 32
				&& GameCanvasBase.cars[GameCanvasBase.selectedCar][7] > 24 && GameCanvasBase.cars[GameCanvasBase.selectedCar][7] < GameCanvasBase.screenHeight - 80)
		{
			showHint = true;
			GameCanvasBase.hintType = 2;
		}
		if (GameCanvasBase.bonusHintSeen == 0 && GameCanvasBase.selectedCar != -1 && GameCanvasBase.weaponState == 5
				&& GameCanvasBase.cars[GameCanvasBase.selectedCar][4] > 25 && GameCanvasBase.cars[GameCanvasBase.selectedCar][4] < GameCanvasBase.screenWidth - 32
				&& GameCanvasBase.cars[GameCanvasBase.selectedCar][7] > 24 && GameCanvasBase.cars[GameCanvasBase.selectedCar][7] < GameCanvasBase.screenHeight - 80)
		{
			showHint = true;
			GameCanvasBase.hintType = 3;
		}
		// The hint runs in the pause state with hintActive set; pausedState is not changed, and
		// the key handler returns to 12293 when the hint ends.
		if (showHint)
		{
			GameCanvasBase.state = 12296;
			GameCanvasBase.drawImage(GameCanvasBase.backBuffer, 0, 0);
			GameCanvasBase.stopSound();
			GameCanvasBase.hintActive = true;
			GameCanvasBase.textDirty = true;
			GameCanvasBase.ticks = 0;
			GameCanvasBase.textPage = 0;
			GameCanvasBase.pageCount = 0;
		}
	}

	/**
	 * Switch to the weapon mini game once a weapon was ordered.
	 */
	private void startWeaponIfReady()
	{
		// Starts the mini game 5 ticks after a weapon was ordered (the order reset ticks) and
		// clears the selection; the cars are drawn over the saved frame before initWeaponScene.
		if ((GameCanvasBase.weaponState == 2 || GameCanvasBase.weaponState == 3 || GameCanvasBase.weaponState == 4) && GameCanvasBase.ticks >= 5)
		{
			GameCanvasBase.state = 12295;
			GameCanvasBase.ticks = 0;
			GameCanvasBase.selectedCar = -1;
			GameCanvasBase.drawImage(GameCanvasBase.backBuffer, 0, 0);
			drawCars(GameCanvasBase.carCount);
			initWeaponScene();
			if (GameCanvasBase.weaponState == 2)
			{
				GameCanvasBase.chargeStart = 0;
			}
			else if (GameCanvasBase.weaponState == 3)
			{
				// Four random target directions 0 to 3, with every input reset to -1 (not
				// entered).
				for (int i = 0; i < 4; i++)
				{
					GameCanvasBase.arrowTargets[i] = random(0, 3);
					GameCanvasBase.arrowInputs[i] = -1;
				}
				GameCanvasBase.arrowHits = 0;
			}
			else if (GameCanvasBase.weaponState == 4)
			{
				GameCanvasBase.laserShots = 0;
				GameCanvasBase.laserLane = 0;
				GameCanvasBase.laserFlash = 0;
				GameCanvasBase.laserActiveCount = 0;
				// Each lane gets 0 or 3 shots. Lane 2 is forced on if lanes 0 to 2 all came up
				// empty, lanes 4 and 5 (or 5 alone) are filled when only one (or two) lanes are
				// active by then, and a lane that would make more than three active is emptied.
				for (int i = 0; i < 6; i++)
				{
					GameCanvasBase.laserCounts[i] = random(0, 1) * 3;
					if (GameCanvasBase.laserCounts[i] == 3)
						GameCanvasBase.laserActiveCount++;
					if (GameCanvasBase.laserActiveCount > 3)
						GameCanvasBase.laserCounts[i] = 0;
					if (i == 2 && GameCanvasBase.laserActiveCount == 0)
					{
						GameCanvasBase.laserCounts[2] = 3;
						GameCanvasBase.laserActiveCount = 1;
					}
					else
					{
						if (i == 4 && GameCanvasBase.laserActiveCount == 1)
						{
							GameCanvasBase.laserCounts[4] = 3;
							GameCanvasBase.laserCounts[5] = 3;
							GameCanvasBase.laserActiveCount = 3;
							break;
						}
						if (i == 5 && GameCanvasBase.laserActiveCount == 2)
						{
							GameCanvasBase.laserCounts[5] = 3;
							GameCanvasBase.laserActiveCount = 3;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Go to the score screen and add the level result to the total score.
	 */
	private void enterScoreScreen()
	{
		// The displayed score starts at the old total while the total gains energy, bonus,
		// catapult and rescue points: 1000 with 80, 20, 10 and 0 becomes 1110. gameStage 1 is
		// saved so continuing reopens this screen.
		GameCanvasBase.state = 12305;
		GameCanvasBase.textPage = 0;
		GameCanvasBase.ticks = 0;
		GameCanvasBase.displayedScore = GameCanvasBase.totalScore;
		GameCanvasBase.totalScore = GameCanvasBase.totalScore + GameCanvasBase.energy + GameCanvasBase.scoreBonus + GameCanvasBase.scoreCatapult + GameCanvasBase.scoreRescue;
		GameCanvasBase.gameStage = 1;
		writeSave(0);
		showScore();
	}


	/**
	 * Load menu images
	 */
	public static void loadMenuImages()
	{
		// release
		releaseImages();
		// menuicons
		try
		{
			// Each loader releases the images covered by releaseImages first, so only what it
			// loads afterwards (plus images releaseImages leaves alone) is kept; a failed load is
			// ignored and leaves its field null.
			GameCanvasBase.menuOptionImage = Image.createImage("/menuoption.png");
		}
		catch( Exception e ) {}
	}

	/**
	 * Load bonus images
	 */
	private static void loadBonusImages()
	{
		// release
		releaseImages();
		// images
		try
		{
			// Five of these are never cleared by releaseImages, so callers load this set only
			// once, guarded by bonusImagesLoaded.
			GameCanvasBase.bonusImage = Image.createImage( "/bonus.png");
			GameCanvasBase.crashImage = Image.createImage( "/crashimg.png");
			GameCanvasBase.endlessImage = Image.createImage( "/endless.png");
			GameCanvasBase.signalImage = Image.createImage( "/signal.png");
			GameCanvasBase.playerImage = Image.createImage( "/player.png");
			GameCanvasBase.captainImage = Image.createImage( "/captain.png");
			GameCanvasBase.missionIconImage = Image.createImage( "/mission_icon.png");
		} catch( Exception e ) {}
	}

	/**
	 * Load city images
	 */
	private void loadCityImages()
	{
		// release
		GameCanvasBase.stopSound();
		// The city loader also stops the sound before releasing images.
		releaseImages();

		// images
		try
		{
			GameCanvasBase.cityImage = Image.createImage( "/bgcity.png");
			GameCanvasBase.playerImage = Image.createImage( "/player.png");
			GameCanvasBase.captainImage = Image.createImage( "/captain.png");
		} catch( Exception e ) {}
	}

	/**
	 * Load car images
	 */
	private static void loadCarImages()
	{
		// release
		releaseImages();
		// images
		try
		{
			GameCanvasBase.carImage = Image.createImage( "/car.png");
			GameCanvasBase.characterImage = Image.createImage( "/character.png");
			GameCanvasBase.talkBoxImage = Image.createImage( "/talkbox.png");
			GameCanvasBase.miniCityImage = Image.createImage( "/minicity.png");
			GameCanvasBase.playerImage = Image.createImage( "/player.png");
			GameCanvasBase.captainImage = Image.createImage( "/captain.png");
		} catch( Exception e ) {}
	}

	/**
	 * Load level up images
	 */
	private static void loadLevelUpImages()
	{
		// The car set is loaded first because loadCarImages releases images, including
		// levelUpStarImage; the star is added afterwards.
		loadCarImages();
		try
		{
			GameCanvasBase.levelUpStarImage = Image.createImage( "/levelupstar.png");
		} catch( Exception e ) {}
	}

	/**
	 * Load character images
	 */
	public static void loadCharacterImages()
	{
		// release
		releaseImages();
		// images
		try
		{
			GameCanvasBase.characterImage = Image.createImage( "/character.png");
			GameCanvasBase.medalImage = Image.createImage( "/medal.png");
		} catch( Exception e ) {}
	}

	/**
	 * Load academy images
	 */
	private static void loadAcademyImages()
	{
		// release
		releaseImages();
		// images
		try
		{
			GameCanvasBase.academyImage = Image.createImage( "/academy.png");
			GameCanvasBase.bongguImage = Image.createImage( "/bonggu.png");
			GameCanvasBase.captainImage = Image.createImage( "/captain.png");
			GameCanvasBase.playerImage = Image.createImage( "/player.png");
		} catch( Exception e ) {}
	}

	/**
	 * Load ending images
	 */
	private static void loadEndingImages()
	{
		// release
		releaseImages();
		// images
		try
		{
			GameCanvasBase.carImage = Image.createImage( "/car.png");
			GameCanvasBase.logoImage = Image.createImage( "/logo.png");
		} catch( Exception e ) {}
	}

	/**
	 * release images
	 */
	private static void releaseImages()
	{
		// release
		GameCanvasBase.cachedImage = null;
		// logoImages is dropped entirely, not just emptied; nothing in this class creates the
		// array again.
		if (GameCanvasBase.logoImages != null)
		{
			GameCanvasBase.logoImages[0] = GameCanvasBase.logoImages[1] = null;
			GameCanvasBase.logoImages = null;
		}
		GameCanvasBase.logoImage = null;
		GameCanvasBase.titleBackImage = null;
		GameCanvasBase.overlayImage = null;
		GameCanvasBase.menuOptionImage = null;
		GameCanvasBase.academyImage = null;
		GameCanvasBase.cityImage = null;
		GameCanvasBase.bongguImage = null;
		GameCanvasBase.captainImage = null;
		GameCanvasBase.carImage = null;
		GameCanvasBase.characterImage = null;
		GameCanvasBase.levelUpStarImage = null;
		GameCanvasBase.medalImage = null;
		GameCanvasBase.miniCityImage = null;
		GameCanvasBase.playerImage = null;
		GameCanvasBase.talkBoxImage = null;
		System.gc();
	}

	/**
	 * Insert a score into the story (12293) or endless (12294) table and save.
	 */
	private static void insertScore(int playMode, int score)
	{
		// get highscore
		byte[] names = GameCanvasBase.storyNames;
		// The story table ranks lower scores first (a new score goes before the first larger one),
		// the endless table higher scores first. Later entries shift down one slot and the last
		// drops out; a score that beats nothing is not entered, but the save is written either
		// way. Endless [9, 5, 3, 2, 1] with 6 becomes [9, 6, 5, 3, 2].
		int[] points = GameCanvasBase.storyScores;
		if (playMode == 12294)
		{
			names = GameCanvasBase.endlessNames;
			points = GameCanvasBase.endlessScores;
		}

		// parse
		for( int i = 0; i < points.length; i++ )
		{
			if( (playMode == 12293 && score < points[i]) || (playMode == 12294 && score > points[i]) )
			{
				// shift
				for( int j = (points.length - 1); j >= (i + 1); j-- )
				{
					names[j] = names[j - 1];
					points[j] = points[j - 1];
				}
				// insert
				names[i] = 50;
				points[i] = score;
				break;
			}
		}

		// save hiscores
		writeSave(0);
	}

	/**
	 * Load game progress from the record store.
	 */
	private void loadSave()
	{
		// Reads record 1 as 44 big-endian ints: 0 music, 1 vibration, 2 speed, 3 level, 4
		// storyScore, 5 reached level, 6 total score, 7 gameStage, 8-10 path counts, 11 tutorial
		// done, 14 endless unlocked, 15 bonus mode, 19-21 hint flags, 22 volume, then story names
		// from 24, endless names from 29, story scores from 34 and endless scores from 39.
		RecordStore store = null;
		byte[] bytes = null;
		try
		{
			// check if stored value exists
			// held in saveStore too, so that closeSaveStore closes it
			store = saveStore = RecordStore.openRecordStore( saveStoreName, true );
			bytes = store.getRecord( 1 );
			// The store is closed before decoding; closeSaveStore reaches it through saveStore.
			closeSaveStore();
			// access
			DataInputStream din = new DataInputStream( new ByteArrayInputStream( bytes ) );
			for( int i = 0; i < 44; i++ )
			{
				GameCanvasBase.saveData[i] = din.readInt();
			}
			// load
			GameCanvasBase.musicOn = GameCanvasBase.saveData[0];
			GameCanvasBase.vibration = GameCanvasBase.saveData[1];
			GameCanvasBase.gameSpeed = GameCanvasBase.saveData[2];
			GameCanvasBase.level = GameCanvasBase.saveData[3];
			GameCanvasBase.storyScore = GameCanvasBase.saveData[4];
			GameCanvasBase.reachedLevel = GameCanvasBase.saveData[5];
			GameCanvasBase.totalScore = GameCanvasBase.saveData[6];
			GameCanvasBase.gameStage = GameCanvasBase.saveData[7];
			GameCanvasBase.pathOneCount = GameCanvasBase.saveData[8];
			GameCanvasBase.pathTwoCount = GameCanvasBase.saveData[9];
			GameCanvasBase.pathThreeCount = GameCanvasBase.saveData[10];
			GameCanvasBase.tutorialDone = GameCanvasBase.saveData[11];
			GameCanvasBase.endlessUnlocked = GameCanvasBase.saveData[14];
			GameCanvasBase.bonusMode = (GameCanvasBase.saveData[15] != 0);
			GameCanvasBase.weaponHintSeen = GameCanvasBase.saveData[19];
			GameCanvasBase.specialHintSeen = GameCanvasBase.saveData[20];
			GameCanvasBase.bonusHintSeen = GameCanvasBase.saveData[21];
			GameCanvasBase.volume = GameCanvasBase.saveData[22];
			// Names are stored as ints and cut back to bytes; the offsets leave room for five
			// entries per table.
			for( int i = 0; i < GameCanvasBase.storyNames.length; i++ )
			{
				GameCanvasBase.storyNames[i] = (byte)GameCanvasBase.saveData[i + 24];
				GameCanvasBase.storyScores[i] = GameCanvasBase.saveData[i + 34];
			}
			for( int i = 0; i < GameCanvasBase.endlessNames.length; i++ )
			{
				GameCanvasBase.endlessNames[i] = (byte)GameCanvasBase.saveData[i + 29];
				GameCanvasBase.endlessScores[i] = GameCanvasBase.saveData[i + 39];
			}
			GameCanvasBase.mainMenuIndex = GameCanvasBase.canContinue() ? 1 : 0;
		}
		catch( Exception e )
		{
			// reset
			GameCanvasBase.musicOn = 0;
			// Any failure, such as a missing record or too few bytes, falls back to defaults
			// (music off, speed 3, volume 3, level 1) and writes them as a new save, which
			// writeSave skips while unlicensed.
			GameCanvasBase.vibration = 0;
			GameCanvasBase.gameSpeed = 3;
			GameCanvasBase.level = 1;
			GameCanvasBase.storyScore = 0;
			GameCanvasBase.reachedLevel = 1;
			GameCanvasBase.totalScore = 0;
			GameCanvasBase.gameStage = 0;
			GameCanvasBase.pathOneCount = 0;
			GameCanvasBase.pathTwoCount = 0;
			GameCanvasBase.pathThreeCount = 0;
			GameCanvasBase.tutorialDone = 0;
			GameCanvasBase.endlessUnlocked = 0;
			GameCanvasBase.bestEndless = 0;
			GameCanvasBase.bonusMode = false;
			GameCanvasBase.bonusWon = false;
			GameCanvasBase.weaponHintSeen = 0;
			GameCanvasBase.specialHintSeen = 0;
			GameCanvasBase.bonusHintSeen = 0;
			GameCanvasBase.volume = 3;
			closeSaveStore();
			// init
			writeSave(0);
		}
		// Both paths end by taking the best endless result from the top of the endless table.
		GameCanvasBase.bestEndless = GameCanvasBase.endlessScores[0];
	}

	/**
	 * Save game progress to the record store.
	 * Mode 0 saves the progress, mode 3 starts a new game; other modes save
	 * only the hint flags, volume and score tables.
	 */
	public static void writeSave(int saveMode)
	{
		// Unlicensed, nothing is written and saveData is not updated either.
		if (!LicenseManager.isLicensed()) return;

		RecordStore store = null;
		if( saveMode == 0 || saveMode == 3 )
		{
			// save
			GameCanvasBase.saveData[0] = GameCanvasBase.musicOn;
			GameCanvasBase.saveData[1] = GameCanvasBase.vibration;
			GameCanvasBase.saveData[2] = GameCanvasBase.gameSpeed;
			GameCanvasBase.saveData[11] = GameCanvasBase.tutorialDone;
			GameCanvasBase.saveData[14] = GameCanvasBase.endlessUnlocked;
			GameCanvasBase.saveData[15] = GameCanvasBase.bonusMode ? 1 : 0;
			GameCanvasBase.saveData[17] = GameCanvasBase.bonusWon ? 1 : 0;
			if( saveMode == 0 )
			{
				// save game progress
				GameCanvasBase.saveData[3] = GameCanvasBase.level;
				GameCanvasBase.saveData[4] = GameCanvasBase.storyScore;
				GameCanvasBase.saveData[5] = GameCanvasBase.reachedLevel;
				GameCanvasBase.saveData[6] = GameCanvasBase.totalScore;
				GameCanvasBase.saveData[7] = GameCanvasBase.gameStage;
				GameCanvasBase.saveData[8] = GameCanvasBase.pathOneCount;
				GameCanvasBase.saveData[9] = GameCanvasBase.pathTwoCount;
				GameCanvasBase.saveData[10] = GameCanvasBase.pathThreeCount;
			}
			else if( saveMode == 3 )
			{
				// New game start
				GameCanvasBase.saveData[3] = GameCanvasBase.level = 1;
				GameCanvasBase.saveData[4] = GameCanvasBase.storyScore = 0;
				GameCanvasBase.saveData[5] = GameCanvasBase.reachedLevel = 1;
				GameCanvasBase.saveData[6] = GameCanvasBase.totalScore = 0;
				GameCanvasBase.saveData[7] = GameCanvasBase.gameStage = 0;
				GameCanvasBase.saveData[8] = GameCanvasBase.pathOneCount = 0;
				GameCanvasBase.saveData[9] = GameCanvasBase.pathTwoCount = 0;
				GameCanvasBase.saveData[10] = GameCanvasBase.pathThreeCount = 0;
			}
		}
		// These fields are stored for every mode, including the hint-only save mode 4.
		GameCanvasBase.saveData[19] = GameCanvasBase.weaponHintSeen;
		GameCanvasBase.saveData[20] = GameCanvasBase.specialHintSeen;
		GameCanvasBase.saveData[21] = GameCanvasBase.bonusHintSeen;
		GameCanvasBase.saveData[22] = GameCanvasBase.volume;

		for( int i = 0; i < GameCanvasBase.storyNames.length; i++ )
		{
			GameCanvasBase.saveData[i + 24] = GameCanvasBase.storyNames[i];
			GameCanvasBase.saveData[i + 34] = GameCanvasBase.storyScores[i];
		}
		for( int i = 0; i < GameCanvasBase.endlessNames.length; i++ )
		{
			GameCanvasBase.saveData[i + 29] = GameCanvasBase.endlessNames[i];
			GameCanvasBase.saveData[i + 39] = GameCanvasBase.endlessScores[i];
		}

		// access
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream( bout );
		try
		{
			for( int i = 0; i < 44; i++ )
			{
				// save
				dout.writeInt( GameCanvasBase.saveData[i] );
			}
			dout.flush();
			byte[] bytes = bout.toByteArray();
			// access store
			// held in saveStore too, so that closeSaveStore closes it
			store = saveStore = RecordStore.openRecordStore( saveStoreName, true );
			// A fresh store gets the record added, which becomes record 1; otherwise record 1 is
			// overwritten.
			if( store.getNumRecords() == 0 )
			{
				store.addRecord( bytes, 0, bytes.length );
			}
			else
			{
				store.setRecord( 1, bytes, 0, bytes.length );
			}
		}
		catch( Exception e ) {}
		// The store is closed even when writing failed; write errors are swallowed.
		closeSaveStore();
	}


	/** Check if this is a first time run
	 * @return game_has_never_been_started
	 */
	private static boolean hasSave()
	{
		// check if stored value exists
		try {
			// Returns true when there is no usable save: the store is empty or reading record 1
			// fails. Opening with create set to true makes an empty store when none exists.
			saveStore = RecordStore.openRecordStore( saveStoreName, true );
			if( saveStore == null )
			{
				return true;
			}
			if( saveStore.getNumRecords() == 0 )
			{
				// save empty...
				return true;
			}
			saveStore.getRecord( 1 );
		}
		catch( Exception e ) {
			// exception -> save empty...
			closeSaveStore();
			return true;
		}
		closeSaveStore();
		return false;
	}


	/**
	 * Close save store.
	 */
	private static void closeSaveStore()
	{
		try
		{
			// With no open store the call throws and the catch ignores it; saveStore is cleared
			// only after a successful close.
			saveStore.closeRecordStore();
			saveStore = null;
		} catch( Exception e ) {}
	}


	private static void loadPortalText()
	{
		// Called at startup ticks 2 and 5; a missing lang.txt leaves the portal disabled. The URL
		// is taken from the first line of the urls section when it starts with "portal=".
		try{ // language list
			textFile = new ConfigFile( "lang.txt" );

		} catch (Exception e) {
			return;
		}
		try{ // portal
			String portalSection[];
			if( (portalSection = textFile.getSection( "urls" )) != null
					&& portalSection[0].indexOf( "portal=" ) == 0 )
			{
				portalUrl = portalSection[0].substring( "portal=".length() );
				portalEnabled = true;
			}
		} catch (Exception e) {}

		// The portal text file is chosen by the first usable language.
		String lang = languageCodes[0];
		try {
			textFile = new ConfigFile( "portal__" + lang + ".txt" );
			portalText = textFile.getSection( "portal" )[0];
		} catch( Exception e ) {
			return;
		}
		if( textFile != null )
		{
			textFile.sections.clear();
			textFile = null;
			System.gc();
		}
	}

	/**
	 * Reset game progress and return to the main menu.
	 */
	public final void resetGame()
	{
		// A licence ends trial mode.
		if (LicenseManager.isLicensed())
		{
			TrialFlags.trial = false;
		}

		// Progress is cleared in memory only; nothing is saved here, and the menu animates back
		// from the story menu.
		GameCanvasBase.level = 1;
		GameCanvasBase.storyScore = 0;
		GameCanvasBase.reachedLevel = 1;
		GameCanvasBase.totalScore = 0;
		GameCanvasBase.gameStage = 0;
		GameCanvasBase.pathOneCount = 0;
		GameCanvasBase.pathTwoCount = 0;
		GameCanvasBase.pathThreeCount = 0;
		GameCanvasBase.tutorialDone = 0;
		GameCanvasBase.endlessUnlocked = 0;
		GameCanvasBase.bestEndless = 0;
		GameCanvasBase.bonusMode = false;
		GameCanvasBase.bonusWon = false;
		GameCanvasBase.weaponHintSeen = 0;
		GameCanvasBase.specialHintSeen = 0;
		GameCanvasBase.bonusHintSeen = 0;
		startTransition( 4100, 4099 );
		GameCanvasBase.state = 4099;
		GameCanvasBase.storyMenuIndex = 0;
		GameCanvasBase.ticks = 0;
	}

	/**
	 * Set the trial flag
	 */
	public final void setMuted( boolean b )
	{
		TrialFlags.trial = b;
	}

	/**
	 * Start game
	 * - called when the canvas is shown
	 */
	public final void startGame()
	{
		// Trial mode is cleared on every show once licensed.
		if (LicenseManager.isLicensed()) TrialFlags.trial = false;
		// start game thread if not already running
		if( started == false )
		{
			// started is never cleared, so each instance starts at most one game thread.
			started = true;
			// canvas to forground
			Display.getDisplay( midlet ).setCurrent( this );
			// start thread
			new Thread( this ).start();
		}
		else
		{
			// canvas to forground
			if( Display.getDisplay( midlet ).getCurrent() != this )
			{
				// Later shows make this canvas current again only when another displayable is
				// current.
				Display.getDisplay( midlet ).setCurrent( this );
			}
		}
	}


} // class end
