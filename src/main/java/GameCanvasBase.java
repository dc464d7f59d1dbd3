import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Base of the game canvas. Holds the game's static data and draws the screens: menus, text
 * screens, traffic, weapons, tutorial and sound. GameScreen routes keys and states to it.
 */
public abstract class GameCanvasBase extends Canvas
{
	// STATE
	public static int state = 0;
	public static int ticks = 0;
	public static boolean paused = false;
	public static boolean quitRequested = false;
	public static boolean exitRequested = false;
	public static boolean pauseRequested = false;
	public static int redrawFrames = 0;
	public static int pausedState = 0;
	public static int pausedTicks = 0;

	// SCREEN
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int drawOriginX = 0;
	public static int drawOriginY = 0;
	public static int screenMode = 0;
	public static Graphics screenGraphics = null;
	public static Image backBuffer = null;
	public static Graphics backGraphics = null;
	public static int menuItemHeight = 20;
	public static int textLineHeight = 21;
	public static int pauseItemHeight = 20;
	public static int smallLineHeight = 18;
	public static int largeLineHeight = 24;
	public static int marginX = 0;
	public static int marginY = 0;
	// lines of a text page; one fewer on short screens
	public static int linesPerPage = 8;
	// layout derived from the screen size by initLayout
	private static int menuTop = 60;
	private static int boxWidth = 220;
	private static int wrapWidth = 212;
	private static int hudY = 280;

	// IMAGES
	public static Image academyImage, ambulanceImage, bongguImage, bonusImage, boxImage, cachedImage;
	public static Image captainImage, carImage, characterImage, cityImage, crashImage, endlessImage;
	public static Image levelUpStarImage, logoImage, medalImage, menuHelpImage, menuObjectImage;
	public static Image menuOptionImage, miniCityImage, missionIconImage, overlayImage, playerImage;
	public static Image signalImage, snowImage, speedImage, starImage, talkBoxImage, titleBackImage;
	public static Image turtleImage, whereImage;
	public static Image[] logoImages = new Image[2];
	// object pack: images, and per sprite its image index, frame width, frame height and id
	public static Image[] objectImages = null;
	public static int[][] objectData = null;
	public static int[] spriteIds = new int[0];
	public static Animation loadingAnimation = null;
	public static int bonusImagesLoaded = 0;

	// MENUS
	public static int mainMenuIndex = 0;
	public static int storyMenuIndex = 0;
	public static int extrasMenuIndex = 0;
	public static int settingsIndex = 0;
	public static int settingsCount = 4;
	public static int pauseMenuIndex = 0;
	public static int dialogState = 0;
	public static boolean quitConfirm = false;
	public static boolean quitDialog = false;
	public static boolean cursorMoving = false;
	public static int cursorY = 0;
	public static int cursorTargetY = 0;
	public static boolean transitioning = false;
	public static int transitionX = 0;
	public static int transitionY = 0;
	public static int targetX = 0;
	public static int targetY = 0;
	public static int transitionFrom = 0;
	public static String transitionTitle = "";
	public static int transitionIcon = -1;
	public static int infoPage = 0;
	public static int infoPageCount = 1;
	public static int extraPage = 0;
	public static int extraPageCount = 1;
	public static int portalPage = 0;
	public static int portalPageCount = 1;
	public static int helpPage = 0;
	public static int recordTable = 0;
	public static int lineStart = 0;
	public static int lineEnd = 0;
	public static int pageCount = 0;
	public static int textPage = 0;
	public static boolean textDirty = false;
	public static int sectionIndex = 0;
	public static int sectionCount = 0;
	// wrapped lines of the text screen that is shown
	private static Vector pageLines = new Vector();

	// SETTINGS
	public static int musicOn = 0;
	public static int vibration = 0;
	public static int gameSpeed = 3;
	public static int volume = 3;
	public static int musicDelay = 0;

	// PROGRESS (saved)
	public static int[] saveData = new int[44];
	public static int level = 1;
	public static int storyScore = 0;
	public static int reachedLevel = 1;
	public static int totalScore = 0;
	public static int gameStage = 0;
	public static int pathOneCount = 0;
	public static int pathTwoCount = 0;
	public static int pathThreeCount = 0;
	public static int pathOneChosen = 0;
	public static int pathTwoChosen = 0;
	public static int pathThreeChosen = 0;
	public static int pathIndex = 0;
	public static int tutorialDone = 0;
	public static int endlessUnlocked = 0;
	public static int bestEndless = 0;
	public static int savedLevel = 0;
	// a name is the index of a text line; 50 is the player
	public static byte[] storyNames = { 45, 46, 47, 48, 49 };
	public static int[] storyScores = { 20, 25, 30, 35, 40 };
	public static byte[] endlessNames = { 45, 46, 47, 48, 49 };
	public static int[] endlessScores = { 10, 8, 6, 4, 2 };

	// DRIVING
	// per car: 0 active, 1 route, 2 exit bound for (the exit taken once it leaves), 3 distance
	// along the route, 4 x, 5 kind (0 plain, 1 weapon car, 2 special car, 3 bonus car), 6 phase
	// (0 driving, 1 waiting at a signal, 3 and up leaving), 7 y, 8 weapon ordered for it
	public static int[][] cars = new int[16][9];
	public static int carCount = 14;
	public static int[] exitSignals = new int[4];
	public static int[] exitQueues = new int[16];
	public static int selectedExit = 0;
	public static boolean exitChosen = false;
	public static int exitColumn = 0;
	public static int energy = 50;
	public static int damage = 50;
	public static int meterMax = 100;
	public static int meterExtra = 0;
	public static int deliveredCount, lostCount, crashCount, hitCount, missCount, penaltyCount;
	public static int resultDelivered, resultLost, resultCrashes, resultTotal;
	public static int[] statValues = new int[3];
	public static int randomMin = 0;
	public static int scoreBonus, scoreCatapult, scoreRescue;
	public static int driveStarted = 0;
	public static int roadOffset, roadProgress, roadSpeed;
	public static int spawnPaused = 0;
	public static int selectedCar = -1;
	public static int weaponState = 0;
	public static int weaponActive = 0;
	public static int catapultTimer = 0;
	public static int weaponCooldown = 0;
	public static int weaponHintSeen, specialHintSeen, bonusHintSeen;
	public static boolean hintActive = false;
	public static int hintType = 0;
	public static boolean bonusMode = false;
	public static int bonusStage = 0;
	public static int bonusRound = 0;
	public static boolean bonusWon = false;
	// hit animation per bonus target, 0 = not hit
	public static int[] bonusTargets = new int[2];
	public static boolean[] bonusHits = new boolean[2];
	public static int endlessLevel = 0;
	public static int endlessScore = 0;
	public static boolean levelUpPending = false;
	public static int displayedScore = 0;
	public static int maxScore = 99999;
	// road event shown over the map: text line, position, frames left
	private static int eventLine, eventX, eventY, eventTimer;

	// WEAPONS
	public static int weaponPhase = 0;
	public static int weaponReward = 0;
	public static int chargeStart = 0;
	public static int catapultPower = 0;
	// power the shot left with, and whether the confirm key was let go
	private static int shotPower = 0;
	private static boolean chargeReleased = false;
	public static int[] arrowTargets = new int[4];
	public static int[] arrowInputs = new int[4];
	public static int arrowHits = 0;
	public static int arrowTime = 0;
	public static int hitModifier = 0;
	public static int[] laserCounts = new int[6];
	public static int laserShots, laserLane, laserFlash, laserTime, laserActiveCount;

	// TUTORIAL
	public static int tutorialStage = 1;
	public static int tutorialStep = 0;
	public static int tutorialBlinkTimer, tutorialSavedY, tutorialWeaponTimer, tutorialAnimFrame, tutorialAnimPause;
	public static int tutorialFromMenu = 0;
	public static boolean tutorialInputOpen = false;

	// ENDING
	public static int creditsLine = 0;
	// 0 the credit line drawn last; 1 and 2 are cleared with it
	public static int[] creditsState = new int[3];
	public static boolean creditsChanged = false;
	public static int creditsScroll = 0;

	// SOUND
	private static Player player = null;
	private static int pendingSound = 0;

	private static Random randomizer = new Random();

	// INSTANCE
	protected boolean inPauseMenu = false;
	protected int savedPathTwoCount = -1;
	protected int stateBeforeLoading = 0;
	// driving marker over the selected car; markerX < 0 hides it
	protected int markerX = -1;
	protected int markerY = 0;
	protected long loadStartTime = 0;

	static
	{
		for (int i = 0; i < 16; i++)
			exitQueues[i] = -500;
	}

	/***************************************************************************************
	 * DRAWING PRIMITIVES
	 ***************************************************************************************/

	public static int rgb( int r, int g, int b )
	{
		return (r << 16) | (g << 8) | b;
	}

	public static void fillRect( int x, int y, int w, int h, int colour )
	{
		screenGraphics.setColor( colour );
		screenGraphics.fillRect( x, y, w, h );
	}

	public static void drawImage( Image img, int x, int y )
	{
		if (img != null && screenGraphics != null)
			screenGraphics.drawImage( img, x, y, Graphics.TOP | Graphics.LEFT );
	}

	public static void drawRegion( Image img, int srcX, int srcY, int w, int h, int dstX, int dstY )
	{
		if (img == null)
			return;
		// the region must stay inside the image
		w = Math.min( w, img.getWidth() - srcX );
		h = Math.min( h, img.getHeight() - srcY );
		if (w > 0 && h > 0)
			screenGraphics.drawRegion( img, srcX, srcY, w, h, Sprite.TRANS_NONE, dstX, dstY, Graphics.TOP | Graphics.LEFT );
	}

	public static void drawText( int x, int y, String str )
	{
		GameFont.drawText( screenGraphics, x, y, str );
	}

	/**
	 * Draw frame of sprite index at x, y (top left).
	 */
	public static void drawSprite( int index, int frame, int x, int y )
	{
		if (objectData == null || objectImages == null || index < 0 || index >= objectData.length)
			return;
		Image img = objectImages[objectData[index][0]];
		int w = objectData[index][1];
		int frames = Math.max( 1, img.getWidth() / w );
		drawRegion( img, (frame % frames) * w, 0, w, objectData[index][2], x, y );
	}

	/**
	 * Blinking frame round a rectangle.
	 */
	public static void drawHighlight( int x, int y, int w, int h )
	{
		if ((ticks / 3) % 2 != 0)
			return;
		int c = rgb( 255, 230, 0 );
		fillRect( x, y, w, 2, c );
		fillRect( x, y + h - 2, w, 2, c );
		fillRect( x, y, 2, h, c );
		fillRect( x + w - 2, y, 2, h, c );
	}

	/**
	 * Pointer mark with its tip at x, y.
	 */
	public static void drawPointer( int x, int y )
	{
		for (int i = 0; i < 6; i++)
			fillRect( x - i, y + i, 2 * i + 1, 1, rgb( 255, 255, 255 ) );
		fillRect( x - 1, y + 6, 3, 6, rgb( 255, 255, 255 ) );
	}

	/**
	 * Layout that depends on the screen size.
	 */
	public static void initLayout()
	{
		boxWidth = screenWidth - 20;
		wrapWidth = boxWidth - 8;
		hudY = screenHeight - 40;
		menuTop = screenHeight / 2 - 70;
		if (menuTop < 36)
			menuTop = 36;
	}

	/**
	 * Object pack: a count, then each image's length and PNG bytes.
	 */
	public static void loadObjectImages( String path )
	{
		try
		{
			DataInputStream in = new DataInputStream( GameCanvasBase.class.getResourceAsStream( path ) );
			Image[] images = new Image[in.readInt()];
			for (int i = 0; i < images.length; i++)
			{
				byte[] data = new byte[in.readInt()];
				in.readFully( data );
				images[i] = Image.createImage( data, 0, data.length );
			}
			in.close();
			objectImages = images;
		}
		catch( Exception e ) {}
	}

	/**
	 * Object data: a count, then per sprite its image index, frame width, frame height and id.
	 */
	public static void loadObjectData( String path )
	{
		try
		{
			DataInputStream in = new DataInputStream( GameCanvasBase.class.getResourceAsStream( path ) );
			int[][] data = new int[in.readShort()][4];
			int[] ids = new int[data.length];
			for (int i = 0; i < data.length; i++)
			{
				for (int j = 0; j < 4; j++)
					data[i][j] = in.readShort();
				ids[i] = data[i][3];
			}
			in.close();
			spriteIds = ids;
			objectData = data;
		}
		catch( Exception e ) {}
	}

	/***************************************************************************************
	 * TEXT HELPERS
	 ***************************************************************************************/

	private static String text( int index )
	{
		if (TextBox.lines == null || TextBox.lines[index] == null)
			return "";
		return TextBox.getLine( index );
	}

	private static void drawCentred( int y, String str )
	{
		drawText( (screenWidth - GameFont.stringWidth( str )) / 2, y, str );
	}

	// wraps text into pageLines and returns the page count for the given lines per page
	private static int wrapPages( String str, int perPage )
	{
		int n = TextBox.wrapText( pageLines, str, wrapWidth );
		return Math.max( 1, (n + perPage - 1) / perPage );
	}

	// draws pageLines from lineStart up to lineEnd
	private static void drawPage( int x, int y, int lineHeight )
	{
		for (int i = lineStart; i < lineEnd && i < pageLines.size(); i++)
			drawText( x, y + (i - lineStart) * lineHeight, (String) pageLines.elementAt( i ) );
	}

	// dark box with a light frame
	private static void drawBox( int x, int y, int w, int h )
	{
		fillRect( x, y, w, h, rgb( 200, 200, 220 ) );
		fillRect( x + 2, y + 2, w - 4, h - 4, rgb( 20, 30, 60 ) );
	}

	// a text box with three lines of pageLines, as used by briefings, hints and the academy
	private static void drawTextPanel( Image portrait )
	{
		int y = screenHeight - 100;
		drawBox( 10, y, boxWidth, 70 );
		drawImage( portrait, 14, y - 36 );
		drawPage( 16, y + 10, smallLineHeight );
	}

	/***************************************************************************************
	 * START SCREENS
	 ***************************************************************************************/

	public static void paintSplash()
	{
		if (logoImages == null)
			logoImages = new Image[2];
		fillRect( 0, 0, screenWidth, screenHeight, 0 );
		// the maker's logo first, then the game logo
		Image img = ticks < 16 ? logoImages[0] : logoImage;
		if (img != null)
			drawImage( img, (screenWidth - img.getWidth()) / 2, (screenHeight - img.getHeight()) / 2 );
	}

	/**
	 * Progress while GameScreen loads texts and images.
	 */
	public static void paintStartup()
	{
		fillRect( 0, 0, screenWidth, screenHeight, 0 );
		if (logoImage != null)
			drawImage( logoImage, (screenWidth - logoImage.getWidth()) / 2, screenHeight / 2 - 70 );
		int w = screenWidth - 40;
		fillRect( 20, screenHeight / 2 + 20, w, 8, rgb( 60, 60, 90 ) );
		fillRect( 20, screenHeight / 2 + 20, w * Math.min( ticks, 28 ) / 28, 8, rgb( 240, 200, 40 ) );
	}

	public static void paintLoading()
	{
		fillRect( 0, 0, screenWidth, screenHeight, 0 );
		if (loadingAnimation != null)
			loadingAnimation.draw( screenWidth / 2, screenHeight / 2 );
	}

	/**
	 * Sound question with yes / no soft keys.
	 */
	public static void paintSoftkeyPrompt( int promptState )
	{
		fillRect( 0, 0, screenWidth, screenHeight, rgb( 10, 20, 50 ) );
		drawImage( logoImage, (screenWidth - (logoImage == null ? 0 : logoImage.getWidth())) / 2, 20 );
		GameFont.setFontIndex( 0 );
		drawCentred( screenHeight / 2, text( 372 ) );
		drawSoftkeys();
	}

	/**
	 * About text and version.
	 */
	public static void paintInfoScreen()
	{
		fillRect( 0, 0, screenWidth, screenHeight, rgb( 10, 20, 50 ) );
		lineStart = 0;
		lineEnd = wrapPages( text( 18 ), linesPerPage ) * linesPerPage;
		drawPage( 14, 30, smallLineHeight );
		drawText( 14, screenHeight - 40, text( 19 ) + " " + GameMIDlet.getVersion() );
		drawSoftkeys();
	}

	/***************************************************************************************
	 * MENUS
	 ***************************************************************************************/

	public static int menuX( int menuState )
	{
		if (menuState == 4099)
			return (screenWidth - 120) / 2;
		return 10;
	}

	public static int menuY( int menuState )
	{
		// the main menu title sits at the bottom, every other title at the top
		if (menuState == 4099)
			return screenHeight - 50;
		return 8;
	}

	public static int menuIcon( int menuState )
	{
		switch (menuState)
		{
		case 4100: return 0;
		case 4113: return 2;
		case 8193: return 3;
		case 4112: return 4;
		case 4101: return 5;
		case 4104: return 6;
		case 4105: return 7;
		case 4117: return 1;
		default: return -1;
		}
	}

	public static String menuTitle( int menuState )
	{
		switch (menuState)
		{
		case 4100: return text( 0 );
		case 4113: return text( 2 );
		case 8193: return text( 3 );
		case 4112: return text( 4 );
		case 4101: return text( 5 );
		case 4104: return text( 10 );
		case 4105: return text( 11 );
		case 4117: return text( 12 );
		default: return text( 17 );
		}
	}

	// text lines of the main menu items, without the portal item when there is no portal
	private static int mainMenuLine( int index )
	{
		if (!GameScreen.portalEnabled && index >= 3)
			index++;
		return index;
	}

	/**
	 * (Re)sets the current menu: cursor, and the pages of the paged screens.
	 */
	public static void initMenu()
	{
		int index = 0;
		switch (state)
		{
		case 4099:
			index = mainMenuIndex;
			resetTitle();
			break;
		case 4100:
			index = storyMenuIndex;
			break;
		case 4101:
			index = extrasMenuIndex;
			break;
		case 4112:
			index = settingsIndex;
			break;
		case 4104:
			infoPage = 0;
			infoPageCount = wrapPages( joinLines( 360, 367 ), linesPerPage );
			break;
		case 4117:
			extraPage = 0;
			extraPageCount = wrapPages( joinLines( 288, 314 ), linesPerPage );
			break;
		case 8193:
			portalPage = 0;
			portalPageCount = wrapPages( GameScreen.portalText == null ? "" : GameScreen.portalText, linesPerPage );
			break;
		}
		lineStart = 0;
		lineEnd = linesPerPage;
		cursorY = index * menuItemHeight;
		cursorTargetY = cursorY;
		cursorMoving = false;
	}

	// text lines from first to last as one text, each starting a new line
	private static String joinLines( int first, int last )
	{
		StringBuffer sb = new StringBuffer();
		for (int i = first; i <= last; i++)
		{
			if (i > first)
				sb.append( '|' );
			sb.append( text( i ) );
		}
		return sb.toString();
	}

	/**
	 * Puts the extras menu back at its first item.
	 */
	public static void initOptionsMenu()
	{
		extrasMenuIndex = 0;
		cursorY = 0;
		cursorTargetY = 0;
		cursorMoving = false;
	}

	/**
	 * Ends a story menu dialog.
	 */
	public static void closeDialog()
	{
		dialogState = 0;
		redrawFrames = 2;
	}

	/**
	 * Reloads the title background of the main menu.
	 */
	public static void resetTitle()
	{
		try
		{
			if (titleBackImage == null)
				titleBackImage = Image.createImage( "/title_back.png" );
		}
		catch( Exception e ) {}
	}

	// title box with icon at x, y
	private static void drawTitle( int x, int y, int icon, String title )
	{
		drawBox( x, y, 120, 30 );
		if (icon >= 0 && menuOptionImage != null)
			drawRegion( menuOptionImage, icon * 16, 0, 16, 16, x + 6, y + 7 );
		GameFont.setFontIndex( 2 );
		drawText( x + 26, y + 10, title );
		GameFont.setFontIndex( 0 );
	}

	// list of items with the cursor bar at cursorY
	private static void drawItems( int[] lines, String[] values, int disabled )
	{
		int y = menuTop;
		fillRect( 10, y + cursorY - 3, boxWidth, menuItemHeight - 2, rgb( 60, 90, 160 ) );
		for (int i = 0; i < lines.length; i++)
		{
			drawImage( boxImage, 14, y + i * menuItemHeight - 2 );
			GameFont.setFontIndex( i == disabled ? 1 : 0 );
			drawText( 34, y + i * menuItemHeight, text( lines[i] ) );
			if (values != null)
				drawText( screenWidth / 2 + 20, y + i * menuItemHeight, values[i] );
		}
		GameFont.setFontIndex( 0 );
	}

	/**
	 * Draws the menu of the current state.
	 */
	public static void paintMenu()
	{
		drawImage( titleBackImage, 0, 0 );
		if (titleBackImage == null)
			fillRect( 0, 0, screenWidth, screenHeight, rgb( 10, 20, 50 ) );
		if (transitioning)
		{
			// only the title box travels
			drawTitle( transitionX, transitionY, transitionIcon, transitionTitle );
			return;
		}
		drawTitle( menuX( state ), menuY( state ), menuIcon( state ), menuTitle( state ) );
		switch (state)
		{
		case 4099:
			drawImage( logoImage, (screenWidth - (logoImage == null ? 0 : logoImage.getWidth())) / 2, 8 );
			int[] items = new int[LevelData.menuItemCount];
			for (int i = 0; i < items.length; i++)
				items[i] = mainMenuLine( i );
			drawItems( items, null, canContinue() ? -1 : 1 );
			drawImage( menuObjectImage, screenWidth - 40, menuTop + cursorY - 8 );
			if (quitConfirm)
			{
				drawBox( 20, screenHeight / 2 - 20, screenWidth - 40, 40 );
				drawCentred( screenHeight / 2 - 4, text( 371 ) );
			}
			break;
		case 4100:
			drawItems( new int[] { 7, 8 }, null, endlessUnlocked == 0 ? 1 : -1 );
			break;
		case 4101:
			drawItems( new int[] { 9, 10, 11, 12 }, null, -1 );
			break;
		case 4112:
			drawItems( new int[] { 13, 14, 15, 16 }, new String[] { text( musicOn == 1 ? 376 : 377 ), "" + volume,
					text( vibration == 1 ? 376 : 377 ), "" + gameSpeed }, -1 );
			drawImage( gameSpeed < 3 ? turtleImage : speedImage, screenWidth - 30, menuTop + 3 * menuItemHeight );
			break;
		case 4104:
		case 4117:
			showPages();
			break;
		case 4105:
			showRecords();
			break;
		case 4113:
			showHelp();
			break;
		case 8193:
			showPortalPages();
			break;
		}
		drawSoftkeys();
	}

	// page number "n/m" at the bottom
	private static void drawPageNumber( int page, int count )
	{
		drawCentred( screenHeight - 30, (page + 1) + "/" + count );
	}

	/**
	 * Current page of the info or extra pages.
	 */
	public static void showPages()
	{
		drawPage( 14, 50, smallLineHeight );
		if (state == 4104)
			drawPageNumber( infoPage, infoPageCount );
		else
			drawPageNumber( extraPage, extraPageCount );
	}

	/**
	 * Help page helpPage: 0 how to play, 1 the controls.
	 */
	public static void showHelp()
	{
		int n = TextBox.wrapText( pageLines, text( helpPage == 0 ? 30 : 368 ), wrapWidth );
		lineStart = 0;
		lineEnd = Math.min( n, (screenHeight - 80) / smallLineHeight );
		drawPage( 14, 50, smallLineHeight );
		drawPageNumber( helpPage, 2 );
	}

	/**
	 * Records table recordTable: 0 story, 1 endless, 2 and 3 the player's own figures. Opened from
	 * the pause menu it draws the whole screen.
	 */
	public static void showRecords()
	{
		if (pauseMenuIndex != 0)
		{
			fillRect( 0, 0, screenWidth, screenHeight, rgb( 10, 20, 50 ) );
			drawTitle( menuX( 4105 ), menuY( 4105 ), menuIcon( 4105 ), menuTitle( 4105 ) );
			drawSoftkeys();
		}
		int y = menuTop;
		if (recordTable < 2)
		{
			byte[] names = recordTable == 0 ? storyNames : endlessNames;
			int[] points = recordTable == 0 ? storyScores : endlessScores;
			drawText( 14, y, text( recordTable == 0 ? 7 : 8 ) );
			for (int i = 0; i < names.length; i++)
			{
				drawText( 14, y + (i + 1) * smallLineHeight, (i + 1) + ". " + text( names[i] ) );
				drawText( screenWidth - 60, y + (i + 1) * smallLineHeight, "" + points[i] );
			}
		}
		else
		{
			int[] lines = recordTable == 2 ? new int[] { 31, 40, 8 } : new int[] { 373, 374, 375 };
			int[] values = recordTable == 2 ? new int[] { reachedLevel, totalScore, bestEndless }
				: new int[] { pathOneCount, pathTwoCount, pathThreeCount };
			drawText( 14, y, text( 50 ) );
			for (int i = 0; i < 3; i++)
			{
				drawText( 14, y + (i + 1) * smallLineHeight, text( lines[i] ) );
				drawText( screenWidth - 60, y + (i + 1) * smallLineHeight, "" + values[i] );
			}
		}
		drawPageNumber( recordTable, 4 );
	}

	/**
	 * Current page of the portal text.
	 */
	public static void showPortalPages()
	{
		drawPage( 14, 50, smallLineHeight );
		drawPageNumber( portalPage, portalPageCount );
	}

	/**
	 * Asks before a saved story is overwritten.
	 */
	public static void paintConfirmDialog()
	{
		paintDialog( 369 );
	}

	/**
	 * Tells that endless mode is still locked.
	 */
	public static void paintLockedDialog()
	{
		paintDialog( 370 );
	}

	private static void paintDialog( int line )
	{
		drawBox( 14, screenHeight / 2 - 40, screenWidth - 28, 80 );
		lineStart = 0;
		lineEnd = 3;
		TextBox.wrapText( pageLines, text( line ), screenWidth - 44 );
		drawPage( 22, screenHeight / 2 - 30, smallLineHeight );
		drawSoftkeys();
	}

	// left and right soft key labels (text lines, -1 = none) of the current state
	private static int[] softkeyLines()
	{
		switch (state)
		{
		case 4098:
			return new int[] { 376, 377 };
		case 4099:
			return quitConfirm ? new int[] { 376, 377 } : new int[] { 379, -1 };
		case 4100:
			if (dialogState > 0)
				return storyMenuIndex == 0 ? new int[] { 376, 377 } : new int[] { 385, -1 };
			return new int[] { 379, 378 };
		case 4101:
		case 4112:
			return new int[] { 379, 378 };
		case 4104:
		case 4105:
		case 4113:
		case 4117:
		case 4120:
		case 4121:
			return new int[] { -1, 378 };
		case 8193:
			return new int[] { 386, 378 };
		case 12293:
		case 12294:
			return new int[] { driveStarted == 0 && state == 12293 ? 387 : -1, 380 };
		case 12296:
			if (hintActive)
				return new int[] { 381, -1 };
			return quitDialog ? new int[] { 376, 377 } : new int[] { 379, -1 };
		case 12297:
			return new int[] { 383, 384 };
		case 12304:
		case 12305:
			return new int[] { 381, -1 };
		case 12307:
			if (textPage == 3)
				return new int[] { 376, 377 };
			return new int[] { textPage == 2 ? 379 : 381, -1 };
		case 12310:
			return new int[] { creditsLine < 16 ? 381 : -1, creditsLine < 16 ? 382 : 384 };
		default:
			return new int[] { 381, 382 };
		}
	}

	/**
	 * The two soft key labels that the current state answers to.
	 */
	public static void drawSoftkeys()
	{
		int[] lines = softkeyLines();
		int y = screenHeight - 14;
		GameFont.setFontIndex( 2 );
		if (lines[0] >= 0)
			drawText( 4, y, text( lines[0] ) );
		if (lines[1] >= 0)
			drawText( screenWidth - 4 - GameFont.stringWidth( text( lines[1] ) ), y, text( lines[1] ) );
		GameFont.setFontIndex( 0 );
	}

	/**
	 * True when a story is saved.
	 */
	public static boolean canContinue()
	{
		return storyScore > 0;
	}

	/***************************************************************************************
	 * SOUND
	 ***************************************************************************************/

	/**
	 * Plays resource sound id when music is on; waits while musicDelay runs.
	 */
	public static void playSound( int id )
	{
		if (musicOn != 1)
			return;
		if (musicDelay > 0)
		{
			pendingSound = id;
			return;
		}
		stopSound();
		try
		{
			InputStream in = GameCanvasBase.class.getResourceAsStream( "/snd" + id + ".wav" );
			player = Manager.createPlayer( in, "audio/x-wav" );
			player.realize();
			// menu and briefing music, and the waiting weapon and bonus cars, loop
			if (id == 20 || id == 7 || id == 3 || id == 26)
				player.setLoopCount( -1 );
			setVolume( volume );
			player.start();
		}
		catch( Exception e ) {}
	}

	public static void stopSound()
	{
		pendingSound = 0;
		try
		{
			if (player != null)
			{
				player.stop();
				player.close();
			}
		}
		catch( Exception e ) {}
		player = null;
	}

	/**
	 * Restarts the music that fits the state.
	 */
	public static void resumeMusic()
	{
		stopSound();
		int s = state == 12296 ? pausedState : state;
		if (s >= 4097 && s <= 8193)
			playSound( 20 );
		else if (s == 12289 || s == 12290 || s == 12291 || s == 12306)
			playSound( 7 );
		else if (weaponState == 1)
			playSound( 3 );
		else if (weaponState == 5)
			playSound( 26 );
	}

	public static void setVolume( int v )
	{
		volume = v;
		try
		{
			if (player != null)
				((VolumeControl) player.getControl( "VolumeControl" )).setLevel( v * 20 );
		}
		catch( Exception e ) {}
	}

	public static void vibrate()
	{
		if (vibration == 1 && GameMIDlet.display != null)
			GameMIDlet.display.vibrate( 200 );
	}

	/**
	 * Called each frame: counts musicDelay down and then starts the sound that waited.
	 */
	public static void updateKeys()
	{
		if (musicDelay > 0 && --musicDelay == 0 && pendingSound != 0)
		{
			int id = pendingSound;
			pendingSound = 0;
			playSound( id );
		}
	}

	/**
	 * Letting the confirm key go releases the catapult shot.
	 */
	protected void keyReleased( int keycode )
	{
		if (state == 12295 && weaponState == 2 && chargeStart > 0)
			chargeReleased = true;
	}

	/**
	 * Stops sound and releases images on exit.
	 */
	public static void cleanup()
	{
		stopSound();
		objectImages = null;
		objectData = null;
		backBuffer = null;
		titleBackImage = null;
		cityImage = null;
		academyImage = null;
		logoImages = null;
	}

	public static int random( int min, int max )
	{
		return min + Math.abs( randomizer.nextInt() % (max - min + 1) );
	}

	/***************************************************************************************
	 * STORY TEXT SCREENS
	 ***************************************************************************************/

	/**
	 * Wraps intro page textPage: three story pages, one endless page.
	 */
	public static void initIntroText()
	{
		if (state == 12290)
		{
			pageCount = 1;
			wrapPages( text( 28 ), linesPerPage );
		}
		else
		{
			pageCount = 3;
			wrapPages( text( 25 + textPage ), linesPerPage );
		}
		lineStart = 0;
		lineEnd = linesPerPage;
		textDirty = false;
	}

	public static void showStoryText()
	{
		drawImage( cityImage, 0, 0 );
		if (cityImage == null)
			fillRect( 0, 0, screenWidth, screenHeight, rgb( 30, 40, 40 ) );
		drawImage( captainImage, 14, 14 );
		drawBox( 10, 56, boxWidth, linesPerPage * smallLineHeight + 16 );
		drawPage( 16, 68, smallLineHeight );
		drawPageNumber( textPage, pageCount );
		drawSoftkeys();
	}

	// first text line of the level's briefing (bonus levels: the stage and round)
	private static int briefingLine()
	{
		int line = 83;
		if (bonusMode)
		{
			for (int i = 0; i < LevelData.levelSectionCounts.length; i++)
				line += LevelData.levelSectionCounts[i];
			for (int s = 0; s < 5; s++)
				for (int r = 0; r < 3; r++)
					if (s < bonusStage - 1 || s == bonusStage - 1 && r < bonusRound)
						line += LevelData.bonusSectionCounts[s][r];
		}
		else
		{
			for (int i = 0; i < level - 1; i++)
				line += LevelData.levelSectionCounts[i];
		}
		return line;
	}

	/**
	 * Level briefing, three lines a page.
	 */
	public static void showBriefing()
	{
		if (textDirty)
		{
			pageCount = wrapPages( text( briefingLine() + sectionIndex ), 3 );
			textPage = 0;
			lineStart = 0;
			lineEnd = 3;
			textDirty = false;
		}
		drawImage( cityImage, 0, 0 );
		if (cityImage == null)
			fillRect( 0, 0, screenWidth, screenHeight, rgb( 30, 40, 40 ) );
		drawBox( 10, 10, boxWidth, 30 );
		drawText( 18, 20, text( 31 ) + " " + level + "  " + text( 60 + level ) );
		drawTextPanel( captainImage );
		drawSoftkeys();
	}

	/**
	 * Academy text after a level up; raises reachedLevel and unlocks endless from level 7 on.
	 */
	public static void initAcademy()
	{
		levelUpPending = false;
		if (reachedLevel < level + 1)
			reachedLevel = level + 1;
		if (reachedLevel >= 7)
			endlessUnlocked = 1;
		textPage = 0;
		sectionIndex = 0;
		textDirty = true;
	}

	public static void showAcademy()
	{
		if (textDirty)
		{
			int line = 193;
			for (int i = 0; i < level - 1; i++)
				line += LevelData.academySectionCounts[i];
			pageCount = wrapPages( text( line + sectionIndex ), 3 );
			// 100 marks the end of the text, where the path choice waits
			if (textPage != 100)
				textPage = 0;
			lineStart = 0;
			lineEnd = 3;
			textDirty = false;
		}
		drawImage( academyImage, 0, 0 );
		if (academyImage == null)
			fillRect( 0, 0, screenWidth, screenHeight, rgb( 50, 35, 20 ) );
		drawImage( bongguImage, screenWidth - 46, 14 );
		drawTextPanel( sectionIndex % 2 == 0 ? captainImage : bongguImage );
		drawSoftkeys();
	}

	// rank reached after level, 0 to 5
	private static int rank()
	{
		return Math.min( 5, level * 6 / 16 );
	}

	public static void initRankChoice()
	{
		textPage = 0;
		pathIndex = 0;
		ticks = 0;
	}

	/**
	 * Page 0 the new rank, 2 the three paths, 3 the confirm question, 4 the confirmation.
	 */
	public static void paintRankChoice()
	{
		drawImage( academyImage, 0, 0 );
		if (academyImage == null)
			fillRect( 0, 0, screenWidth, screenHeight, rgb( 50, 35, 20 ) );
		drawBox( 10, 40, boxWidth, 120 );
		drawImage( playerImage, 20, 50 );
		if (textPage == 0)
		{
			drawText( 60, 56, text( 43 ) );
			GameFont.setFontIndex( 2 );
			drawText( 60, 76, text( 77 + rank() ) );
			GameFont.setFontIndex( 0 );
			drawImage( medalImage, 60, 96 );
		}
		else if (textPage == 2)
		{
			for (int i = 0; i < 3; i++)
			{
				GameFont.setFontIndex( i == pathIndex ? 2 : 0 );
				drawText( 60, 56 + i * smallLineHeight, text( 373 + i ) );
			}
			GameFont.setFontIndex( 0 );
			drawPointer( 50, 52 + pathIndex * smallLineHeight );
		}
		else
		{
			drawText( 60, 56, text( 373 + pathIndex ) );
			if (textPage == 3)
				drawText( 20, 100, text( 44 ) );
			else
				drawText( 20, 100, text( 77 + rank() ) + " - " + text( 373 + pathIndex ) );
		}
		drawSoftkeys();
	}

	/**
	 * Counts the level results up with (ticks - 4) * 5; page 1 when textPage is 1.
	 */
	public static void paintStatistics()
	{
		int shown = Math.max( 0, (ticks - 4) * 5 );
		drawBox( 10, 40, boxWidth, 110 );
		drawImage( characterImage, 18, 48 );
		GameFont.setFontIndex( 2 );
		drawText( 60, 52, text( 38 ) );
		GameFont.setFontIndex( 0 );
		int[] lines = textPage == 0 ? new int[] { 35, 36, 37 } : new int[] { 33, 32 };
		int[] values = textPage == 0 ? new int[] { resultDelivered, statValues[1], statValues[2] }
			: new int[] { energy, energy + scoreBonus + scoreCatapult + scoreRescue };
		for (int i = 0; i < lines.length; i++)
		{
			drawText( 20, 84 + i * smallLineHeight, text( lines[i] ) );
			drawText( screenWidth - 60, 84 + i * smallLineHeight, "" + (textPage == 0 ? Math.min( shown, values[i] ) : values[i]) );
		}
	}

	/**
	 * Prepares the score screen: a level up is due when the total reaches the level's threshold.
	 */
	public static void showScore()
	{
		levelUpPending = totalScore >= LevelData.levelScores[level - 1];
	}

	public static void paintScore()
	{
		if (displayedScore < totalScore)
			displayedScore = Math.min( totalScore, displayedScore + 3 );
		if (displayedScore > maxScore)
			displayedScore = maxScore;
		fillRect( 0, 0, screenWidth, screenHeight, rgb( 10, 20, 50 ) );
		drawImage( characterImage, 20, 40 );
		drawBox( 10, 100, boxWidth, 60 );
		drawText( 20, 112, text( 40 ) );
		GameFont.setFontIndex( 2 );
		drawText( 20, 134, "" + displayedScore );
		if (levelUpPending && displayedScore == Math.min( totalScore, maxScore ))
			drawText( screenWidth / 2, 134, text( 51 ) );
		GameFont.setFontIndex( 0 );
		drawSoftkeys();
	}

	public static void paintLevelFailed()
	{
		drawBox( 10, 50, boxWidth, 110 );
		drawImage( characterImage, 18, 58 );
		GameFont.setFontIndex( 3 );
		drawText( 60, 62, text( 39 ) );
		GameFont.setFontIndex( 0 );
		lineStart = 0;
		lineEnd = 3;
		TextBox.wrapText( pageLines, text( 52 + (level - 1) % 8 ), wrapWidth - 10 );
		drawPage( 18, 100, smallLineHeight );
		drawSoftkeys();
	}

	public static void paintEndlessOver()
	{
		drawBox( 10, 50, boxWidth, 110 );
		drawImage( endlessImage, 18, 58 );
		GameFont.setFontIndex( 3 );
		drawText( 60, 62, text( 41 ) );
		GameFont.setFontIndex( 0 );
		drawText( 60, 80, text( 31 ) + " " + endlessLevel );
		lineStart = 0;
		lineEnd = 3;
		TextBox.wrapText( pageLines, text( 60 ), wrapWidth - 10 );
		drawPage( 18, 104, smallLineHeight );
		drawSoftkeys();
	}

	public static void initEnding()
	{
		creditsScroll = 0;
		creditsState[0] = 0;
	}

	/**
	 * creditsLine 1 the end text, 2 to 16 the credit pages, 17 back to the main menu.
	 */
	public static void paintEnding()
	{
		if (creditsLine >= 17)
		{
			if (ticks > 5)
			{
				state = 4099;
				GameScreen.loadMenuImages();
				stopSound();
				playSound( 20 );
				mainMenuIndex = canContinue() ? 1 : 0;
				initMenu();
				ticks = 0;
			}
			return;
		}
		if (creditsChanged || creditsState[0] != creditsLine)
		{
			// a new page slides in from the right
			creditsChanged = false;
			creditsState[0] = creditsLine;
			creditsScroll = screenWidth;
		}
		creditsScroll = creditsScroll * 2 / 3;
		fillRect( 0, 0, screenWidth, screenHeight, 0 );
		drawImage( logoImage, (screenWidth - (logoImage == null ? 0 : logoImage.getWidth())) / 2, 10 );
		if (creditsLine <= 1)
		{
			lineStart = 0;
			lineEnd = linesPerPage;
			TextBox.wrapText( pageLines, text( 29 ), wrapWidth );
			drawPage( 14 + creditsScroll, 90, smallLineHeight );
		}
		else
		{
			int line = 315 + (creditsLine - 2) * 3;
			GameFont.setFontIndex( 2 );
			drawCentred( 100, text( line ) );
			GameFont.setFontIndex( 0 );
			drawText( (screenWidth - GameFont.stringWidth( text( line + 1 ) )) / 2 + creditsScroll, 130, text( line + 1 ) );
			drawText( (screenWidth - GameFont.stringWidth( text( line + 2 ) )) / 2 + creditsScroll, 150, text( line + 2 ) );
		}
		drawSoftkeys();
	}

	/**
	 * Endless level-up banner.
	 */
	public static void paintLevelUp()
	{
		drawImage( backBuffer, 0, 0 );
		drawBox( 20, screenHeight / 2 - 30, screenWidth - 40, 60 );
		drawImage( levelUpStarImage, 30, screenHeight / 2 - 12 );
		GameFont.setFontIndex( 2 );
		drawText( 64, screenHeight / 2 - 16, text( 51 ) );
		GameFont.setFontIndex( 0 );
		drawText( 64, screenHeight / 2 + 4, text( 8 ) + " " + (endlessLevel + 1) );
	}

	/***************************************************************************************
	 * DRIVING
	 ***************************************************************************************/

	/**
	 * Values that hold for a whole run.
	 */
	public static void initDriving()
	{
		meterMax = 100;
		// more cars than the queues hold, so that closed exits end in crashes
		carCount = 14;
		maxScore = 99999;
	}

	/**
	 * Per-run counters before a new story, endless run or tutorial.
	 */
	public static void resetLevelState()
	{
		deliveredCount = 0;
		lostCount = 0;
		crashCount = 0;
		scoreBonus = 0;
		scoreCatapult = 0;
		scoreRescue = 0;
		bonusRound = 0;
		bonusWon = false;
		bonusHits[0] = false;
		bonusHits[1] = false;
		bonusTargets[0] = 0;
		bonusTargets[1] = 0;
		levelUpPending = false;
		endlessScore = 0;
		selectedCar = -1;
		weaponState = 0;
		weaponActive = 0;
	}

	// exit table row of the level or tutorial stage
	private static int[] exitRow()
	{
		if (state == 12292)
			return LevelData.tutorialExits[tutorialStage - 1];
		return LevelData.levelExits[level - 1];
	}

	private static boolean exitPresent( int exit )
	{
		return exitRow()[(exit - 1) * 2] != 0;
	}

	/**
	 * Sets up the level, the tutorial stage or the endless level, and draws its map into
	 * backBuffer.
	 */
	public static void initLevel()
	{
		for (int i = 0; i < cars.length; i++)
			cars[i][0] = 0;
		for (int i = 0; i < 16; i++)
			exitQueues[i] = -500;
		for (int i = 0; i < 4; i++)
			exitSignals[i] = 2;
		selectedExit = 0;
		energy = 40;
		damage = 0;
		deliveredCount = 0;
		lostCount = 0;
		crashCount = 0;
		selectedCar = -1;
		weaponState = 0;
		weaponPhase = 0;
		weaponActive = 0;
		weaponCooldown = 0;
		weaponReward = 0;
		catapultTimer = 0;
		chargeReleased = false;
		driveStarted = 0;
		spawnPaused = 0;
		roadSpeed = 0;
		roadProgress = 0;
		roadOffset = 0;
		eventTimer = 0;
		bonusMode = false;
		if (state == 12292)
		{
			// the tutorial plays on level 1; the level is given back when it ends
			if (tutorialFromMenu == 1 && level != 1)
			{
				savedLevel = level;
				level = 1;
			}
			energy = 50;
			if (tutorialStage == 1)
				spawnCar( 0, 1, 0 );
			else if (tutorialStage == 4)
				spawnCar( 1, 1, 1 );
		}
		else if (endlessLevel == 0 && level % 3 == 0)
		{
			// every third story level is a bonus level
			bonusMode = true;
			bonusStage = level / 3;
		}
		if (!bonusMode)
			bonusRound = 0;
		if (state == 12293)
		{
			// a story level attempt
			storyScore++;
			bonusWon = false;
			bonusHits[0] = false;
			bonusHits[1] = false;
			bonusTargets[0] = 0;
			bonusTargets[1] = 0;
		}
		drawMap();
	}

	// city, placed objects and roads into backBuffer
	private static void drawMap()
	{
		if (backGraphics == null)
			return;
		Graphics g = screenGraphics;
		screenGraphics = backGraphics;
		drawImage( cityImage, 0, 0 );
		if (cityImage == null)
			fillRect( 0, 0, screenWidth, screenHeight, rgb( 60, 80, 60 ) );
		int[] objects = LevelData.placedObjects[state == 12292 ? 0 : level - 1];
		if (objectImages != null)
		{
			for (int i = 0; i + 2 < objects.length; i += 3)
				drawImage( objectImages[objects[i]], objects[i + 1], objects[i + 2] );
		}
		int road = rgb( 90, 90, 90 );
		for (int r = 0; r < LevelData.routePoints.length; r++)
		{
			int[] route = LevelData.routePoints[r];
			for (int i = 0; route[i + 2] != 500; i += 2)
				drawSegment( route[i], route[i + 1], route[i + 2], route[i + 3], road );
		}
		for (int e = 1; e <= 4; e++)
		{
			int[] goal = LevelData.goalPoints[e - 1];
			if (exitPresent( e ))
				drawSegment( goal[0], goal[1], goal[2], goal[3], road );
		}
		screenGraphics = g;
	}

	// road piece 12 px wide between two points on a line
	private static void drawSegment( int x1, int y1, int x2, int y2, int colour )
	{
		fillRect( Math.min( x1, x2 ) - 6, Math.min( y1, y2 ) - 6, Math.abs( x2 - x1 ) + 12, Math.abs( y2 - y1 ) + 12, colour );
	}

	/**
	 * The level's mission before the confirm that starts driving.
	 */
	public static void paintDriveIntro()
	{
		drawBox( 10, 40, boxWidth, 120 );
		drawImage( missionIconImage, 18, 50 );
		GameFont.setFontIndex( 2 );
		drawText( 40, 52, text( 31 ) + " " + level );
		GameFont.setFontIndex( 0 );
		drawText( 40, 70, text( 60 + level ) );
		lineStart = 0;
		lineEnd = 3;
		TextBox.wrapText( pageLines, text( 42 ), wrapWidth - 10 );
		drawPage( 18, 96, smallLineHeight );
	}

	// route length from its start to the point x, y on it
	private static int routeDistance( int[] route, int x, int y )
	{
		int d = 0;
		for (int i = 0; route[i + 2] != 500; i += 2)
		{
			int x1 = route[i], y1 = route[i + 1], x2 = route[i + 2], y2 = route[i + 3];
			if (x >= Math.min( x1, x2 ) && x <= Math.max( x1, x2 ) && y >= Math.min( y1, y2 ) && y <= Math.max( y1, y2 ))
				return d + Math.abs( x - x1 ) + Math.abs( y - y1 );
			d += Math.abs( x2 - x1 ) + Math.abs( y2 - y1 );
		}
		return d;
	}

	// distance along route r to the gate of exit e
	private static int gateDistance( int r, int e )
	{
		return routeDistance( LevelData.routePoints[r], LevelData.goalPoints[e - 1][0], LevelData.goalPoints[e - 1][1] );
	}

	// position (x, y) and heading (0 up, 1 right, 2 down, 3 left) at distance d along route r
	private static int[] routePosition( int r, int d )
	{
		int[] route = LevelData.routePoints[r];
		int i = 0;
		for (; route[i + 4] != 500; i += 2)
		{
			int len = Math.abs( route[i + 2] - route[i] ) + Math.abs( route[i + 3] - route[i + 1] );
			if (d <= len)
				break;
			d -= len;
		}
		int dx = sign( route[i + 2] - route[i] ), dy = sign( route[i + 3] - route[i + 1] );
		int len = Math.abs( route[i + 2] - route[i] ) + Math.abs( route[i + 3] - route[i + 1] );
		d = Math.min( d, len );
		return new int[] { route[i] + dx * d, route[i + 1] + dy * d, heading( dx, dy ) };
	}

	private static int sign( int v )
	{
		return v > 0 ? 1 : (v < 0 ? -1 : 0);
	}

	private static int heading( int dx, int dy )
	{
		return dy < 0 ? 0 : (dx > 0 ? 1 : (dy > 0 ? 2 : 3));
	}

	// cars in the queue of exit e
	private static int queueLength( int e )
	{
		int n = 0;
		for (int s = 0; s < 4; s++)
			if (exitQueues[((e - 1) << 2) + s] != -500)
				n++;
		return n;
	}

	// takes car i out of the queue it waits in; the cars behind move up
	private static void leaveQueue( int i )
	{
		for (int e = 0; e < 4; e++)
		{
			for (int s = 0; s < 4; s++)
			{
				if (exitQueues[(e << 2) + s] == i)
				{
					for (int t = s; t < 3; t++)
						exitQueues[(e << 2) + t] = exitQueues[(e << 2) + t + 1];
					exitQueues[(e << 2) + 3] = -500;
				}
			}
		}
	}

	private static int queueSlot( int i )
	{
		int e = cars[i][2];
		for (int s = 0; s < 4; s++)
			if (exitQueues[((e - 1) << 2) + s] == i)
				return s;
		return 0;
	}

	private static void showEvent( int line, int x, int y )
	{
		eventLine = line;
		eventX = x;
		eventY = y;
		eventTimer = 12;
	}

	// outcomes count only while a level or the tutorial runs
	private static boolean counting()
	{
		return state == 12292 || state == 12293 || state == 12294;
	}

	// car i passes its exit where it was bound
	private static void deliver( int i )
	{
		leaveQueue( i );
		cars[i][6] = 3;
		if (!counting())
			return;
		deliveredCount++;
		energy += 8;
		if (state == 12294)
			endlessScore += 10;
		showEvent( 20, cars[i][4], cars[i][7] );
		if (state == 12292)
		{
			if (tutorialStage == 1 && tutorialStep < 18)
				tutorialStep = 18;
			else if (tutorialStage == 2 && tutorialStep >= 6 && tutorialStep < 26)
				tutorialStep++;
		}
	}

	// car i turns off at open exit e where it was not bound
	private static void loseCar( int i, int e )
	{
		cars[i][2] = e;
		cars[i][5] = 0;
		cars[i][6] = 3;
		if (!counting())
			return;
		lostCount++;
		energy -= 10;
		showEvent( 21, cars[i][4], cars[i][7] );
		if (state == 12292 && tutorialStage == 2 && tutorialStep >= 6 && tutorialStep < 26)
			tutorialStep = 100;
	}

	// car i meets a full queue
	private static void crashCar( int i )
	{
		cars[i][0] = 0;
		if (!counting())
			return;
		crashCount++;
		damage += 20;
		energy -= 5;
		showEvent( 22, cars[i][4], cars[i][7] );
		vibrate();
	}

	/**
	 * Adds a car on a route of the level, bound for one of its exits, now and then a special car.
	 */
	public static void spawnCar()
	{
		boolean endless = state == 12294;
		int route = (level < 4 && !endless) || state == 12292 ? 0 : random( 0, 1 );
		int exit;
		do
		{
			exit = random( 1, 4 );
		}
		while (!exitPresent( exit ));
		int kind = 0;
		int r = random( 0, 9 );
		boolean special = false;
		for (int i = 0; i < carCount; i++)
			special |= cars[i][0] != 0 && cars[i][5] != 0;
		if (state != 12292 && !special)
		{
			if (r == 0 && (level >= 2 || endless))
				kind = 2;
			else if (r == 1 && (level >= 4 || endless))
				kind = 3;
			else if ((r <= 3 || bonusMode && r <= 6) && (level >= 3 || endless))
				kind = 1;
		}
		spawnCar( route, exit, kind );
	}

	// adds a car in a free slot unless the entry of its route is still taken
	private static void spawnCar( int route, int exit, int kind )
	{
		int free = -1;
		for (int i = carCount - 1; i >= 0; i--)
		{
			if (cars[i][0] == 0)
				free = i;
			else if (cars[i][1] == route && cars[i][3] < 24 && cars[i][6] < 3)
				return;
		}
		if (free < 0)
			return;
		int[] c = cars[free];
		c[0] = 1;
		c[1] = route;
		c[2] = exit;
		c[3] = 0;
		c[5] = kind;
		c[6] = 0;
		c[8] = 0;
		int[] pos = routePosition( route, 0 );
		c[4] = pos[0];
		c[7] = pos[1];
	}

	// speed the cars reach: faster in later endless levels
	private static int topSpeed()
	{
		if (state == 12294)
			return Math.min( 3 + endlessLevel / 3, 6 );
		return state == 12292 ? 4 : 3;
	}

	/**
	 * Moves the cars, queues them at exits and lets them through according to the signals.
	 */
	public static void updateTraffic()
	{
		if (roadSpeed < topSpeed() && ticks % 4 == 0)
			roadSpeed++;
		roadProgress += roadSpeed;
		roadOffset = roadProgress % 16;
		if (eventTimer > 0)
			eventTimer--;
		for (int i = 0; i < cars.length; i++)
		{
			if (cars[i][0] != 0 && !(cars[i][8] != 0 && weaponActive != 0))
				moveCar( i );
		}
		if (state == 12294 && !levelUpPending)
		{
			// endless mode brings its own cars and levels up on a full energy meter
			if (ticks % 10 == 0)
				spawnCar();
			if (energy >= meterMax)
			{
				energy = meterMax;
				levelUpPending = true;
				ticks = 0;
			}
		}
	}

	private static void moveCar( int i )
	{
		int[] c = cars[i];
		if (c[6] >= 3)
		{
			// leaving along the exit road
			int[] goal = LevelData.goalPoints[c[2] - 1];
			c[6]++;
			c[4] = goal[0] + (goal[2] - goal[0]) * (c[6] - 3) / 9;
			c[7] = goal[1] + (goal[3] - goal[1]) * (c[6] - 3) / 9;
			if (c[6] >= 12)
				c[0] = 0;
			return;
		}
		int bound = c[2];
		int gate = gateDistance( c[1], bound );
		boolean open = exitSignals[bound - 1] != 2;
		if (c[6] == 0)
		{
			int next = c[3] + roadSpeed;
			for (int e = 1; e <= 4; e++)
			{
				int g = gateDistance( c[1], e );
				if (e != bound && exitPresent( e ) && exitSignals[e - 1] != 2 && c[3] < g && g <= next)
				{
					loseCar( i, e );
					return;
				}
			}
			int waiting = queueLength( bound );
			if (open && waiting == 0 && c[3] < gate && gate <= next)
			{
				deliver( i );
				return;
			}
			if ((!open || waiting > 0) && next >= gate - waiting * 18)
			{
				if (waiting >= 4)
				{
					crashCar( i );
					return;
				}
				exitQueues[((bound - 1) << 2) + waiting] = i;
				c[6] = 1;
				next = Math.min( next, gate - waiting * 18 );
			}
			c[3] = next;
		}
		else
		{
			// waiting: move up the queue, and through the gate once it opens
			int target = gate - queueSlot( i ) * 18;
			c[3] = Math.min( target, c[3] + roadSpeed );
			if (open && c[3] >= gate)
			{
				deliver( i );
				return;
			}
		}
		int[] pos = routePosition( c[1], c[3] );
		c[4] = pos[0];
		c[7] = pos[1];
	}

	/**
	 * Signals, queues and road events over the map.
	 */
	public static void drawRoad()
	{
		for (int e = 1; e <= 4; e++)
		{
			if (!exitPresent( e ))
				continue;
			int[] goal = LevelData.goalPoints[e - 1];
			int x = goal[0] + (goal[2] - goal[0]) / 3;
			int y = goal[1] + (goal[3] - goal[1]) / 3;
			if (e == selectedExit)
				fillRect( x - 8, y - 8, 16, 16, rgb( 255, 255, 255 ) );
			fillRect( x - 6, y - 6, 12, 12, exitSignals[e - 1] == 2 ? rgb( 220, 40, 40 ) : rgb( 40, 220, 60 ) );
			drawSprite( 7, exitSignals[e - 1] == 2 ? 0 : 1, x - 5, y - 5 );
			fillRect( x - 2, y - 2, 4, 4, exitColour( e ) );
			// one dot per waiting car
			for (int s = 0; s < queueLength( e ); s++)
				fillRect( x + 8, y - 6 + s * 4, 3, 3, rgb( 255, 200, 0 ) );
		}
		// lane marks move with the traffic
		for (int x = -roadOffset; x < screenWidth; x += 16)
			fillRect( x, LevelData.routePoints[0][1] - 1, 6, 2, rgb( 200, 200, 200 ) );
		if (eventTimer > 0)
		{
			drawImage( eventLine == 22 ? crashImage : null, eventX - 8, eventY - 8 );
			drawText( eventX - 10, eventY - 18, text( eventLine ) );
		}
	}

	// colour of the cars bound for exit e
	private static int exitColour( int e )
	{
		int[] colours = { rgb( 230, 40, 40 ), rgb( 40, 80, 230 ), rgb( 240, 220, 40 ), rgb( 40, 200, 60 ) };
		return colours[e - 1];
	}

	/**
	 * Draws the first n cars.
	 */
	public static void drawCars( int n )
	{
		for (int i = 0; i < n && i < cars.length; i++)
		{
			int[] c = cars[i];
			if (c[0] == 0)
				continue;
			int sprite = c[5] == 0 ? c[2] - 1 : c[5] + 3;
			int dir = 0;
			if (c[6] >= 3)
			{
				int[] goal = LevelData.goalPoints[c[2] - 1];
				dir = heading( sign( goal[2] - goal[0] ), sign( goal[3] - goal[1] ) );
			}
			else
				dir = routePosition( c[1], c[3] )[2];
			int x = c[4] + LevelData.spriteOffsets[sprite][0];
			int y = c[7] + LevelData.spriteOffsets[sprite][1];
			if (objectImages == null)
				fillRect( x, y, 16, 16, exitColour( c[2] ) );
			drawSprite( sprite, dir, x, y );
			// special cars show where they are bound
			if (c[5] != 0)
				fillRect( c[4] - 2, c[7] - 2, 4, 4, exitColour( c[2] ) );
		}
	}

	/**
	 * Meters, level and score.
	 */
	public static void drawHud()
	{
		fillRect( 0, hudY, screenWidth, 40, rgb( 20, 20, 30 ) );
		int w = screenWidth / 2 - 50;
		drawText( 4, hudY + 6, text( 33 ) );
		fillRect( 50, hudY + 4, w, 8, rgb( 60, 60, 60 ) );
		fillRect( 50, hudY + 4, w * Math.max( 0, Math.min( energy, meterMax ) ) / meterMax, 8, rgb( 40, 220, 60 ) );
		drawText( 4, hudY + 20, text( 34 ) );
		fillRect( 50, hudY + 18, w, 8, rgb( 60, 60, 60 ) );
		fillRect( 50, hudY + 18, w * Math.max( 0, Math.min( damage, meterMax ) ) / meterMax, 8, rgb( 220, 40, 40 ) );
		int score = state == 12294 ? endlessScore : totalScore + scoreBonus + scoreCatapult + scoreRescue;
		String name = state == 12294 ? text( 8 ) + " " + endlessLevel : text( 31 ) + " " + level;
		drawText( screenWidth / 2 + 10, hudY + 6, name );
		drawText( screenWidth / 2 + 10, hudY + 20, text( 32 ) + " " + Math.min( score, maxScore ) );
	}

	/**
	 * Special cars: selects the car that can take a weapon (weaponState 1), a special car (6) or
	 * a bonus car (5), marks the car a weapon was ordered for, plays out a weapon that hit it and
	 * adds the special and bonus points.
	 */
	public void updateSpecial()
	{
		if (weaponCooldown > 0)
			weaponCooldown--;
		if (weaponState >= 2 && weaponState <= 4 && selectedCar >= 0)
			cars[selectedCar][8] = 1;
		if (weaponActive != 0)
		{
			int target = selectedCar;
			for (int i = 0; i < cars.length && target < 0; i++)
				if (cars[i][0] != 0 && cars[i][8] != 0)
					target = i;
			if (target < 0)
				weaponActive = 0;
			else
			{
				// the car is held and flashes until it is taken off the road
				catapultTimer++;
				cars[target][8] = 1;
				if (catapultTimer % 4 < 2)
					fillRect( cars[target][4] - 10, cars[target][7] - 10, 20, 20, rgb( 255, 255, 255 ) );
				if (catapultTimer >= 20)
				{
					leaveQueue( target );
					cars[target][0] = 0;
					cars[target][8] = 0;
					weaponActive = 0;
					catapultTimer = 0;
					weaponCooldown = 30;
					if (selectedCar == target)
						selectedCar = -1;
				}
			}
		}
		else if (weaponState == 0)
		{
			for (int i = 0; i < cars.length; i++)
				cars[i][8] = 0;
		}
		if (selectedCar >= 0 && (weaponState == 1 || weaponState == 5 || weaponState == 6))
		{
			int[] c = cars[selectedCar];
			if (c[0] == 0 || c[6] >= 3)
			{
				// the car has left: special and bonus cars pay when delivered where they were bound
				if (c[0] != 0 && c[5] == 2)
				{
					scoreRescue += 5;
					showEvent( 23, c[4], c[7] );
				}
				else if (c[0] != 0 && c[5] == 3)
				{
					scoreBonus += 10;
					showEvent( 24, c[4], c[7] );
				}
				c[5] = 0;
				selectedCar = -1;
				weaponState = 0;
				stopSound();
			}
		}
		if (selectedCar == -1 && weaponState == 0 && weaponActive == 0 && weaponCooldown == 0)
		{
			for (int i = 0; i < carCount; i++)
			{
				if (cars[i][0] != 0 && cars[i][6] < 3 && cars[i][5] != 0)
				{
					selectedCar = i;
					weaponState = cars[i][5] == 1 ? 1 : (cars[i][5] == 2 ? 6 : 5);
					if (weaponState == 1)
						playSound( 3 );
					else if (weaponState == 5)
						playSound( 26 );
					break;
				}
			}
		}
		markerX = -1;
		if (selectedCar >= 0 && objectImages != null)
		{
			markerX = cars[selectedCar][4] - 4;
			markerY = cars[selectedCar][7] - 18;
		}
	}

	/**
	 * The two bonus targets; a hit one flashes for a while.
	 */
	public static void drawBonusTargets()
	{
		for (int k = 0; k < 2; k++)
		{
			int x = screenWidth / 2 - 30 + k * 44;
			int y = LevelData.routePoints[0][1] + 60;
			if (bonusTargets[k] > 0 && bonusTargets[k] < 20)
				bonusTargets[k]++;
			if (bonusTargets[k] % 4 < 2)
			{
				drawImage( bonusImage, x, y );
				drawSprite( 11, bonusHits[k] ? 1 : 0, x, y );
			}
			if (bonusHits[k])
				fillRect( x + 8, y + 8, 8, 8, rgb( 40, 220, 60 ) );
		}
	}

	/**
	 * A hint about a special car, three lines a page.
	 */
	public static void paintHint()
	{
		if (textDirty)
		{
			pageCount = wrapPages( text( 134 + hintType ), 3 );
			lineStart = 0;
			lineEnd = 3;
			textDirty = false;
		}
		drawImage( backBuffer, 0, 0 );
		drawTextPanel( hintType == 2 ? ambulanceImage : (hintType == 3 ? starImage : captainImage) );
		drawSoftkeys();
	}

	public static void paintPauseMenu()
	{
		int[] lines = { 1, 11, 13, 16, 6 };
		String[] values = { "", "", text( musicOn == 1 ? 376 : 377 ), "" + gameSpeed, "" };
		int y = menuTop;
		drawBox( 10, y - 10, boxWidth, lines.length * pauseItemHeight + 16 );
		fillRect( 12, y + cursorY - 3, boxWidth - 4, pauseItemHeight - 2, rgb( 60, 90, 160 ) );
		for (int i = 0; i < lines.length; i++)
		{
			drawText( 24, y + i * pauseItemHeight, text( lines[i] ) );
			drawText( screenWidth / 2 + 20, y + i * pauseItemHeight, values[i] );
		}
		drawSoftkeys();
	}

	public static void paintQuitDialog()
	{
		drawBox( 20, screenHeight / 2 - 20, screenWidth - 40, 40 );
		drawCentred( screenHeight / 2 - 4, text( 371 ) );
		drawSoftkeys();
	}

	/***************************************************************************************
	 * WEAPONS
	 ***************************************************************************************/

	/**
	 * Draws the weapon's intro over the road.
	 */
	public static void initWeaponScene()
	{
		weaponPhase = 0;
		weaponReward = 0;
		shotPower = 0;
		chargeReleased = false;
		drawBox( 10, screenHeight / 2 - 40, boxWidth, 80 );
		lineStart = 0;
		lineEnd = 3;
		TextBox.wrapText( pageLines, text( 186 + weaponState ), wrapWidth - 10 );
		drawPage( 18, screenHeight / 2 - 28, smallLineHeight );
	}

	// ends the mini game with its reward; a success hits the selected car and a bonus target
	private static void finishWeapon( int reward )
	{
		weaponReward = reward;
		weaponPhase = 6;
		if (reward > 0)
		{
			weaponActive = 1;
			if (bonusMode)
			{
				int k = !bonusHits[0] ? 0 : (!bonusHits[1] ? 1 : -1);
				if (k >= 0)
				{
					bonusHits[k] = true;
					bonusTargets[k] = 1;
				}
			}
			playSound( 14 );
		}
	}

	// the scene box of the mini games, and the result once weaponPhase is past 5
	private static boolean drawWeaponScene()
	{
		drawBox( 10, 40, boxWidth, 160 );
		if (weaponPhase > 5)
		{
			weaponPhase++;
			GameFont.setFontIndex( weaponReward > 0 ? 2 : 3 );
			drawCentred( 110, text( weaponReward > 0 ? 191 : 192 ) );
			GameFont.setFontIndex( 0 );
			if (weaponReward > 0)
				drawCentred( 130, "+" + weaponReward );
			return true;
		}
		return false;
	}

	/**
	 * Catapult: the power grows from chargeStart and the shot leaves when the confirm key is let
	 * go, or by itself at catapultPower with pathTwoCount > 0.
	 */
	public static void paintCatapult()
	{
		if (weaponPhase == 0)
			weaponPhase = 1;
		if (drawWeaponScene())
			return;
		int power = weaponPhase == 1 ? (chargeStart > 0 ? Math.min( ticks - chargeStart, 30 ) : 0) : shotPower;
		drawSprite( 9, weaponPhase == 1 ? 0 : 1, 30, 120 );
		// power bar with the mark at catapultPower
		int w = boxWidth - 40;
		fillRect( 30, 170, w, 10, rgb( 60, 60, 60 ) );
		fillRect( 30, 170, w * power / 30, 10, rgb( 240, 160, 40 ) );
		fillRect( 30 + w * catapultPower / 30 - 1, 166, 3, 18, rgb( 255, 255, 255 ) );
		if (weaponPhase == 1)
		{
			if (chargeStart > 0 && (chargeReleased || power >= 30 || (pathTwoCount > 0 && power >= catapultPower)))
			{
				shotPower = power;
				weaponPhase = 2;
			}
		}
		else
		{
			// the stone flies for four frames, then the shot is judged
			fillRect( 40 + (weaponPhase - 1) * (boxWidth - 60) / 4, 120 - weaponPhase * 8, 8, 8, rgb( 200, 200, 200 ) );
			if (++weaponPhase > 5)
			{
				int miss = Math.abs( shotPower - catapultPower );
				finishWeapon( miss <= 1 ? 10 : (miss <= 3 ? 6 : (miss <= 6 ? 3 : 0)) );
			}
		}
	}

	/**
	 * Arrows: the four targets, judged once arrowHits is 100 or more, failed when arrowTime runs
	 * out.
	 */
	public static void paintArrows()
	{
		if (drawWeaponScene())
			return;
		for (int i = 0; i < 4; i++)
		{
			int x = 30 + i * (boxWidth - 40) / 4;
			fillRect( x, 60, 20, 20, rgb( 60, 60, 90 ) );
			drawSprite( 10, arrowTargets[i], x + 2, 62 );
			drawArrow( x + 10, 70, arrowTargets[i], rgb( 255, 255, 255 ) );
			if (arrowInputs[i] >= 0)
				drawArrow( x + 10, 110, arrowInputs[i], arrowInputs[i] == arrowTargets[i] ? rgb( 40, 220, 60 ) : rgb( 220, 40, 40 ) );
		}
		int left = ticks < 40 ? arrowTime : arrowTime - (ticks - 40);
		fillRect( 30, 170, (boxWidth - 40) * Math.max( 0, left ) / arrowTime, 10, rgb( 240, 160, 40 ) );
		if (arrowHits >= 100)
			finishWeapon( arrowHits - 100 == 4 ? 10 + hitModifier : 0 );
		else if (left < 0)
			finishWeapon( 0 );
	}

	// arrow mark centred on x, y; direction 0 up, 1 right, 2 left, 3 down
	private static void drawArrow( int x, int y, int dir, int colour )
	{
		int dx = dir == 1 ? 1 : (dir == 2 ? -1 : 0);
		int dy = dir == 0 ? -1 : (dir == 3 ? 1 : 0);
		for (int i = 0; i < 6; i++)
			fillRect( x + dx * (i - 3) - 1, y + dy * (i - 3) - 1, 3, 3, colour );
		fillRect( x + dx * 3 - 2, y + dy * 3 - 2, 5, 5, colour );
	}

	/**
	 * Laser: the six lanes of laserCounts, emptied within laserTime; judged on laserShots.
	 */
	public static void paintLaser()
	{
		if (drawWeaponScene())
			return;
		int lane = (boxWidth - 20) / 6;
		for (int i = 0; i < 6; i++)
		{
			int x = 20 + i * lane;
			fillRect( x, 60, lane - 4, 90, rgb( 40, 40, 60 ) );
			drawText( x + 4, 156, "" + (i + 1) );
			for (int s = 0; s < laserCounts[i]; s++)
				fillRect( x + 4, 66 + s * 12, lane - 12, 8, rgb( 240, 160, 40 ) );
			if (laserFlash > 0 && laserLane == i + 1)
				fillRect( x + lane / 2 - 3, 60, 4, 90, rgb( 255, 60, 60 ) );
		}
		if (laserFlash > 0)
			laserFlash--;
		fillRect( 30, 170, (boxWidth - 40) * Math.max( 0, laserTime - ticks ) / laserTime, 10, rgb( 240, 160, 40 ) );
		int left = 0;
		for (int i = 0; i < 6; i++)
			left += laserCounts[i];
		if (left == 0)
			finishWeapon( laserShots <= 9 ? 10 : (laserShots <= 12 ? 5 : 2) );
		else if (ticks > laserTime)
			finishWeapon( 0 );
	}

	/***************************************************************************************
	 * TUTORIAL
	 ***************************************************************************************/

	/**
	 * Sets up the tutorial's scene once the object data is loaded.
	 */
	public static void initTutorialScene()
	{
		tutorialStep = 0;
		tutorialAnimFrame = 0;
		tutorialAnimPause = 0;
		initLevel();
	}

	/**
	 * Runs the tutorial's cars and marks what the current step points at.
	 */
	public static void drawTutorialOverlay()
	{
		int step = tutorialStep;
		if (tutorialStage == 1)
		{
			if (step >= 15 && step < 20)
				updateTraffic();
			// a car delivered moves the step to 18 by itself
			if (tutorialStep == 15 && cars[0][6] == 1)
				tutorialStep = 16;
			else if (tutorialStep == 16 && exitSignals[0] != 2)
				tutorialStep = 17;
			if (step < 5 || step == 16)
				markExit( 1 );
			if (step >= 15 && step < 18 && cars[0][0] != 0)
				markThing( cars[0][4] - 10, cars[0][7] - 10, 20, 20, 184 );
		}
		else if (tutorialStage == 2 || tutorialStage == 3)
		{
			boolean playing = tutorialStage == 2 ? step >= 6 && step < 26 : step >= 8 && step < 31;
			if (playing)
			{
				updateTraffic();
				if (ticks % 10 == 0)
					spawnCar();
			}
			if (tutorialStage == 2 && step < 4)
				for (int e = 1; e <= 3; e++)
					markExit( e );
			if (tutorialStage == 3 && step < 5)
				markThing( 48, hudY + 2, screenWidth / 2 - 46, 26, step < 2 ? 185 : 186 );
		}
		else if (tutorialStage == 4)
		{
			if (step == 3 || step == 4)
				updateTraffic();
			if (step < 5 && cars[0][0] != 0)
				markThing( cars[0][4] - 10, cars[0][7] - 10, 20, 20, step < 4 ? 184 : 187 );
		}
	}

	private static void markExit( int e )
	{
		int[] goal = LevelData.goalPoints[e - 1];
		markThing( goal[0] - 12, goal[1] - 12, 24, 24, 179 + e );
	}

	// highlight with its label
	private static void markThing( int x, int y, int w, int h, int line )
	{
		drawHighlight( x, y, w, h );
		drawText( x, y + h + 6, text( line ) );
	}

	// text line of the current tutorial step
	private static int tutorialLine()
	{
		int step = tutorialStep;
		switch (tutorialStage)
		{
		case 1:
			if (step < 5)
				return 138 + step;
			return step >= 20 ? 147 : 143 + Math.max( Math.min( step, 18 ), 15 ) - 15;
		case 2:
			if (step < 4)
				return 148 + step;
			if (step == 100)
				return 157;
			if (step == 101)
				return 158;
			return step >= 50 ? 159 : 152 + Math.min( (step - 6) / 4, 4 );
		case 3:
			if (step < 5)
				return 160 + step;
			return step >= 32 ? 166 : 165;
		default:
			if (step >= 31)
				return 175;
			return 167 + (step < 2 ? step : Math.min( step - 1, 7 ));
		}
	}

	/**
	 * The step's text: three lines in the bottom 70 px, above the soft keys; in stage 3 two lines
	 * just above the meters, which stay in sight.
	 */
	public static void drawTutorialText()
	{
		int y = tutorialStage == 3 ? hudY - 30 : screenHeight - 70;
		fillRect( 0, y, screenWidth, tutorialStage == 3 ? 30 : 70, rgb( 20, 30, 60 ) );
		lineStart = 0;
		lineEnd = tutorialStage == 3 ? 2 : 3;
		TextBox.wrapText( pageLines, text( tutorialLine() ), screenWidth - 12 );
		drawPage( 6, y + 8, smallLineHeight - 4 );
	}

	/**
	 * The key hint, shown in the first ticks of a step.
	 */
	public static void drawTutorialHint()
	{
		fillRect( 0, 0, screenWidth, 18, rgb( 20, 30, 60 ) );
		GameFont.setFontIndex( 2 );
		drawText( 4, 8, text( 175 + Math.min( tutorialStage, 4 ) ) );
		GameFont.setFontIndex( 0 );
	}
}
