import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas holding the game state; it is also the Runnable run on its own thread.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	//---------------------------------------------------------------
	// Поля и переменные, используемые движком игры
	public Player player;
	public byte[][] trackData = {null, null, null};
	public Image bottomImage;
	public byte cheatStep;
	/**
	 * cornerX and cornerY are the x and y lists of a four-corner polygon covering the 176x208
	 * screen, used for the fade overlay.
	 */
	public int[] cornerX = {0, 176, 176, 0};
	public int[] cornerY = {0, 0, 208, 208};
	public short textIndex;
	public byte languageIndex;
	public byte pendingLanguage;
	public String[] texts = new String[58];
	public String[][] labelTable;
	/**
	 * Row n pairs with row n of OBJECT_LAYOUTS. Both tables hold 52 rows and are empty at the same
	 * indices (10 to 14, 31, 33 and 39). Rows have four or five values, so a reader of the fifth
	 * must check the length first.
	 */
	public static final short[][] OBJECT_SPECS = {{33, 12, 200, 0, 4}, {32, 10, 208, 0, 4}, {33, 12, 200, 0, 4},
			{32, 10, 208, 0, 4}, {51, 12, 208, 0, 3}, {51, 12, 208, 0, 3}, {51, 10, 208, 0, 3}, {51, 10, 208, 0, 4},
			{50, 13, 208, 0, 2}, {48, 13, 200, 1, 2}, new short[0], new short[0], new short[0], new short[0],
			new short[0], {18, 9, 150, 2}, {20, 10, 208, 2}, {20, 10, 218, 3}, {20, 10, 225, 3}, {10, 8, 60, 4},
			{13, 26, 60, 5}, {14, 7, 60, 6}, {14, 7, 60, 6}, {28, 10, 70, 6}, {28, 10, 70, 6}, {28, 10, 70, 6},
			{23, 11, 80, 5}, {11, 6, 60, 6}, {39, 11, 150, 7, 3}, {39, 11, 150, 7, 3}, {39, 11, 150, 7, 3},
			new short[0], {7, 15, 40, 6}, new short[0], {28, 8, 180, 0, 1}, {10, 9, 46, 6}, {35, 10, 140, 7, 3},
			{35, 10, 140, 7, 3}, {35, 10, 140, 7, 3}, new short[0], {13, 25, 60, 5}, {16, 7, 70, 6}, {48, 9, 200, 8, 1},
			{49, 10, 200, 8, 1}, {48, 9, 200, 8, 1}, {49, 10, 200, 8, 1}, {51, 11, 200, 8, 1}, {52, 11, 200, 8, 1},
			{49, 11, 200, 8, 1}, {50, 11, 200, 8, 1}, {51, 11, 200, 8, 2}, {10, 8, 60, 8, 1}};
	public static final int[][] OBJECT_LAYOUTS = {{100384, 253260809, 272929856, 254841859, 390893508},
			{235684, 253518856, 255894528, 237282245, 321417161},
			{100384, 1209561991, 1195679686, 1211143431, 1095533760},
			{235684, 1159488196, 1161867204, 1176806277, 1093165696}, {10536, 1209566023, 1096875968, 1177666629},
			{11560, 1209566023, 1096875968, 1177666629}, {14828, 1209566023, 323809216, 1160635332},
			{573932, 1209566023, 1095561152, 1161131076, 1142710915}, {466, 1097158592, 288220295},
			{468, 1097150400, 288220295}, new int[0], new int[0], new int[0], new int[0], new int[0], {1239}, {1304},
			{1304}, {1304}, {1049}, {3330}, {1049472}, {1049473}, {15795458}, {15795459}, {15795460}, {1409}, {1049349},
			{1051680, 1109733668, 1109733476, 1474321248}, {68160576, 1109733668, 971448422, 1474321248},
			{68160640, 1109733668, 971448422, 1474321248}, new int[0], {1050502}, new int[0], {26, 255971264},
			{1049735}, {6304, 1040462019, 1178747009, 1340101408}, {67115232, 1040462019, 1178747009, 1340101408},
			{67115264, 1040462019, 1178747009, 1340101408}, new int[0], {3203}, {1049480}, {0, 290131904},
			{1, 324214720}, {0, 1095438272}, {1, 1095966656}, {2, 358301632}, {3, 358305728}, {4, 358293440},
			{5, 358297536}, {33554662, 254055430, 358264768}, {8, 255897536}};
	public byte menuRow;
	public byte optionsRow;
	public byte screenState;
	public byte helpPage;
	public byte helpLastPage = 20;
	public byte tileAnimFrame;
	/**
	 * Doubles as the 6-byte options record: level, largeView, soundEnabled, musicOn, vibrationOn, languageIndex.
	 * These initial values seed a new store.
	 */
	public byte[] optionsRecord = {0, 1, 1, 1, 1, -1};
	public byte pendingEvent;
	/**
	 * -2 matches no real track, so the first playTrack(n >= 0) always builds a player.
	 */
	public byte currentTrack = -2;
	public boolean vibrationOn;
	public boolean soundEnabled;
	public boolean musicOn;
	public boolean bufferDirty;
	public boolean gameInProgress;
	public boolean mapShown;
	public boolean tileAnimationOn;
	public boolean enemiesFrozen;
	public boolean deathQueued;
	public boolean needsImageLoad;
	public boolean autoSwitchBlocked;
	public boolean startRequested;
	public boolean key0Pressed;
	public boolean gameCompleted;
	public boolean infoRequested;
	public short[] arrowUp = new short[66];
	public short[] arrowDown = new short[66];
	public short[] arrowLeft = new short[66];
	public short[] arrowRight = new short[66];
	public byte firstColumn = 12;
	public byte endColumn = 76;
	public byte maxRows = 40;
	/**
	 * Divides sprite depth before the depth-buffer comparison, so it must not be 0.
	 */
	public byte depthDivisor = 32;
	public byte farthestStep = 39;
	public byte nearestStep = 4;
	public byte firstSampleX = 25;
	public byte borderWidth = 2;
	public byte clipLeft = 24;
	public byte clipTop = 60;
	public byte maxCols = 15;
	public byte bottomMargin = 95;
	public short clipRight = 152;
	public short heightDivisor = 4096;
	public short clipBottom = 140;
	public int scaleFactor = 2097152;
	public int depthOffset = 512;
	public int xScale = 32768;
	public int zMin = -256;
	public int zSpawn = 8192;
	/**
	 * Each digit is an 11x11 pixel block (121 shorts); smallDigitImages holds 8x8 digits (64 shorts).
	 */
	public short[][] digitImages = new short[10][121];
	public short[][] smallDigitImages = new short[10][64];
	/**
	 * The 32x32 size matches the clamping in the map view.
	 */
	public byte[][] mapCells = new byte[32][32];
	public byte[] firstToneData = {2, 74, 58, 64, 4, 0, 21, 28, -60, 28, -71, 11, -100, -71, 11, -100, -71, 11, -100, -72, 0};
	public Sound effectSound = new Sound(firstToneData, 1);
	public byte[] secondToneData = {2, 74, 58, 64, 4, 0, 19, 28, -60, 26, -71, -53, -92, -115, -55, -36, -83, -64, 0};
	public Sound pickupSound = new Sound(secondToneData, 1);
	public boolean turnRightHeld;
	public boolean turnLeftHeld;
	public boolean forwardHeld;
	public boolean backHeld;
	public boolean strafeRightHeld;
	public boolean strafeLeftHeld;
	public boolean turnRightLatched;
	public boolean turnLeftLatched;
	public boolean forwardLatched;
	public boolean backLatched;
	public boolean strafeRightLatched;
	public boolean strafeLeftLatched;
	public boolean fireRequested;
	public boolean playerHit;
	public boolean hasShot;
	public boolean hitTestPending;
	public boolean firing;
	public boolean weaponRaising;
	public boolean firstFrame = true;
	public boolean useRequested;
	public boolean useHeld;
	public boolean useActive;
	public boolean nightVision;
	public boolean hashPressed;
	public boolean spriteReloadPending;
	public boolean togglePending;
	public boolean active = true;
	public boolean clearPending = true;
	public boolean hudDirty;
	public boolean keyIconsDirty;
	public boolean dimPending;
	public boolean onSplash;
	public boolean viewChanged;
	public boolean alternateLayout;
	public boolean largeView;
	public boolean keyOneFound;
	public boolean keyTwoFound;
	public boolean keyThreeFound;
	public boolean onEntryCell;
	public boolean tilesSwapped;
	public boolean speedBarrierHit;
	public boolean animUp;
	public DirectGraphics gfx;
	// Sprite sheet currently being sliced; released after each block
	public Image sheetImage;
	public Image hudImage;
	public Image compassImage;
	public Image backdropImage;
	public Image frameImage;
	public static final byte[][] ROW_PATTERNS = {{0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0}, {1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 1},
			{3, 1, 2, 1, 0, 2, 4, 0, 3, 0, 5, 2}};
	/**
	 * Row i holds the pair {2i, 2i+1}, so the 19 rows cover patternTable entries 0 to 37. The
	 * array is final but its contents are not, and resetGame rewrites row 4.
	 */
	public static final byte[][] CELL_FLIP = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17},
			{18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}};
	public Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public int angleIndex;
	public int playerX;
	public int playerY;
	public int lastAngle;
	public int lastPlayerX;
	public int lastPlayerY;
	public int probeLeft;
	public int probeTop;
	public int probeRight;
	public int probeBottom;
	public int firstIndex;
	public int cellValue;
	public int cellTopLeft;
	public int cellBottomRight;
	public int cellBottomLeft;
	public int cellTopRight;
	public int turnRightStreak;
	public int turnLeftStreak;
	public int blockMask;
	public int turnDirection;
	public int hitFlags;
	public int cycleLength;
	public int stepLimit;
	public int hudShade;
	public int screenX;
	public int projectedY;
	public int screenHeight;
	public int screenBottom;
	public int screenDepth;
	public int pointsRotX;
	public int pointsRotY;
	public int startTime;
	public byte lockedMessageSource;
	public byte currentLevel;
	public byte selectedLevel;
	public byte shakeLevel;
	public byte groupLeftPair;
	public byte groupRightPair;
	public byte groupFrame;
	public byte lastGroupFrame;
	public byte backgroundId;
	public byte lastBackgroundId;
	public short nightVisionTimer;
	public byte indexAlpha = 0;
	public boolean eventPending;
	/**
	 * Seven entries although only slots 0..5 are drawn, so a finished event in slot 5 can still
	 * clear slot + 1.
	 */
	public byte[] queueSlots = new byte[7];
	public byte[] events = new byte[7];
	public short[] eventValues = new short[7];
	public final byte presetValue = 95;
	public int[] groupCodes = new int[4];
	public int[] lastObjectCodes = new int[4];
	public byte[] axisPos = new byte[2];
	public byte[] axisDir = new byte[2];
	public byte[] axisPrev = new byte[2];
	public byte[] axisNext = new byte[2];
	public int[] spriteCodes = new int[2];
	public int[] lastSpriteCodes = new int[2];
	public byte animState;
	public byte animFrame;
	public byte animPhase;
	public byte slowAnimFrame;
	public byte slowAnimPhase;
	public byte visibleCellCount;
	public byte visibleEntryCount;
	public byte entryCount;
	public byte spriteCount;
	public byte fieldCount;
	public byte currentId;
	public byte lastId;
	public byte ownedWeapons;
	public byte pendingWeapon;
	public byte weapon;
	public byte weaponOffset;
	public byte flashStep;
	public byte loadedImageIndex;
	public byte shownAmmo;
	public byte ammo1;
	public byte ammo2;
	public byte ammo3;
	public byte exitTimer;
	public int shownHealth;
	public int health;
	public int damage;
	public int shownArmour;
	public int armour;
	public byte[] cycleIndex = new byte[3];
	public int[][] entryState = new int[11][28];
	public static final byte[] SPRITE_ORDER = {20, 21, 2, 3, 24, 25, 18, 19};
	// sine in steps of 7.5 degrees, scaled to 1024
	public static final short[] SIN_TABLE = {0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015, 1024, 1015, 989, 946,
			887, 812, 724, 623, 512, 392, 265, 134, 0, -134, -265, -392, -512, -623, -724, -812, -887, -946, -989,
			-1015, -1024, -1015, -989, -946, -887, -812, -724, -623, -512, -392, -265, -134};
	// cosine in steps of 7.5 degrees, scaled to 1024
	public static final short[] COS_TABLE = {1024, 1015, 989, 946, 887, 812, 724, 623, 512, 392, 265, 134, 0, -134, -265,
			-392, -512, -623, -724, -812, -887, -946, -989, -1015, -1024, -1015, -989, -946, -887, -812, -724, -623,
			-512, -392, -265, -134, 0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015};
	public short[] fadeMasksA = new short[]{-4097, -8193, -12289, -20481, -28673, 28671, 20479, 16383};
	public short[] fadeMasksB = new short[]{-4097, -8193, -16385, -24577, 32767, 24575, 16383, 12287};
	public byte[] cellRows = new byte[180];
	public byte[] cellCols = new byte[180];
	/**
	 * Holds one depth per two screen columns and is indexed by x >> 1.
	 */
	public int[] depthBuffer = new int[88];
	public short[] cellData = new short[88];
	public byte[] columnLight = new byte[88];
	public byte[] visibleEntries = new byte[11];
	/**
	 * Rows are 176 pixels wide, and row 0 corresponds to screen row 45.
	 */
	public short[] frameBuffer;
	public short[][] patternTable = new short[38][2048];
	public short[][] bTiles = new short[8][1024];
	public short[] keyOneIcon = new short[54];
	public short[] keyThreeIcon = new short[54];
	public short[] keyTwoIcon = new short[54];
	public short[][] partImages;
	public short[][] glowPartImages;
	public short[][] keyedImages;
	public short[] loadedImage = new short[720];
	public short[][] sidePartImages;
	public short[] hudPixels;
	public short[] shadeResult;
	public short[] handPixels;
	public short[] crosshairPixels;
	public short[] deltas;
	public short[] gaugePixels;
	public short[] leftPanelPixels;
	public short[] bottomPixels;
	public short[] colorsA;
	public short[] colorsB;
	public short[] colorsC;
	public short[][] patternSources;
	public short[][] fTiles;
	public int[][] cellGrid;
	public int[][] enemyData;
	public byte[][] entryData;
	public int[][] extraData;
	public int[][] groupTable;

	/**
	 * Grid data is loaded per group of four levels, so levels 0 to 3 all load block 0. Any
	 * exception is discarded and the previous grid stays in place.
	 */
	public void loadLevelGrid() {
		try {
			loadGridData(currentLevel / 4);
		} catch (Exception e) {
		}
	}

	/**
	 * Exceptions from loadLevel are discarded, so everything below runs on whatever arrays are
	 * already held.
	 */
	private void initLevel(boolean reset) {
		try {
			loadLevel(currentLevel, reset);
		} catch (Exception e) {
		}
		
		// The counts are bytes, so each array must hold at most 127 rows to keep its count
		// positive.
		spriteCount = (byte) enemyData.length;
		entryCount = (byte) entryData.length;
		fieldCount = (byte) groupTable.length;
		
		// Levels 0 and above 5 replace nothing. Every listed index must be below enemyData.length.
		byte[] targets = new byte[0];
		if(currentLevel == 1) targets = new byte[]{7};
		if(currentLevel == 2) targets = new byte[]{26, 28, 30, 33, 34};
		if(currentLevel == 3) targets = new byte[]{9, 12, 15, 23};
		if(currentLevel == 4) targets = new byte[]{13, 14, 16, 29, 31, 32, 33};
		if(currentLevel == 5) targets = new byte[]{13, 15, 18, 19};

		// replace the listed entries, keeping only their position fields
		for(byte i=0 ; i<targets.length ; i++) {
			// Fields 1 and 2 are read before the row is swapped, because the new array replaces
			// the old one.
			int keep1 = enemyData[targets[i]][1];
			int keep2 = enemyData[targets[i]][2];
			enemyData[targets[i]] = new int[14];
			// Every replaced entry gets the same code in field 0.
			enemyData[targets[i]][0] = 128040;
			enemyData[targets[i]][1] = keep1;
			enemyData[targets[i]][2] = keep2;
			for(byte j=3 ; j<14 ; j++)
				enemyData[targets[i]][j] = 0;
		}
		
		// clear the old entry markers from the grid
		for(byte row=0 ; row<32 ; row++) {
			for(byte col=0 ; col<32 ; col++) {
				if((cellGrid[row][col] & 0x100) != 0) {
					// Clears the marker bit 8 and the index bits 16 to 20, and only in marked
					// cells. This must run before the marking loop, or old and new indices would
					// be ORed together.
					cellGrid[row][col] = cellGrid[row][col] & ~0x1f0100;
				}
			}
		}

		// mark each entry's cell with its 1-based index
		for(byte i=0 ; i<entryCount ; i++) {
			// Field 0 is the column and field 1 the row, both 0 to 31. Indices are 1-based so that
			// zero means no entry. For example, i = 4 sets 5<<16 | 0x100 = 0x50100. Only five bits
			// hold the index, so more than 31 entries would spill into bit 21.
			cellGrid[entryData[i][1]][entryData[i][0]] =
					cellGrid[entryData[i][1]][entryData[i][0]] | (i+1)<<16
					| 0x100;
		}

		// Needed because slot 4 is built by ORing into its old value. Each row must have at least
		// 28 slots.
		for(int i=0 ; i<entryState.length ; i++) {
			for(int j=0 ; j<entryState[i].length ; j++) {
				entryState[i][j] = 0;
			}
		}
		
		// Positions are in 1/256 of a cell. For column 5, row 3 and field 7 = 1, case 0/0 gives
		// slot 0 = 1280, slot 2 = 1536, and slots 1, 3, 9 and 25 = 896. A field 6 other than 0 or
		// 1 leaves the position slots at zero.
		for(byte i=0 ; i<entryData.length ; i++) {
			switch(entryData[i][6]) {
			case 0:
				switch(entryData[i][2]) {
				case 0:
					entryState[i][0] = entryData[i][0] * 256;
					entryState[i][2] = entryData[i][0] * 256 
							+ 256;
					entryState[i][25] = entryState[i][1] 
							= entryState[i][3] 
							= entryState[i][9] 
							= entryData[i][1] * 256 
							+ 128 * entryData[i][7];
					break;
				case 1:
					entryState[i][1] = entryData[i][1] * 256 
							+ 256;
					entryState[i][3] = entryData[i][1] * 256;
					entryState[i][25] = entryState[i][0] 
							= entryState[i][2] 
							= entryState[i][8] 
							= entryData[i][0] * 256 
							+ 128 * entryData[i][7];
					break;
				}
				break;
			// Same as case 0, with a midpoint at +128 added before the far end, which moves to
			// slot 10 or 11.
			case 1:
				switch(entryData[i][2]) {
				case 0:
					entryState[i][0] = entryData[i][0] * 256;
					entryState[i][2] = entryState[i][8] 
							= entryData[i][0] * 256 
							+ 128;
					entryState[i][10] = entryData[i][0] * 256 
							+ 256;
					entryState[i][25] = entryState[i][1] 
							= entryState[i][3] 
							= entryState[i][9] 
							= entryState[i][11] 
							= entryData[i][1] * 256 
							+ 128 * entryData[i][7];
					break;
				case 1:
					entryState[i][1] = entryData[i][1] * 256 
							+ 256;
					entryState[i][3] = entryState[i][9] 
							= entryData[i][1] * 256 
							+ 128;
					entryState[i][11] = entryData[i][1] * 256;
					entryState[i][25] = entryState[i][0] 
							= entryState[i][2] 
							= entryState[i][8] 
							= entryState[i][10] 
							= entryData[i][0] * 256 
							+ 128 * entryData[i][7];
					break;
				}
				break;
			}
			
			// pack the entry's settings into one word
			entryState[i][4] = entryState[i][4] 
					| entryData[i][3] 
					| entryData[i][4]<<4 
					| entryData[i][2]<<9 
					| (1-entryData[i][2])<<10
					| entryData[i][8]<<14
					| ((entryData[i][5]>>5) & 0x1f)<<16
					| entryData[i][9]<<20
					| entryData[i][6]<<21
					| (entryData[i][5]&0x1f)<<23
					| entryData[i][2]<<24
					| entryData[i][12]<<25
					| entryData[i][13]<<30;
			// Bit 22 is always cleared, whatever the fields above put there.
			entryState[i][4] = entryState[i][4] 
					& ~0x400000;
			entryState[i][5] = 256;
			entryState[i][6] = 80;
			entryState[i][12] = entryData[i][0];
			entryState[i][13] = entryData[i][1];
			// Java binds + before << and << before |. So bits 10 and up hold dx + 3*dy + 16, where
			// dx and dy are the offsets from fields 10 and 11. An offset of (0,0) gives 16, the
			// first extraData value copied below, and (1,1) gives 20.
			entryState[i][15] = entryData[i][10]
					| entryData[i][11]<<5
					| (entryState[i][12]-entryData[i][10]) 
						+ (entryState[i][13]-entryData[i][11])*3
						+ 16<<10;

			// extraData[i] must hold at least 9 values. They land in slots 16 to 24.
			for(byte j=0 ; j<9 ; j++) {
				entryState[i][16 + j] = extraData[i][j];
			}
			int mask = 0b0111_1111;
			int base = entryState[i][(entryState[i][15]>>10)
					 	& 0b1_1111];
			// This is the entry's own cell, so it already carries the marker and index written
			// above.
			int ownCell = cellGrid[entryState[i][13]]
					 	[entryState[i][12]];
			int centerX = base & mask;
			int centerY = (base>>10)&mask;
			int centerEventType = (base>>7)&0b111;
			int deltaCol = (ownCell&mask) - centerX;
			int deltaRow = ((ownCell>>16)&mask) - centerY;
			int deltaEventType = ((ownCell>>13)&0b111) - centerEventType;
			// Each difference is masked to its field, so a negative one wraps within it.
			entryState[i][26] = deltaCol & mask
						| (deltaEventType & 0b111)<<13 | (deltaRow & mask)<<16;
			// Keeps bits 0 to 6 and 13 to 22 and drops bits 7 to 12 and everything from 23 up.
			entryState[i][27] = ownCell & 0b111_1111_1110_0000_0111_1111;
			// compare against the neighbouring cells along the entry's axis
			if(entryData[i][2] == 0) {
				int index = (entryState[i][15]>>10) & 0b1_1111;
				int prevEntry = entryState[i][index-1];
				int nextEntry = entryState[i][index+1];
				int left = cellGrid[entryState[i][13]]
				                 [entryState[i][12]-1];
				int right = cellGrid[entryState[i][13]]
				                 [entryState[i][12]+1];
				entryState[i][15] = entryState[i][15]
					| (((left>>13)&7)-((prevEntry>>3)&7) & 7)<<15
					| (((right>>27)&7)-((nextEntry>>9)&7) & 7)<<18
					| ((left>>13)&7)<<21
					| ((right>>27)&7)<<24;
			} else {
				int index = (entryState[i][15]>>10) & 0b1_1111;
				int prevEntry = entryState[i][index-3];
				int nextEntry = entryState[i][index+3];
				int above = cellGrid[entryState[i][13]-1]
				                 [entryState[i][12]];
				int below = cellGrid[entryState[i][13]+1]
				                 [entryState[i][12]];
				entryState[i][15] = entryState[i][15] 
					| (((above>>20)&7)-((prevEntry>>6)&7) & 7)<<15
					| (((below>>4)&7)-(nextEntry&7) & 7)<<18
					| ((above>>20)&7)<<21
					| ((below>>4)&7)<<24;
			}
		}

		// lastObjectCodes must hold at least four codes.
		for(byte i=0 ; i<4 ; i++) {
			lastObjectCodes[i] = 0;
		}
	}

    public GameCanvas() {
        syncOptions(false, false);
        loadLanguage();

        if (languageIndex < 0) {
            // no language chosen yet: open the language selection
            languageIndex = 0;
            screenState = 10;
        } else {
            screenState = 0;
        }
        pendingLanguage = languageIndex;
        // labelTable[0] is indexed with a value wrapped against labelTable[1].length, so
        // labelTable[0] needs at least as many entries.
        loadText(labelTable[0][languageIndex]);

        secondToneData = null;
        firstToneData = null;
        // The field initializer already gives every entry 2048 shorts. After these two loops,
        // entries 30 to 35 hold 1024 and the rest 2048, so code indexing entries 30 to 35 must
        // stay below 1024.
        for (byte i = 0; i < 38; i++) {
            patternTable[i] = new short[2048];
        }
        for (byte i = 30; i < 36; i++) {
            patternTable[i] = new short[1024];
        }
        try {
            loadMusic();

            // The splash is drawn into a 123 × 34 mutable image so its pixels can be read back.
            // Every region read below must fit inside it.
            Graphics img = Image.createImage(123, 34).getGraphics();
            DirectGraphics dgImg = DirectUtils.getDirectGraphics(img);
            backdropImage = Image.createImage("/splash.png");
            img.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The getPixels arguments are offset, scan length, x, y, width, height and format. An
            // 11 × 6 region fills exactly the 66 shorts of arrowUp.
            dgImg.getPixels(arrowUp, 0, 11, 112, 0, 11, 6, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dgImg.getPixels(arrowDown, 0, 11, 112, 6, 11, 6, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dgImg.getPixels(arrowLeft, 0, 6, 115, 23, 6, 11, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dgImg.getPixels(arrowRight, 0, 6, 115, 12, 6, 11, DirectGraphics.TYPE_USHORT_4444_ARGB);
            // These three use the 444 format, which has no alpha, so the transparency pass below
            // leaves them alone. Each is 6 × 9 = 54 shorts.
            dgImg.getPixels(keyOneIcon, 0, 6, 80, 23, 6, 9, DirectGraphics.TYPE_USHORT_444_RGB);
            dgImg.getPixels(keyThreeIcon, 0, 6, 86, 23, 6, 9, DirectGraphics.TYPE_USHORT_444_RGB);
            dgImg.getPixels(keyTwoIcon, 0, 6, 92, 23, 6, 9, DirectGraphics.TYPE_USHORT_444_RGB);
            for (int i = 0; i < 10; i++) {
                // Digit i is cut from x = i × 11, so digit 9 spans x 99 to 109 of the
                // 123-pixel-wide image. Each digit is 11 × 11 = 121 shorts.
                dgImg.getPixels(digitImages[i], 0, 11, i * 11, 12, 11, 11, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            for (int i = 0; i < 10; i++) {
                // Tile i is cut from x = i × 8 at y 23, so the last one ends at x 79. Each tile is
                // 8 × 8 = 64 shorts.
                dgImg.getPixels(smallDigitImages[i], 0, 8, i * 8, 23, 8, 8, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            frameImage = Image.createImage("/sp60.png");

            bottomImage = Image.createImage("/lm.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fully opaque black pixels are treated as transparent
        short transparency = (short) 0xf000;
        // arrowUp.length bounds all four arrays, so they must stay the same length (66 = 11 × 6,
        // the size of each copied region).
        for (int i = 0; i < arrowUp.length; i++) {
            if (arrowUp[i] == transparency) {
                arrowUp[i] = 0;
            }
            if (arrowDown[i] == transparency) {
                arrowDown[i] = 0;
            }
            if (arrowLeft[i] == transparency) {
                arrowLeft[i] = 0;
            }
            if (arrowRight[i] == transparency) {
                arrowRight[i] = 0;
            }
        }
        // The bound 1573 must stay within patternTable[0], which holds 2048 shorts here.
        for (int i = 0; i < 1573; i++) {
            if (patternTable[0][i] == transparency) {
                patternTable[0][i] = 0;
            }
        }
        // The bound 341 must stay within bTiles[0] and bTiles[1], which hold 1024 shorts each.
        for (int i = 0; i < 341; i++) {
            if (bTiles[0][i] == transparency) {
                bTiles[0][i] = 0;
            }
            if (bTiles[1][i] == transparency) {
                bTiles[1][i] = 0;
            }
        }

        onSplash = true;
        selectedLevel = 0;
        // The cast keeps only the low 32 bits of the millisecond clock.
        startTime = (int) System.currentTimeMillis();
        // With cellValue at 125, the first key press while onSplash takes the else branch in
        // keyPressed and clears onSplash, unless cellValue has dropped below 124 by then.
        cellValue = 125;
        // Started last so that run sees every value set in this constructor.
        startThread();
    }

    /**
     * Copies a 140 × 160 region at scan length 140 into 22400 = 140 × 160 shorts, in the 444
     * format without alpha. Precondition: frameImage is non-null. It is set to null at the end.
     */
    private void buffer() {
        // Reads the pixels of the loading image into the frame buffer and releases the image
        Graphics img = Image.createImage(176, 160).getGraphics();
        DirectGraphics dgImg = DirectUtils.getDirectGraphics(img);
        img.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        frameBuffer = new short[22400];
        dgImg.getPixels(frameBuffer, 0, 140, 0, 0, 140, 160, DirectGraphics.TYPE_USHORT_444_RGB);

        frameImage = null;
    }

    /**
     * backdropImage serves as a first-time flag. The first call drops the splash and loads the
     * images, which also resets the game. Later calls only reset.
     */
    private void reloadAssets() {
        if (backdropImage != null) {
            backdropImage = null;
            try {
                loadImages();
            } catch (Exception e) {
            }
        } else {
            resetGame();
        }

        viewChanged = largeView != alternateLayout;
        togglePending = true;
        repaint();
    }

    private void resetGame() {
        if (speedBarrierHit) {
            // When speedBarrierHit is set, these six entries are reallocated at 2048 shorts and the
            // tile pairs reloaded before the reset continues.
            for (byte i = 10; i < 16; i++) {
                patternTable[i] = new short[2048];
            }
            loadTiles(0, 1);
            loadTiles(2, 3);
            loadTiles(8, 9);
            tileAnimationOn = false;
            speedBarrierHit = false;
            // CELL_FLIP is static, so this write outlives the instance. It puts row 4 back to {8,
            // 9}, the pair it starts with.
            CELL_FLIP[4][0] = 8;
            CELL_FLIP[4][1] = 9;
        }
        hudShade = -1;
        enemiesFrozen = false;
        deathQueued = false;
        // Dropped early so the old buffer can be collected while tiles and sprites load. A fresh
        // one is allocated at the end.
        frameBuffer = null;
        ownedWeapons = 1;
        loadSprites(1);
        axisDir[0] = -1;
        axisDir[1] = -1;
        currentLevel = selectedLevel;
        eventPending = false;
        pendingEvent = 0;
        switch (currentLevel) {
            case 2:
                buildBackground(3);
                break;
            default:
                break;
        }

        health = 99;
        armour = 0;
        nightVisionTimer = 0;
        keyTwoFound = false;
        keyOneFound = false;
        keyThreeFound = false;
        weaponRaising = true;
        weaponOffset = 36;
        weapon = 1;
        ammo1 = 12;
        ammo2 = 0;
        ammo3 = 0;
        for (byte i = 0; i < 2; i++) {
            lastSpriteCodes[i] = 0;
        }
        loadLevelGrid();
        initLevel(true);
        // A new array clears every cell left from the previous round.
        mapCells = new byte[32][32];
        for (byte i = 0; i < 32; i++) {
            for (byte j = 0; j < 32; j++) {
                // >> binds tighter than &, so this reads bits 7 and 8. Cell 0x80 gives 1 and maps
                // to 2, cell 0x100 gives 2 and maps to 3, and values 0 and 3 leave 0. cellGrid
                // must be at least 32 × 32 once initLevel has run.
                if ((cellGrid[i][j] >> 7 & 3) == 1) {
                    mapCells[i][j] = 2;
                }
                if ((cellGrid[i][j] >> 7 & 3) == 2) {
                    mapCells[i][j] = 3;
                }
            }
        }
        frameBuffer = new short[19360];
        gameInProgress = true;
    }

    public void startThread() {
        // Starts a new thread that runs this canvas's run method.
        if (Thread.currentThread() != null) {
            new Thread(this).start();
        } else {
            Thread.currentThread().start();
        }
    }

    /**
     * playTrack(-2) is called only when the option toggled in options row 2 is on and gameInProgress
     * is false.
     */
    public void showNotify() {
        repaint();
        if (musicOn && !gameInProgress) {
            playTrack(-2);
        }
    }

    public void hideNotify() {
        // The held-key flags are cleared so none stays set after the canvas is hidden. During play
        // (active false), a game with no togglePending is sent back to the main menu through togglePause.
        turnLeftHeld = false;
        turnRightHeld = false;
        backHeld = false;
        forwardHeld = false;
        strafeLeftHeld = false;
        strafeRightHeld = false;
        if (!active && !togglePending) {
            screenState = 0;
            togglePause();
        }
    }

    /**
     * When active is true, the menu handlers in keyPressed run; when it is false, the play keys
     * do. Entering play calls playTrack(-1) if the music option is on. Leaving play replaces a
     * dirty frame buffer with a fresh one of 19360 shorts. togglePending is cleared in both cases.
     */
    public void togglePause() {
        if (active) {
            if (musicOn) {
                playTrack(-1);
            }
            active = false;
            firstFrame = true;
        } else {
            if (bufferDirty) {
                bufferDirty = false;
                frameBuffer = null;
                frameBuffer = new short[19360];
            }
            if (musicOn && !gameInProgress) {
                playTrack(0);
            }
            active = true;
            dimPending = true;
        }
        togglePending = false;
    }

    public void keyPressed(int key) {

        if (active) {
            // While onSplash, any key only builds the frame buffer and moves cellValue on. No menu
            // action runs.
            if (onSplash) {
                buffer();
                if (cellValue < 124) {
                    cellValue = 124;
                } else {
                    onSplash = false;
                    dimPending = true;
                    cellValue = 0;
                }
                repaint();
                return;
            }
            // A back request set during play (key 7) is consumed by the next key press here, which
            // only locks and repaints.
            if (mapShown) {
                mapShown = false;
                togglePending = true;
                repaint();
                return;
            }

            switch (screenState) {
                // languageIndex wraps through labelTable[1].length. Confirming copies it to pendingLanguage,
                // saves the options and loads the texts.
                case 10: // language selection

                    switch (key) {
                        case -2: // down
                        case KEY_NUM8:
                            languageIndex++;
                            if (languageIndex >= labelTable[1].length) {
                                languageIndex = 0;
                            }
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            languageIndex--;
                            if (languageIndex < 0) {
                                languageIndex = (byte) (labelTable[1].length - 1);
                            }
                            break;

                        case KEY_NUM5:
                        case -5:
                        case -6:
                        case -10:
                            screenState = 0;
                            pendingLanguage = languageIndex;
                            syncOptions(true, false);
                            loadText(labelTable[0][languageIndex]);
                            break;
                        default:
                            break;
                    }
                    break;

                case 0: // main menu
                    switch (key) {
                        case -2: // down
                        case KEY_NUM8:
                            // The five main-menu rows 0 to 4 wrap around, and row 4 quits.
                            menuRow++;
                            if (menuRow > 4) {
                                menuRow = 0;
                            }
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            menuRow--;
                            if (menuRow < 0) {
                                menuRow = 4;
                            }
                            break;
                        case KEY_NUM5:
                        case -5:
                        case -6:
                            switch (menuRow) {
                                case 0:
                                    // selectedLevel ranges only up to optionsRecord[0], so with 0
                                    // there is nothing to choose and the menu goes straight to
                                    // state 6.
                                    if (optionsRecord[0] == 0) {
                                        screenState = 6;
                                    } else {
                                        screenState = 4;
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    screenState = menuRow;
                                    break;
                                case 4:
                                    GameMidlet.quit();
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case -7:
                            // Acts only once resetGame has run, since that is what sets
                            // gameInProgress.
                            if (gameInProgress) {
                                viewChanged = largeView != alternateLayout;
                                togglePending = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 1:
                    switch (key) {
                        case -2: // down
                        case KEY_NUM8:
                            // States 1, 5 and 7 form a chain of pages. Down moves 1 → 5 → 7, and
                            // up moves back.
                            screenState = 5;
                            break;

                        case -7:
                        case -5:
                        case -10:
                        case KEY_NUM5:
                            screenState = 0;
                            break;
                        default:
                            break;
                    }
                    break;

                case 2: // options

                    switch (key) {
                        case -2: // down
                        case KEY_NUM8:
                            // The option rows 0 to 4 wrap around.
                            optionsRow++;
                            if (optionsRow > 4) {
                                optionsRow = 0;
                            }
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            optionsRow--;
                            if (optionsRow < 0) {
                                optionsRow = 4;
                            }
                            break;
                        case -3: // left
                        case KEY_NUM4:
                            switch (optionsRow) {
                                case 0:
                                    largeView = !largeView;
                                    viewChanged = largeView != alternateLayout;
                                    break;
                                case 1:
                                    soundEnabled = !soundEnabled;
                                    break;
                                case 2:
                                    // Row 2 calls playTrack(0) when turned on and playTrack(-1)
                                    // when turned off, the same for left and right.
                                    if (musicOn) {
                                        musicOn = false;
                                        playTrack(-1);
                                    } else {
                                        musicOn = true;
                                        playTrack(0);
                                    }
                                    break;
                                case 3:
                                    vibrationOn = !vibrationOn;
                                    break;
                                case 4:
                                    // Row 4 edits pendingLanguage as a pending language index. It is copied
                                    // to languageIndex, and the texts reloaded, only on leaving the
                                    // options.
                                    pendingLanguage--;
                                    if (pendingLanguage < 0) {
                                        pendingLanguage = (byte) (labelTable[1].length - 1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4: // right
                        case KEY_NUM6:
                            switch (optionsRow) {
                                case 0:
                                    largeView = !largeView;
                                    break;
                                case 1:
                                    soundEnabled = !soundEnabled;
                                    break;
                                case 2:
                                    if (musicOn) {
                                        musicOn = false;
                                        playTrack(-1);
                                    } else {
                                        musicOn = true;
                                        playTrack(0);
                                    }
                                    break;
                                case 3:
                                    vibrationOn = !vibrationOn;
                                    break;
                                case 4:
                                    pendingLanguage++;
                                    if (pendingLanguage > labelTable[1].length - 1) {
                                        pendingLanguage = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case KEY_NUM5:
                        case -5:
                        case -7:
                            screenState = 0;
                            if (languageIndex != pendingLanguage) { // language has changed
                                languageIndex = pendingLanguage;
                                loadText(labelTable[0][languageIndex]);
                            }
                            syncOptions(true, false);
                            break;
                        default:
                            break;
                    }
                    break;

                case 3:
                    // Any key leaves this screen.
                    screenState = 0;
                    break;

                case 4: // level selection
                    switch (key) {
                        case KEY_NUM4: // left
                        case -3:
                            // selectedLevel wraps through 0 to optionsRecord[0].
                            if (selectedLevel == 0) {
                                selectedLevel = optionsRecord[0];
                            } else {
                                selectedLevel--;
                            }
                            break;

                        case KEY_NUM6: // right
                        case -4:
                            if (selectedLevel >= optionsRecord[0]) {
                                selectedLevel = 0;
                            } else {
                                selectedLevel++;
                            }
                            break;
                        case -5:
                        case -6:
                        case -10:
                        case KEY_NUM5:
                            screenState = 6;
                            break;
                        case -7:
                            screenState = 0;
                            break;
                        default:
                            break;
                    }
                    break;

                case 5:
                    switch (key) {
                        case -2: // down
                        case KEY_NUM8:
                            screenState = 7;
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            screenState = 1;
                            break;

                        case -7:
                        case -5:
                        case -10:
                        case KEY_NUM5:
                            screenState = 0;
                            break;
                        default:
                            break;
                    }
                    break;

                case 7:
                    switch (key) {
                        case -7:
                        case -5:
                        case -10:
                        case KEY_NUM5:
                            helpPage = 0;
                            screenState = 0;
                            break;
                        case -2: // down
                        case KEY_NUM8:
                            // helpPage scrolls from 0 to helpLastPage. Going up from 0 returns to page
                            // 5.
                            if (helpPage < helpLastPage) {
                                helpPage++;
                            }
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            helpPage--;
                            if (helpPage < 0) {
                                helpPage = 0;
                                screenState = 5;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            repaint();
        } else {
            switch (key) {
                case -6:
                    togglePending = true;
                    screenState = 0;
                    break;
                case -5:
                case KEY_NUM5:
                    fireRequested = true;
                    break;
                case KEY_NUM0:
                    key0Pressed = true;
                    break;
                case KEY_NUM4: // left
                case -3:
                    turnLeftHeld = true;
                    turnLeftLatched = true;
                    break;
                case KEY_NUM6: // right
                case -4:
                    turnRightHeld = true;
                    turnRightLatched = true;
                    break;
                case KEY_NUM2: // up
                case -1:
                    forwardHeld = true;
                    forwardLatched = true;
                    break;

                case KEY_NUM8: // down
                case -2:
                    backHeld = true;
                    backLatched = true;
                    break;
                case KEY_STAR:
                    infoRequested = true;
                    useHeld = true;
                    useRequested = true;
                    break;
                case KEY_POUND:
                    hashPressed = true;
                    break;
                case KEY_NUM1:
                    strafeLeftHeld = true;
                    strafeLeftLatched = true;
                    break;
                case KEY_NUM3:
                    strafeRightHeld = true;
                    strafeRightLatched = true;
                    break;
                case KEY_NUM7:
                    // The request is consumed by the next key press in the menu branch.
                    mapShown = true;
                    togglePending = true;
                    break;
                default:
                    break;
            }
        }
    }

    // Releasing right, 3, 9 and down in that order during play jumps to the next level
    public void keyReleased(int key) {
        switch (key) {
            case KEY_NUM6: // right
            case -4:
                // The sequence counts only during play (active false). Any release out of order,
                // or of any other key, resets cheatStep to 0. Example: right gives 1, 3 gives 2, 9
                // gives 3, and down then jumps a level.
                if (!active && cheatStep == 0) {
                    cheatStep++;
                } else {
                    cheatStep = 0;
                }
                turnRightHeld = false;
                break;
            case KEY_NUM4: // left
            case -3:
                turnLeftHeld = false;
                cheatStep = 0;
                break;
            case KEY_NUM8: // down
            case -2:
                if (!active && cheatStep == 3) {
                    cheatStep = 0;
                    // No level above 5 is reached this way. From level 5 the sequence only resets.
                    if (currentLevel < 5) {
                        selectedLevel = (byte) (currentLevel + 1);
                        togglePending = true;
                        screenState = 6;
                    }
                } else {
                    cheatStep = 0;
                }
                backHeld = false;
                break;
            case KEY_NUM2: // up
            case -1:
                forwardHeld = false;
                cheatStep = 0;
                break;
            case KEY_STAR:
                useHeld = false;
                cheatStep = 0;
                break;
            case KEY_NUM1:
                strafeLeftHeld = false;
                cheatStep = 0;
                break;
            case KEY_NUM3:
                if (!active && cheatStep == 1) {
                    cheatStep++;
                } else {
                    cheatStep = 0;
                }
                strafeRightHeld = false;
                break;
            case KEY_NUM9:
                if (!active && cheatStep == 2) {
                    cheatStep++;
                    // Breaks early so the reset below is skipped.
                    break;
                }
                cheatStep = 0;
                break;
            default:
                cheatStep = 0;
                break;
        }
    }

    // Creates the image objects
    private void loadImages() throws Exception {
        loadTiles(0, 9);
        loadTiles(10, 11);
        for (byte i = 0; i < cellData.length; i++) {
            cellData[i] = 1;
        }
        // The tiles and cellData are set before resetGame runs.
        resetGame();

        hudImage = Image.createImage("/m.png");
        compassImage = Image.createImage("/k.png");
    }

    public void run() {
        while (true) {
            // While active is true, all of the game logic below is skipped. Only onSplash and
            // startRequested are checked.
            if (this.active) {
                if (this.onSplash) {
                    this.cellValue = 125;
                } else if (this.startRequested) {
                    reloadAssets();
                    this.startRequested = false;
                }
            } else {
                if (this.viewChanged) {
                    // switch between the two screen layouts
                    this.alternateLayout = !this.alternateLayout;
                    if (this.alternateLayout) {
                        this.firstColumn = 0;
                        this.endColumn = 88;
                        this.maxRows = 55;
                        this.scaleFactor = 3964928;
                        this.depthOffset = 704;
                        this.xScale = 45056;
                        this.depthDivisor = 44;
                        this.farthestStep = 54;
                        this.nearestStep = 6;
                        this.firstSampleX = 1;
                        this.clipRight = 176;
                        this.borderWidth = 2;
                        this.heightDivisor = 5632;
                        this.clipLeft = 0;
                        this.clipTop = 45;
                        this.clipBottom = 155;
                        this.maxCols = 0;
                        this.bottomMargin = 110;
                        this.zMin = -672;
                        this.zSpawn = 123904;
                    } else {
                        this.firstColumn = 12;
                        this.endColumn = 76;
                        this.maxRows = 40;
                        this.scaleFactor = 2097152;
                        this.depthOffset = 512;
                        this.xScale = 32768;
                        this.depthDivisor = 32;
                        this.farthestStep = 39;
                        this.nearestStep = 4;
                        this.firstSampleX = 25;
                        this.clipRight = 152;
                        this.borderWidth = 2;
                        this.heightDivisor = 4096;
                        this.clipLeft = 24;
                        this.clipTop = 60;
                        this.clipBottom = 140;
                        this.maxCols = 15;
                        this.bottomMargin = 95;
                        this.zMin = -256;
                        this.zSpawn = 8192;
                    }
                    this.viewChanged = false;
                    // Dropping the old buffer before allocating lets its memory be reclaimed for
                    // the new 19360-element array, so the two never have to be held at once.
                    this.frameBuffer = null;
                    this.frameBuffer = new short[19360];
                }
                if (this.tileAnimationOn) {
                    updateAnimation();
                }
                if (this.exitTimer > 0) {
                    this.exitTimer--;
                    if (this.exitTimer < 1) {
                        // A currentLevel below 6 loads the next level. Reaching 6 finishes the
                        // game with pendingEvent 6 instead.
                        this.currentLevel++;
                        if (this.currentLevel < 6) {
                            this.eventPending = true;
                            this.firstFrame = true;
                            this.keyThreeFound = false;
                            this.keyTwoFound = false;
                            this.keyOneFound = false;
                            this.enemiesFrozen = false;
                            this.pendingEvent = 5;
                            loadLevelGrid();
                            initLevel(false);
                            this.mapCells = new byte[32][32];
                            // The map is rebuilt from bits 7 and 8 of each cell. A field value of
                            // 1 becomes 2 and a value of 2 becomes 3. Anything else stays 0 in the
                            // freshly allocated array.
                            for (byte row = 0; row < 32; row++) {
                                for (byte col = 0; col < 32; col++) {
                                    if (((this.cellGrid[row][col] >> 7) & 3) == 1) {
                                        this.mapCells[row][col] = 2;
                                    }
                                    if (((this.cellGrid[row][col] >> 7) & 3) == 2) {
                                        this.mapCells[row][col] = 3;
                                    }
                                }
                            }
                            // syncOptions runs only when the new level is above the value stored
                            // in optionsRecord[0].
                            if (this.optionsRecord[0] < this.currentLevel) {
                                syncOptions(true, true);
                            }
                        } else {
                            this.eventPending = true;
                            this.pendingEvent = 6;
                            this.gameCompleted = true;
                            this.screenState = 3;
                        }
                    }
                }
                // The drain comes off armour first, and any excess comes off health. With armour 10
                // and damage 25, armour goes to 0 and health drops by 15. Both values are then
                // held within 0 to 99.
                this.armour -= this.damage;
                if (this.armour < 0) {
                    this.health += this.armour;
                    this.armour = 0;
                }
                if (this.armour > 99) {
                    this.armour = 99;
                }
                if (this.health < 0) {
                    this.health = 0;
                }
                if (this.health > 99) {
                    this.health = 99;
                }
                // shownArmour and shownHealth hold the last shown values. The HUD is flagged for redraw
                // only when a value actually changes.
                if (this.armour != this.shownArmour) {
                    this.hudDirty = true;
                    this.shownArmour = this.armour;
                }
                if (this.health != this.shownHealth) {
                    this.hudDirty = true;
                    this.shownHealth = this.health;
                }
                if (this.tilesSwapped) {
                    this.tilesSwapped = false;
                    // CELL_FLIP is static, so this swap alternates two entries every tick and is
                    // shared by every instance.
                    CELL_FLIP[2][1] = 5;
                    CELL_FLIP[5][1] = 11;
                } else {
                    this.tilesSwapped = true;
                    CELL_FLIP[2][1] = 36;
                    CELL_FLIP[5][1] = 37;
                }
                this.damage = 0;
                // With shownHealth at 0, every movement and action flag is cleared each tick, so no
                // input takes effect. deathQueued makes sure the game-over event is queued only
                // once.
                if (this.shownHealth < 1) {
                    this.fireRequested = false;
                    this.strafeRightLatched = false;
                    this.strafeRightHeld = false;
                    this.strafeLeftLatched = false;
                    this.strafeLeftHeld = false;
                    this.turnRightLatched = false;
                    this.turnRightHeld = false;
                    this.turnLeftLatched = false;
                    this.turnLeftHeld = false;
                    this.backLatched = false;
                    this.backHeld = false;
                    this.forwardLatched = false;
                    this.forwardHeld = false;
                    if (!this.deathQueued) {
                        this.deathQueued = true;
                        this.pendingEvent = 7;
                        this.screenState = 0;
                        this.eventPending = true;
                    }
                }
                if (this.eventPending) {
                    // queue the event in the first free slot; events 10 and 12 take two slots
                    byte slot = 0;
                    while (true) {
                        if (slot >= 6) {
                            break;
                        }
                        // A slot is busy if it is non-zero. Events 10 and 12 also need the next
                        // slot free, which is why the scan stops at 6 of the 7 slots: slot + 1
                        // then stays in range. If nothing fits, the event is dropped, because
                        // eventPending is cleared either way.
                        if ((this.queueSlots[slot] != 0 || this.pendingEvent == 10 || this.pendingEvent == 12) && (this.queueSlots[slot] != 0 || this.queueSlots[slot + 1] != 0)) {
                            slot++;
                        } else {
                            this.queueSlots[slot] = 20;
                            this.events[slot] = this.pendingEvent;
                            switch (this.pendingEvent) {
                                case 9:
                                    this.eventValues[slot] = this.ammo1;
                                    break;
                                case 10:
                                    this.eventValues[slot] = this.ammo2;
                                    break;
                                case 11:
                                    this.eventValues[slot] = this.ammo2;
                                    break;
                                case 12:
                                    this.eventValues[slot] = this.ammo3;
                                    break;
                                case 13:
                                    this.eventValues[slot] = this.ammo3;
                                    break;
                                case 14:
                                    this.eventValues[slot] = (short) this.health;
                                    break;
                                case 15:
                                    this.eventValues[slot] = (short) this.armour;
                                    break;
                            }
                            if (this.pendingEvent == 10 || this.pendingEvent == 12) {
                                // The non-zero -10 marks the second half of a two-slot event, so
                                // later scans treat that slot as busy.
                                this.queueSlots[slot + 1] = -10;
                            }
                            // Setting slot to 6 ends the scan after the first placement.
                            slot = 6;
                        }
                    }
                    this.eventPending = false;
                }
                if (this.needsImageLoad) {
                    this.frameBuffer = null;
                    loadObjectImages(this.loadedImageIndex);
                    this.frameBuffer = new short[19360];
                    this.needsImageLoad = false;
                }
                // clear the player's occupancy flag from the cells under its corners and centre
                this.cellGrid[(this.playerY - 95) >> 8][(this.playerX + 95) >> 8] = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX + 95) >> 8] & (-4194305);
                this.cellGrid[(this.playerY + 95) >> 8][(this.playerX + 95) >> 8] = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX + 95) >> 8] & (-4194305);
                this.cellGrid[(this.playerY + 95) >> 8][(this.playerX - 95) >> 8] = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX - 95) >> 8] & (-4194305);
                this.cellGrid[(this.playerY - 95) >> 8][(this.playerX - 95) >> 8] = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX - 95) >> 8] & (-4194305);
                this.cellGrid[this.playerY >> 8][this.playerX >> 8] = this.cellGrid[this.playerY >> 8][this.playerX >> 8] & (-4194305);
                this.lastAngle = this.angleIndex;
                this.lastPlayerX = this.playerX;
                this.lastPlayerY = this.playerY;
                // turnRightStreak counts consecutive ticks of turning this way. The first three ticks step
                // one heading; from the fourth on, each tick steps two. There are 48 headings, 0
                // to 47, and any value past 47 resets to 0.
                if (this.turnRightHeld || this.turnRightLatched) {
                    this.turnRightLatched = false;
                    this.turnRightStreak++;
                    if (this.turnRightStreak < 4) {
                        this.angleIndex++;
                    } else {
                        this.angleIndex += 2;
                    }
                    if (this.angleIndex > 47) {
                        this.angleIndex = 0;
                    }
                } else {
                    // turnLeftStreak does the same for the opposite turn; any value below 0 resets to
                    // 47.
                    this.turnRightStreak = 0;
                    if (this.turnLeftHeld || this.turnLeftLatched) {
                        this.turnLeftLatched = false;
                        this.turnLeftStreak++;
                        if (this.turnLeftStreak < 4) {
                            this.angleIndex--;
                        } else {
                            this.angleIndex -= 2;
                        }
                        if (this.angleIndex < 0) {
                            this.angleIndex = 47;
                        }
                    } else {
                        this.turnLeftStreak = 0;
                    }
                }
                // Forward and back use the tables shifted by 4, while strafing uses a shift of 5,
                // so strafing moves at half the speed. Only one movement applies per tick, taken
                // in this order of priority. Each pending one-shot flag is cleared once it is
                // used.
                if (this.forwardHeld | this.forwardLatched) {
                    this.forwardLatched = false;
                    this.playerY -= this.COS_TABLE[this.angleIndex] >> 4;
                    this.playerX += this.SIN_TABLE[this.angleIndex] >> 4;
                } else if (this.backHeld || this.backLatched) {
                    this.backLatched = false;
                    this.playerY += this.COS_TABLE[this.angleIndex] >> 4;
                    this.playerX -= this.SIN_TABLE[this.angleIndex] >> 4;
                } else if (this.strafeLeftHeld || this.strafeLeftLatched) {
                    this.strafeLeftLatched = false;
                    this.playerY -= this.SIN_TABLE[this.angleIndex] >> 5;
                    this.playerX -= this.COS_TABLE[this.angleIndex] >> 5;
                } else if (this.strafeRightHeld || this.strafeRightLatched) {
                    this.strafeRightLatched = false;
                    this.playerY += this.SIN_TABLE[this.angleIndex] >> 5;
                    this.playerX += this.COS_TABLE[this.angleIndex] >> 5;
                }
                this.cellTopLeft = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX + 95) >> 8];
                this.cellBottomRight = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX + 95) >> 8];
                this.cellBottomLeft = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX - 95) >> 8];
                this.cellTopRight = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX - 95) >> 8];
                // A cell is solid to the player if any of bits 7, 29 or 30 (0x60000080) is set.
                // Bit 22, the occupancy flag set below, is not in the mask, so the player never
                // collides with its own mark.
                this.blockMask = 1610612864;
                // resolve wall collisions one axis at a time, pushing back to the cell edge
                if (this.lastPlayerY >= this.playerY) {
                    if (this.lastPlayerX >= this.playerX) {
                        this.probeLeft = this.playerX - 95;
                        this.probeTop = this.lastPlayerY - 95;
                        this.probeBottom = this.lastPlayerY + 95;
                        if ((this.cellGrid[this.probeTop >> 8][this.probeLeft >> 8] & this.blockMask) != 0 || (this.cellGrid[this.probeBottom >> 8][this.probeLeft >> 8] & this.blockMask) != 0) {
                            // Moving left into a wall snaps the left edge (x - 95) back to the
                            // start of the cell it was in. With lastPlayerX 600, (505 >> 8) << 8 is
                            // 256, so playerX becomes 351.
                            this.playerX = (((this.lastPlayerX - 95) >> 8) << 8) + 95;
                        }
                        this.probeLeft = this.playerX - 95;
                        this.probeRight = this.playerX + 95;
                        this.probeTop = this.playerY - 95;
                        if ((this.cellGrid[this.probeTop >> 8][this.probeLeft >> 8] & this.blockMask) != 0 || (this.cellGrid[this.probeTop >> 8][this.probeRight >> 8] & this.blockMask) != 0) {
                            this.playerY = (((this.lastPlayerY - 95) >> 8) << 8) + 95;
                        }
                    } else {
                        this.probeLeft = this.playerX + 95;
                        this.probeTop = this.lastPlayerY - 95;
                        this.probeBottom = this.lastPlayerY + 95;
                        if ((this.cellGrid[this.probeTop >> 8][this.probeLeft >> 8] & this.blockMask) != 0 || (this.cellGrid[this.probeBottom >> 8][this.probeLeft >> 8] & this.blockMask) != 0) {
                            // Moving right into a wall snaps the right edge (x + 95) onto the last
                            // unit of the cell it was in. With lastPlayerX 600, (951 >> 8) << 8 is
                            // 768; minus 1 gives 767, and minus 95 gives 672.
                            this.playerX = (((this.lastPlayerX + 256) + 95) >> 8 << 8) - 1;
                            this.playerX -= 95;
                        }
                        this.probeLeft = this.playerX - 95;
                        this.probeRight = this.playerX + 95;
                        this.probeTop = this.playerY - 95;
                        if ((this.cellGrid[this.probeTop >> 8][this.probeLeft >> 8] & this.blockMask) != 0 || (this.cellGrid[this.probeTop >> 8][this.probeRight >> 8] & this.blockMask) != 0) {
                            this.playerY = (((this.lastPlayerY - 95) >> 8) << 8) + 95;
                        }
                    }
                } else if (this.lastPlayerX >= this.playerX) {
                    this.probeLeft = this.playerX - 95;
                    this.probeTop = this.lastPlayerY + 95;
                    this.probeBottom = this.lastPlayerY - 95;
                    if ((this.cellGrid[this.probeTop >> 8][this.probeLeft >> 8] & this.blockMask) != 0 || (this.cellGrid[this.probeBottom >> 8][this.probeLeft >> 8] & this.blockMask) != 0) {
                        this.playerX = (((this.lastPlayerX - 95) >> 8) << 8) + 95;
                    }
                    this.probeLeft = this.playerX - 95;
                    this.probeRight = this.playerX + 95;
                    this.probeTop = this.playerY + 95;
                    if ((this.cellGrid[this.probeTop >> 8][this.probeLeft >> 8] & this.blockMask) != 0 || (this.cellGrid[this.probeTop >> 8][this.probeRight >> 8] & this.blockMask) != 0) {
                        // The same right-edge snap, applied to Y when moving down.
                        this.playerY = (((this.lastPlayerY + 256) + 95) >> 8 << 8) - 1;
                        this.playerY -= 95;
                    }
                } else {
                    this.probeLeft = this.playerX + 95;
                    this.probeTop = this.lastPlayerY + 95;
                    this.probeBottom = this.lastPlayerY - 95;
                    if ((this.cellGrid[this.probeTop >> 8][this.probeLeft >> 8] & this.blockMask) != 0 || (this.cellGrid[this.probeBottom >> 8][this.probeLeft >> 8] & this.blockMask) != 0) {
                        this.playerX = (((this.lastPlayerX + 256) + 95) >> 8 << 8) - 1;
                        this.playerX -= 95;
                    }
                    this.probeLeft = this.playerX + 95;
                    this.probeRight = this.playerX - 95;
                    this.probeTop = this.playerY + 95;
                    if ((this.cellGrid[this.probeTop >> 8][this.probeLeft >> 8] & this.blockMask) != 0 || (this.cellGrid[this.probeTop >> 8][this.probeRight >> 8] & this.blockMask) != 0) {
                        this.playerY = (((this.lastPlayerY + 256) + 95) >> 8 << 8) - 1;
                        this.playerY -= 95;
                    }
                }
                this.onEntryCell = false;
                if ((this.cellTopLeft & 256) > 0) {
                    // Bits 16 to 20 hold a 5-bit field. Shifting left 11 and then unsigned right
                    // 27 gives 0 to 31, so cellValue ranges from -1 to 30. Only the last corner
                    // that has bit 8 set decides the value.
                    this.cellValue = ((this.cellTopLeft << 11) >>> 27) - 1;
                    this.onEntryCell = true;
                }
                if ((this.cellBottomRight & 256) > 0) {
                    this.cellValue = ((this.cellBottomRight << 11) >>> 27) - 1;
                    this.onEntryCell = true;
                }
                if ((this.cellBottomLeft & 256) > 0) {
                    this.cellValue = ((this.cellBottomLeft << 11) >>> 27) - 1;
                    this.onEntryCell = true;
                }
                if ((this.cellTopRight & 256) > 0) {
                    this.cellValue = ((this.cellTopRight << 11) >>> 27) - 1;
                    this.onEntryCell = true;
                }
                // The reaction happens only when column 4 has neither bit 12 nor bit 20 set (mask
                // 0x101000).
                if (this.onEntryCell && (this.entryState[this.cellValue][4] & 1052672) == 0) {
                    this.entryState[this.cellValue][7] = 1;
                    this.entryState[this.cellValue][4] = this.entryState[this.cellValue][4] & (-4194305);
                    this.entryState[this.cellValue][6] = 80;
                }
                // mark the cells now under the player as occupied
                this.cellGrid[(this.playerY - 95) >> 8][(this.playerX + 95) >> 8] = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX + 95) >> 8] | 4194304;
                this.cellGrid[(this.playerY + 95) >> 8][(this.playerX + 95) >> 8] = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX + 95) >> 8] | 4194304;
                this.cellGrid[(this.playerY + 95) >> 8][(this.playerX - 95) >> 8] = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX - 95) >> 8] | 4194304;
                this.cellGrid[(this.playerY - 95) >> 8][(this.playerX - 95) >> 8] = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX - 95) >> 8] | 4194304;
                this.cellGrid[this.playerY >> 8][this.playerX >> 8] = this.cellGrid[this.playerY >> 8][this.playerX >> 8] | 4194304;
                if (this.hashPressed) {
                    this.hashPressed = false;
                    this.nightVision = !this.nightVision;
                    this.spriteReloadPending = true;
                }
                if (this.nightVision) {
                    // nightVisionTimer is not refilled here. Once it drops below 0, nightVision turns off
                    // and the sprites reload.
                    this.nightVisionTimer--;
                    if (this.nightVisionTimer < 0) {
                        this.nightVision = false;
                        this.spriteReloadPending = true;
                    }
                }
                if (this.key0Pressed) {
                    switchWeapon(this.weapon, true);
                    this.key0Pressed = false;
                }
                // The frame buffer is released around the reload for the same memory reason as the
                // layout switch.
                if (this.spriteReloadPending) {
                    this.frameBuffer = null;
                    loadSprites(this.weapon);
                    this.frameBuffer = new short[19360];
                    if (this.nightVision) {
                        // While nightVision is on, the low 8 bits of every hand pixel are cleared
                        // after the reload.
                        for (int i = 0; i < this.handPixels.length; i++) {
                            this.handPixels[i] = (short) (this.handPixels[i] & -256);
                        }
                    }
                    this.spriteReloadPending = false;
                    this.hudShade = -1;
                }
                renderFrame();
                // Only the first 88 depth entries are reset each frame, and this happens before
                // processCells and the drawing passes run.
                for (int i2 = 0; i2 < 88; i2++) {
                    this.depthBuffer[i2] = 0;
                }
                processCells();
                stepEntries();
                rasterize();
                drawColumns();
                switch (this.weapon) {
                    case 1:
                        if (this.shownAmmo != this.ammo1) {
                            this.shownAmmo = this.ammo1;
                            this.hudDirty = true;
                            break;
                        }
                        break;
                    case 2:
                        if (this.shownAmmo != this.ammo2) {
                            this.shownAmmo = this.ammo2;
                            this.hudDirty = true;
                            break;
                        }
                        break;
                    case 3:
                        if (this.shownAmmo != this.ammo3) {
                            this.shownAmmo = this.ammo3;
                            this.hudDirty = true;
                            break;
                        }
                        break;
                }
                // shownAmmo has just been refreshed from the count matching weapon, so this
                // check sees the current tick's value.
                if (this.shownAmmo == 0 && !this.autoSwitchBlocked) {
                    switchWeapon(this.weapon, false);
                }
                if (this.fireRequested && this.pendingWeapon == 0 && this.shownAmmo > 0) {
                    this.hasShot = true;
                    this.firing = true;
                }
                this.fireRequested = false;
                // useActive is cleared before useRequested can set it again, so each useRequested request
                // stays on for exactly one tick.
                if (this.useActive) {
                    this.useActive = false;
                }
                if (this.useRequested) {
                    this.useRequested = false;
                    this.useActive = true;
                }
                if (this.infoRequested) {
                    this.infoRequested = false;
                    this.eventPending = true;
                    this.pendingEvent = 19;
                }
                updateEntities();
                updateSprites();
                repaint();
                serviceRepaints();
            }
            try {
                // Each pass pauses 25 ms. The loop has no exit, so the thread keeps running as
                // long as it is not stopped from outside.
                Thread.sleep(25L);
            } catch (InterruptedException e) {
            }
        }
    }

	/**
	 * Full-screen canvas that draws every screen from its public state fields. paint() also advances
	 * timers and message slots, so each repaint is one game tick.
	 */

	public void paint(Graphics g) {
		gfx = DirectUtils.getDirectGraphics(g);

		// One-off full clear, then the flag stays false until set again elsewhere.
		if (clearPending) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			clearPending = false;
		}
		// A togglePending flag set by the fade event ends on the next repaint through togglePause.
		if (togglePending) {
			togglePause();
		}

		if (active) {
			g.setFont(boldFont);

			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);

			if (onSplash) {
				if (cellValue < 128) {
					if (cellValue > 90) {
						if (frameImage != null)
							g.drawImage(frameImage, 18, 20, 20);

						if (frameBuffer != null)
							gfx.drawPixels(frameBuffer, false, 0, 140, 18, 20, 140, 160, 0, 444);

						if (musicOn)
							playTrack(0);
					}

					if (cellValue == 125)
						gfx.drawPixels(arrowDown, true, 0, 11, 20, 195, 11, 6, 0, 4444);

				}
				g.drawImage(bottomImage, 88, 206, 33);

			} else {
				if (dimPending) {
					dimPending = false;
					if (backdropImage == null) {
						for (int i = 0; i < frameBuffer.length; i++) {
							short pixel = frameBuffer[i];
							// Sums the three 4-bit channels (0..45) into a dim red tint that still
							// fits 4 bits. For 0xFFF: 45 / 4 = 11, giving 0xB22; with / 5 it gives
							// 0x922.
							int r = (pixel >> 8 & 0x0F) + (pixel >> 4 & 0x0F) + (pixel & 0x0F);
							r = r / 4;
							frameBuffer[i] = (short) (r << 8 | r / 4 << 4 | r / 4);
						}
					} else {
						for (int i = 0; i < frameBuffer.length; i++) {
							short pixel = frameBuffer[i];
							int r = (pixel >> 8 & 0x0F) + (pixel >> 4 & 0x0F) + (pixel & 0x0F);
							r = r / 5;
							frameBuffer[i] = (short) (r << 8 | r / 4 << 4 | r / 4);
						}
					}
				}
				g.setColor(0);
				g.fillRect(0, 155, 176, 52);

				if (frameBuffer != null) {
					if (backdropImage == null)
						gfx.drawPixels(frameBuffer, false, 0, 176, 0, 45, 176, 110, 0, 444);
					else
						gfx.drawPixels(frameBuffer, false, 0, 140, 18, 20, 140, 160, 0, 444);
				}

				if (mapShown) {
					// map view centred on the player
					int left = (playerX >>> 8) - 8;
					int top = (playerY >>> 8) - 6;
					// Off-map edges are skipped by starting the loop later instead of reading
					// negative indexes. At cell x 3: left = -5, so firstCol = 5 and srcX = 0.
					int srcX = (left < 0) ? 0 : left;

					int srcY = (top < 0) ? 0 : top;
					int firstCol = (left < 0) ? -left : 0;
					int firstRow = (top < 0) ? -top : 0;
					// Shortens the window at the far edges so reads stay inside the 32-wide
					// mapCells.
					int endCol = (left > 15) ? 31 - left : 16;
					int endRow = (top > 19) ? 31 - top : 12;

					for (int row = firstRow; row < endRow; row++)
						for (int col = firstCol; col < endCol; col++)
							switch (mapCells[srcY + row - firstRow][srcX + col - firstCol]) {
							case 3: // '\003'
								g.setColor(0x999999);
								g.fillRect(48 + col * 5, 100 - 30 + (row * 5), 5, 5);
								break;

							case 2: // '\002'
								g.setColor(0xffffff);
								g.fillRect(48 + col * 5, 100 - 30 + (row * 5), 5, 5);
								break;
							default:
								break;
							}

					g.setColor(0xff0000);
					// Player marker: column 8 gives 48 + 8 * 5 = 88; row 6 gives 70 + 6 * 5 = 100.
					g.fillRect(88, 100, 5, 5);

				} else {
					if (screenState != 1 && screenState != 2 && screenState != 5 && screenState != 7 && screenState != 3
							&& screenState != 6)
						gfx.drawPixels(arrowDown, true, 0, 11, 20, 195, 11, 6, 0, 4444);
					switch (screenState) {
					case 0: // '\0'
						for (int j = 0; j < 5; j++) {
							if (j == menuRow)
								g.setColor(0xffffff);
							else
								g.setColor(0x999999);

							g.drawString(texts[j], 15, 60 + j * 16, 20);
						}

						gfx.drawPixels(arrowUp, true, 0, 11, 82, 185, 11, 6, 0, 4444);
						gfx.drawPixels(arrowDown, true, 0, 11, 82, 192, 11, 6, 0, 4444);
						if (gameInProgress)
							gfx.drawPixels(arrowLeft, true, 0, 6, 145, 192, 6, 11, 0, 4444);
						break;
					case 5: // '\005'
						g.setColor(0xffffff);

						g.drawString("#", 10, 52, 20);
						g.drawString("*", 9, 67, 20);

						gfx.drawPixels(arrowDown, true, 0, 11, 8, 122, 11, 6, 0, 4444);
						gfx.drawPixels(arrowLeft, true, 0, 6, 9, 134, 6, 11, 0, 4444);

						gfx.drawPixels(arrowUp, true, 0, 11, 82, 185, 11, 6, 0, 4444);
						gfx.drawPixels(arrowDown, true, 0, 11, 82, 192, 11, 6, 0, 4444);
						gfx.drawPixels(arrowLeft, true, 0, 6, 145, 192, 6, 11, 0, 4444);

						g.setColor(0xffffff);
						for (int k = 0; k < 4; k++)
							g.drawString(texts[20 + k], 166, 52 + (k * 16), 24);

						g.drawString(texts[52], 166, 116, 24);
						g.drawString(texts[53], 166, 132, 24);
						break;
					case 4: // '\004'
						g.setColor(0x999999);
						if (optionsRecord[0] > 0) {
							g.drawString(texts[24], 88, 76, 17);
							gfx.drawPixels(arrowLeft, true, 0, 6, 81, 186, 6, 11, 0, 4444);
							gfx.drawPixels(arrowRight, true, 0, 6, 88, 186, 6, 11, 0, 4444);
						}
						g.setColor(0xffffff);
						g.drawString(texts[5], 88, 92, 17);
						g.drawString(selectedLevel + 1 + "", 88, 108, 17);
						gfx.drawPixels(arrowLeft, true, 0, 6, 145, 192, 6, 11, 0, 4444);
						break;
					case 10: // '\n'
						for (int l = 0; l < labelTable[1].length; l++) {
							if (l == languageIndex)
								g.setColor(0xffffff);
							else
								g.setColor(0x888888);
							g.drawString(labelTable[1][l], 88, 60 + (l * 16), 17);
						}
						gfx.drawPixels(arrowUp, true, 0, 11, 82, 185, 11, 6, 0, 4444);
						gfx.drawPixels(arrowDown, true, 0, 11, 82, 192, 11, 6, 0, 4444);
						break;
					case 1: // '\001'
						gfx.drawPixels(arrowUp, true, 0, 11, 25, 53, 11, 6, 0, 4444);
						gfx.drawPixels(arrowDown, true, 0, 11, 25, 60, 11, 6, 0, 4444);
						gfx.drawPixels(arrowLeft, true, 0, 6, 24, 70, 6, 11, 0, 4444);
						gfx.drawPixels(arrowRight, true, 0, 6, 31, 70, 6, 11, 0, 4444);
						gfx.drawPixels(arrowLeft, true, 0, 6, 24, 86, 6, 11, 0, 4444);
						gfx.drawPixels(arrowRight, true, 0, 6, 31, 86, 6, 11, 0, 4444);
						gfx.drawPixels(arrowLeft, true, 0, 6, 145, 192, 6, 11, 0, 4444);
						gfx.drawPixels(arrowDown, true, 0, 11, 82, 192, 11, 6, 0, 4444);

						g.setColor(0xffffff);
						g.drawString("2", 10, 52, 20);
						g.drawString("4", 10, 68, 20);
						g.drawString("1", 10, 84, 20);
						g.drawString("8", 43, 52, 20);
						g.drawString("6", 43, 68, 20);
						g.drawString("3", 43, 84, 20);
						g.drawString("5", 10, 100, 20);
						g.drawString("0", 10, 116, 20);
						g.drawString("7", 10, 132, 20);
						g.setColor(0xffffff);
						for (int i = 0; i < 6; i++)
							g.drawString(texts[14 + i], 166, 52 + (i * 16), 24);

						break;

					case 2: // '\002'
						byte rowY = 60;
						if (optionsRow == 0)
							g.setColor(0xffffff);
						else
							g.setColor(0x999999);
						g.drawString(texts[6], 10, rowY, 20);

						g.drawString(texts[largeView ? 10 : 11], 166, rowY, 24);

						rowY += 16;
						if (optionsRow == 1)
							g.setColor(0xffffff);
						else
							g.setColor(0x999999);
						g.drawString(texts[7], 10, rowY, 20);

						g.drawString(texts[soundEnabled ? 12 : 13], 166, rowY, 24);

						rowY += 16;
						if (optionsRow == 2)
							g.setColor(0xffffff);
						else
							g.setColor(0x999999);
						g.drawString(texts[8], 10, rowY, 20);

						g.drawString(texts[musicOn ? 12 : 13], 166, rowY, 24);

						rowY += 16;
						if (optionsRow == 3)
							g.setColor(0xffffff);
						else
							g.setColor(0x999999);
						g.drawString(texts[9], 10, rowY, 20);
						g.drawString(texts[vibrationOn ? 12 : 13], 166, rowY, 24);

						rowY += 16;
						if (optionsRow == 4)
							g.setColor(0xffffff);
						else
							g.setColor(0x888888);
						g.drawString(texts[25], 10, rowY, 20);

						g.drawString(labelTable[1][pendingLanguage], 166, rowY, 24);

						gfx.drawPixels(arrowUp, true, 0, 11, 82, 185, 11, 6, 0, 4444);
						gfx.drawPixels(arrowDown, true, 0, 11, 82, 192, 11, 6, 0, 4444);

						gfx.drawPixels(arrowLeft, true, 0, 6, 75, 186, 6, 11, 0, 4444);
						gfx.drawPixels(arrowRight, true, 0, 6, 94, 186,  6, 11, 0, 4444);
						gfx.drawPixels(arrowLeft, true, 0, 6, 145, 192,  6, 11, 0, 4444);
						break;
					case 7: // '\007'
						// word-wrap the help text and show the five lines of the current page
						byte helpTextIndex = 26;
						int lineStart = 0;
						int lineEnd = 0;
						int pageLine = 0;
						helpLastPage = 20;
						int lineNumber = 0;
						g.setColor(0xffffff);
						boolean onLastPage = false;

						// Wraps texts[26] to 153 px lines and draws only lines helpPage * 5 ..
						// helpPage * 5 + 4, i.e. one five-line page.
						for (int pos = 0; pos < texts[helpTextIndex].length();) {
							while (pos < texts[helpTextIndex].length()
									&& boldFont.substringWidth(texts[helpTextIndex], lineStart, pos
											- lineStart) < 153) {
								if (texts[helpTextIndex].charAt(pos) == ' ') {
									lineEnd = pos;
									// A double space forces a line break.
									if (texts[helpTextIndex].charAt(pos + 1) == ' ') {
										pos++;
										break;
									}
								}
								pos++;
							}
							if (lineNumber >= helpPage * 5 && lineNumber < helpPage * 5 + 5) {
								g.drawString(texts[helpTextIndex].substring(lineStart, lineEnd), 15,
										60 + pageLine * 16, 20);
								// True once a drawn line ends within the last three characters,
								// meaning the last page is showing.
								if (lineEnd > texts[helpTextIndex].length() - 3)
									onLastPage = true;
								pageLine++;
							}
							lineStart = lineEnd + 1;
							pos++;
							lineNumber++;
						}

						gfx.drawPixels(arrowUp, true, 0, 11, 82, 185, 11, 6, 0, 4444);
						gfx.drawPixels(arrowLeft, true, 0, 6, 145, 192, 6, 11, 0, 4444);
						// On the last page helpLastPage takes the page index and the next-page icon is
						// omitted. Either way control ends at the break below.
						if (onLastPage) {
							helpLastPage = helpPage;
						} else {
							gfx.drawPixels(arrowDown, true, 0, 11, 82, 192, 11, 6, 0, 4444);
							break;
						}
					case 8: // '\b'
					case 9: // '\t'
					default:
						break;
					case 3: // '\003'
						g.setColor(0x888888);
						g.drawString("3D Dungeon Warrior", 88, 60, 17);
						g.setColor(0xffffff);
						g.drawString(texts[27] + " Alex Example", 88, 80, 17);
						g.drawString("Example Studio \u00a92005", 88, 100, 17);
						g.drawString(texts[28] + " " + GameMidlet.version, 88, 120, 17);

						gfx.drawPixels(arrowLeft, true, 0, 6, 145, 192, 6, 11, 0, 4444);
						break;
					case 6: // '\006'
						g.setColor(0xffffff);
						g.drawString(texts[29], 88, 88, 17);
						startRequested = true;
						break;
					}
				}
			}
		} else {
			g.setClip(74, 23, 29, 7);
			// The compass strip is drawn twice, once anchored by its left edge and once by its
			// right, so it wraps with no gap inside the 29x7 clip.
			g.drawImage(compassImage, 110 - angleIndex, 24, 20);
			g.drawImage(compassImage, 110 - angleIndex, 24, 24);

			g.setColor(0xff8800);
			g.drawLine(87, 23, 87, 30);
			g.setColor(0x884400);
			g.drawLine(88, 23, 88, 30);

			// First in-game frame clears the whole screen and forces the digit and icon areas
			// below to redraw.
			if (firstFrame) {
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);

				gfx.drawPixels(arrowDown, true, 0, 11, 20, 195, 11, 6, 0, 4444);
				g.drawImage(hudImage, 10, 165, 20);
				firstFrame = false;
				hudDirty = true;
				keyIconsDirty = true;
			}

			if (hudDirty) {
				hudDirty = false;
				g.setClip(10, 165, 156, 22);

				// x - (x / 10) * 10 is the last digit; only two digits show. For shownHealth 47: 7 at
				// x = 155, 4 at x = 143.
				gfx.drawPixels(digitImages[shownHealth - (shownHealth / 10) * 10], false, 0, 11, 155, 165, 11, 11, 0, 444);

				gfx.drawPixels(digitImages[(shownHealth / 10) - (shownHealth / 100) * 10], false, 0, 11, 143, 165, 11, 11, 0, 444);

				gfx.drawPixels(digitImages[shownAmmo - (shownAmmo / 10) * 10], false, 0, 11, 22, 165, 11, 11, 0, 444);

				gfx.drawPixels(digitImages[(shownAmmo / 10) - (shownAmmo / 100) * 10], false, 0, 11, 10, 165, 11, 11, 0, 444);

				gfx.drawPixels(smallDigitImages[shownArmour - (shownArmour / 10) * 10], false, 0, 8, 158, 177, 8, 8, 0, 444);

				gfx.drawPixels(smallDigitImages[(shownArmour / 10) - (shownArmour / 100) * 10], false, 0, 8, 149, 177, 8, 8, 0, 444);
			}
			if (keyIconsDirty) {
				keyIconsDirty = false;
				g.setClip(10, 177, 35, 9);
				if (keyOneFound)
					gfx.drawPixels(keyOneIcon, false, 0, 6, 11, 177, 6, 9, 0, 444);
				if (keyThreeFound)
					gfx.drawPixels(keyThreeIcon, false, 0, 6, 20, 177, 6, 9, 0, 444);
				if (keyTwoFound)
					gfx.drawPixels(keyTwoIcon, false, 0, 6, 29, 177, 6, 9, 0, 444);
			}
			byte shakeY = 0;
			// Bits 1 and 4 mark hits from the top and bottom; they shake the view.
			if ((hitFlags & 1) > 0)
				shakeY = 2;
			if ((hitFlags & 4) > 0)
				shakeY = -2;

			g.setClip(0, 43, 176, 114);
			if (firing)
				g.setColor(0x404040);
			else
				g.setColor(0);
			g.fillRect(0, 45, 176, 110);

			if (frameBuffer != null)
				gfx.drawPixels(frameBuffer, true, 0, 176, 0, 45 + shakeY, 176, 110, 0, 4444);

			g.setColor(0);
			g.drawLine(0, 43, 176, 43);
			g.drawLine(0, 44, 176, 44);
			g.drawLine(0, 155, 176, 155);
			g.drawLine(0, 156, 176, 156);

			if (pendingWeapon != 0) {
				// Rises 6 per frame and goes past 30 after six frames (36). It then swaps into
				// weapon and drops 5 per frame back to 0. weaponOffset pushes the hand and
				// weapon sprites down.
				weaponOffset += 6;
				if (weaponOffset > 30) {
					weapon = pendingWeapon;
					pendingWeapon = 0;
					weaponRaising = true;
					spriteReloadPending = true;
				}
			}
			if (weaponRaising) {
				weaponOffset -= 5;
				if (weaponOffset < 0) {
					weaponOffset = 0;
					weaponRaising = false;
					autoSwitchBlocked = false;
				}
			}
			if (hitFlags != 0) {
				if (vibrationOn) {
					GameMidlet.display.vibrate(100);
				}

				if ((hitFlags & 1) > 0)
					this.gfx.fillTriangle(88, 55, 78, 65, 98, 65, 0x50FF0000);
				if ((hitFlags & 2) > 0)
					this.gfx.fillTriangle(166, 100, 156, 90, 156, 110, 0x50FF0000);
				if ((hitFlags & 4) > 0)
					this.gfx.fillTriangle(88, 145, 78, 135, 98, 135, 0x50FF0000);
				if ((hitFlags & 8) > 0)
					this.gfx.fillTriangle(10, 100, 20, 90, 20, 110, 0x50FF0000);

				// Hit markers and vibration last a single frame.
				hitFlags = 0;
			}

			for (byte enemy = 0; enemy < spriteCount; enemy++) {
				byte kind = (byte) (enemyData[enemy][0] & 0x3FF);
				// Only kinds 1, 16, 26 and 40 draw a beam; [7] and [8] are its screen tip.
				if (kind != 1 && kind != 16 && kind != 26 && kind != 40)
					continue;
				if (enemyData[enemy][7] != 0) {
					// A positive [9] anchors the beam at the bottom edge, otherwise at a side
					// edge.
					if (enemyData[enemy][9] > 0) {
						switch (enemyData[enemy][10] & 0x7F) {
						case 5: // '\005'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 50, 155, 55, 155, 0x50FFFF50);
							break;
						case 7: // '\007'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 100, 155, 105, 155, 0x50FFFF50);
							break;
						case 9: // '\t'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 80, 155, 85, 155, 0x50FFFF50);
							break;
						}
					} else {
						switch (enemyData[enemy][10] & 0x7F) {
						case 5: // '\005'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 0, 100, 0, 106, 0x50FFFF50);
							break;
						case 7: // '\007'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 176, 106, 176, 112, 0x50FFFF50);
							break;
						case 9: // '\t'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 0, 110, 0, 116, 0x50FFFF50);
							break;
						}
					}
				}
				// Cleared every frame, so [9] must be set again before each repaint.
				enemyData[enemy][9] = 0;
			}

			if (!alternateLayout) {
				// Masks everything outside the 128x80 window from x 25..152 and y 60..140.
				g.setColor(0);
				g.fillRect(0, 45, 25, 110);
				g.fillRect(152, 45, 24, 110);
				g.fillRect(25, 45, 128, 15);
				g.fillRect(25, 140, 128, 15);
			}
			if (firing) {
				// flashStep goes 0, then 2, then 4, which resets it. So the hand is drawn and one
				// arrow count drops exactly once per bonus.
				if (flashStep == 0) {
					hitTestPending = true;
					gfx.drawPixels(handPixels, true, 0, 21, 130, 122 + weaponOffset, 21, 22, 0, 4444);
					if (soundEnabled) playTrack(2);
					switch (weapon) {
					case 1:
						ammo1--;
						break;
					case 2:
						ammo2--;
						break;
					case 3:
						ammo3--;
						break;
					}
				}
				flashStep += 2;
				if (flashStep > 2) {
					flashStep = 0;
					firing = false;
				}
			}
			// Bits 13..15 of the cell give a light level 0..7, doubled to 0..14.
			int shadeLevel = (cellGrid[playerY >> 8][playerX >> 8] >> 13 & 0x7) << 1;

			// shadeResult is only rebuilt when the level changes; hudShade caches the level last
			// used.
			if (hudShade != shadeLevel) {
				if (nightVision) {
					for (int i = 0; i < hudPixels.length; i++) {
						// Only pixels whose top alpha bit is set (negative shorts) are rewritten.
						// Others keep their previous shadeResult value.
						if (hudPixels[i] < 0)
							shadeResult[i] = (short) (hudPixels[i] & 0xFF00);

					}
				} else {
					for (int i = 0; i < hudPixels.length; i++) {
						if (hudPixels[i] < 0)
							shadeResult[i] = (short) (((hudPixels[i] & 0xF) * (16 - shadeLevel)) / 16
									+ ((((hudPixels[i] & 0xF0) * (16 - shadeLevel)) / 16) & 0xF0)
									+ ((((hudPixels[i] & 0xF00) * (16 - shadeLevel)) / 16) & 0xF00) + (hudPixels[i] & 0xF000));
					}
				}
				hudShade = shadeLevel;
			}
			gfx.drawPixels(crosshairPixels, true, 0, 15, 82, 93, 15, 15, 0, 4444);
			// Skips the draw once the visible height would reach zero or below.
			if (25 - weaponOffset - flashStep > 0) {
				gfx.drawPixels(shadeResult, true, 0, 36, 140 + flashStep, 130 + weaponOffset
						+ flashStep, 36, 25 - weaponOffset - flashStep, 0, 4444);
			}
			if (nightVision) {

				g.setColor(0xa80000);
				// Bar width is nightVisionTimer / 6 pixels.
				g.fillRect(5, 51, nightVisionTimer / 6, 1);
				g.setColor(0x880000);
				g.fillRect(5, 52, nightVisionTimer / 6, 2);
				g.setColor(0x580000);
				g.fillRect(5, 54, nightVisionTimer / 6, 1);
			}

			for (byte slot = 0; slot < 6; slot++) {
				byte rowTop = 45;
				byte rowHeight = 16;
				int lineOffset = 0;
				if (queueSlots[slot] <= 0)
					continue;
				queueSlots[slot]--;
				// Frame 19 of a countdown for events 1..3 stops both sounds and plays the effect
				// once.
				if (queueSlots[slot] == 19 && events[slot] > 0 && events[slot] < 4 && soundEnabled) {
					effectSound.stop();
					pickupSound.stop();
					effectSound.play(1);
				}
				if (queueSlots[slot] == 0) {
					if (events[slot] == 10 || events[slot] == 12)
						queueSlots[slot + 1] = 0;
					if (events[slot] == 1 || events[slot] == 2 || events[slot] == 3)
						lockedMessageSource = 0;
					// Event 7 is checked before 6, so a 6 turning into 7 waits its own 20 frames
					// instead of jumping straight to 8.
					if (events[slot] == 7) {
						events[slot] = 8;
						queueSlots[slot] = 20;
					}
					if (events[slot] == 6) {
						events[slot] = 7;
						queueSlots[slot] = 20;
					}
				}
				
				g.setFont(plainFont);
				if (queueSlots[slot] > 18)
					g.setColor(0x101010 * (29 - queueSlots[slot]));
				else if (queueSlots[slot] > 6)
					g.setColor(0xffffff);
				else
					g.setColor(0x101010 * (queueSlots[slot] + 9));
				switch (events[slot]) {
				case 1:
					g.drawString(texts[31], 88, 85, 17);
					g.drawString(texts[32], 88, 101, 17);
					break;
				case 2:
					g.drawString(texts[33], 88, 85, 17);
					g.drawString(texts[34], 88, 101, 17);
					break;
				case 3:
					g.drawString(texts[35], 88, 85, 17);
					g.drawString(texts[36], 88, 101, 17);
					break;
				case 4:
					g.drawString(texts[37], 5, rowTop + slot * rowHeight, 20);
					break;
				case 5:
					g.drawString(texts[38] + currentLevel + texts[39], 88, 95, 17);
					break;
				case 6:
					g.drawString(texts[40], 88, 95, 17);
					break;
				case 7:
					g.drawString(texts[41], 88, 95, 17);
					break;
				case 8:
					if (gameCompleted) {
						int fadeStep = (20 - queueSlots[slot]);
						// (20 - count) << 28 puts the fade step in the top alpha nibble, so the
						// overlay darkens as the count falls.
						gfx.setARGBColor(fadeStep << 28);
						gfx.fillPolygon(cornerX, 0, cornerY, 0, 4, fadeStep << 28);
					}
					// The fade ends below 6 frames; togglePending then makes the next paint call
					// togglePause.
					if (queueSlots[slot] < 6) {
						if (gameCompleted) {
							gameCompleted = false;
							bufferDirty = true;
						}
						events[slot] = 0;
						gameInProgress = false;
						togglePending = true;
						
					}
					break;
					
				case 9:
					g.drawString(texts[42] + eventValues[slot], 5, rowTop + slot * rowHeight, 20);
					break;
				// 10 and 12 add a header line and move the value one row down
				case 10:
					g.drawString(texts[43], 10, rowTop + slot * rowHeight, 20);
					lineOffset = rowHeight;
				case 11:
					g.drawString(texts[44] + eventValues[slot], 5, rowTop + slot * rowHeight + lineOffset, 20);
					break;
				case 12:
					g.drawString(texts[45], 10, rowTop + slot * rowHeight, 20);
					lineOffset = rowHeight;
				case 13:
					g.drawString(texts[46] + eventValues[slot], 5, rowTop + slot * rowHeight + lineOffset, 20);
					break;
				case 14:
					g.drawString(texts[47] + eventValues[slot], 5, rowTop + slot * rowHeight, 20);
					break;
				case 15:
					g.drawString(texts[48] + eventValues[slot], 5, rowTop + slot * rowHeight, 20);
					break;
				case 16:
					g.drawString(texts[49], 5, rowTop + slot * rowHeight, 20);
					break;
				case 17:
					g.drawString(texts[50], 5, rowTop + slot * rowHeight, 20);
					break;
				case 18:
					g.drawString(texts[51], 5, rowTop + slot * rowHeight, 20);
					break;
				case 19:
					g.drawString(texts[54], 88, 85, 33);
					g.drawString(texts[55], 88, 101, 33);
					g.drawString(texts[56], 88, 117, 33);
					g.drawString(texts[57], 88, 133, 33);
					break;
				}
			}
		}
	}

    private void switchWeapon(int current, boolean evenIfEmpty) {
        switch (current) {
            case 1:
                // Cases fall through on purpose. Type 1 tries bit 2, then bit 4, then the case 3
                // rule. If nothing matches, pendingWeapon and weaponRaising keep their old values.
                if ((ownedWeapons & 2) != 0 && (evenIfEmpty || ammo2 != 0)) {
                    weaponRaising = false;
                    pendingWeapon = 2;
                    break;
                }
            case 2:
                if ((ownedWeapons & 4) != 0 && (evenIfEmpty || ammo3 != 0)) {
                    weaponRaising = false;
                    pendingWeapon = 3;
                    break;
                }
            case 3:
                if (!evenIfEmpty && ammo1 == 0) {
                    if ((ownedWeapons & 2) != 0 && ammo2 != 0) {
                        weaponRaising = false;
                        pendingWeapon = 2;
                    }
                } else {
                    weaponRaising = false;
                    pendingWeapon = 1;
                }
                break;
            default:
                break;
        }
    }

    private byte nextCycleValue(int row) {
        // The index is incremented before it is read, so index 0 yields entry 1 first, and it
        // wraps to 0 after 11.
        cycleIndex[row]++;
        if (cycleIndex[row] > 11) {
            cycleIndex[row] = 0;
        }
        return ROW_PATTERNS[row][cycleIndex[row]];
    }

    // Rotates a map point around the viewer and projects it to the screen; points behind clamp to zSpawn.
    public void projectToScreen(int px, int py) {
        screenX = px - playerX;
        projectedY = playerY - py;
        int rotX = (COS_TABLE[angleIndex] * screenX - SIN_TABLE[angleIndex] * projectedY) >> 8;
        int rotY = (SIN_TABLE[angleIndex] * screenX + COS_TABLE[angleIndex] * projectedY) >> 8;
        if (rotY < zMin) {
            projectedY = zSpawn;
        } else {
            // rotY is at least zMin (-256) here, so the divisor is at least 256. rotY 0 gives
            // 4096, which becomes 128 after the divide by 32.
            projectedY = scaleFactor / (depthOffset + rotY);
        }
        screenX = (rotX * projectedY) / xScale + 44;
        projectedY /= depthDivisor;
    }

    // Projects a point with height and offset; returns false when it lies outside the visible depth range.
    public boolean projectInRange(int px, int py, int projectionHeight, int projectionOffset) {
        screenX = px - playerX;
        projectedY = playerY - py;
        pointsRotX = (COS_TABLE[angleIndex] * screenX - SIN_TABLE[angleIndex] * projectedY) >> 8;
        pointsRotY = (SIN_TABLE[angleIndex] * screenX + COS_TABLE[angleIndex] * projectedY) >> 8;
        // Keeps the divisor between 640 and 8704; rotY 128 gives projectedY 3276.
        if (pointsRotY >= 128 && pointsRotY <= 8192) {
            projectedY = scaleFactor / (depthOffset + pointsRotY);
            screenX = (pointsRotX * projectedY) / (xScale >>> 1) + 88;
            screenBottom = projectionHeight == 0 ? projectedY / depthDivisor + 100 : projectedY / depthDivisor + 100 - (projectionHeight * projectedY) / heightDivisor;
            screenHeight = (projectionOffset * projectedY) / heightDivisor;
            screenDepth = projectedY;
            // projectedY ends as the screen y, while screenDepth keeps the scale.
            projectedY = screenBottom - screenHeight;
            return true;
        }
        return false;
    }

    // Walks the map cells between the viewer and the enemy; any blocking cell makes the check fail.
    public boolean hasClearLine(byte n) {
        // While enemiesFrozen is set, the check always fails.
        if (enemiesFrozen) {
            return false;
        }

        int x1 = enemyData[n][1];
        int y1 = enemyData[n][2];
        if (x1 != playerX) {
            // The slope is in 10-bit fixed point. This pass is skipped when the x values match, so
            // the divisor is never zero.
            int a = ((y1 - playerY) << 10) / (x1 - playerX);
            int b = playerY - ((a * playerX) >> 10);
            int start, end;
            if (playerX > x1) {
                // Clearing the low 8 bits snaps to the cell boundary at or below.
                start = (playerX >> 8) << 8;
                end = x1;
            } else {
                start = (x1 >> 8) << 8;
                end = playerX;
            }
            // r samples the cells on both sides of each boundary, at -1 and +1.
            for (byte r = -1; r < 2; r += 2) {
                // Steps down one 256-unit cell boundary at a time from the larger x to just above
                // the smaller one; start 512 and end 100 test x = 512 and 256.
                for (int x = start; x > end; x -= 256) {
                    int y = (a * x) >> 10;
                    // A cell with any bit of 0x40000080 set blocks the line.
                    if ((cellGrid[(y + b) >> 8][(x + r) >> 8] & 0x40000080) != 0) {
                        return false;
                    }
                }
            }
        }

        if (y1 != playerY) {
            int a = ((x1 - playerX) << 10) / (y1 - playerY);
            int b = playerX - ((a * playerY) >> 10);
            int start, end;
            if (playerY > y1) {
                start = (playerY >> 8) << 8;
                end = y1;
            } else {
                start = (y1 >> 8) << 8;
                end = playerY;
            }
            for (byte r = -1; r < 2; r += 2) {
                for (int y = start; y > end; y -= 256) {
                    int x = (a * y) >> 10;
                    if ((cellGrid[(y + r) >> 8][(x + b) >> 8] & 0x40000080) != 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

	// Steps every active entity: enemy movement and fire, pickups, doors, explosions and triggers.
	public void updateEntities() {
		// playerHit is rebuilt every tick.
		playerHit = false;
		// Enemy reaction range and fire rate depend on the terrain under the player
		switch (cellGrid[playerY >> 8][playerX >> 8] >> 13 & 7) {
			case 2:
				stepLimit = 1400;
				cycleLength = 22;
				break;
			case 3:
				stepLimit = 1400;
				cycleLength = 26;
				break;
			case 4:
				stepLimit = 1000;
				cycleLength = 30;
				break;
			case 5:
				stepLimit = 700;
				cycleLength = 36;
				break;
			case 6:
				stepLimit = 400;
				cycleLength = 42;
				break;
			case 7:
				stepLimit = 300;
				cycleLength = 50;
				break;
			default:
				stepLimit = 1700;
				cycleLength = 20;
				break;
		}
		for (byte n = 0; n < spriteCount; n++) {
			// Word 0 packs the type in bits 0-9 and health in bits 10-19; type 0 marks an empty
			// slot.
			int enemyType = enemyData[n][0] & 0x3ff;
			if (enemyType != 0) {
				int xpos = enemyData[n][1];
				int ypos = enemyData[n][2];
				int dx = playerX - xpos;
				int dy = playerY - ypos;
				int cell = cellGrid[ypos >> 8][xpos >> 8];
				int touching = 0;
				// touching means within 80 units on both axes, under a third of a cell.
				if (dx > -80 && dx < 80 && dy > -80 && dy < 80) {
					touching = 1;
				}
				switch (enemyType) {
					// Walking enemy
					case 1:
					case 40:
						{
							if (enemyType != 1 && enemyType != 40) {
								break;
							}
							int targetX = enemyData[n][12];
							int targetY = enemyData[n][13];
							int frame = enemyData[n][10] & 0x7f;
							int burst = enemyData[n][10] >> 7 & 3;
							int direction = enemyData[n][11] & 0xf;
							int viewDepth = enemyData[n][6];
							int aheadCell = 0;
							int oldX = xpos;
							int oldY = ypos;
							int turnHint = 0;
							if (hasClearLine(n)) {
								// Only fires while facing the player
								if (direction == 0 && ypos > playerY || direction == 1 && xpos < playerX || direction == 2 && ypos < playerY
										|| direction == 3 && xpos > playerX) {
									// frame runs 1..cycleLength and wraps. Frames 1-9 are the
									// volley, during which the walker stands still, and frames
									// above 9 are walking time. With the default cycle of 20 that
									// gives 11 walking ticks between volleys.
									if (dx > -stepLimit && dx < stepLimit && dy > -stepLimit && dy < stepLimit) {
										frame++;
										if (frame > cycleLength) {
											frame = 1;
										}
										if (enemyType == 1) {
											switch (frame) {
												case 1:
													burst = (int) (System.currentTimeMillis() & 3);
													break;
												case 2:
												case 3:
													enemyData[n][4] = 8;
													break;
												case 4:
												case 6:
												case 8:
													enemyData[n][4] = 9;
													break;
												case 5:
												case 7:
												case 9:
													if (viewDepth <= 4000 && playerX == lastPlayerX && playerY == lastPlayerY) {
														enemyData[n][9] = nextCycleValue(1);
													} else {
														enemyData[n][9] = nextCycleValue(0);
													}
													enemyData[n][4] = 8;
													// burst is drawn from the clock at frame 1 and sets
													// the shots per volley. With 0 or 1 the frame jumps
													// to 9 after the shot at 5, giving one shot. With 2
													// it jumps after the shot at 7, giving two. With 3
													// it fires at 5, 7 and 9. Type 40 always uses 3.
													if (burst >>> 1 == 0 && frame == 5) {
														frame = 9;
														break;
													}
													if (burst == 2 && frame == 7) {
														frame = 9;
													}
													break;
												default:
													break;
											}
										} else {
											switch (frame) {
												case 1:
													burst = 3;
													break;
												case 2:
												case 3:
													enemyData[n][4] = 50;
													break;
												case 4:
												case 6:
												case 8:
													enemyData[n][4] = 50;
													break;
												case 5:
												case 7:
												case 9:
													if (viewDepth <= 4000 && playerX == lastPlayerX && playerY == lastPlayerY) {
														enemyData[n][9] = nextCycleValue(1);
													} else {
														enemyData[n][9] = nextCycleValue(0);
													}
													enemyData[n][4] = 50;
													if (burst >>> 1 == 0 && frame == 5) {
														frame = 9;
														break;
													}
													if (burst == 2 && frame == 7) {
														frame = 9;
													}
													break;
												default:
													break;
											}
										}
										// Exactly one hitFlags bit is set per hit, chosen by
										// comparing viewDepth with viewX.
										if (enemyData[n][9] == 1) {
											int viewX = enemyData[n][5];
											if (viewX < 0) {
												if (viewDepth < 0) {
													if (viewDepth < viewX) {
														hitFlags |= 4;
													} else {
														hitFlags |= 8;
													}
												} else if (viewDepth > -viewX) {
													hitFlags |= 1;
												} else {
													hitFlags |= 8;
												}
											} else if (viewDepth < 0) {
												if (viewDepth < -viewX) {
													hitFlags |= 4;
												} else {
													hitFlags |= 2;
												}
											} else if (viewDepth > viewX) {
												hitFlags |= 1;
											} else {
												hitFlags |= 2;
											}
											// enemyType / 40 is 0 for type 1 and 1 for type 40. A
											// hit at distance 2500 adds 3, or 4 for type 40.
											if (viewDepth > 4000) {
												damage += 1 + enemyType / 40;
											} else if (viewDepth > 3000) {
												damage += 2 + enemyType / 40;
											} else if (viewDepth > 2000) {
												damage += 3 + enemyType / 40;
											} else {
												damage += 4 + enemyType / 40;
											}
										}
										playerHit = true;
										targetX = playerX;
										targetY = playerY;
									} else {
										frame = 0;
									}
								} else {
									frame = 0;
									if (hasShot) {
										direction += 2;
										if (direction > 3) {
											direction -= 4;
										}
									}
								}
							} else {
								frame = 0;
							}
							switch (direction) {
								case 0:
									aheadCell = cellGrid[(ypos >> 8) - 1][xpos >> 8];
									break;
								case 1:
									aheadCell = cellGrid[ypos >> 8][(xpos >> 8) + 1];
									break;
								case 2:
									aheadCell = cellGrid[(ypos >> 8) + 1][xpos >> 8];
									break;
								case 3:
									aheadCell = cellGrid[ypos >> 8][(xpos >> 8) - 1];
									break;
								default:
									break;
							}
							// Reaching the target's cell drops the target, and the walker goes
							// back to random turning.
							if (targetX >> 8 == xpos >> 8 && targetY >> 8 == ypos >> 8) {
								targetX = 0;
								targetY = 0;
							}
							// At a cell centre: choose a new heading when blocked, at a junction or while chasing
							if ((xpos & 0xff) == 128 && (ypos & 0xff) == 128
									&& ((cell & 0x800100) == 8388608 || (aheadCell & 0x60600080) != 0 || targetX != 0)) {
								if (targetX != 0) {
									switch (direction) {
										case 0:
											if (xpos < targetX) {
												if (ypos - targetY > targetX - xpos) {
													// turnHint packs two headings: the low two bits are
													// the preferred one and bits 2-3 the fallback. For
													// example 12 means up (0), else left (3), and 9
													// means right (1), else down (2).
													turnHint = 4;
													break;
												}
												turnHint = 1;
												break;
											}
											if (ypos - targetY > xpos - targetX) {
												turnHint = 12;
												break;
											}
											turnHint = 3;
											break;
										case 1:
											if (ypos < targetY) {
												if (targetX - xpos > targetY - ypos) {
													turnHint = 9;
													break;
												}
												turnHint = 6;
												break;
											}
											if (targetX - xpos > ypos - targetY) {
												turnHint = 1;
												break;
											}
											turnHint = 4;
											break;
										case 2:
											if (xpos < targetX) {
												if (targetY - ypos > targetX - xpos) {
													turnHint = 6;
													break;
												}
												turnHint = 9;
												break;
											}
											if (targetY - ypos > xpos - targetX) {
												turnHint = 14;
												break;
											}
											turnHint = 11;
											break;
										case 3:
											if (ypos < targetY) {
												if (xpos - targetX > targetY - ypos) {
													turnHint = 11;
													break;
												}
												turnHint = 14;
												break;
											}
											if (xpos - targetX > ypos - targetY) {
												turnHint = 3;
												break;
											}
											turnHint = 12;
											break;
										default:
											break;
									}
									turnDirection = turnHint & 3;
								} else {
									turnDirection = (int) (System.currentTimeMillis() & 3);
								}
								byte tries = 0;
								int found = 0;
								// Headings are 0 up, 1 right, 2 down, 3 left. Reversing is refused
								// until tries exceeds 3. A chaser switches to the fallback heading
								// after its first failures. From the third try on, and on every
								// try when wandering, the search rotates clockwise.
								while (found == 0) {
									switch (turnDirection) {
										case 0:
											if ((cellGrid[(ypos >> 8) - 1][xpos >> 8] & 0x60600080) == 0 && (direction != 2 || tries > 3)) {
												direction = turnDirection;
												found = 1;
											} else if (targetX != 0 && tries < 2) {
												turnDirection = turnHint >> 2;
											}
											tries++;
											break;
										case 1:
											if ((cellGrid[ypos >> 8][(xpos >> 8) + 1] & 0x60600080) == 0 && (direction != 3 || tries > 3)) {
												direction = turnDirection;
												found = 1;
											} else if (targetX != 0 && tries < 2) {
												turnDirection = turnHint >> 2;
											}
											tries++;
											break;
										case 2:
											if ((cellGrid[(ypos >> 8) + 1][xpos >> 8] & 0x60600080) == 0 && (direction != 0 || tries > 3)) {
												direction = turnDirection;
												found = 1;
											} else if (targetX != 0 && tries < 2) {
												turnDirection = turnHint >> 2;
											}
											tries++;
											break;
										case 3:
											if ((cellGrid[ypos >> 8][(xpos >> 8) - 1] & 0x60600080) == 0 && (direction != 1 || tries > 3)) {
												direction = turnDirection;
												found = 1;
											} else if (targetX != 0 && tries < 2) {
												turnDirection = turnHint >> 2;
											}
											tries++;
											break;
										default:
											break;
									}
									if (targetX == 0 || tries > 2) {
										turnDirection++;
										if (turnDirection > 3) {
											turnDirection = 0;
										}
									}
									if (tries > 8) {
										// After nine failed tries the heading gets bit 0x10. No
										// movement case matches it, so the walker stays put this
										// tick. The bit is dropped when the heading is read back
										// through & 0xf next tick.
										direction = turnHint & 3 | 0x10;
										found = 1;
									}
								}
							}
							if ((frame == 0 || frame > 9) && !enemiesFrozen) {
								switch (direction) {
									case 0:
										// The step is 32 for type 1 and 16 for type 40, so a
										// 256-unit cell takes 8 or 16 ticks. Both divide 128, so
										// walkers still land exactly on cell centres.
										ypos -= 32 / (enemyType / 40 + 1);
										break;
									case 1:
										xpos += 32 / (enemyType / 40 + 1);
										break;
									case 2:
										ypos += 32 / (enemyType / 40 + 1);
										break;
									case 3:
										xpos -= 32 / (enemyType / 40 + 1);
										break;
									default:
										break;
								}
							}
							// Entered a blocked cell: step back and turn around
							if ((xpos >> 8 | ypos >> 8 << 5) != (oldX >> 8 | oldY >> 8 << 5)
									&& (cellGrid[ypos >> 8][xpos >> 8] & 0x60400080) != 0) {
								xpos = oldX;
								ypos = oldY;
								int stuckBit = direction & 0x10;
								direction = (direction & 0xf) + 2 | stuckBit;
								if ((direction & 0xf) > 3) {
									direction = (direction & 0xf) - 4 | stuckBit;
								}
							}
							// The old occupancy bit is cleared before the new one is set, so a
							// walker that stayed in its cell keeps it set.
							cellGrid[oldY >> 8][oldX >> 8] = cellGrid[oldY >> 8][oldX >> 8] & 0xdfffffff;
							cellGrid[ypos >> 8][xpos >> 8] = cellGrid[ypos >> 8][xpos >> 8] | 0x20000000;
							enemyData[n][11] = direction;
							enemyData[n][12] = targetX;
							enemyData[n][13] = targetY;
							// Only frame (bits 0-6) and burst (bits 7-8) are replaced. cycleLength
							// tops out at 50, so frame fits in its seven bits.
							enemyData[n][10] = enemyData[n][10] & ~0x1ff | frame | burst << 7;
							// Standing in fire: lose health
							if ((cell & 0x200) != 0) {
								int newHealth = (enemyData[n][0] >>> 10 & 0x3ff) - 100;
								if (newHealth <= 0) {
									enemyType = 2;
									// This break leaves the type switch. The new type is written
									// back below, so the dying animation starts next tick;
									// position, occupancy and state are already stored.
									break;
								}
								// Rewrites only the health field and also sets bit 20, which sits
								// above it and is never cleared here. A walker with 300 health
								// dies on its third tick in fire.
								enemyData[n][0] = enemyData[n][0] & ~0xffc00 | newHealth << 10 | 0x100000;
							}
							break;
						}
					// Dying: choose the animation that follows
					case 2:
						if (enemyType == 2) {
							int frame = enemyData[n][4];
							if (frame > 41) {
								frame = 15;
								enemyType = 18;
							} else if (frame > 35) {
								frame = 15;
								enemyType = 17;
							} else if (frame > 33) {
								frame = 15;
								enemyType = 21;
							} else if (frame > 27) {
								frame = 15;
								enemyType = 17;
							}
							if (frame < 15) {
								frame = 15;
							} else {
								frame++;
							}
							// After frames 15-19 the entry becomes type 3, which this switch no
							// longer updates, and frees its cell.
							if (frame > 19) {
								frame = 19;
								enemyType = 3;
								cellGrid[ypos >> 8][xpos >> 8] = cell & 0xdfffffff;
							}
							enemyData[n][4] = frame;
						}
						break;
					case 4:
						if (enemyType == 4 && touching != 0) {
							if ((ownedWeapons & 2) == 0) {
								enemyType = 0;
								weaponRaising = false;
								pendingWeapon = 2;
								eventPending = true;
								pendingEvent = 10;
							}
							// A pickup is refused while the count is full, so the item stays on
							// the map. Amounts over the cap are clamped.
							if (ammo2 < 32) {
								enemyType = 0;
								ammo2 += 8;
								// If this item was also taken as a weapon above, that message
								// (action 10) already claimed the redraw and is kept.
								if (!eventPending) {
									eventPending = true;
									pendingEvent = 11;
								}
								if (ammo2 > 32) {
									ammo2 = 32;
								}
								if (soundEnabled) {
									// Both sounds are stopped first so the pickup sound does not
									// overlap them.
									effectSound.stop();
									pickupSound.stop();
									pickupSound.play(1);
								}
								if (shownAmmo < 0 && weapon != 2) {
									weaponRaising = false;
									pendingWeapon = 2;
								}
							}
						}
						break;
					case 5:
						if (enemyType == 5 && touching != 0 && nightVisionTimer < 900) {
							enemyType = 0;
							if (!nightVision) {
								hashPressed = true;
							}
							nightVisionTimer = 1000;
							eventPending = true;
							pendingEvent = 4;
							if (soundEnabled) {
								effectSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
						}
						break;
					case 6:
						if (enemyType == 6 && touching != 0 && ammo1 < 60) {
							enemyType = 0;
							ammo1 += 12;
							eventPending = true;
							pendingEvent = 9;
							if (ammo1 > 60) {
								ammo1 = 60;
							}
							if (soundEnabled) {
								effectSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
							if (shownAmmo < 0 && weapon != 1) {
								weaponRaising = false;
								pendingWeapon = 1;
							}
						}
						break;
					case 7:
						if (enemyType == 7 && touching != 0 && ammo2 < 32) {
							enemyType = 0;
							ammo2 += 8;
							eventPending = true;
							pendingEvent = 11;
							if (ammo2 > 32) {
								ammo2 = 32;
							}
							if (soundEnabled) {
								effectSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
							if (shownAmmo < 0 && weapon != 2) {
								weaponRaising = false;
								pendingWeapon = 2;
							}
						}
						break;
					case 8:
						if (enemyType == 8 && touching != 0) {
							if ((ownedWeapons & 4) == 0) {
								enemyType = 0;
								weaponRaising = false;
								pendingWeapon = 3;
								eventPending = true;
								pendingEvent = 12;
							}
							if (ammo3 < 24) {
								enemyType = 0;
								ammo3 += 6;
								if (!eventPending) {
									eventPending = true;
									pendingEvent = 13;
								}
								if (ammo3 > 24) {
									ammo3 = 24;
								}
								if (soundEnabled) {
									effectSound.stop();
									pickupSound.stop();
									pickupSound.play(1);
								}
								if (shownAmmo < 0 && weapon != 3) {
									weaponRaising = false;
									pendingWeapon = 3;
								}
							}
						}
						break;
					case 9:
						if (enemyType == 9 && touching != 0 && ammo3 < 24) {
							enemyType = 0;
							ammo3 += 6;
							eventPending = true;
							pendingEvent = 13;
							if (ammo3 > 24) {
								ammo3 = 24;
							}
							if (soundEnabled) {
								effectSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
							if (shownAmmo < 0 && weapon != 3) {
								weaponRaising = false;
								pendingWeapon = 3;
							}
						}
						break;
					case 10:
						if (enemyType == 10 && touching != 0 && health < 99) {
							enemyType = 0;
							health += 15;
							eventPending = true;
							pendingEvent = 14;
							if (soundEnabled) {
								effectSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
						}
						break;
					case 11:
						if (enemyType == 11 && touching != 0 && armour < 99) {
							enemyType = 0;
							armour += 15;
							eventPending = true;
							pendingEvent = 15;
							if (soundEnabled) {
								effectSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
						}
						break;
					// Key: unlocks the doors listed in five-bit slots
					case 12:
						if (enemyType == 12 && touching != 0) {
							if (soundEnabled) {
								playTrack(1);
							}
							int doorList = enemyData[n][8];
							enemyType = 0;
							// doorList holds up to six door numbers of five bits each, stored as
							// index plus one. A zero slot ends the list. Clearing bit 23 of
							// entryState[door][4] removes the lock that case 14 checks.
							for (byte shift = 0; shift < 26; shift += 5) {
								int door = (doorList >>> shift & 0x1f) - 1;
								if (door == -1) {
									break;
								}
								entryState[door][4] = entryState[door][4] & ~0x800000;
							}
							eventPending = true;
							switch (enemyData[n][4]) {
								case 23:
									keyOneFound = true;
									keyIconsDirty = true;
									pendingEvent = 16;
									break;
								case 24:
									keyTwoFound = true;
									keyIconsDirty = true;
									pendingEvent = 17;
									break;
								case 25:
									keyThreeFound = true;
									keyIconsDirty = true;
									pendingEvent = 18;
									break;
								default:
									break;
							}
						}
						break;
					// Door switch; a locked door reports which key is needed
					case 14:
						// Here the bits above the type are read as a key number below 4. A locked
						// door reports keys 1-3 through pendingEvent.
						if (enemyData[n][0] >>> 10 < 4) {
							int timer = enemyData[n][8];
							int door = enemyData[n][9];
							// Because of the && order the timer counts down only while positive,
							// and -1 is never counted or rearmed. At zero the door is triggered
							// again if the switch is still on.
							if (timer > 0 && --timer == 0 && enemyData[n][7] == 1) {
								entryState[door][7] = 1;
								enemyData[n][7] = 0;
							}
							if (dx > -180 && dx < 180 && dy > -180 && dy < 180) {
								int angleFrom = enemyData[n][5];
								int angleTo = enemyData[n][6];
								// A window starting at 40 wraps and accepts angles above 40 or
								// below angleTo. Otherwise both bounds are exclusive.
								if ((angleFrom == 40 && (angleIndex > angleFrom || angleIndex < angleTo) || angleIndex > angleFrom && angleIndex < angleTo) && useActive
										&& entryState[door][7] != 1) {
									useActive = false;
									if ((entryState[door][4] >> 23 & 1) == 0) {
										eventPending = false;
										entryState[door][7] = 1;
										if (timer != -1) {
											timer = 80;
										}
										if (enemyData[n][7] == 0) {
											enemyData[n][7] = 1;
										} else {
											enemyData[n][7] = 0;
										}
									} else {
										if (lockedMessageSource != 14) {
											eventPending = true;
											lockedMessageSource = 14;
										}
										switch (enemyData[n][0] >>> 10) {
											case 1:
												pendingEvent = 1;
												break;
											case 2:
												pendingEvent = 2;
												break;
											case 3:
												pendingEvent = 3;
												break;
											default:
												break;
										}
									}
								}
							}
							enemyData[n][8] = timer;
							break;
						}
						if (dx > -180 && dx < 180 && dy > -180 && dy < 180) {
							int angleFrom = enemyData[n][5];
							int angleTo = enemyData[n][6];
							if ((angleFrom == 40 && (angleIndex > angleFrom || angleIndex < angleTo) || angleIndex > angleFrom && angleIndex < angleTo) && useActive && enemyData[n][7] == 0) {
								eventPending = false;
								useActive = false;
								tileAnimationOn = false;
								// final only fixes the array reference; this write changes the
								// shared table for every instance.
								CELL_FLIP[4][1] = 11;
								enemiesFrozen = true;
								exitTimer = 10;
								enemyData[n][7] = 1;
							}
						}
						break;
					// Charger: moves health from its store while the use key is held
					case 15:
						if (enemyType == 15 && dx > -180 && dx < 180 && dy > -180 && dy < 180) {
							int angleFrom = enemyData[n][5];
							int angleTo = enemyData[n][6];
							if ((angleFrom == 40 && (angleIndex > angleFrom || angleIndex < angleTo) || angleIndex > angleFrom && angleIndex < angleTo) && useHeld) {
								eventPending = false;
								if (health < 99) {
									enemyData[n][7] -= 2;
									health += 2;
									// With an odd store the last unit is not transferred. A store
									// of 1 becomes -1 and is reset to 0, and the 2 health added is
									// taken back.
									if (enemyData[n][7] < 0) {
										enemyData[n][7] = 0;
										health -= 2;
									}
								}
							}
						}
						break;
					// Hovering gunner; type 26 also roams
					case 16:
					case 26:
						{
							if (enemyType != 16 && enemyType != 26) {
								break;
							}
							int frame = enemyData[n][10];
							int viewDepth = enemyData[n][6];
							int bobDown = enemyData[n][3] >> 8 & 1;
							int bob = enemyData[n][3] & 0xff;
							if (hasShot) {
								frame = 2;
							}
							// Both ifs may run in one tick. Climbing from 40 gives 50, which flips
							// the direction and drops straight back to 40; falling from 20 to 10
							// flips it upward again. The offset thus stays between 10 and 40,
							// except in volley frames where it is pinned at 30.
							if (bobDown == 0) {
								bob += 10;
								if (bob > 40) {
									bobDown = 1;
								}
							}
							if (bobDown == 1) {
								bob -= 10;
								if (bob < 20) {
									bobDown = 0;
								}
							}
							if (hasClearLine(n)) {
								// A still player with an unchanged view is not fired on unless a
								// volley is already past frame 1. A shot forces frame 2 above.
								if (playerX == lastPlayerX && playerY == lastPlayerY && angleIndex == lastAngle && frame <= 1) {
									if (enemyType == 16) {
										enemyData[n][4] = 28;
									} else {
										enemyData[n][4] = 36;
									}
									frame = 0;
								} else {
									if (++frame > 15) {
										frame = 1;
									}
									switch (frame) {
										case 4:
										case 6:
										case 8:
											bob = 30;
											if (enemyType == 16) {
												enemyData[n][4] = 30;
												break;
											}
											enemyData[n][4] = 38;
											break;
										case 5:
										case 7:
										case 9:
											bob = 30;
											enemyData[n][9] = nextCycleValue(1);
											if (enemyType == 16) {
												enemyData[n][4] = 30;
												break;
											}
											enemyData[n][4] = 38;
											break;
										default:
											if (enemyType == 16) {
												enemyData[n][4] = 29;
												break;
											}
											enemyData[n][4] = 37;
											break;
									}
									if (enemyData[n][9] == 1) {
										int viewX = enemyData[n][5];
										if (viewX < 0) {
											if (viewDepth < 0) {
												if (viewDepth < viewX) {
													hitFlags |= 4;
												} else {
													hitFlags |= 8;
												}
											} else if (viewDepth > -viewX) {
												hitFlags |= 1;
											} else {
												hitFlags |= 8;
											}
										} else if (viewDepth < 0) {
											if (viewDepth < -viewX) {
												hitFlags |= 4;
											} else {
												hitFlags |= 2;
											}
										} else if (viewDepth > viewX) {
											hitFlags |= 1;
										} else {
											hitFlags |= 2;
										}
										if (viewDepth > 4000) {
											damage += 2;
										} else if (viewDepth > 3000) {
											damage += 3;
										} else if (viewDepth > 2000) {
											damage += 4;
										} else {
											damage += 5;
										}
									}
									playerHit = true;
								}
							} else {
								if (enemyType == 16) {
									enemyData[n][4] = 28;
								} else {
									enemyData[n][4] = 36;
								}
								frame = 0;
							}
							cellGrid[ypos >> 8][xpos >> 8] = cellGrid[ypos >> 8][xpos >> 8] | 0x20000000;
							enemyData[n][10] = frame;
							enemyData[n][3] = bobDown << 8 | bob;
							if (enemyType == 26) {
								int direction = enemyData[n][11] & 0xf;
								int aheadCell = 0;
								int oldX = xpos;
								int oldY = ypos;
								int turnHint = 0;
								switch (direction) {
									case 0:
										aheadCell = cellGrid[(ypos >> 8) - 1][xpos >> 8];
										break;
									case 1:
										aheadCell = cellGrid[ypos >> 8][(xpos >> 8) + 1];
										break;
									case 2:
										aheadCell = cellGrid[(ypos >> 8) + 1][xpos >> 8];
										break;
									case 3:
										aheadCell = cellGrid[ypos >> 8][(xpos >> 8) - 1];
										break;
									default:
										break;
								}
								if ((xpos & 0xff) == 128 && (ypos & 0xff) == 128
										&& ((cell & 0x800100) == 8388608 || (aheadCell & 0x60600080) != 0)) {
									turnDirection = (int) (System.currentTimeMillis() & 3);
									byte tries = 0;
									int found = 0;
									while (found == 0) {
										switch (turnDirection) {
											case 0:
												if ((cellGrid[(ypos >> 8) - 1][xpos >> 8] & 0x60600080) == 0
														&& (direction != 2 || tries > 3)) {
													direction = turnDirection;
													found = 1;
												}
												tries++;
												break;
											case 1:
												if ((cellGrid[ypos >> 8][(xpos >> 8) + 1] & 0x60600080) == 0
														&& (direction != 3 || tries > 3)) {
													direction = turnDirection;
													found = 1;
												}
												tries++;
												break;
											case 2:
												if ((cellGrid[(ypos >> 8) + 1][xpos >> 8] & 0x60600080) == 0
														&& (direction != 0 || tries > 3)) {
													direction = turnDirection;
													found = 1;
												}
												tries++;
												break;
											case 3:
												if ((cellGrid[ypos >> 8][(xpos >> 8) - 1] & 0x60600080) == 0
														&& (direction != 1 || tries > 3)) {
													direction = turnDirection;
													found = 1;
												}
												tries++;
												break;
											default:
												break;
										}
										if (tries > 2) {
											turnDirection++;
											if (turnDirection > 3) {
												turnDirection = 0;
											}
										}
										if (tries > 8) {
											direction = turnHint & 3 | 0x10;
											found = 1;
										}
									}
								}
								if ((frame == 0 || frame > 9) && !enemiesFrozen) {
									switch (direction) {
										case 0:
											ypos -= 32;
											break;
										case 1:
											xpos += 32;
											break;
										case 2:
											ypos += 32;
											break;
										case 3:
											xpos -= 32;
											break;
										default:
											break;
									}
								}
								if ((xpos >> 8 | ypos >> 8 << 5) != (oldX >> 8 | oldY >> 8 << 5)
										&& (cellGrid[ypos >> 8][xpos >> 8] & 0x60400080) != 0) {
									xpos = oldX;
									ypos = oldY;
									int stuckBit = direction & 0x10;
									direction = (direction & 0xf) + 2 | stuckBit;
									if ((direction & 0xf) > 3) {
										direction = (direction & 0xf) - 4 | stuckBit;
									}
								}
								cellGrid[oldY >> 8][oldX >> 8] = cellGrid[oldY >> 8][oldX >> 8] & 0xdfffffff;
								cellGrid[ypos >> 8][xpos >> 8] = cellGrid[ypos >> 8][xpos >> 8] | 0x20000000;
								enemyData[n][11] = direction;
								enemyData[n][10] = enemyData[n][10] & ~0x1ff | frame;
							}
							if ((cell & 0x200) != 0) {
								int newHealth = (enemyData[n][0] >>> 10 & 0x3ff) - 100;
								if (newHealth <= 0) {
									enemyType = 2;
									break;
								}
								enemyData[n][0] = enemyData[n][0] & ~0xffc00 | newHealth << 10 | 0x100000;
							}
							break;
						}
					case 17:
						if (enemyType == 17) {
							int frame = enemyData[n][4];
							if (++frame > 18) {
								frame = 32;
								enemyType = 3;
								cellGrid[ypos >> 8][xpos >> 8] = cell & 0xdfffffff;
							}
							enemyData[n][4] = frame;
							enemyData[n][3] = 0;
						}
						break;
					case 18:
						if (enemyType == 18) {
							int frame = enemyData[n][4];
							if (++frame > 18) {
								frame = 51;
								enemyType = 3;
								cellGrid[ypos >> 8][xpos >> 8] = cell & 0xdfffffff;
							}
							enemyData[n][4] = frame;
						}
						break;
					case 19:
						if (enemyType == 19 && (cell & 0x200) != 0) {
							int newHealth = (enemyData[n][0] >>> 10 & 0x3ff) - 100;
							if (newHealth <= 0) {
								enemyType = 2;
								break;
							}
							enemyData[n][0] = enemyData[n][0] & ~0xffc00 | newHealth << 10 | 0x100000;
						}
						break;
					case 20:
						if (enemyType == 20 && touching != 0) {
							enemyType = 0;
							// Word 3 of a trigger holds the index of the entry whose word 8 it
							// sets.
							enemyData[enemyData[n][3]][8] = 1;
							exitTimer = 10;
						}
						break;
					// Explosion: sets the surrounding cells on fire for one frame
					case 21:
						if (enemyType == 21) {
							int frame = enemyData[n][4];
							if (++frame == 17) {
								// Only on frame 17 are the 3x3 cells set on fire, and frame 18
								// clears them. Each entity reads its cell at the start of its own
								// turn. One listed before the explosion sees the fire on the next
								// tick, and one listed after sees it this tick, so either way it
								// takes a single 100-point hit. Cells with bit 0x80 are left
								// alone. The explosion must sit at least one cell inside the grid
								// edge.
								for (byte row = -1; row < 2; row++) {
									for (byte col = -1; col < 2; col++) {
										if ((cellGrid[(ypos >> 8) + row][(xpos >> 8) + col] & 0x80) == 0) {
											cellGrid[(ypos >> 8) + row][(xpos >> 8) + col] = cellGrid[(ypos >> 8) + row][(xpos >> 8) + col]
													| 0x200;
										}
										if ((ypos >> 8) + row == playerY >> 8 && (xpos >> 8) + col == playerX >> 8) {
											damage += 20;
										}
									}
								}
							}
							if (frame == 18) {
								for (byte row = -1; row < 2; row++) {
									for (byte col = -1; col < 2; col++) {
										if ((cellGrid[(ypos >> 8) + row][(xpos >> 8) + col] & 0x80) == 0) {
											cellGrid[(ypos >> 8) + row][(xpos >> 8) + col] = cellGrid[(ypos >> 8) + row][(xpos >> 8) + col]
													& ~0x200;
										}
									}
								}
							}
							// The explosion leaves its cell with the low seven bits replaced by 8
							// and bit 30 cleared, working from the value read this tick.
							if (frame > 18) {
								enemyType = 0;
								cellGrid[ypos >> 8][xpos >> 8] = cell & 0xbfffff80 | 8;
							}
							enemyData[n][4] = frame;
						}
						break;
					case 30:
						if (enemyType == 30 && touching != 0) {
							enemyType = 0;
							shakeLevel = 80;
							enemyData[enemyData[n][3]][8] = 1;
						}
						break;
					// Speed barrier
					case 35:
						if (enemyType == 35 && touching != 0) {
							speedBarrierHit = true;
							enemyType = 0;
							loadTiles(9, 10);
							tileAnimationOn = true;
							enemyData[enemyData[n][3]][8] = 1;
						}
						break;
					default:
						break;
				}
				enemyData[n][0] = enemyData[n][0] & ~0x3ff | enemyType;
				enemyData[n][1] = xpos;
				enemyData[n][2] = ypos;
			}
		}
		// hasShot is a one-tick flag, cleared only after every entity has seen it.
		hasShot = false;
	}

   /**
    * Projects every active sprite and orders them far to near, then advances the animation
    * counters. It picks facing frames and draws each sprite into frameBuffer with depth and clip
    * tests. Finally it resolves at most one shot hit and applies its damage.
    */
   public void updateSprites() {
       boolean[] seen = new boolean[spriteCount];
       int[] distances = new int[spriteCount];
       int[] sortTo = new int[spriteCount];
       int[] sortX = new int[spriteCount];
       int[] sortY = new int[spriteCount];
       int[] sortY2 = new int[spriteCount];
       int[] sortDepth = new int[spriteCount];
       int[] sortHeight = new int[spriteCount];
       for (byte i1a = 0; i1a < spriteCount; i1a++) {
           // Word 0 holds the type in bits 0-9, health in bits 10-19 and a pain flag in bit 20.
           int type = enemyData[i1a][0] & 0x3ff;
           // Unfilled sort slots stay -1 and are skipped when drawing.
           sortTo[i1a] = -1;
           // Types 0, 14, 15, 20, 30 and 35 are skipped here. The same list must match the two
           // checks below, or a sprite could be sorted without being projected.
           if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
               // The projection results are read back from fields immediately after this call.
               // Nothing may run between the call and these copies, or another sprite's values
               // would be stored.
               seen[i1a] = projectInRange(enemyData[i1a][1], enemyData[i1a][2], enemyData[i1a][3] & 0xff, OBJECT_SPECS[enemyData[i1a][4]][2]);
               distances[i1a] = enemyData[i1a][6] = pointsRotY;
               enemyData[i1a][5] = pointsRotX;
               sortX[i1a] = screenX;
               sortY[i1a] = projectedY;
               sortY2[i1a] = screenBottom;
               sortDepth[i1a] = screenDepth;
               sortHeight[i1a] = screenHeight;
           }
       }
       // order sprites far to near so nearer ones are painted last
       for (byte i1a = 0; i1a < spriteCount; i1a++) {
           int type = enemyData[i1a][0] & 0x3ff;
           if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
               int spriteDistance = distances[i1a];
               byte count = 0;
               for (byte i2 = 0; i2 < spriteCount; i2++) {
                   // A sprite's rank is the number of sprites farther away, plus those at the same
                   // distance with an index not above its own. Counting itself keeps the rank at 1
                   // or more, and the tie rule gives each sprite its own slot. For distances {50,
                   // 30, 50}, index 0 ranks 1, index 2 ranks 2 and index 1 ranks 3.
                   if (spriteDistance < distances[i2] || spriteDistance == distances[i2] && i2 <= i1a) {
                       count++;
                   }
               }
               sortTo[count - 1] = i1a;
           }
       }
       // animState flips on every call. animPhase is 1 for two calls and 0 for two, a period of
       // 4. slowAnimPhase is 1 for two calls and 0 for three, a period of 5.
       animState = (byte) (animState > 0 ? 0 : 1);
       animFrame++;
       if (animFrame > 3) {
           animFrame = 0;
       }
       animPhase = (byte) (animFrame > 1 ? 0 : 1);
       slowAnimFrame++;
       if (slowAnimFrame > 4) {
           slowAnimFrame = 0;
       }
       slowAnimPhase = (byte) (slowAnimFrame > 1 ? 0 : 1);
       // While enemiesFrozen is set, the counters keep advancing but all three frame offsets are forced to 0, so
       // sprites hold still.
       if (enemiesFrozen) {
           animState = 0;
           animPhase = 0;
           slowAnimPhase = 0;
       }
       int targetHit = -1;
       for (int i1 = 0; i1 < spriteCount; i1++) {
           int i2 = sortTo[i1];
           if (i2 > -1) {
               int type = enemyData[i2][0] & 0x3ff;
               if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
                   int hitLeft = -1;
                   int hitRight = -1;
                   if (seen[i2]) {
                       // Only types 1 and 40 pick a facing frame, and only when the low 7 bits of
                       // [10] are 0 or above 9. Type 1 uses frames 0..7 and type 40 uses 42..49.
                       if ((type == 1 || type == 40) && ((enemyData[i2][10] & 0x7f) == 0 || (enemyData[i2][10] & 0x7f) > 9)) {
                           // pick the facing frame from the relative view angle
                           switch (angleIndex - enemyData[i2][11] * 12) {
                               case -36:
                               case -35:
                               case -34:
                               case -33:
                               case -32:
                               case -31:
                               case 7:
                               case 8:
                               case 9:
                               case 10:
                               case 11:
                               case 12:
                               case 13:
                               case 14:
                               case 15:
                               case 16:
                               case 17:
                                   if (type == 1) {
                                       enemyData[i2][4] = 0 + animState;
                                       break;
                                   }
                                   enemyData[i2][4] = 42 + slowAnimPhase;
                                   break;
                               case -30:
                               case -29:
                               case -28:
                               case -27:
                               case -26:
                               case -25:
                               case -24:
                               case -23:
                               case -22:
                               case -21:
                               case -20:
                               case -19:
                               case -18:
                               case 18:
                               case 19:
                               case 20:
                               case 21:
                               case 22:
                               case 23:
                               case 24:
                               case 25:
                               case 26:
                               case 27:
                               case 28:
                               case 29:
                               case 30:
                                   if (type == 1) {
                                       enemyData[i2][4] = 4 + animPhase;
                                       break;
                                   }
                                   enemyData[i2][4] = 46 + animPhase;
                                   break;
                               case -17:
                               case -16:
                               case -15:
                               case -14:
                               case -13:
                               case -12:
                               case -11:
                               case -10:
                               case -9:
                               case -8:
                               case -7:
                               case 31:
                               case 32:
                               case 33:
                               case 34:
                               case 35:
                               case 36:
                               case 37:
                               case 38:
                               case 39:
                               case 40:
                               case 41:
                                   if (type == 1) {
                                       enemyData[i2][4] = 2 + animState;
                                       break;
                                   }
                                   enemyData[i2][4] = 44 + slowAnimPhase;
                                   break;
                               case -6:
                               case -5:
                               case -4:
                               case -3:
                               case -2:
                               case -1:
                               case 0:
                               case 1:
                               case 2:
                               case 3:
                               case 4:
                               case 5:
                               case 6:
                               case 42:
                               case 43:
                               case 44:
                               case 45:
                               case 46:
                               case 47:
                                   if (type == 1) {
                                       enemyData[i2][4] = 6 + animPhase;
                                       break;
                                   }
                                   enemyData[i2][4] = 48 + animPhase;
                                   break;
                               default:
                                   break;
                           }
                           if ((enemyData[i2][11] & 0x10) > 0) {
                               // Bit 0x10 of [11] overrides the facing frame: type 1 gives 8 + 0 *
                               // 42 = 8, and type 40 gives 8 + 1 * 42 = 50.
                               enemyData[i2][4] = 8 + type / 40 * 42;
                           }
                       }
                       // Positions are 8.8 fixed point. The cell row comes from [2] and the column
                       // from [1]. Bits 13-15 of the cell pick one of eight fadeMasksA entries.
                       int cell = cellGrid[enemyData[i2][2] >> 8][enemyData[i2][1] >> 8];
                       // Pixels are ANDed with this mask. nightVision replaces both it and the
                       // highlight mask with 65280.
                       int shadeMask = nightVision ? 65280 : fadeMasksA[cell >> 13 & 7];
                       int highlight = nightVision ? 65280 : -1;
                       // The pain flag set when damage is applied forces mask 65443 for one drawn
                       // frame. It is cleared only here, so a sprite that is not drawn keeps the
                       // flag until it is.
                       if ((enemyData[i2][0] & 0x100000) > 0) {
                           shadeMask = 65443;
                           enemyData[i2][0] = enemyData[i2][0] & ~0x100000;
                       }
                       int glowColor = 45136;
                       // Types above 3 derive the glow colour from the swap mask unless nightVision
                       // is set. Otherwise the fixed value is used.
                       if (!nightVision && type > 3) {
                           glowColor = shadeMask & 0xf666;
                       }
                       int height = sortHeight[i2];
                       int paramIndex = enemyData[i2][4];
                       short drawMode = OBJECT_SPECS[paramIndex][3];
                       // Scale is 10-bit fixed point. With a height of 60 and a frame height of
                       // 30, scale is 2048 (2.0). With a frame half-width of 12, halfWidth comes
                       // out as 24. Scale divides source offsets below, so it must stay above 0.
                       int scale = (height << 10) / OBJECT_SPECS[paramIndex][0];
                       int halfWidth = scale * OBJECT_SPECS[paramIndex][1] >>> 10;
                       int leftEdge = sortX[i2] - halfWidth;
                       int rightEdge = sortX[i2] + halfWidth;
                       int targetPos = sortY[i2];
                       int bottom = sortY2[i2];
                       if (rightEdge >= 0 && leftEdge < clipRight && targetPos <= clipBottom && bottom >= clipTop) {
                           if (type == 1 || type == 40) {
                               // [7] and [8] hold an on-screen aim point 8/9 of the height above
                               // the bottom. For example, a bottom of 120 and a height of 45 give
                               // 80. [7] is set to 0 when the sprite is unseen or off screen.
                               enemyData[i2][7] = sortX[i2];
                               enemyData[i2][8] = bottom - height * 8 / 9;
                           }
                           if (type == 16 || type == 26) {
                               // Types 16 and 26 use 7/9 of the height instead.
                               enemyData[i2][7] = sortX[i2];
                               enemyData[i2][8] = bottom - height * 7 / 9;
                           }
                           // Division happens before the shift, so the depth is truncated first.
                           // For example, 640 / 32 = 20, and 20 << 10 gives 20480. depthDivisor must
                           // not be 0.
                           int maxDepth = sortDepth[i2] / depthDivisor << 10;
                           // The clip bounds are converted into sprite-local rows and columns. For
                           // example, targetPos 50 with clipTop 60 gives start 10. A bottom of 150
                           // with clipBottom 140 and height 80 gives end 70.
                           int start = targetPos < clipTop ? clipTop - targetPos : 0;
                           int end = bottom > clipBottom ? height - bottom + clipBottom : height;
                           int start2 = leftEdge < clipLeft ? clipLeft - leftEdge : 0;
                           int end2 = rightEdge > clipRight ? (halfWidth << 1) - rightEdge + clipRight : halfWidth << 1;
                           // -256 marks a transparent pixel, -4081 a pixel drawn in the glow colour
                           switch (drawMode) {
                               case 0:
                                   {
                                       short paramCount = OBJECT_SPECS[paramIndex][4];
                                       for (int col = start2; col < end2; col++) {
                                           int x = leftEdge + col;
                                           // depthBuffer holds one entry per two screen columns. A
                                           // column is drawn only when the stored depth does not
                                           // exceed the sprite's depth.
                                           if (depthBuffer[x >> 1] <= maxDepth) {
                                               // Only modes 0, 1, 7 and 8 record hitLeft and
                                               // hitRight. Sprites drawn in other modes keep -1 and
                                               // can never be hit by a shot.
                                               if (hitLeft < 0) {
                                                   hitLeft = x;
                                               }
                                               hitRight = x;
                                               int scanX = (col << 10) / scale;
                                               int partTop = 0;
                                               int rowStart = start;
                                               for (byte p = 0; p < paramCount; p++) {
                                                   // Word 0 packs a 5-bit image index for each part,
                                                   // with part p at bits p*5. The part word holds the
                                                   // start column in bits 0-5, the end column in 6-11,
                                                   // the height in 12-17, the row stride in 18-23 and
                                                   // the origin x in 24-29.
                                                   int image = OBJECT_LAYOUTS[paramIndex][0] >>> p * 5 & 0x1f;
                                                   int part = OBJECT_LAYOUTS[paramIndex][p + 1];
                                                   int startc = part & 0x3f;
                                                   int endc = part >>> 6 & 0x3f;
                                                   int realPixelH = part >>> 12 & 0x3f;
                                                   int realPixelD = part >>> 18 & 0x3f;
                                                   int originX = part >>> 24 & 0x3f;
                                                   // The top two bits of the part word give the step. 0
                                                   // yields -1, which reads the part mirrored about
                                                   // originX, and 1 yields +1.
                                                   int step = (part >>> 30 << 1) - 1;
                                                   // The bounds are strict, so the columns at startc
                                                   // and endc themselves are never drawn from this
                                                   // part.
                                                   if (scanX > startc && scanX < endc) {
                                                       // The loop stops once the source row reaches the
                                                       // part's height or the row reaches the clipped end.
                                                       for (int row = rowStart; (row - partTop << 10) / scale < realPixelH && row < end; row++) {
                                                           short pixel = partImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                   + (scanX - originX) * step];
                                                           if (pixel != -256) {
                                                               // Each frame-buffer row is 176 pixels wide, and
                                                               // screen row 45 maps to buffer row 0. For example,
                                                               // targetPos 50, row 3 and x 100 land at index 8 *
                                                               // 176 + 100 = 1508.
                                                               frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & shadeMask);
                                                           }
                                                       }
                                                   }
                                                   // Parts are stacked top to bottom. The next part
                                                   // starts at the screen row where this one ends,
                                                   // scaled by the same factor, or at the clipped
                                                   // first row if that is lower.
                                                   partTop += realPixelH * scale >> 10;
                                                   rowStart = partTop > start ? partTop : start;
                                               }
                                           }
                                       }
                                       break;
                                   }
                               case 1:
                                   {
                                       short paramCount = OBJECT_SPECS[paramIndex][4];
                                       for (int col = start2; col < end2; col++) {
                                           int x = leftEdge + col;
                                           if (depthBuffer[x >> 1] <= maxDepth) {
                                               if (hitLeft < 0) {
                                                   hitLeft = x;
                                               }
                                               hitRight = x;
                                               int scanX = (col << 10) / scale;
                                               int partTop = 0;
                                               int rowStart = start;
                                               for (byte p = 0; p < paramCount; p++) {
                                                   int image = OBJECT_LAYOUTS[paramIndex][0] >>> p * 5 & 0x1f;
                                                   // In this mode, bits 25-29 of word 0 name the part
                                                   // drawn with the highlight mask instead of
                                                   // shadeMask. Modes 7 and 8 subtract 1 from the
                                                   // same field, so 0 there means no part is
                                                   // highlighted.
                                                   int highlightPart = OBJECT_LAYOUTS[paramIndex][0] >>> 25 & 0x1f;
                                                   int part = OBJECT_LAYOUTS[paramIndex][p + 1];
                                                   int startc = part & 0x3f;
                                                   int endc = part >>> 6 & 0x3f;
                                                   int realPixelH = part >>> 12 & 0x3f;
                                                   int realPixelD = part >>> 18 & 0x3f;
                                                   int originX = part >>> 24 & 0x3f;
                                                   int step = (part >>> 30 << 1) - 1;
                                                   if (p != highlightPart) {
                                                       if (scanX > startc && scanX < endc) {
                                                           for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                   && row < end; row++) {
                                                               short pixel = partImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                       + (scanX - originX) * step];
                                                               if (pixel != -256) {
                                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & shadeMask);
                                                               }
                                                           }
                                                       }
                                                   } else if (scanX > startc && scanX < endc) {
                                                       for (int row = rowStart; (row - partTop << 10) / scale < realPixelH && row < end; row++) {
                                                           short pixel = partImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                   + (scanX - originX) * step];
                                                           if (pixel != -256) {
                                                               frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & highlight);
                                                           }
                                                       }
                                                   }
                                                   partTop += realPixelH * scale >> 10;
                                                   rowStart = partTop > start ? partTop : start;
                                               }
                                           }
                                       }
                                       break;
                                   }
                               case 2:
                                   for (int col = start2; col < end2; col++) {
                                       int x = leftEdge + col;
                                       if (depthBuffer[x >> 1] <= maxDepth) {
                                           int scanX = (col << 10) / scale;
                                           int layout = OBJECT_LAYOUTS[paramIndex][0];
                                           int image = layout & 0x3f;
                                           int imageWidth = layout >>> 6 & 0x3f;
                                           for (int row = start; row < end; row++) {
                                               short pixel = partImages[image][imageWidth * ((row << 10) / scale) + scanX];
                                               if (pixel != -256) {
                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & highlight);
                                               }
                                           }
                                       }
                                   }
                                   break;
                               case 3:
                                   for (int col = start2; col < end2; col++) {
                                       int x = leftEdge + col;
                                       if (depthBuffer[x >> 1] <= maxDepth) {
                                           int scanX = (col << 10) / scale;
                                           int layout = OBJECT_LAYOUTS[paramIndex][0];
                                           int image = layout & 0x3f;
                                           int imageWidth = layout >>> 6 & 0x3f;
                                           for (int row = start; row < end; row++) {
                                               short pixel = partImages[image][imageWidth * ((row << 10) / scale) + scanX];
                                               if (pixel != -256) {
                                                   // Mode 3 ORs the source pixel into what is already
                                                   // in the frame buffer, then applies the highlight
                                                   // mask.
                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) ((pixel
                                                           | frameBuffer[(targetPos + row - 45) * 176 + x]) & highlight);
                                               }
                                           }
                                       }
                                   }
                                   break;
                               case 4:
                                   for (int col = start2; col < end2; col++) {
                                       int x = leftEdge + col;
                                       if (depthBuffer[x >> 1] <= maxDepth) {
                                           int scanX = (col << 10) / scale;
                                           int layout = OBJECT_LAYOUTS[paramIndex][0];
                                           int image = layout & 0x3f;
                                           int imageWidth = layout >>> 6 & 0x3f;
                                           for (int row = start; row < end; row++) {
                                               short pixel = partImages[image][imageWidth * ((row << 10) / scale) + scanX];
                                               if (pixel != -256) {
                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & shadeMask);
                                               }
                                           }
                                       }
                                   }
                                   break;
                               case 5:
                                   for (int col = start2; col < end2; col++) {
                                       int x = leftEdge + col;
                                       // This mode uses a strict test, so a column whose stored
                                       // depth equals the sprite's depth is not drawn.
                                       if (depthBuffer[x >> 1] < maxDepth) {
                                           int layout = OBJECT_LAYOUTS[paramIndex][0];
                                           int image = layout & 0x3f;
                                           int imageWidth = layout >>> 6 & 0x3f;
                                           if (loadedImageIndex != image) {
                                               // another image is loaded; request this one and skip drawing
                                               loadedImageIndex = (byte) image;
                                               needsImageLoad = true;
                                           } else {
                                               int scanX = (col << 10) / scale;
                                               for (int row = start; row < end; row++) {
                                                   short pixel = loadedImage[imageWidth * ((row << 10) / scale) + scanX];
                                                   if (pixel != -256 && pixel != -4081) {
                                                       frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & shadeMask);
                                                   } else if (pixel == -4081) {
                                                       frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (glowColor & 0xbffe);
                                                   }
                                               }
                                           }
                                       }
                                   }
                                   break;
                               case 6:
                                   for (int col = start2; col < end2; col++) {
                                       int x = leftEdge + col;
                                       if (depthBuffer[x >> 1] <= maxDepth) {
                                           int scanX = (col << 10) / scale;
                                           int layout = OBJECT_LAYOUTS[paramIndex][0];
                                           int image = layout & 0x3f;
                                           int imageWidth = layout >>> 6 & 0x3f;
                                           // For keyed images, the transparent value is -keyColor,
                                           // taken from bits 12 and up of word 0, instead of -256.
                                           int keyColor = layout >>> 12;
                                           for (int row = start; row < end; row++) {
                                               short pixel = keyedImages[image][imageWidth * ((row << 10) / scale) + scanX];
                                               if (pixel != -keyColor && pixel != -4081) {
                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & shadeMask);
                                               } else if (pixel == -4081) {
                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (glowColor & 0xbffe);
                                               }
                                           }
                                       }
                                   }
                                   break;
                               case 7:
                                   {
                                       short paramCount = OBJECT_SPECS[paramIndex][4];
                                       for (int col = start2; col < end2; col++) {
                                           int x = leftEdge + col;
                                           if (depthBuffer[x >> 1] <= maxDepth) {
                                               if (hitLeft < 0) {
                                                   hitLeft = x;
                                               }
                                               hitRight = x;
                                               int scanX = (col << 10) / scale;
                                               int partTop = 0;
                                               int rowStart = start;
                                               // left and right halves store their part bounds in different bits
                                               if (scanX < 10 + (OBJECT_LAYOUTS[paramIndex][0] >>> 20 & 0x1f)) {
                                                   for (byte p = 0; p < paramCount; p++) {
                                                       int image = OBJECT_LAYOUTS[paramIndex][0] >>> p * 5 & 0x1f;
                                                       int highlightPart = (OBJECT_LAYOUTS[paramIndex][0] >>> 25 & 0x1f) - 1;
                                                       int part = OBJECT_LAYOUTS[paramIndex][p + 1];
                                                       int startc = part & 0x1f;
                                                       int realPixelH = part >>> 5 & 0x3f;
                                                       int realPixelD = part >>> 11 & 0x1f;
                                                       int originX = part >>> 16 & 0x1f;
                                                       if (p != highlightPart) {
                                                           if (scanX > startc) {
                                                               for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                       && row < end; row++) {
                                                                   short pixel = sidePartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                           + scanX - originX];
                                                                   if (pixel != -256) {
                                                                       frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel
                                                                               & shadeMask);
                                                                   }
                                                               }
                                                           }
                                                       } else if (scanX > startc) {
                                                           for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                   && row < end; row++) {
                                                               short pixel = sidePartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                       + scanX - originX];
                                                               if (pixel != -256) {
                                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & highlight);
                                                               }
                                                           }
                                                       }
                                                       partTop += realPixelH * scale >> 10;
                                                       rowStart = partTop > start ? partTop : start;
                                                   }
                                               } else {
                                                   for (byte p = 0; p < paramCount; p++) {
                                                       int image = OBJECT_LAYOUTS[paramIndex][0] >>> p * 5 & 0x1f;
                                                       int highlightPart = (OBJECT_LAYOUTS[paramIndex][0] >>> 25 & 0x1f) - 1;
                                                       int part = OBJECT_LAYOUTS[paramIndex][p + 1];
                                                       // The right half takes its end column from bits
                                                       // 21-25 and its origin from bits 26-30. It reads
                                                       // originX - scanX, so the source is walked mirrored.
                                                       int endc = part >>> 21 & 0x1f;
                                                       int realPixelH = part >>> 5 & 0x3f;
                                                       int realPixelD = part >>> 11 & 0x1f;
                                                       int originX = part >>> 26 & 0x1f;
                                                       if (p != highlightPart) {
                                                           if (scanX < endc) {
                                                               for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                       && row < end; row++) {
                                                                   short pixel = sidePartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                           + originX - scanX];
                                                                   if (pixel != -256) {
                                                                       frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel
                                                                               & shadeMask);
                                                                   }
                                                               }
                                                           }
                                                       } else if (scanX < endc) {
                                                           for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                   && row < end; row++) {
                                                               short pixel = sidePartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                       + originX - scanX];
                                                               if (pixel != -256) {
                                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & highlight);
                                                               }
                                                           }
                                                       }
                                                       partTop += realPixelH * scale >> 10;
                                                       rowStart = partTop > start ? partTop : start;
                                                   }
                                               }
                                           }
                                       }
                                       break;
                                   }
                               case 8:
                                   {
                                       short paramCount = OBJECT_SPECS[paramIndex][4];
                                       for (int col = start2; col < end2; col++) {
                                           int x = leftEdge + col;
                                           if (depthBuffer[x >> 1] <= maxDepth) {
                                               if (hitLeft < 0) {
                                                   hitLeft = x;
                                               }
                                               hitRight = x;
                                               int scanX = (col << 10) / scale;
                                               int partTop = 0;
                                               int rowStart = start;
                                               for (byte p = 0; p < paramCount; p++) {
                                                   int image = OBJECT_LAYOUTS[paramIndex][0] >>> p * 5 & 0x1f;
                                                   int highlightPart = (OBJECT_LAYOUTS[paramIndex][0] >>> 25 & 0x1f) - 1;
                                                   int part = OBJECT_LAYOUTS[paramIndex][p + 1];
                                                   int startc = part & 0x3f;
                                                   int endc = part >>> 6 & 0x3f;
                                                   int realPixelH = part >>> 12 & 0x3f;
                                                   int realPixelD = part >>> 18 & 0x3f;
                                                   int originX = part >>> 24 & 0x3f;
                                                   int step = (part >>> 30 << 1) - 1;
                                                   if (p != highlightPart) {
                                                       if (scanX > startc && scanX < endc) {
                                                           for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                   && row < end; row++) {
                                                               short pixel = glowPartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                       + (scanX - originX) * step];
                                                               // Glow pixels (-4081) get special handling only in
                                                               // non-highlighted parts. The highlighted branch
                                                               // below draws them like any other pixel, with the
                                                               // highlight mask.
                                                               if (pixel != -256 && pixel != -4081) {
                                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & shadeMask);
                                                               } else if (pixel == -4081) {
                                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (glowColor
                                                                           & 0xbffe);
                                                               }
                                                           }
                                                       }
                                                   } else if (scanX > startc && scanX < endc) {
                                                       for (int row = rowStart; (row - partTop << 10) / scale < realPixelH && row < end; row++) {
                                                           short pixel = glowPartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                   + (scanX - originX) * step];
                                                           if (pixel != -256) {
                                                               frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & highlight);
                                                           }
                                                       }
                                                   }
                                                   partTop += realPixelH * scale >> 10;
                                                   rowStart = partTop > start ? partTop : start;
                                               }
                                           }
                                       }
                                       break;
                                   }
                               default:
                                   break;
                           }
                           // a shot hits when the sprite's drawn columns cover the crosshair band
                           if ((type == 1 || type == 16 || type == 26 || type == 19 || type == 40) && hitTestPending && hitLeft > 0) {
                               switch (weapon) {
                                   case 1:
                                       // With weapon 1, the drawn columns must overlap screen
                                       // columns 87..88.
                                       if (hitLeft < 89 && hitRight > 86) {
                                           targetHit = i2;
                                       }
                                       break;
                                   case 2:
                                       // With weapon 2, the drawn columns must overlap 82..93.
                                       if (hitLeft < 94 && hitRight > 81) {
                                           targetHit = i2;
                                       }
                                       break;
                                   case 3:
                                       // With weapon 3, the drawn columns must overlap 80..95.
                                       if (hitLeft < 96 && hitRight > 79) {
                                           targetHit = i2;
                                       }
                                       break;
                                   default:
                                       break;
                               }
                           }
                       } else {
                           enemyData[i2][7] = 0;
                       }
                   } else {
                       enemyData[i2][7] = 0;
                   }
               }
           }
       }
       // Cleared on every call, so a shot is tested against only one update.
       hitTestPending = false;
       if (targetHit != -1) {
           // Bits 10-19 of word 0 hold health, and this value is the health left after the hit.
           // weapon 1, 2 and 3 subtract 25, 50 and 100; any other value subtracts 20. For
           // example, 60 health under weapon 2 leaves 10.
           int healthLeft = (enemyData[targetHit][0] >>> 10 & 0x3ff) - 20;
           switch (weapon) {
               case 1:
                   healthLeft = (enemyData[targetHit][0] >>> 10 & 0x3ff) - 25;
                   break;
               case 2:
                   healthLeft = (enemyData[targetHit][0] >>> 10 & 0x3ff) - 50;
                   break;
               case 3:
                   healthLeft = (enemyData[targetHit][0] >>> 10 & 0x3ff) - 100;
                   break;
               default:
                   break;
           }
           if (healthLeft <= 0) {
               // Overwriting the whole word sets type 2 and clears health and the pain flag
               // together.
               enemyData[targetHit][0] = 2;
           } else {
               // store the remaining health and set the pain flag
               enemyData[targetHit][0] = enemyData[targetHit][0] & ~0xffc00 | healthLeft << 10 | 0x100000;
           }
       }
   }

    /**
     * Renders by sampling cellGrid along screen rows into a 176-pixel-wide frame buffer of 16-bit
     * colours. Each row is mirrored about the boundary between rows 54 and 55.
     */

    /**
     * Fills frameBuffer and leaves two per-frame results. cellRows and cellCols slots
     * 0..visibleCellCount-1 hold the hit cells, and visibleEntries slots 0..visibleEntryCount-1 hold the distinct
     * obstacle values. When frameBuffer is null it returns before resetting anything. It needs
     * cellRows and cellCols of length at least clipRight + 4, at least 8 entries in fadeMasksA and at
     * least 1024 entries in each bTiles tile.
     */
    private void renderFrame() {
        if (frameBuffer == null) return;
        int[] divA, divB;
        if (alternateLayout) {
            divA = new int[]{0, 0,  117333,  87296,  69274,  57259,  48677,  42240,  37234,  33229,  29952,  27221,  24911,  22930,  21214,  19712,  18387,  17209,  16155,  15206,  14348,  13568,  12856,  12203,  11602,  11047,  10534,  10057,   9613,   9199,   8811,   8448,   8107,   7785,   7483,   7196,   6926,   6669,   6426,   6195,   5975,   5766,   5567,   5376,   5194,   5020,   4853,   4693,   4540,   4393,   4252,   4116,   3985,   3859,   3738,   2485,   1280,     22};
            divB = new int[]{0, 0,   43691,   32768,   26214,   21845,   18725,   16384,   14564,   13107,   11916,   10923,   10082,    9362,    8738,    8192,    7710,    7282,    6899,    6554,    6242,    5958,    5699,    5461,    5243,    5041,    4855,    4681,    4520,    4369,    4228,    4096,    3972,    3855,    3745,    3641,    3542,    3449,    3361,    3277,    3197,    3121,    3048,    2979,    2913,    2849,    2789,    2731,    2675,    2621,    2570,    2521,    2473,    2427,    2383,    1928,    1489,    1032};
        } else {
            divA = new int[]{0, 0,  85333,  63488,  50381,  41643,  35401,  30720,  27079,  24166,  21783,  19797,  18117,  16677,  15428,  14336,  13372,  12516,  11749,  11059,  10435,   9868,   9350,   8875,   8438,   8034,   7661,   7314,   6991,   6690,   6408,   6144,   5896,   5662,   5442,   5234,   5037,   4851,   4674,   4506,   3195,   2048,   1000};
            divB = new int[]{0, 0,  43691,  32768,  26214,  21845,  18725,  16384,  14564,  13107,  11916,  10923,  10082,   9362,   8738,   8192,   7710,   7282,   6899,   6554,   6242,   5958,   5699,   5461,   5243,   5041,   4855,   4681,   4520,   4369,   4228,   4096,   3972,   3855,   3745,   3641,   3542,   3449,   3361,   3277,   2621,   2048,   1524};
        }
        // Positions carry 18 fraction bits per cell, since >> 18 gives the cell, so playerX is in
        // 1/256-cell units: 256 << 10 is exactly 1 << 18, one cell.
        int playerXAdjusted = playerX << 10;
        int playerYAdjusted = playerY << 10;
        // Slots are screen columns. Slots clipRight + 1 and clipRight + 3 are extra odd slots for
        // the side probes, hence the +4 length (156 for 152).
        byte[] discoveredObstacles = new byte[clipRight + 4];
        int stepY, dirStartX, dirStartY;
        int currentX, currentY;
        int stepX, obstacleX, obstacleY;
        // Both arrays carry over between frames, so every slot must start at -1, meaning nothing
        // recorded.
        for (int j = 0; j < clipRight + 4; j++) {
            cellRows[j] = -1;
            discoveredObstacles[j] = -1;
        }
        // probe the two side points of the rows just beyond the view range
        for (int i = farthestStep + 3; i > farthestStep; i--) {
            // Runs for i = 42, 41, 40. The normal tables have 43 entries, so farthestStep + 3 may not
            // exceed 42.
            dirStartX = playerXAdjusted + ((divA[i] * SIN_TABLE[angleIndex]) >> 4);
            dirStartY = playerYAdjusted - ((divA[i] * COS_TABLE[angleIndex]) >> 4);
            // The sideways step is scaled by endColumn, so the probes sit 76 steps either side of
            // the row centre, beyond the -31..+32 steps the row loop covers.
            stepY = (divB[i] * SIN_TABLE[angleIndex] * endColumn) >> 9;
            stepX = (divB[i] * COS_TABLE[angleIndex] * endColumn) >> 9;
            currentX = dirStartX;
            currentY = dirStartY;
            obstacleX = currentX + stepX;
            obstacleY = currentY + stepY;
            // Only the first probe that meets a bit-128 cell counts. Until then each probe row
            // overwrites the bit-256 value.
            if (cellRows[clipRight + 1] == -1) {//-1 = no hit yet
                cellValue = cellGrid[obstacleY >> 18][obstacleX >> 18];
                if ((cellValue & 128) > 0) {
                    cellRows[clipRight + 1] = (byte) (obstacleY >> 18);
                    cellCols[clipRight + 1] = (byte) (obstacleX >> 18);
                } else if ((cellValue & 256) > 0) {
                    // (cellValue << 11) >>> 27 is bits 16..20, a value of 0..31; 0x50000 gives 5.
                    discoveredObstacles[clipRight + 1] = (byte) ((cellValue << 11) >>> 27);
                }
            }
            obstacleX = currentX - stepX;
            obstacleY = currentY - stepY;
            if (cellRows[clipRight + 3] == -1) {
                cellValue = cellGrid[obstacleY >> 18][obstacleX >> 18];
                if ((cellValue & 128) > 0) {
                    cellRows[clipRight + 3] = (byte) (obstacleY >> 18);
                    cellCols[clipRight + 3] = (byte) (obstacleX >> 18);
                } else if ((cellValue & 256) > 0) {
                    discoveredObstacles[clipRight + 3] = (byte) ((cellValue << 11) >>> 27);
                }
            }
        }

        // Walks from the bottom row on screen (55 + 39 = 94) up to row 60. A column that has
        // recorded a hit is skipped in every later, higher row.
        for (int currentStep = farthestStep; currentStep > nearestStep; currentStep--) {
            dirStartX = playerXAdjusted + ((divA[currentStep] * SIN_TABLE[angleIndex]) >> 4);
            dirStartY = playerYAdjusted - ((divA[currentStep] * COS_TABLE[angleIndex]) >> 4);
            stepY = (divB[currentStep] * SIN_TABLE[angleIndex]) >> 9;
            stepX = (divB[currentStep] * COS_TABLE[angleIndex]) >> 9;
            // Backs up depthDivisor steps so the 64 samples (columns 25..151 in steps of 2) cover
            // -31 to +32 steps around the row centre.
            currentX = dirStartX - (stepX * depthDivisor);
            currentY = dirStartY - (stepY * depthDivisor);
            // 9680 is 55 * 176, so step 39 writes row 94 (offset 16544) and mirror row 54 - 39 =
            // 15 (offset 2640).
            int rowOffset = (currentStep * 176) + 9680;//screen offset start precalc
            int mirrorRowOffset = (54 - currentStep) * 176;
            // Each sample fills two adjacent columns, screenPixelOffset - 1 and screenPixelOffset,
            // so stepping by 2 still covers columns 24..151.
            int rowOffsetPrev = rowOffset - 1;
            int mirrorRowOffsetPrev = mirrorRowOffset - 1;
            short frameColor;
            for (int screenPixelOffset = firstSampleX; screenPixelOffset < clipRight; screenPixelOffset += 2) {//only check every 2nd horizontal pixel
                currentX += stepX;
                currentY += stepY;
                // Once a column has a hit, its cell is kept and no further pixels are drawn in
                // that column.
                if (cellRows[screenPixelOffset] == -1) {
                    cellValue = cellGrid[currentY >> 18][currentX >> 18];
                    // color mask applied to the texels of this cell
                    int shadeMask = nightVision ? 0xff00 : fadeMasksA[(cellValue << 16) >>> 29];
                    // low 9 bits pick the pair of textures; unknown values mark a hit cell
                    switch (cellValue & 511) {
                        case 0:
                            // (v << 14) >>> 27 takes bits 13..17, the top 5 fraction bits, giving
                            // texel 0..31 in a 32x32 tile, with the row from Y and the column from
                            // X. The mirror row takes the first tile, the lower row the second.
                            frameColor = (short) (bTiles[6][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[5][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 1:
                            frameColor = (short) (bTiles[6][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[3][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 2:
                            frameColor = (short) (bTiles[4][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[3][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 3:
                            frameColor = (short) (bTiles[7][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[5][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 8:
                            frameColor = (short) (bTiles[6][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[0][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 10:
                            frameColor = (short) (bTiles[2][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[2][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 124:
                            // X and Y swap roles here, so the tile is drawn transposed compared
                            // with case 125.
                            frameColor = (short) (bTiles[1][((currentX << 14) >>> 27) * 32 + ((currentY << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[1][((currentX << 14) >>> 27) * 32 + ((currentY << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 125:
                            frameColor = (short) (bTiles[1][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[1][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 378:
                            frameColor = (short) (bTiles[6][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[5][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            // Bit-256 cells record their value. The odd slot keeps the first one
                            // seen in the column, and the even slot beside it takes each later
                            // one.
                            if (discoveredObstacles[screenPixelOffset] == -1) {
                                discoveredObstacles[screenPixelOffset] = (byte) ((cellValue << 11) >>> 27);
                            }
                            discoveredObstacles[screenPixelOffset + 1] = (byte) ((cellValue << 11) >>> 27);
                            break;
                        case 380:
                        case 382:
                            frameColor = (short) (bTiles[1][((currentX << 14) >>> 27) * 32 + ((currentY << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[1][((currentX << 14) >>> 27) * 32 + ((currentY << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            if (discoveredObstacles[screenPixelOffset] == -1) {
                                discoveredObstacles[screenPixelOffset] = (byte) ((cellValue << 11) >>> 27);
                            }
                            discoveredObstacles[screenPixelOffset + 1] = (byte) ((cellValue << 11) >>> 27);
                            break;
                        case 381:
                        case 383:
                            frameColor = (short) (bTiles[1][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[1][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & shadeMask);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            if (discoveredObstacles[screenPixelOffset] == -1) {
                                discoveredObstacles[screenPixelOffset] = (byte) ((cellValue << 11) >>> 27);
                            }
                            discoveredObstacles[screenPixelOffset + 1] = (byte) ((cellValue << 11) >>> 27);
                            break;
                        // Any value not listed is a hit, including every value with bit 128 set.
                        // Its cell is recorded and the column closes.
                        default:
                            cellRows[screenPixelOffset] = (byte) (currentY >> 18);
                            cellCols[screenPixelOffset] = (byte) (currentX >> 18);
                            break;
                    }
                }
            }
        }
        visibleCellCount = 0;
        // At least one odd slot must hold a hit, because this loop has no bound of its own.
        // cellRows never gets a value other than -1 in an even slot, so only odd slots are
        // scanned.
        for (firstIndex = 1; cellRows[firstIndex] < 0; firstIndex += 2) {
        }//find 1st valid entry on an odd index
        // Saved first because, when firstIndex is 1, the compaction below overwrites slot 1.
        byte firstRow = cellRows[firstIndex];//pick start A
        byte firstCol = cellCols[firstIndex];//pick start b
        visibleCellCount++;
        // compact the hit cells, skipping repeats of the previous pair
        for (int index = firstIndex + 2; index < clipRight + 4; index += 2) {
            // Only the previous odd slot is compared, so a pair repeated after a -1 gap is stored
            // again. Writes go to visibleCellCount, which stays behind index, so the in-place copy never
            // reads a slot it has already overwritten.
            if (cellRows[index] != -1 && (cellRows[index] != cellRows[index - 2] || cellCols[index] != cellCols[index - 2])) {
                cellRows[visibleCellCount] = cellRows[index];
                cellCols[visibleCellCount] = cellCols[index];
                visibleCellCount++;
            }
        }
        // Slot 0 now holds the start, and visibleCellCount counts every stored entry including it.
        cellRows[0] = firstRow;//copy start
        cellCols[0] = firstCol;//copy start

        visibleEntryCount = 0;
        // A fresh array each frame, holding at most 10 values.
        visibleEntries = new byte[10];
        // collect the distinct obstacle values seen in this frame
        for (int si = 1; si < clipRight + 4; si++) {
            boolean dupFound = false;
            // -1 slots count as already present, so unset slots add nothing. Slot 0 is never read.
            for (int sj = visibleEntryCount; sj > -1; sj--) {
                if (discoveredObstacles[si] == visibleEntries[sj] || discoveredObstacles[si] == -1) {
                    sj = -1;
                    dupFound = true;
                }
            }
            if (!dupFound) {
                visibleEntries[visibleEntryCount] = discoveredObstacles[si];
                ++visibleEntryCount;
            }
        }
    }

    /**
     * The short[] fields hold pixels as ARGB 4444, one short per pixel, row-major, with the region
     * width as scan length. Each array's length equals the width times height of the region copied
     * into it.
     */

    // Loads the resource blocks firstBlock .. endBlock-1 and copies their pixels (ARGB 4444) into the tile arrays
    public void loadTiles(int firstBlock, int endBlock) {

        int i2 = firstBlock;

        // Each value of i2 selects one block, and values outside 0..10 load nothing. If firstBlock
        // >= endBlock the loop body never runs.
        while(i2 < endBlock) {
            // j stays 0 throughout. It serves both as the array offset and as the zero x or y
            // coordinate.
            int j = 0;

            Graphics g0 = null;
            if (i2 == 0) {
                try {
                    this.sheetImage = Image.createImage("/tW.png");
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }

                // The sheet is read through a 64x128 scratch image. Redrawing it at x -64 and -128
                // brings the next 64-pixel-wide column of the sheet into the same window, and each
                // column is cut into four 64x32 strips.
                g0 = Image.createImage(64, 128).getGraphics();
                // 0x14 is Graphics.TOP | Graphics.LEFT (16 + 4), so the sheet's top-left corner
                // lands on the given point.
                g0.drawImage(this.sheetImage, j, j, 0x14);
                DirectGraphics dg0 = DirectUtils.getDirectGraphics(g0);

                // patternTable is not created in this method. Every slot written by blocks 0, 7, 8
                // and 9 must already hold an array at least width*height long: 64*32 = 2048 shorts
                // for these strips.
                dg0.getPixels(this.patternTable[0], j, 64, j, 0, 64, 32, 4444);
                dg0.getPixels(this.patternTable[1], j, 64, j, 32, 64, 32, 4444);
                dg0.getPixels(this.patternTable[6], j, 64, j, 64, 64, 32, 4444);
                dg0.getPixels(this.patternTable[7], j, 64, j, 96, 64, 32, 4444);

                g0.drawImage(this.sheetImage, -64, j, 0x14);
                dg0.getPixels(this.patternTable[36], j, 64, j, 0, 64, 32, 4444);
                dg0.getPixels(this.patternTable[37], j, 64, j, 32, 64, 32, 4444);
                dg0.getPixels(this.patternTable[8], j, 64, j, 64, 64, 32, 4444);
                dg0.getPixels(this.patternTable[9], j, 64, j, 96, 64, 32, 4444);

                g0.drawImage(this.sheetImage, -128, 0, 0x14);
                dg0.getPixels(this.patternTable[4], j, 64, j, j, 64, 32, 4444);
                dg0.getPixels(this.patternTable[5], j, 64, j, 32, 64, 32, 4444);
                dg0.getPixels(this.patternTable[16], j, 64, j, 64, 64, 32, 4444);
                dg0.getPixels(this.patternTable[17], j, 64, j, 96, 64, 32, 4444);

                this.sheetImage = null;
            }
            if (i2 == 1) {
                try {
                    this.sheetImage = Image.createImage("/tB.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                int k3 = 96; // width
                int l3 = 64; // height
                int i4 = 32; // tile width
                int l4 = 32; // tile height

                // 96x64 holds a 3x2 grid of 32x32 tiles. The top row goes to slots 1, 3 and 4, the
                // bottom row to 5, 6 and 7, and block 2 supplies slots 0 and 2.
                g0 = Image.createImage(k3, l3).getGraphics();
                g0.drawImage(this.sheetImage, j, j, 0x14);
                DirectGraphics dg1 = DirectUtils.getDirectGraphics(g0);
                // bTiles is not created here either. Each slot needs at least 32*32 = 1024 shorts.
                dg1.getPixels(this.bTiles[1], j, i4, j, j, i4, l4, 4444);
                dg1.getPixels(this.bTiles[3], j, i4, i4, j, i4, l4, 4444);
                dg1.getPixels(this.bTiles[4], j, i4, i4 + i4, j, i4, l4, 4444);
                dg1.getPixels(this.bTiles[5], j, i4, j, l4, i4, l4, 4444);
                dg1.getPixels(this.bTiles[6], j, i4, i4, l4, i4, l4, 4444);
                dg1.getPixels(this.bTiles[7], j, i4, i4 + i4, l4, i4, l4, 4444);

                this.sheetImage = null;
            }
            if(i2 == 2) {
                try {
                    this.sheetImage = Image.createImage("/tB2.png");
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                }

                g0 = Image.createImage(64, 32).getGraphics();
                g0.drawImage(this.sheetImage, j, j, 0x14);
                DirectGraphics dg2 = DirectUtils.getDirectGraphics(g0);
                dg2.getPixels(this.bTiles[0], j, 32, 32, j, 32, 32, 4444);
                dg2.getPixels(this.bTiles[2], j, 32, j, j, 32, 32, 4444);

                this.sheetImage = null;
            }
            if(i2 == 3) {
                // Each length is width*height of the region read into it, e.g. partImages[10] is 12*28
                // = 336. Slots 13, 19, 21 and 22 stay null here, and slot 26 is filled by block 5.
                this.partImages = new short[27][];
                this.partImages[0] = new short[42];
                this.partImages[1] = new short[153];
                this.partImages[2] = new short[108];
                this.partImages[3] = new short[152];
                this.partImages[4] = new short[42];
                this.partImages[5] = new short[160];
                this.partImages[6] = new short[90];
                this.partImages[7] = new short[60];
                this.partImages[8] = new short[48];
                this.partImages[9] = new short[360];
                this.partImages[10] = new short[336];
                this.partImages[11] = new short[336];
                this.partImages[12] = new short[48];
                this.partImages[14] = new short[330];
                this.partImages[15] = new short[266];
                this.partImages[16] = new short[299];
                this.partImages[17] = new short[42];
                this.partImages[18] = new short[500];
                this.partImages[20] = new short[450];
                this.partImages[23] = new short[342];
                this.partImages[24] = new short[400];
                this.partImages[25] = new short[160];

                this.glowPartImages = new short[9][];
                this.glowPartImages[0] = new short[864];
                this.glowPartImages[1] = new short[980];
                this.glowPartImages[2] = new short[1122];
                this.glowPartImages[3] = new short[1144];
                this.glowPartImages[4] = new short[1078];
                this.glowPartImages[5] = new short[1100];
                this.glowPartImages[6] = new short[81];
                this.glowPartImages[7] = new short[924];
                this.glowPartImages[8] = new short[160];

                this.keyedImages = new short[9][];
                this.keyedImages[0] = new short[196];
                this.keyedImages[1] = new short[196];
                this.keyedImages[2] = new short[560];
                this.keyedImages[3] = new short[560];
                this.keyedImages[4] = new short[560];
                this.keyedImages[5] = new short[132];
                this.keyedImages[6] = new short[210];
                this.keyedImages[7] = new short[180];
                this.keyedImages[8] = new short[224];

                try {
                    this.sheetImage = Image.createImage("/o.png");
                } catch (Exception ex12) {
                    ex12.printStackTrace();
                }

                g0 = Image.createImage(76, 45).getGraphics();
                g0.drawImage(this.sheetImage, j, j, 0x14);
                DirectGraphics dg3 = DirectUtils.getDirectGraphics(g0);

                dg3.getPixels(this.partImages[10], j, 12, j, j, 12, 28, 4444);
                dg3.getPixels(this.partImages[11], j, 12, 11, j, 12, 28, 4444);
                dg3.getPixels(this.partImages[14], j, 11, 23, j, 11, 30, 4444);
                dg3.getPixels(this.partImages[16], j, 13, 34, j, 13, 23, 4444);
                dg3.getPixels(this.partImages[17], j, 7, 64, 12, 7, 6, 4444);
                dg3.getPixels(this.partImages[1], j, 17, 47, j, 17, 9, 4444);
                dg3.getPixels(this.partImages[5], j, 16, 47, 9, 16, 10, 4444);
                dg3.getPixels(this.partImages[9], j, 24, 47, 19, 24, 15, 4444);
                dg3.getPixels(this.partImages[0], j, 6, 64, j, 6, 7, 4444);
                dg3.getPixels(this.partImages[4], j, 7, 64, 6, 7, 6, 4444);
                dg3.getPixels(this.partImages[8], j, 6, 34, 23, 6, 8, 4444);
                dg3.getPixels(this.partImages[12], j, 6, 40, 23, 6, 8, 4444);

                // Each redraw shifts the whole sheet, so later x/y values are relative to the
                // shift. For example, partImages[15] at (0,0) after this draw is sheet pixel (0,28),
                // and keyedImages[8] after the (-76,-47) draw is sheet (76,47).
                g0.drawImage(this.sheetImage, j, -28, 0x14);
                dg3.getPixels(this.partImages[15], j, 19, j, j, 19, 14, 4444);
                dg3.getPixels(this.partImages[18], j, 25, 19, 3, 25, 20, 4444);
                dg3.getPixels(this.partImages[20], j, 25, 44, 6, 25, 18, 4444);
                dg3.getPixels(this.partImages[6], j, 9, j, 14, 9, 10, 4444);
                dg3.getPixels(this.partImages[2], j, 12, j, 24, 12, 9, 4444);
                dg3.getPixels(this.partImages[3], j, 19, 12, 23, 19, 8, 4444);
                dg3.getPixels(this.partImages[7], j, 10, 9, 14, 10, 6, 4444);

                g0.drawImage(this.sheetImage, j, -47, 0x14);
                dg3.getPixels(this.partImages[23], j, 19, j, 14, 19, 18, 4444);
                dg3.getPixels(this.partImages[24], j, 20, 19, 14, 20, 20, 4444);
                dg3.getPixels(this.partImages[25], j, 16, 39, 19, 16, 10, 4444);
                dg3.getPixels(this.keyedImages[0], j, 14, 58, 5, 14, 14, 4444);
                dg3.getPixels(this.keyedImages[1], j, 14, 44, 5, 14, 14, 4444);

                g0.drawImage(this.sheetImage, -76, -47, 0x14);
                dg3.getPixels(this.keyedImages[8], j, 14, j, j, 14, 16, 4444);

                g0.drawImage(this.sheetImage, j, -77, 0x14);
                dg3.getPixels(this.keyedImages[2], j, 20, 20, 15, 20, 28, 4444);
                dg3.getPixels(this.keyedImages[4], j, 20, 40, 15, 20, 28, 4444);
                dg3.getPixels(this.keyedImages[5], j, 12, j, 4, 12, 11, 4444);
                dg3.getPixels(this.keyedImages[3], j, 20, j, 15, 20, 28, 4444);
                dg3.getPixels(this.keyedImages[7], j, 18, 23, 5, 18, 10, 4444);

                // The large sprites need a bigger scratch surface holding the whole sheet
                Graphics bigG = Image.createImage(163, 120).getGraphics();
                bigG.drawImage(this.sheetImage, j, j, 0x14);
                DirectGraphics bigDg = DirectUtils.getDirectGraphics(bigG);
                // 163x120 covers every region read here. The widest reaches x 140+22 = 162 and the
                // lowest y 58+42 = 100.
                bigDg.getPixels(this.glowPartImages[0], j, 18, 92, j, 18, 48, 4444);
                bigDg.getPixels(this.glowPartImages[1], j, 20, 110, j, 20, 49, 4444);
                bigDg.getPixels(this.glowPartImages[2], j, 22, 74, 63, 22, 51, 4444);
                bigDg.getPixels(this.glowPartImages[3], j, 22, 96, 49, 22, 52, 4444);
                bigDg.getPixels(this.glowPartImages[4], j, 22, 130, j, 22, 49, 4444);
                bigDg.getPixels(this.glowPartImages[5], j, 22, 118, 49, 22, 50, 4444);
                bigDg.getPixels(this.glowPartImages[6], j, 9, 147, 49, 9, 9, 4444);
                bigDg.getPixels(this.glowPartImages[7], j, 22, 140, 58, 22, 42, 4444);
                bigDg.getPixels(this.glowPartImages[8], j, 16, 43, 80, 16, 10, 4444);

                // Free memory space (by setting all references to 'null')
                this.sheetImage = null;
            }
            if(i2 == 4) {
                this.sidePartImages = new short[9][];

                this.sidePartImages[3] = new short[297];
                this.sidePartImages[1] = new short[18];
                this.sidePartImages[2] = new short[12];
                this.sidePartImages[0] = new short[54];
                this.sidePartImages[4] = new short[12];
                this.sidePartImages[5] = new short[32];
                this.sidePartImages[6] = new short[250];
                this.sidePartImages[7] = new short[32];
                this.sidePartImages[8] = new short[32];

                try {
                    // Block 3 released sheetImage, so /o.png is loaded again even when blocks 3 and 4 run
                    // in one call.
                    this.sheetImage = Image.createImage("/o.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(18, 46).getGraphics();
                // The 18-pixel-wide window starts at sheet x 74, so sidePartImages[3] at window x 7 is
                // sheet x 81.
                g0.drawImage(this.sheetImage, -74, 0, 0x14);
                DirectGraphics dg4 = DirectUtils.getDirectGraphics(g0);
                dg4.getPixels(this.sidePartImages[3], j, 11, 7, 19, 11, 27, 4444);
                dg4.getPixels(this.sidePartImages[1], j, 6, 12, 16, 6, 3, 4444);
                dg4.getPixels(this.sidePartImages[2], j, 4, 14, 3, 4, 3, 4444);
                dg4.getPixels(this.sidePartImages[0], j, 6, 12, 6, 6, 9, 4444);
                dg4.getPixels(this.sidePartImages[4], j, 4, 14, j, 4, 3, 4444);

                // The 7x30 block is read row-major into this temporary first (7*30 = 210 shorts),
                // then reordered into keyedImages[6]. keyedImages is created only by block 3, so block 4 needs
                // block 3 to have run earlier, in this call or a previous one.
                short[] object_2 = new short[210];
                dg4.getPixels(object_2, j, 7, j, 7, 7, 30, 4444);

                // Store the 7x30 block transposed (column-major) into keyedImages[6]
                for (byte bbb0 = 0; bbb0 < 7; bbb0++) {
                    for (byte aaa0 = 0; aaa0 < 30; aaa0++) {
                        // Example: column 2, row 5 goes to idx 2*30+5 = 65 and comes from pixelIdx
                        // 5*7+2 = 37. Each run of 30 entries in keyedImages[6] therefore holds one
                        // source column, top to bottom.
                        int idx = bbb0 * 30 + aaa0;
                        int pixelIdx = aaa0 * 7 + bbb0;
                        this.keyedImages[6][idx] = object_2[pixelIdx];
                    }
                }

                int mX = -56; // mX
                int mY = -67; // mY

                // Moves the window so its origin is sheet pixel (56,67). The reads below stay
                // within 18 columns, e.g. sidePartImages[6] spans x 8..17.
                g0.drawImage(this.sheetImage, mX, mY, 0x14);
                dg4.getPixels(this.sidePartImages[5], j, 8, j, j, 8, 4, 4444);
                dg4.getPixels(this.sidePartImages[6], j, 10, 8, j, 10, 25, 4444);
                dg4.getPixels(this.sidePartImages[7], j, 8, j, 4, 8, 4, 4444);
                dg4.getPixels(this.sidePartImages[8], j, 8, j, 8, 8, 4, 4444);

                // Free memory space (by setting all references to 'null')
                this.sheetImage = null;
            }
            if(i2 == 5) {
                // partImages is created by block 3 with 27 slots, so this fills its last slot. It
                // throws NullPointerException unless block 3 has already run. 16*28 = 448 matches
                // the region read below.
                this.partImages[26] = new short[448];

                try {
                    this.sheetImage = Image.createImage("/oS2.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(16, 28).getGraphics();
                // Drawn at x -22, the 16x28 window shows sheet columns 22..37.
                g0.drawImage(this.sheetImage, -22, j, 0x14);
                DirectGraphics dg5 = DirectUtils.getDirectGraphics(g0);
                dg5.getPixels(this.partImages[26], j, 16, j, j, 16, 28, 4444);

                // Free memory space (by setting all references to 'null')
                this.sheetImage = null;
            }
            if(i2 == 6) {
                // Lengths match the regions read below, e.g. deltas 40*48 = 1920 and colorsC 64*8
                // = 512.
                this.deltas = new short[1920];
                this.gaugePixels = new short[384];
                this.leftPanelPixels = new short[896];
                this.bottomPixels = new short[160];
                this.colorsA = new short[384];
                this.colorsB = new short[384];
                this.colorsC = new short[512];
                this.patternSources = new short[8][];
                this.patternSources[0] = new short[64];
                this.patternSources[1] = new short[64];
                this.patternSources[2] = new short[64];
                this.patternSources[3] = new short[64];
                this.patternSources[4] = new short[64];
                this.patternSources[5] = new short[64];
                this.patternSources[6] = new short[64];
                this.patternSources[7] = new short[64];
                try {
                    this.sheetImage = Image.createImage("/tS.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(120, 64).getGraphics();
                g0.drawImage(this.sheetImage, j, j, 0x14);
                DirectGraphics dg6 = DirectUtils.getDirectGraphics(g0);
                dg6.getPixels(this.deltas, j, 40, j, j, 40, 48, 4444);
                dg6.getPixels(this.gaugePixels, j, 16, 40, j, 16, 24, 4444);
                dg6.getPixels(this.leftPanelPixels, j, 28, 68, 32, 28, 32, 4444);
                dg6.getPixels(this.bottomPixels, j, 8, 78, 38, 8, 20, 4444);
                dg6.getPixels(this.colorsA, j, 12, 82, j, 12, 32, 4444);
                dg6.getPixels(this.colorsB, j, 12, 56, 32, 12, 32, 4444);
                dg6.getPixels(this.colorsC, j, 64, 56, 24, 64, 8, 4444);
                // Slot k reads the 4x8 strip at x = ((k + 6) % 8) * 4. Slots 0 and 1 take x 24 and
                // 28, and slots 2..7 take x 0..20. Each read fills 32 shorts.
                dg6.getPixels(this.patternSources[0], j, 4, 24, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[1], j, 4, 28, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[2], j, 4, j, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[3], j, 4, 4, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[4], j, 4, 8, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[5], j, 4, 12, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[6], j, 4, 16, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[7], j, 4, 20, 48, 4, 8, 4444);

                // Free memory space (by setting all references to 'null')
                this.sheetImage = null;
            }
            if(i2 == 7) {
                int i4 = 32; // tile width
                int l4 = 32; // tile height

                try {
                    this.sheetImage = Image.createImage("/tW2.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                g0 = Image.createImage(64, 64).getGraphics();
                g0.drawImage(this.sheetImage, j, j, 0x14);
                DirectGraphics dg7 = DirectUtils.getDirectGraphics(g0);
                // With i4 = 32 this fills slots 30..35. Slots 30 and 34 both get the region at
                // (0,0), slots 31 and 35 both get the one at (0,32), and 32 and 33 take the
                // right-hand column.
                dg7.getPixels(this.patternTable[i4], j, i4, i4, j, i4, l4, 4444);
                dg7.getPixels(this.patternTable[i4 + 1], j, i4, i4, l4, i4, l4, 4444);
                dg7.getPixels(this.patternTable[i4 - 2], j, i4, j, j, i4, l4, 4444);
                dg7.getPixels(this.patternTable[i4 - 1], j, i4, j, l4, i4, l4, 4444);
                dg7.getPixels(this.patternTable[i4 + 2], j, i4, j, j, i4, l4, 4444);
                dg7.getPixels(this.patternTable[i4 + 3], j, i4, j, l4, i4, l4, 4444);

                // Free memory space (by setting all references to 'null')
                this.sheetImage = null;
            }
            if(i2 == 8) {
                try {
                    this.sheetImage = Image.createImage("/tW3.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(64, 64).getGraphics();
                DirectGraphics dg8 = DirectUtils.getDirectGraphics(g0);
                g0.drawImage(this.sheetImage, j, j, 0x14);
                dg8.getPixels(this.patternTable[12], j, 64, j, j, 64, 32, 4444);
                dg8.getPixels(this.patternTable[13], j, 64, j, 32, 64, 32, 4444);
                g0.drawImage(this.sheetImage, -64, j, 0x14);
                dg8.getPixels(this.patternTable[14], j, 64, j, j, 64, 32, 4444);
                dg8.getPixels(this.patternTable[15], j, 64, j, 32, 64, 32, 4444);
                g0.drawImage(this.sheetImage, -128, j, 0x14);
                dg8.getPixels(this.patternTable[10], j, 64, j, j, 64, 32, 4444);
                dg8.getPixels(this.patternTable[11], j, 64, j, 32, 64, 32, 4444);

                // Free memory space (by setting all references to 'null')
                this.sheetImage = null;
            }
            if(i2 == 9) {
                try {
                    this.sheetImage = Image.createImage("/tR.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(64, 64).getGraphics();
                g0.drawImage(this.sheetImage, j, j, 0x14);
                DirectGraphics dg9 = DirectUtils.getDirectGraphics(g0);
                // Blocks 8 and 9 both fill patternTable slots 10..15, each in a different order.
                // Whichever block runs later decides their contents, so a range covering both ends
                // with block 9's layout.
                dg9.getPixels(this.patternTable[10], j, 64, j, j, 64, 32, 4444);
                dg9.getPixels(this.patternTable[11], j, 64, j, 32, 64, 32, 4444);
                g0.drawImage(this.sheetImage, -64, j, 0x14);
                dg9.getPixels(this.patternTable[12], j, 64, j, j, 64, 32, 4444);
                dg9.getPixels(this.patternTable[13], j, 64, j, 32, 64, 32, 4444);
                g0.drawImage(this.sheetImage, -128, j, 0x14);
                dg9.getPixels(this.patternTable[14], j, 64, j, j, 64, 32, 4444);
                dg9.getPixels(this.patternTable[15], j, 64, j, 32, 64, 32, 4444);

                // Free memory space (by setting all references to 'null')
                this.sheetImage = null;
            }
            if (i2 == 10) {
                // Three 20x48 columns of the 60x48 sheet, 20*48 = 960 shorts each.
                this.fTiles = new short[3][];
                this.fTiles[0] = new short[960];
                this.fTiles[1] = new short[960];
                this.fTiles[2] = new short[960];

                try {
                    this.sheetImage = Image.createImage("/tF.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(60, 48).getGraphics();
                g0.drawImage(this.sheetImage, j, j, 0x14);
                DirectGraphics dg10 = DirectUtils.getDirectGraphics(g0);
                dg10.getPixels(this.fTiles[0], j, 20, j, j, 20, 48, 4444);
                dg10.getPixels(this.fTiles[1], j, 20, 20, j, 20, 48, 4444);
                dg10.getPixels(this.fTiles[2], j, 20, 40, j, 20, 48, 4444);

                // Free memory space (by setting all references to 'null')
                this.sheetImage = null;
            }

            i2++;
        }
    } // END: loadTiles

	/**
	 * Builds 64x32 images of 16-bit pixels in patternTable. Tiles mostly use a pair of patterns, the
	 * second holding the upper part upside down.
	 */

	public void buildBackground(int tileSet) {
		int landStartLine = 21 + 5;

		int bg = tileSet - 1;

		// prepare background

		for (int i = 0; i < 128 * 16; i++) {
			// Patterns 0 and 1 are copied into 2 and 3 first, so tiles land on a fresh background
			// on every call. 128*16 is one 64x32 pattern. With tileSet outside 1..3, the copy is
			// all that happens.
			patternTable[2][i] = patternTable[0][i];
			patternTable[3][i] = patternTable[1][i];
		}

		switch (bg) {
		case 0:
		case 1:
		case 2:
			// PUT TILES ON BACKGROUND
			for (int k = 0; k < landStartLine; k++) {
				for (int i = 0; i < 20; i++) {
					// The second pattern of the pair holds the part above the split upside down.
					// Source row 25, next to the split, lands at row 0 of pattern 3, and source
					// row 0 lands at row 25.
					patternTable[3][(30 - 5 - k) * 64 + i + 22] = fTiles[bg][k * 20 + i];
				}
			}

			for (int k = landStartLine; k < 48; k++) {
				for (int i = 0; i < 20; i++) {
					patternTable[2][(k - landStartLine) * 64 + i + 22] = fTiles[bg][k * 20
							+ i];
				}
			}
			break;
		}

	}

	public void updateAnimation() {
		// Turning happens inside one call: on reaching 6 the same call steps back to 5. From 3
		// with animUp set, the values run 4, 5, 5, 4, 3, 2, 3, ... and stay within 2..5. From 0
		// with animUp false, the first call goes to -1, turns, and then climbs.
		if (animUp) {
			tileAnimFrame++;

			if (tileAnimFrame > 5) {
				animUp = false;
			}
		}

		if (!animUp) {
			tileAnimFrame--;

			if (tileAnimFrame < 3) {
				animUp = true;
			}
		}

		int ii = 10 + tileAnimFrame;
		// CELL_FLIP is final only as a reference, and it is static. This changes entry 4 for every
		// instance, so a leftPair of 5 passed to composeTile picks up the current frame, 12..15 once
		// steady.
		CELL_FLIP[4][0] = 10;
		CELL_FLIP[4][1] = (byte) ii;
	}


	public void composeTile(int tileCode, int leftPair, int rightPair, int barPosition, int slot) {
		byte leftLower = CELL_FLIP[leftPair - 1][0];
		byte leftUpper = CELL_FLIP[leftPair - 1][1];
		byte rightLower = CELL_FLIP[rightPair - 1][0];
		byte rightUpper = CELL_FLIP[rightPair - 1][1];

		// Cases 0x00e and 0x00f write into row and rowA instead; slot 0 gives patterns 26
		// and 27.
		int row = 26 + 2 * slot;
		int rowA = row + 1;
		// destLower and destUpper come from the whole tileCode, while the switch looks only at its low 10 bits.
		// For example, tileCode 0x00a writes patterns 18 and 19.
		int destLower = (tileCode - 1) * 2;
		int destUpper = destLower + 1;
		
		switch (tileCode & 1023) {
		case 0x00a:
		case 0x00b:
		case 0x00c:
		case 0x00d: {
			int splitColumn = 33;
			int rightShift = 0;
			int leftShift = 0;
			// barPosition 1 moves the split to column 12 and shifts the overlay 22 columns left,
			// putting the bar at 4..15. barPosition 2 moves the split to column 52 and shifts it 22
			// right, putting the bar at 48..59. Any other value keeps the split at 33 with no
			// shift.
			switch (barPosition) {
			case 1:
				splitColumn = 12;
				rightShift = 0;
				leftShift = 22;
				break;
			case 2:
				splitColumn = 52;
				rightShift = 22;
				leftShift = 0;
				break;
			}
			
			for (int k = 0; k < 32; k++) {
				for (int i2 = 0; i2 < 64; i2++) {
					if (i2 < splitColumn) { // Paint on left HALF
						patternTable[destLower][k * 64 + i2] = patternTable[leftLower][k * 64 + i2];
						patternTable[destUpper][k * 64 + i2] = patternTable[leftUpper][k * 64 + i2];
					} else { // Paint on right HALF
						patternTable[destLower][k * 64 + i2] = patternTable[rightLower][k * 64 + i2];
						patternTable[destUpper][k * 64 + i2] = patternTable[rightUpper][k * 64 + i2];
					}
				}
			}
            
			for (int k = 0; k < 32; k++) {
				for (int i2 = 0 + leftShift; i2 < 64 - rightShift; i2++) {
					int index = k * 64 + i2 + rightShift - leftShift;
					if (barPosition == 0) {
						// With barPosition 0, rows 24..31 are replaced from colorsC, which must
						// hold 8 rows of 64.
						if (k > 23) { // Paint BOTTOM BAR
							patternTable[destLower][index] = colorsC[(k - 24) * 64 + i2];
						} else {
							// Darken the rows just above the bottom bar
							if (k > 21) {
								// Each pixel is four 4-bit fields. The low three are each scaled
								// by 9/16 and the top field is kept, e.g. 0xF8C4 becomes 0xF462
								// (8*9/16=4, 12*9/16=6, 4*9/16=2).
								patternTable[destLower][index] = (short) (((patternTable[destLower][index] & 15) * 9) / 16 + (((patternTable[destLower][index] & 240) * 9) / 16 & 240)	+ (((patternTable[destLower][index] & 3840) * 9) / 16 & 3840) + (patternTable[destLower][index] & 61440));
							} else if (k > 19) {
								patternTable[destLower][index] = (short) (((patternTable[destLower][index] & 15) * 13) / 16
										+ (((patternTable[destLower][index] & 240) * 13) / 16 & 240)
										+ (((patternTable[destLower][index] & 3840) * 13) / 16 & 3840) + (patternTable[destLower][index] & 61440));
							}
							// Paint CENTRAL BAR
							if (i2 > 25 && i2 < 38) {
								patternTable[destLower][index] = colorsB[k * 12 + i2 - 26];
							} else if (i2 > 23 && i2 < 36) {
								patternTable[destLower][index] = (short) (((patternTable[destLower][index] & 15) * 9) / 16
										+ (((patternTable[destLower][index] & 240) * 9) / 16 & 240)
										+ (((patternTable[destLower][index] & 3840) * 9) / 16 & 3840) + (patternTable[destLower][index] & 61440));
							} else if (i2 > 21 && i2 < 34) {
								patternTable[destLower][index] = (short) (((patternTable[destLower][index] & 15) * 13) / 16
										+ (((patternTable[destLower][index] & 240) * 13) / 16 & 240)
										+ (((patternTable[destLower][index] & 3840) * 13) / 16 & 3840) + (patternTable[destLower][index] & 61440));
							}
						}
					} else if (i2 > 25 && i2 < 38) { // Paint CENTRAL BAR
						patternTable[destLower][index] = colorsB[k * 12 + i2 - 26];
					} else if (i2 > 23 && i2 < 36) {
						patternTable[destLower][index] = (short) (((patternTable[destLower][index] & 15) * 9) / 16
								+ (((patternTable[destLower][index] & 240) * 9) / 16 & 240)
								+ (((patternTable[destLower][index] & 3840) * 9) / 16 & 3840) + (patternTable[destLower][index] & 61440));
					} else if (i2 > 21 && i2 < 34) {
						patternTable[destLower][index] = (short) (((patternTable[destLower][index] & 15) * 13) / 16
								+ (((patternTable[destLower][index] & 240) * 13) / 16 & 240)
								+ (((patternTable[destLower][index] & 3840) * 13) / 16 & 3840) + (patternTable[destLower][index] & 61440));
					}
				}
			}

			// destUpper always gets colorsA's bar and the same left shade, with no bottom bar.
			for (int k = 0; k < 2*16; k++) {
				for (int i2 = 0 + leftShift; i2 < 64 - rightShift; i2++) {
					int index = k * 64 + i2 + rightShift - leftShift;
						if (i2 > 25 && i2 < 38) {
							patternTable[destUpper][index] = colorsA[k * 12 + i2 - 26];
						} else if (i2 > 23 && i2 < 36) {
							patternTable[destUpper][index] = (short) (((patternTable[destUpper][index] & 15) * 9) / 16
									+ (((patternTable[destUpper][index] & 240) * 9) / 16 & 240)
									+ (((patternTable[destUpper][index] & 3840) * 9) / 16 & 3840) + (patternTable[destUpper][index] & 61440));
						} else if (i2 > 21 && i2 < 34) {
							patternTable[destUpper][index] = (short) (((patternTable[destUpper][index] & 15) * 13) / 16
									+ (((patternTable[destUpper][index] & 240) * 13) / 16 & 240)
									+ (((patternTable[destUpper][index] & 3840) * 13) / 16 & 3840) + (patternTable[destUpper][index] & 61440));
						}
				}
			}
			break;
		}
		case 0x00e: {
			int yOffset = 19;
			
			// COPY here
			for (int i = 0; i < 128 * 16; i++) {
				patternTable[row][i] = patternTable[leftLower][i];
				patternTable[rowA][i] = patternTable[leftUpper][i];
			}

			// leftPanelPixels is 28 wide and sits at columns 18..45. Its rows 12..0 go upside down
			// into rowA, and rows 12..30 go in order into row.
			for (int k = yOffset; k < 32; k++) {
				for (int i2 = 0; i2 < 28; i2++) {
					short pixel = leftPanelPixels[(31 - k) * 28 + i2];
					// Marker values select an effect instead of being copied. 0xF00F scales the
					// background by 9/16, 0xF0F0 by 13/16, 0xFF0F by 6/16 and 0xFFF0 by 15/16.
					// 0xFF00 leaves it untouched. Any other value is drawn as is.
					switch (pixel) {
						case -4081: // $f00f				
							patternTable[rowA][(k-yOffset) * 64 + i2 + 18] = (short) (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 15) * 9) / 16
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 240) * 9) / 16 & 240)
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 3840) * 9) / 16 & 3840) + (patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 61440));
							break;
						case -3856: // $f0f0
							patternTable[rowA][(k-yOffset) * 64 + i2 + 18] = (short) (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 15) * 13) / 16
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 240) * 13) / 16 & 240)
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 3840) * 13) / 16 & 3840) + (patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 61440));
							break;
						case -256: break;
						case -241: // $ff0f				
							patternTable[rowA][(k-yOffset) * 64 + i2 + 18] = (short) (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 15) * 6) / 16
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 240) * 6) / 16 & 240)
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 3840) * 6) / 16 & 3840) + (patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 61440));
							break;
						case -16: // $fff0
							patternTable[rowA][(k-yOffset) * 64 + i2 + 18] = (short) (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 15) * 15) / 16
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 240) * 15) / 16 & 240)
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 3840) * 15) / 16 & 3840) + (patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 61440));
							break;
						default : patternTable[rowA][(k-yOffset) * 64 + i2 + 18] = pixel;
						}
					}
			}

			for (int k = 0; k < yOffset; k++) {
				for (int i2 = 0; i2 < 28; i2++) {
					short pixel = leftPanelPixels[(30 - yOffset + 1 + k) * 28 + i2];
					switch (pixel) {
					case -4081: // $f00f				
						patternTable[row][k * 64 + i2 + 18] = (short) (((patternTable[row][k * 64 + i2 + 18] & 15) * 9) / 16
								+ (((patternTable[row][k * 64 + i2 + 18] & 240) * 9) / 16 & 240)
								+ (((patternTable[row][k * 64 + i2 + 18] & 3840) * 9) / 16 & 3840) + (patternTable[row][k * 64 + i2 + 18] & 61440));
						break;
					case -3856: // $f0f0
						patternTable[row][k * 64 + i2 + 18] = (short) (((patternTable[row][k * 64 + i2 + 18] & 15) * 13) / 16
								+ (((patternTable[row][k * 64 + i2 + 18] & 240) * 13) / 16 & 240)
								+ (((patternTable[row][k * 64 + i2 + 18] & 3840) * 13) / 16 & 3840) + (patternTable[row][k * 64 + i2 + 18] & 61440));
						break;
					case -256: break;
					case -241: // $ff0f				
						patternTable[row][k * 64 + i2 + 18] = (short) (((patternTable[row][k * 64 + i2 + 18] & 15) * 6) / 16
								+ (((patternTable[row][k * 64 + i2 + 18] & 240) * 6) / 16 & 240)
								+ (((patternTable[row][k * 64 + i2 + 18] & 3840) * 6) / 16 & 3840) + (patternTable[row][k * 64 + i2 + 18] & 61440));
						break;
					case -16: // $fff0
						patternTable[row][k * 64 + i2 + 18] = (short) (((patternTable[row][k * 64 + i2 + 18] & 15) * 15) / 16
								+ (((patternTable[row][k * 64 + i2 + 18] & 240) * 15) / 16 & 240)
								+ (((patternTable[row][k * 64 + i2 + 18] & 3840) * 15) / 16 & 3840) + (patternTable[row][k * 64 + i2 + 18] & 61440));
						break;
					default : patternTable[row][k * 64 + i2 + 18] = pixel;
					}
				}
			}
			
			// The bits above the low 10 of tileCode pick the overlay frame. Types 0 and 4 draw
			// none; others read keyedImages[type + 1], 20 wide and 28 rows, at columns 22..41.
			int animationType = (tileCode>>>10);
			if (animationType != 0 && animationType != 4) {
				int yy = 17;
				for (int k = yy; k < 28; k++) {
					for (int i2 = 0; i2 < 20; i2++) {
						short pixel = keyedImages[(tileCode>>>10)+1][(k - yy) * 20 + i2];
						// In keyedImages only 0xF0F0 matters, and it is transparent; it does not shade
						// as it does in the panel data.
						if (pixel != -3856) {
							patternTable[rowA][(27-k) * 64 + i2 + 22] = pixel;
						}
					}
				}
				
				for (int k = 0; k < yy; k++) {
					for (int i2 = 0; i2 < 20; i2++) {
						short pixel = keyedImages[(tileCode>>>10)+1][(k + 28 - yy) * 20 + i2];
						if (pixel != -3856) {
							patternTable[row][k * 64 + i2 + 22] = pixel;
						}
					}
				}
			}
			
			break;
		}
		case 0x00f: {
			int contLandLine = 23;

			// COPY BG
			for (int i = 0; i < 128 * 16; i++) {
				patternTable[row][i] = patternTable[leftLower][i];
				patternTable[rowA][i] = patternTable[leftUpper][i];
			}
			
			// deltas is 40 wide at columns 11..50. Source rows 23..47 fill row from the top, and
			// rows 22..0 fill rowA, again upside down.
			for (int k = contLandLine; k < 48; k++) {
				for (int i2 = 0; i2 < 40; i2++) {
					short pixel = deltas[k * 40 + i2];
					switch (pixel) {
					case -4081: // $f00f				
						patternTable[row][(k-contLandLine) * 64 + i2 + 11] = (short) (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 15) * 9) / 16
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 240) * 9) / 16 & 240)
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 3840) * 9) / 16 & 3840) + (patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 61440));
						break;
					case -3856: // $f0f0
						patternTable[row][(k-contLandLine) * 64 + i2 + 11] = (short) (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 15) * 13) / 16
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 240) * 13) / 16 & 240)
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 3840) * 13) / 16 & 3840) + (patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 61440));
						break;
					case -256: break;
					case -241: // $ff0f				
						patternTable[row][(k-contLandLine) * 64 + i2 + 11] = (short) (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 15) * 6) / 16
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 240) * 6) / 16 & 240)
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 3840) * 6) / 16 & 3840) + (patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 61440));
						break;
					case -16: // $fff0
						patternTable[row][(k-contLandLine) * 64 + i2 + 11] = (short) (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 15) * 15) / 16
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 240) * 15) / 16 & 240)
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 3840) * 15) / 16 & 3840) + (patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 61440));
						break;
					default : patternTable[row][(k-contLandLine) * 64 + i2 + 11] = pixel;
					}
				}
			}

			for (int k = 0; k < contLandLine; k++) {
				for (int i2 = 0; i2 < 40; i2++) {
					short pixel = deltas[(contLandLine - 1 - k) * 40 + i2];
					switch (pixel) {
					case -4081: // $f00f				
						patternTable[rowA][k * 64 + i2 + 11] = (short) (((patternTable[rowA][k * 64 + i2 + 11] & 15) * 9) / 16
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 240) * 9) / 16 & 240)
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 3840) * 9) / 16 & 3840) + (patternTable[rowA][k * 64 + i2 + 11] & 61440));
						break;
					case -3856: // $f0f0
						patternTable[rowA][k * 64 + i2 + 11] = (short) (((patternTable[rowA][k * 64 + i2 + 11] & 15) * 13) / 16
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 240) * 13) / 16 & 240)
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 3840) * 13) / 16 & 3840) + (patternTable[rowA][k * 64 + i2 + 11] & 61440));
						break;
					case -256: break;
					case -241: // $ff0f				
						patternTable[rowA][k * 64 + i2 + 11] = (short) (((patternTable[rowA][k * 64 + i2 + 11] & 15) * 6) / 16
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 240) * 6) / 16 & 240)
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 3840) * 6) / 16 & 3840) + (patternTable[rowA][k * 64 + i2 + 11] & 61440));
						break;
					case -16: // $fff0
						patternTable[rowA][k * 64 + i2 + 11] = (short) (((patternTable[rowA][k * 64 + i2 + 11] & 15) * 15) / 16
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 240) * 15) / 16 & 240)
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 3840) * 15) / 16 & 3840) + (patternTable[rowA][k * 64 + i2 + 11] & 61440));
						break;
					default : patternTable[rowA][k * 64 + i2 + 11] = pixel;
					}
				}
			}
			break;
		}
		}
			
		return;
	}

	public void drawSideBlock(int cutRows, int slot) {
		int row = 26 + 2 * slot;
		int rowA = row + 1;
		// The block is 24 - cutRows rows tall, 16 wide, at columns 23..38. Up to 11 rows go only into
		// rowA, at rows 10 down to 0. Otherwise 11 go there and the rest into row; e.g. cutRows 4
		// gives 20 rows, 9 of them in row. A cutRows above 24 draws nothing.
		if (24 - cutRows < 12) {
			for (int k = 0; k < 24 - cutRows; k++) {
				for (int i = 0; i < 16; i++) {
					patternTable[rowA][(10 - k) * 64 + i + 23] = gaugePixels[k * 16 + i];
				}
			}
		} else {
			for (int k = 0; k < 11; k++) {
				for (int i = 0; i < 16; i++) {
					patternTable[rowA][(10 - k) * 64 + i + 23] = gaugePixels[k * 16 + i];
				}
			}
			for (int k = 11; k < 24 - cutRows; k++) {
				for (int i = 0; i < 16; i++) {
					patternTable[row][(k - 11) * 64 + i + 23] = gaugePixels[k * 16 + i];
				}
			}
		}
	}

	public void drawBottomBlock(int flip, int slot) {
		int row = 26 + 2 * slot;
		int rowA = row + 1;
		int splitRow = 7;
		
		// A flip of 0 draws bottomPixels (8 wide, 20 rows, columns 28..35) as stored, split at
		// source row 7. Any other value draws it upside down.
		if (flip == 0) {
			for (int k = splitRow; k < 20; k++) {
				for (int i = 0; i < 8; i++) {
					patternTable[row][(k-splitRow) * 64 + i + 28] = bottomPixels[k * 8 + i];
				}
			}
	
			for (int k = 0; k < splitRow; k++) {
				for (int i = 0; i < 8; i++) {
					patternTable[rowA][(splitRow-1-k) * 64 + i + 28] = bottomPixels[k * 8 + i];
				}
			}
		} else {
			for (int k = splitRow; k < 20; k++) {
				for (int i = 0; i < 8; i++) {
					patternTable[row][(k-splitRow) * 64 + i + 28] = bottomPixels[(19 - k) * 8 + i];
				}
			}
	
			for (int k = 0; k < splitRow; k++) {
				for (int i = 0; i < 8; i++) {
					patternTable[rowA][(splitRow-1-k) * 64 + i + 28] = bottomPixels[(19 - k) * 8 + i];
				}
			}
		}

	}

    //---------------------------------------------------------------

    /** Загрузка набора спрайтов /z1.png - /z3.png; загруженный набор отмечается битом в ownedWeapons **/
    public void loadSprites(int spriteSet) {
        // All four buffers are replaced on every call, before the spriteSet check, so a spriteSet
        // other than 1..3 leaves them all zero, fully transparent in ARGB 4444. Sizes are 900,
        // 900, 462 and 225 shorts.
        hudPixels        = new short[36 * 25];
        shadeResult      = new short[36 * 25];
        handPixels       = new short[21 * 22];
        crosshairPixels  = new short[15 * 15];

        if (spriteSet == 1) {
            try {
                sheetImage = Image.createImage("/z1.png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The 72x25 surface holds three regions side by side: HUD at x 0..35, crosshair at
            // 36..50, hand at 51..71, since 36 + 15 + 21 = 72.
            Image temp = Image.createImage(72, 25);
            Graphics graphics = temp.getGraphics();
            graphics.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            sheetImage = null;

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            // Scan length equals region width, so each array is packed row by row; the crosshair
            // reads only the top 15 rows.
            dg.getPixels(hudPixels,       0, 36, 0, 0, 36, 25, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.getPixels(crosshairPixels, 0, 15, 36, 0, 15, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);

            //цвет-ключ делаем прозрачным, часть цветов заменяем
            for (int i = 0; i < hudPixels.length; i++) {
                if (hudPixels[i] == (short) 0xFF00) {
                    hudPixels[i] = (short) 0x0000;
                }
            }
            for (int i = 0; i < crosshairPixels.length; i++) {
                // The transparency key is tested first and 0x0000 matches no later key, so no
                // pixel is remapped twice.
                if (crosshairPixels[i] == (short) 0xFF00) {
                    crosshairPixels[i] = (short) 0x0000;
                }
                if (crosshairPixels[i] == (short) 0xF000) {
                    crosshairPixels[i] = (short) 0xAF00;
                }
            }

            dg.getPixels(handPixels, 0, 21, 51, 0, 21, 22, DirectGraphics.TYPE_USHORT_4444_ARGB);

            //цвет-ключ делаем прозрачным, часть цветов заменяем
            for (int i = 0; i < handPixels.length; i++) {
                // No replacement value equals a later key in this chain, so each pixel changes at
                // most once; new mappings must keep that.
                if (handPixels[i] == (short) 0xFF00) {
                    handPixels[i] = (short) 0x0000;
                }
                if (handPixels[i] == (short) 0xFF0F) {
                    handPixels[i] = (short) 0x2F62;
                }
                if (handPixels[i] == (short) 0xFFF0) {
                    handPixels[i] = (short) 0x6F62;
                }
                if (handPixels[i] == (short) 0xF0F0) {
                    handPixels[i] = (short) 0x9F92;
                }
                if (handPixels[i] == (short) 0xF00F) {
                    handPixels[i] = (short) 0xBFF0;
                }
            }

            // Bit 0 marks set 1 as loaded, bits 1 and 2 mark sets 2 and 3; other bits are kept.
            ownedWeapons = (byte) ((ownedWeapons & 0xFFFFFFFE) | 0x1);
        }

        if (spriteSet == 2) {
            try {
                sheetImage = Image.createImage("/z2.png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Image temp = Image.createImage(72, 25);
            Graphics graphics = temp.getGraphics();
            graphics.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            dg.getPixels(hudPixels, 0, 36, 0, 0, 36, 25, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.getPixels(crosshairPixels, 0, 15, 36, 0, 15, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.getPixels(handPixels, 0, 21, 51, 0, 21, 22, DirectGraphics.TYPE_USHORT_4444_ARGB);
            sheetImage = null;

            //цвет-ключ делаем прозрачным, часть цветов заменяем
            for (int i = 0; i < hudPixels.length; i++) {
                if (hudPixels[i] == (short) 0xFF00) {
                    hudPixels[i] = (short) 0x0000;
                }
            }
            for (int i = 0; i < crosshairPixels.length; i++) {
                if (crosshairPixels[i] == (short) 0xFF00) {
                    crosshairPixels[i] = (short) 0x0000;
                }
                if (crosshairPixels[i] == (short) 0xF000) {
                    crosshairPixels[i] = (short) 0xAF00;
                }
            }

            //цвет-ключ делаем прозрачным, часть цветов заменяем
            for (int i = 0; i < handPixels.length; i++) {
                if (handPixels[i] == (short) 0xFF00) {
                    handPixels[i] = (short) 0x0000;
                }
                if (handPixels[i] == (short) 0xFF0F) {
                    handPixels[i] = (short) 0x2F62;
                }
                if (handPixels[i] == (short) 0xFFF0) {
                    handPixels[i] = (short) 0x6F62;
                }
                if (handPixels[i] == (short) 0xF0F0) {
                    handPixels[i] = (short) 0x9F92;
                }
                if (handPixels[i] == (short) 0xF00F) {
                    handPixels[i] = (short) 0xBFF0;
                }
            }
            ownedWeapons = (byte) ((ownedWeapons & 0xFFFFFFFD) | 0x2);
        }

        if (spriteSet == 3) {
            try {
                sheetImage = Image.createImage("/z3.png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Image temp = Image.createImage(72, 25);
            Graphics graphics = temp.getGraphics();
            graphics.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            dg.getPixels(hudPixels,       0, 36, 0, 0, 36, 25, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.getPixels(crosshairPixels, 0, 15, 36, 0, 15, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.getPixels(handPixels,      0, 21, 51, 0, 21, 22, DirectGraphics.TYPE_USHORT_4444_ARGB);

            sheetImage = null;

            for (int i = 0; i < hudPixels.length; i++) {
                if (hudPixels[i] == (short) 0xFF00) {
                    hudPixels[i] = (short) 0x0000;
                }
            }
            for (int i = 0; i < crosshairPixels.length; i++) {
                if (crosshairPixels[i] == (short) 0xFF00) {
                    crosshairPixels[i] = (short) 0x0000;
                }
                if (crosshairPixels[i] == (short) 0xF000) {
                    crosshairPixels[i] = (short) 0xAF00;
                }
            }

            for (int i = 0; i < handPixels.length; i++) {
                if (handPixels[i] == (short) 0xFF00) {
                    handPixels[i] = (short) 0x0000;
                }
                if (handPixels[i] == (short) 0xFF0F) {
                    handPixels[i] = (short) 0x2F62;
                }
                if (handPixels[i] == (short) 0xFFF0) {
                    handPixels[i] = (short) 0x6F62;
                }
                if (handPixels[i] == (short) 0xF0F0) {
                    handPixels[i] = (short) 0x9F92;
                }
                if (handPixels[i] == (short) 0xF00F) {
                    handPixels[i] = (short) 0xBFF0;
                }
            }
            ownedWeapons = (byte) ((ownedWeapons & 0xFFFFFFFB) | 0x4);
        }

    }

    // Загрузка второстепенных спрайтов
    public void loadObjectImages(int spriteType) {
        if (spriteType == 1) {
            try {
                sheetImage = Image.createImage("/oS2.png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Image temp = Image.createImage(22, 23);
            Graphics graphics = temp.getGraphics();
            
            graphics.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            sheetImage = null;

            // loadedImage must already hold 22 * 23 = 506 shorts; type 2 needs 52 * 13 = 676 and type
            // 3 needs 50 * 13 = 650.
            dg.getPixels(loadedImage, 0, 22, 0, 0, 22, 23,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

        if (spriteType == 2) {
            try {
                sheetImage = Image.createImage("/oS1.png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Image temp = Image.createImage(52, 13);
            Graphics graphics = temp.getGraphics();
            graphics.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            sheetImage = null;
            
            dg.getPixels(loadedImage, 0, 52, 0, 0, 52, 13, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

        if (spriteType == 3) {
            try {
            	//файл тот же, но спрайты смещены по-другому
                sheetImage = Image.createImage("/oS1.png"); 
            } catch (Exception e) {
                e.printStackTrace();
            }

            Image temp = Image.createImage(50, 13);
            Graphics graphics = temp.getGraphics();
            
            // Drawing at (-1, -13) on a 50x13 surface takes source columns 1..50 and rows 13..25
            // of the file that type 2 reads from row 0.
            graphics.drawImage(sheetImage, -1, -13, Graphics.TOP | Graphics.LEFT);

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            sheetImage = null;
            
            dg.getPixels(loadedImage, 0, 50, 0, 0, 50, 13, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    // Для каждой видимой ячейки рисует грани, обращённые к камере при текущем угле
    private void processCells() {
        // Walks the first visibleCellCount cells; cellRows and cellCols must hold at least that many
        // entries.
        for (byte i = 0; i < visibleCellCount; i++) {
            // angleIndex 0..47 falls into eight sectors, the wider ones testing three faces and
            // the narrower ones two; any other value draws nothing. The call order decides ties in
            // the depth test.
            switch (angleIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 45:
                case 46:
                case 47: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 12 >>> 28) != 0) {
                        drawSegment(3, cellCols[i], cellRows[i]);
                    }

                    if ((cellGrid[cellRows[i]][cellCols[i]] << 5 >>> 28) != 0) {
                        drawSegment(4, cellCols[i], cellRows[i]);
                    }

                    if ((cellGrid[cellRows[i]][cellCols[i]] << 19 >>> 28) != 0) {
                        drawSegment(2, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 12 >>> 28) != 0) {
                        drawSegment(3, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 5 >>> 28) != 0) {
                        drawSegment(4, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 5 >>> 28) != 0) {
                        drawSegment(4, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 28 >>> 28) != 0) {
                    	drawSegment(1, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 12 >>> 28) != 0){
                        drawSegment(3, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 20: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 5 >>> 28) != 0) {
                        drawSegment(4, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 28 >>> 28) != 0) {
                    	drawSegment(1, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 28 >>> 28) != 0) {
                    	drawSegment(1, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 19 >>> 28) != 0) {
                        drawSegment(2, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 5 >>> 28) != 0) {
                        drawSegment(4, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 28:
                case 29:
                case 30:
                case 31:
                case 32: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 28 >>> 28) != 0) {
                    	drawSegment(1, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 19 >>> 28) != 0) {
                        drawSegment(2, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 19 >>> 28) != 0) {
                        drawSegment(2, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 12 >>> 28) != 0) {
                        drawSegment(3, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 28 >>> 28) != 0) {
                        drawSegment(1, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 40:
                case 41:
                case 42:
                case 43:
                case 44: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 19 >>> 28) != 0) {
                        drawSegment(2, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 12 >>> 28) != 0) {
                        drawSegment(3, cellCols[i], cellRows[i]);
                    }
                    break;
                }
            }
        }
    }

    // Проецирует грань ячейки на экран и заполняет по столбцам буферы глубины, текстуры и освещения
    private void drawSegment(int segmentType, int cellX, int cellY) {
        int bitShift = 0;
        int startAxis1 = 0;
        int startAxis2 = 0;
        int startDepth1 = 0;
        int startDepth2 = 0;
        int midAxis = 0;
        int startDepth3 = 0;
        int envelopeShift = 0;
        int shadeBase = 0;
        int shadeRange = 0;
        int midpointShading = 0;

        switch (segmentType) {
            case 1:
                bitShift = 28;
                startAxis1 = 0;
                startDepth1 = 0;
                startAxis2 = 256;
                startDepth2 = 0;
                midAxis = 128;
                startDepth3 = 0;
                envelopeShift = 25;
                shadeBase = 0;
                shadeRange = 1;
                midpointShading = 32;
                break;
            case 2: {
                bitShift = 19;
                startAxis1 = 256;
                startDepth1 = 0;
                startAxis2 = 256;
                startDepth2 = 256;
                midAxis = 256;
                startDepth3 = 128;
                envelopeShift = 16;
                shadeBase = 0;
                shadeRange = 1;
                midpointShading = 32;
                break;
            }
            case 3:
                bitShift = 12;
                startAxis1 = 256;
                startDepth1 = 256;
                startAxis2 = 0;
                startDepth2 = 256;
                midAxis = 128;
                startDepth3 = 256;
                envelopeShift = 9;
                shadeBase = 63;
                shadeRange = -1;
                midpointShading = 31;
                break;
            case 4:
                bitShift = 5;
                startAxis1 = 0;
                startDepth1 = 256;
                startAxis2 = 0;
                startDepth2 = 0;
                midAxis = 0;
                startDepth3 = 128;
                envelopeShift = 2;
                shadeBase = 63;
                shadeRange = -1;
                midpointShading = 31;
                break;
        }

        // cellGrid packs four faces into one int, seven bits each: a 4-bit value at bits 0-3,
        // 9-12, 16-19 and 23-26 for faces 1 to 4, with a 3-bit envelope just above each at bits
        // 4-6, 13-15, 20-22 and 27-29. That is why envelopeShift is always bitShift minus 3.
        int faceValue  = cellGrid[cellY][cellX] << bitShift >>> 28;
        int innerAxis  = 0;
        boolean useInner   = false;

        // Values 10 to 15 refresh tile or sprite content before projection, so this runs even when
        // the face is then skipped; values 9 to 15 split the face at its midpoint.
        switch (faceValue) {
            case 9:
            	useInner   = true;
                break;
            case 10:
            case 11:
            case 12:
            case 13: {
                updateTiles(faceValue, cellX, cellY);
                useInner = true;
                break;
            }
            case 14:
            case 15: {
                // Values 14 and 15 select sprite slot 0 or 1.
                updateSprite(faceValue - 14, cellX, cellY, segmentType);
                useInner = true;
            }
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                break;
        }

        // A cell spans 256 world units; each face is the edge between two of its corners, and the
        // edge midpoint is projected only for split faces.
        projectToScreen((cellX << 8) + startAxis1, (cellY << 8) + startDepth1);
        int screenAxis1 = screenX;
        int screenDepth1 = projectedY;

        projectToScreen((cellX << 8) + startAxis2, (cellY << 8) + startDepth2);
        int screenAxis2  = screenX;
        int screenDepth2 = projectedY;

        if (useInner) {
            projectToScreen((cellX << 8) + midAxis, (cellY << 8) + startDepth3);
            innerAxis = screenX;
        }

        // A face whose second corner projects at or right of its first is not drawn; this also
        // keeps axisRange above zero for the division below.
        if (screenAxis2 >= screenAxis1) {
            return;
        }

        int furthestLeft  = 0;
        int farthestRight;
        int leftWidth = 0;
        int rightWidth = 0;

        int axisRange = screenAxis1 - screenAxis2;
        int depthDelta = screenDepth1 - screenDepth2;

        // Depth is interpolated in 10-bit fixed point: a change of 8 over 32 columns gives a step
        // of (8 << 10) / 32 = 256 per column.
        int depthStep = (depthDelta << 10) / axisRange;

        if (useInner) {
            leftWidth = screenAxis1 - innerAxis;
            rightWidth = innerAxis - screenAxis2;
        }

        byte envValue = (byte) ((cellGrid[cellY][cellX] << envelopeShift) >>> 29);

        // Only screen columns from firstColumn up to, not including, endColumn are filled, 12..75
        // with the defaults; depthBuffer, cellData and columnLight must reach index endColumn - 1.
        if (screenAxis2 < firstColumn) {
            furthestLeft = firstColumn - screenAxis2;
        }

        farthestRight = screenAxis1;
        if (screenAxis1 > endColumn) {
            farthestRight = endColumn;
        }

        int ceilDepth = farthestRight - screenAxis2;

        if (useInner) {
            for (int lx = furthestLeft; lx < ceilDepth; lx++) {
                int gradient = (screenDepth2 << 10) + lx * depthStep;

                int targetX  = screenAxis2 + lx;

                // A column is taken only by a strictly larger depth value, so on a tie the face
                // drawn first keeps it.
                if (depthBuffer[targetX] < gradient) {
                    depthBuffer[targetX] = gradient;
                    if (lx < rightWidth) {
                        // Shift binds looser than plus, so the whole shade lands in bits 6-11.
                        // With shadeRange -1 and shadeBase 63 the right part runs 63 down to 32
                        // and the left part 31 down to 0; faces 1 and 2 run 0 up to 63.
                        int angl = ((lx << 5) / rightWidth) * shadeRange + shadeBase << 6;
                        // cellData holds the face value in bits 0-3, flag bits 0x6000 and the
                        // shade column in bits 6-11.
                        cellData[targetX] = (short) ((faceValue | 0x6000) | angl);
                    } else {
                        // leftWidth cannot be zero here: ceilDepth is at most axisRange, which
                        // equals leftWidth plus rightWidth, so reaching this branch means 0 <= lx
                        // - rightWidth < leftWidth.
                        int angl = (((lx - rightWidth) << 5) / leftWidth) * shadeRange + midpointShading << 6;
                        cellData[targetX] = (short) ((faceValue | 0x6000) | angl);
                    }
                    columnLight[targetX] = envValue;
                }
            }
            return;
        }

        for (int lx = furthestLeft; lx < ceilDepth; lx++) {
            int gradient = (screenDepth2 << 10) + lx * depthStep;

            int targetX  = screenAxis2 + lx;
            if (depthBuffer[targetX] < gradient) {
                depthBuffer[targetX] = gradient;
                // lx stays below axisRange, so the column is 0..63; for axisRange 40 and lx 20 it
                // is 1280 / 40 = 32, stored as 32 << 6 = 2048.
                int angl = ((lx << 6) / axisRange) << 6;
                cellData[targetX] = (short) ((faceValue | 0x6000) | angl);
                columnLight[targetX] = envValue;
            }
        }
    }

    private void updateSprite(int slot, int cellX, int cellY, int segmentType) {
        boolean objectFound = false;
        int     code = 0;
        int key = 0;
        int kind = 0;

        for (int oi = 0; oi < spriteCount; oi++) {
            // Key layout: cellX in bits 0-4, cellY in bits 5-9, segmentType from bit 10, so cellX
            // and cellY must be below 32 to match enemyData[oi][3].
            key = cellX | cellY << 5 | segmentType << 10;
            if (enemyData[oi][3] != key) {
                continue;
            }

            code = enemyData[oi][0];
            int animVal = enemyData[oi][4];
            kind = code & 1023;

            // The animation value must fit the low four bits, since composeTile gets it back with
            // & 15; a larger value would run into code.
            spriteCodes[slot] = animVal | code << 4;

            if (kind == 15) {
                // Scales the position by 22/80: a value of 30 gives (40 * 22) / 80 = 11, then cast
                // to byte.
                axisPrev[slot] = (byte) ( ( (enemyData[oi][7] + 10) * 22 ) / 80 );
            }
            if (kind == 14) {
                axisPrev[slot] = (byte) enemyData[oi][7];
            }

            axisPos[slot] = (byte) oi;
            objectFound = true;
            break;
        }

        // lastSpriteCodes holds the last composed code per slot, so composeTile runs only when code or
        // animation changed.
        if (objectFound && spriteCodes[slot] != lastSpriteCodes[slot]) {
            composeTile(code, spriteCodes[slot] & 15, 1, 1, slot);
            lastSpriteCodes[slot] = spriteCodes[slot];
        }

        // The block is redrawn only when the matched object or its position changed; updateTiles
        // sets axisDir to -1 to force it.
        if (objectFound && (axisPos[slot] != axisDir[slot] || axisPrev[slot] != axisNext[slot])) {
            if (kind == 15) {
                drawSideBlock(axisPrev[slot], slot);
            }
            if (kind == 14) {
                drawBottomBlock(axisPrev[slot], slot);
            }
            axisDir[slot] = axisPos[slot];
            axisNext[slot] = axisPrev[slot];
        }
    }

    private void updateTiles(int tileType, int cellX, int cellY) {
        // Same key layout as in updateSprite, with tileType 10..13 from bit 10; a row matches on
        // either of its first two columns.
        int world = cellX | cellY << 5 | tileType << 10;
        boolean scriptChanged = false;
        boolean objectFound = false;

        int gameInfo = 0;
        int rot = 0;

        for (byte y = 0; y < fieldCount; y++) {
            if (groupTable[y][0] != world && groupTable[y][1] != world) {
                continue;
            }

            // gameInfo holds type in bits 0-3, state in 4-7, effect in 8-11, rot in 12-13 and the
            // found flag in bit 15; groupFrame below reads only bits 8-10.
            gameInfo = groupTable[y][2];
            groupLeftPair = (byte) (gameInfo & 15);
            groupRightPair = (byte) (gameInfo >>> 4 & 15);
            backgroundId = (byte) (gameInfo >>> 8 & 15);

            byte index = 0;
            if (groupLeftPair == 1 || groupRightPair == 1) {
                // lastBackgroundId still holds the value from before this call; it is updated only
                // after buildBackground further down.
                index = lastBackgroundId;
            }

            // tileType - 10 gives slots 0..3, so groupCodes and lastObjectCodes need four entries.
            groupCodes[tileType - 10] = groupTable[y][0] | index << 15;
            if (groupCodes[tileType - 10] != lastObjectCodes[tileType - 10]) {
                scriptChanged = true;
            }

            currentId  = (byte) groupTable[y][0];
            objectFound  = (gameInfo >> 15 & 1) == 1;
            rot = (gameInfo >>> 12) & 3;
            break;
        }

        // A new group id resets both sprite slots so the next updateSprite composes and draws them
        // again.
        if (objectFound && currentId != lastId) {
            groupFrame = (byte) (gameInfo >>> 8 & 7);
            for (byte o = 0; o < 2; o++) {
                lastSpriteCodes[o]  = 0;
                axisDir[o] = -1;
            }
            lastId = currentId;
        }

        // lastGroupFrame holds the frame already copied, so patterns are rebuilt only when it changes.
        if (groupFrame != lastGroupFrame) {
            byte[][] patterns = new byte[][] {
                    {2, 22, 0}, {2, 8, 1}, {16, 22, 0}, {16, 8, 1}
            };

            for (byte y = 0; y < 2; y++) {
                for (byte u = 0; u < patterns.length; u++) {
                    for (int py = 0; py < 8; py++) {
                        for (int px = 0; px < 4; px++) {
                            // Copies an 8x4 block from patternSources[groupFrame * 2 + third
                            // column] into a grid 32 wide; for u 0 and y 0 it fills rows 2..9,
                            // columns 22..25, and table 31 gets the same blocks one row lower.
                            // patternSources needs groupFrame * 2 + 2 entries, 16 for frame 7.
                            patternTable[30 + y][(py + patterns[u][0] + y) * 32 + px + patterns[u][1]] = patternSources[groupFrame * 2 + patterns[u][2]][py * 4 + px];
                        }
                    }
                }
            }
            lastGroupFrame = groupFrame;
        }

        if (objectFound && backgroundId != lastBackgroundId) {
            buildBackground(backgroundId);
            lastBackgroundId = backgroundId;
        }

        // composeTile runs only when the packed group code differs from the one last composed for
        // this slot.
        if (scriptChanged) {
            composeTile(tileType, groupLeftPair, groupRightPair, rot, 0);
            lastObjectCodes[tileType - 10] = groupCodes[tileType - 10];
        }
    }

    // Advances every active entry by one step and applies its 3x3 cell pattern when it reaches a stop.
    private void stepEntries() {
        // Row layout: words 0-3 and 8-11 are the end points of each leaf, 4 flags, 5 progress g (0
        // to 256), 6 step counter, 7 active when 1, 12-13 cell column and row, 15 block origin and
        // neighbour fields, 16-24 pattern, 25 fixed coordinate.
        for (byte e = 0; e < this.entryCount; e = (byte) (e + 1)) {
            int dx = 0;
            int dz = 0;
            int flags = this.entryState[e][4];
            int cx = this.entryState[e][12];
            int cz = this.entryState[e][13];

            int g;

            if (this.entryState[e][7] != 1) {
                continue;
            }
            if ((flags >> 23 & 0x1) == 0) {
                if ((flags >> 14 & 0x3) == 2) {
                    // Bits 14-15 offset the fixed coordinate by 40 either way. Values 0 and 1
                    // leave it on word 25.
                    dx = 40;
                }
                if ((flags >> 14 & 0x3) == 3) {
                    dx = -40;
                }
                g = this.entryState[e][5];
                if ((flags >> 22 & 0x1) == 0) {
                    flags |= 1 << 8;
                    // Word 6 counts closing steps. Once it drops to 0 or below, bit 22 moves the
                    // entry to the opening branch.
                    this.entryState[e][6]--;
                    if (g > 0) {
                        g -= 20;
                        dz = 20;
                        // g moves in steps of 20, so this equality needs g on the 20-step grid
                        // from 256: 256, 236, 216, 196, 176 reaches it on the fourth step.
                        if (g == 256 - 80) {
                            this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & 0xbfffffff;
                            flags &= ~(0x3 << 28);
                            // p walks words 16..24, one pattern per cell, row by row.
                            int p = 15 + 1;
                            for (int l = 0; l < 3; l++) {
                                for (int j = 0; j < 3; j++) {
                                    // Word 15 packs the top-left corner of the 3x3 block (x in
                                    // bits 0-4, z in bits 5-9), so corner + 2 must stay inside
                                    // cellGrid on both axes.
                                    int xp = (this.entryState[e][15] & 0x1F) + j;
                                    int zp = (this.entryState[e][15] >> 5 & 0x1F) + l;
                                    int cellval = this.cellGrid[zp][xp];
                                    int pattern = this.entryState[e][p];
                                    // Bit 31 clear with bit 7 set selects four 3-bit fields at
                                    // bits 4, 13, 20 and 27. Every other cell uses the 7-bit
                                    // layout below. (1 << 31) + (1 << 7) is 0x80000080 as an int.
                                    if ((this.cellGrid[zp][xp] & (0x1 << 31) + (0x1 << 7)) == 128) {
                                        int red = pattern & 0x7;
                                        int grn = pattern >> 3 & 0x7;
                                        int blu = pattern >> 6 & 0x7;
                                        int bri = pattern >> 9 & 0x7;

                                        int r2 = (cellval >> 4 & 0x7) - red;
                                        int g2 = (cellval >> 13 & 0x7) - grn;
                                        int b2 = (cellval >> 20 & 0x7) - blu;
                                        int a2 = (cellval >> 27 & 0x7) - bri;
                                        if (r2 < 0) {
                                            r2 = 0;
                                        }
                                        if (g2 < 0) {
                                            g2 = 0;
                                        }
                                        if (b2 < 0) {
                                            b2 = 0;
                                        }
                                        if (a2 < 0) {
                                            a2 = 0;
                                        }
                                        // 0xC78F1F8F clears exactly bits 4-6, 13-15, 20-22 and
                                        // 27-29, keeping bits 7 and 31 that chose this branch.
                                        this.cellGrid[zp][xp] = cellval & 0xC78F1F8F | r2 << 4 | g2 << 13 | b2 << 20 | a2 << 27;
                                    } else {
                                        int tex = pattern & 0x7F;
                                        int bgn = pattern >> 10 & 0x7F;
                                        int clr = pattern >> 7 & 0x7;
                                        int div = pattern >> 17 & 0x7;
                                        int xcrd = pattern >> 20 & 0x7;

                                        int tex2 = (cellval & 0x7F) - tex;
                                        int bgn2 = (cellval >> 16 & 0x7F) - bgn;
                                        int clr2 = (cellval >> 13 & 0x7) - clr;
                                        int div2 = (cellval >> 23 & 0x7) - div;
                                        int xcrd2 = (cellval >> 26 & 0x7) - xcrd;
                                        int mm = (cellval & 0x7F) / 9;
                                        int ms = (cellval >> 16 & 0x7F) / 9;
                                        // Keeps the 7-bit field inside its group of nine. For 40,
                                        // the group is 36..44, so subtracting 10 stops at 36
                                        // instead of 30.
                                        if (tex2 < mm * 9) {
                                            tex2 = mm * 9;
                                        }
                                        if (bgn2 < ms * 9) {
                                            bgn2 = ms * 9;
                                        }
                                        if (clr2 < 0) {
                                            clr2 = 0;
                                        }
                                        if (div2 < 0) {
                                            div2 = 0;
                                        }
                                        if (xcrd2 < 0) {
                                            xcrd2 = 0;
                                        }
                                        int packed = tex2 | clr2 << 13 | bgn2 << 16 | div2 << 23 | xcrd2 << 26;
                                        if ((this.cellGrid[zp][xp] & 0x100) != 0) {
                                            // With bit 8 set the mask keeps only bits 7-12 and
                                            // 29-31. Otherwise it keeps everything except bits 0-6
                                            // and 13-22.
                                            this.cellGrid[zp][xp] = cellval & 0xe0001f80 | packed;
                                        } else {
                                            this.cellGrid[zp][xp] = cellval & ~0x7fe07f | packed;
                                        }
                                    }
                                    p++;
                                }
                            }
                        }
                    } else {
                        this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & 0xbfffffff;
                        g = 0;
                        dz = 0;
                        // With bit 20 the entry stops once g reaches 0. Otherwise it stays active
                        // at 0 until the counter runs out.
                        if ((flags >> 20 & 0x1) == 1) {
                            this.entryState[e][7] = 0;
                            flags |= 1 << 22;
                        }
                    }
                    if (this.entryState[e][6] <= 0) {
                        flags |= 1 << 22;
                    }
                } else {
                    // At g 240 the step still runs, giving 260. The next call clamps to 256, stops
                    // the entry and leaves 80 on the counter with bit 22 clear, so the next run
                    // closes.
                    if (g < 256) {
                        // While the cell has bit 29 or 22 set the entry waits, with g and position
                        // unchanged. Opening sets cell bit 30, and closing clears it again.
                        if ((this.cellGrid[cz][cx] & 0x20400000) == 0) {
                            this.cellGrid[cz][cx] = this.cellGrid[cz][cx] | 0x40000000;
                            g += 20;
                            dz = -20;
                            // Counting up from 0, the seventh step reaches 140. A g off this grid
                            // never applies the pattern.
                            if (g == 140) {
                                flags = flags & ~(0x3 << 28) | 1 << 12;
                                int p = 15 + 1;
                                for (int slot = 0; slot < 3; slot++) {
                                    for (int shift = 0; shift < 3; shift++) {
                                        int xp = (this.entryState[e][15] & 0x1F) + shift;
                                        int zp = (this.entryState[e][15] >> 5 & 0x1F) + slot;
                                        int cellval = this.cellGrid[zp][xp];
                                        int pattern = this.entryState[e][p];
                                        if ((this.cellGrid[zp][xp] & 0x80000080) == 128) {
                                            int reds = pattern & 0x7;
                                            int grns = pattern >> 3 & 0x7;
                                            int blus = pattern >> 6 & 0x7;
                                            int brie = pattern >> 9 & 0x7;
                                            int r2 = (cellval >> 4 & 0x7) + reds;
                                            int g2 = (cellval >> 13 & 0x7) + grns;
                                            int b2 = (cellval >> 20 & 0x7) + blus;
                                            int a2 = (cellval >> 27 & 0x7) + brie;
                                            if (r2 > 7) {
                                                r2 = 7;
                                            }
                                            if (g2 > 7) {
                                                g2 = 7;
                                            }
                                            if (b2 > 7) {
                                                b2 = 7;
                                            }
                                            if (a2 > 7) {
                                                a2 = 7;
                                            }
                                            this.cellGrid[zp][xp] = cellval & 0xC78F1F8F | r2 << 4 | g2 << 13 | b2 << 20 | a2 << 27;
                                        } else {
                                            int texs = pattern & 0x7F;
                                            int bgns = pattern >> 10 & 0x7F;
                                            int clrs = pattern >> 7 & 0x7;
                                            int divs = pattern >> 17 & 0x7;
                                            int xcrs = pattern >> 20 & 0x7;
                                            int mmb = (cellval & 0x7F) / 9;
                                            int msb = (cellval >> 16 & 0x7F) / 9;
                                            int t2 = (cellval & 0x7F) + texs;
                                            int bg2 = (cellval >> 16 & 0x7F) + bgns;
                                            int c2 = (cellval >> 13 & 0x7) + clrs;
                                            int d2 = (cellval >> 23 & 0x7) + divs;
                                            int x2 = (cellval >> 26 & 0x7) + xcrs;
                                            // Same grouping on the way up: 40 plus 10 stops at 44,
                                            // the top of the 36..44 group.
                                            if (t2 > 8 + mmb * 9) {
                                                t2 = 8 + mmb * 9;
                                            }
                                            if (bg2 > 8 + msb * 9) {
                                                bg2 = 8 + msb * 9;
                                            }
                                            if (c2 > 7) {
                                                c2 = 7;
                                            }
                                            if (d2 > 7) {
                                                d2 = 7;
                                            }
                                            if (x2 > 7) {
                                                x2 = 7;
                                            }
                                            if ((this.cellGrid[zp][xp] & 0x100) != 0) {
                                                this.cellGrid[zp][xp] = cellval & 0xe0001f80 | t2 | c2 << 13 | bg2 << 16 | d2 << 23 | x2 << 26;
                                            } else {
                                                this.cellGrid[zp][xp] = cellval & ~0x7fe07f | t2 | c2 << 13 | bg2 << 16 | d2 << 23 | x2 << 26;
                                            }
                                        }
                                        p++;
                                    }
                                }
                            }
                        }
                    } else {
                        g = 256;
                        dz = 0;
                        this.entryState[e][7] = 0;
                        this.entryState[e][6] = 80;
                        flags = flags & ~(1 << 22) & ~(1 << 8) & ~(1 << 12);
                        dx = 0;
                    }
                }
                this.entryState[e][5] = g;
                // Bit 21 selects a split (two-leaf) entry, bit 24 the axis it moves along.
                switch (flags >> 21 & 0x1) {
                    case 0:
                        switch (flags >> 24 & 0x1) {
                            case 0:
                                (this.entryState[e])[0] = (this.entryState[e])[0] + dz;
                                (this.entryState[e])[2] = (this.entryState[e])[2] + dz;
                                (this.entryState[e])[3] = (this.entryState[e])[1] = (this.entryState[e])[25] + dx;
                                break;
                            case 1:
                                (this.entryState[e])[1] = (this.entryState[e])[1] + dz;
                                (this.entryState[e])[3] = (this.entryState[e])[3] + dz;
                                (this.entryState[e])[2] = (this.entryState[e])[0] = (this.entryState[e])[25] + dx;
                                break;
                        }
                        break;
                    case 1:
                        switch (flags >> 24 & 0x1) {
                            case 0:
                                (this.entryState[e])[0] = (this.entryState[e])[0] - (dz >> 1);
                                (this.entryState[e])[2] = (this.entryState[e])[2] - (dz >> 1);
                                (this.entryState[e])[8] = (this.entryState[e])[8] + (dz >> 1);
                                (this.entryState[e])[10] = (this.entryState[e])[10] + (dz >> 1);
                                (this.entryState[e])[3] = (this.entryState[e])[1] = (this.entryState[e])[9] = (this.entryState[e])[11] = (this.entryState[e])[25] + dx;
                                break;
                            case 1:
                                (this.entryState[e])[1] = (this.entryState[e])[1] + (dz >> 1);
                                (this.entryState[e])[3] = (this.entryState[e])[3] + (dz >> 1);
                                (this.entryState[e])[9] = (this.entryState[e])[9] - (dz >> 1);
                                (this.entryState[e])[11] = (this.entryState[e])[11] - (dz >> 1);
                                (this.entryState[e])[2] = (this.entryState[e])[0] = (this.entryState[e])[8] = (this.entryState[e])[10] = (this.entryState[e])[25] + dx;
                                break;
                        }
                        break;
                }
            } else if ((flags >> 16 & 0x3) != 0) {
                // eventPending is raised only on entering state 10, not on every step.
                if (this.lockedMessageSource != 10) {
                    this.eventPending = true;
                    this.lockedMessageSource = 10;
                }
                switch (flags >> 16 & 0x3) {
                    case 1:
                        this.pendingEvent = 1;
                        break;
                    case 2:
                        this.pendingEvent = 2;
                        break;
                    case 3:
                        this.pendingEvent = 3;
                        break;
                }
                this.entryState[e][7] = 0;
            }

            // flags is a local copy, so without this write-back the bits set above are lost.
            this.entryState[e][4] = flags;
        }
    }

    // Draws the visible faces of the listed entries into the column buffers, using the depth buffer.
    private void rasterize() {
        for (int e = 0; e < this.visibleEntryCount; e++) {
            // visibleEntries holds 1-based entry indices, so a 0 would index -1.
            int sidx = this.visibleEntries[e] - 1;
            int flags = this.entryState[sidx][4];
            int cx = this.entryState[sidx][12];
            int cz = this.entryState[sidx][13];
            // An entry with g at 0 is not drawn, and its flags are written back unchanged.
            if (this.entryState[sidx][5] != 0) {
                int r = 15;
                int r2 = 15;
                int texid = 5, texsh = 5;
                // Bits 30 and 31 drop the +15 shade offset and switch that side from texture 5 to
                // 6, which also turns off the folding below.
                if ((flags >>> 30 & 0x1) != 0) {
                    r = 0;
                    texid = 6;
                }
                if ((flags >>> 31 & 0x1) != 0) {
                    r2 = 0;
                    texsh = 6;
                }
                int tex1sh = 6, i = 1, aa = 0;
                int j = 1, bb = 0;
                // A split entry maps half the texture (shift 5, columns 0-31) onto each leaf, and
                // the first leaf's side one runs it backwards from 31.
                if ((this.entryState[sidx][4] >> 21 & 0x1) == 1) {
                    tex1sh = 5;
                    j = -1;
                    bb = 32 - 1;
                }
                // Runs at offset 0, and again at 8 for the second leaf of a split entry.
                for (int p = 0; p <= (this.entryState[sidx][4] >> 21 & 0x1) * 8; p = p + 8) {
                    // The second leaf mirrors the first: side two runs backwards, side one
                    // forwards.
                    if (p == 8) {
                        i = -1;
                        aa = 32 - 1;
                        j = 1;
                        bb = 0;
                    }
                    // From here, screenX is used as the screen column and projectedY as the depth.
                    this.projectToScreen(this.entryState[sidx][p], this.entryState[sidx][1 + p]);
                    int x0 = this.screenX;
                    int y0i = this.screenX;
                    int y0 = this.projectedY;
                    int y0i2 = this.projectedY;
                    this.projectToScreen(this.entryState[sidx][2 + p], this.entryState[sidx][3 + p]);
                    int x1 = this.screenX;
                    int y1i = this.screenX;
                    int y1 = this.projectedY;
                    int y1i2 = this.projectedY;
                    flags |= 1 << 11;
                    // Face seen from one side: projected end lies left of the start.
                    if (y1i < y0i) {
                        int skip = 0;
                        int width = y0i - y1i;
                        int patternIndex = (flags & 15) + r;
                        // Depth is interpolated with 10 fraction bits. A drop of 200 over 50
                        // columns gives (200 << 10) / 50 = 4096, four units per column.
                        int step = ((y0 - y1i2) << 10) / width;
                        flags |= 1 << 27;
                        // Bits 27-29 read 5 only when side one is drawn (bit 27) and bits 28-29
                        // hold 2 from the other side. With the zero case, the cell and its
                        // neighbours are rewritten on first sight or when the visible side flips,
                        // not every frame.
                        if ((flags >> 28 & 0x3) == 0 || (flags >> 27 & 0x7) == 5) {
                            switch (flags >> 25 & 0x3) {
                                case 1:
                                    // Bit 8 is set by every closing step and cleared when opening
                                    // completes. While it is set, this case leaves the cells
                                    // alone.
                                    if ((flags & 0x100) == 0) {
                                        this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & ~0x7fe07f | this.entryState[sidx][27];
                                        if ((flags >> 24 & 0x1) == 0) {
                                            // cx ± 1 (or cz ± 1 with bit 24) must lie inside
                                            // cellGrid, so the entry must not sit on the grid
                                            // border.
                                            this.cellGrid[cz][cx - 1] = this.cellGrid[cz][cx - 1] & ~(0x7 << 13) | ((this.entryState[sidx][15] >> 21 & 0x7) << 13);
                                            // Shift binds looser than addition, so "0x7 << 13 +
                                            // 14" is 0x7 << 27 and "21 + 3" is 24. The right
                                            // neighbour gets bits 27-29 from bits 24-26 of word
                                            // 15, and the left one gets bits 13-15 from bits
                                            // 21-23.
                                            this.cellGrid[cz][cx + 1] = this.cellGrid[cz][cx + 1] & ~(0x7 << 13 + 14) | ((this.entryState[sidx][15] >> 21 + 3 & 0x7) << 13 + 14);
                                        } else {
                                            this.cellGrid[cz - 1][cx] = this.cellGrid[cz - 1][cx] & ~(0x7 << 20) | ((this.entryState[sidx][15] >> 21 & 0x7) << 20);
                                            this.cellGrid[cz + 1][cx] = this.cellGrid[cz + 1][cx] & ~(0x7 << 4) | ((this.entryState[sidx][15] >> 21 + 3 & 0x7) << 4);
                                        }
                                    }
                                    break;
                                case 2:
                                    this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & ~0x7fe07f | this.entryState[sidx][26];
                                    if ((flags >> 24 & 0x1) == 0) {
                                        this.cellGrid[cz][cx - 1] = this.cellGrid[cz][cx - 1] & ~(0x7 << 13) | ((this.entryState[sidx][15] >> 15 & 0x7) << 13);
                                        this.cellGrid[cz][cx + 1] = this.cellGrid[cz][cx + 1] & ~(0x7 << 13 + 14) | ((this.entryState[sidx][15] >> 15 + 3 & 0x7) << 13 + 14);
                                    } else {
                                        this.cellGrid[cz - 1][cx] = this.cellGrid[cz - 1][cx] & ~(0x7 << 20) | ((this.entryState[sidx][15] >> 15 & 0x7) << 20);
                                        this.cellGrid[cz + 1][cx] = this.cellGrid[cz + 1][cx] & ~(0x7 << 4) | ((this.entryState[sidx][15] >> 15 + 3 & 0x7) << 4);
                                    }
                                    break;
                            }
                            // Records side one as drawn last so later frames skip the rewrite.
                            // stepEntries clears bits 28-29 when g hits 176 or 140, which forces a
                            // new one.
                            flags = flags & ~(0x3 << 28) | 0x1 << 28;
                        }
                        // Side one takes its envelope from cell bits 23-25, side two from bits
                        // 26-28.
                        byte env = (byte) (this.cellGrid[cz][cx] >> 23 & 0x7);
                        // Width and step are taken before clipping, so the visible part keeps the
                        // texture and depth of the whole face. Columns run 0 to 87.
                        if (x1 < 0) {
                            skip = -x1;
                        }
                        if (y0i > 88) {
                            y0i = 88;
                        }
                        int k = skip;
                        int m = y0i - x1;
                        while (k < m) {
                            int z = (k * step) + (y1i2 << 10);
                            int xv = (x1 + k);
                            // Larger z wins, and equal z overwrites.
                            if (!(this.depthBuffer[xv] > z)) {
                                this.depthBuffer[xv] = z;
                                int txv = (bb + j * ((k << tex1sh) / width));
                                // Texture 5 folds its 64 columns onto 32. With width 20 and k 15,
                                // (15 << 6) / 20 = 48 is drawn as 15.
                                if (txv > 64 / 2 - 1 && texid == 5) {
                                    txv = 64 - 1 - txv;
                                }
                                // Addition binds before the shifts, so the texture column lands at
                                // bit 6 and the texture id at bit 12. The shade in the low bits is
                                // at most 15 + 15 = 30.
                                this.cellData[xv] = (short) (patternIndex | txv << 5 + 1 | texid << 10 + 1 + 1);
                                this.columnLight[xv] = env;
                            }
                            k++;
                        }
                    }
                    // Face seen from the other side.
                    if (x1 > x0) {
                        int skip = 0;
                        int width = x1 - x0;
                        int patternIndex = (flags >> 4 & 0xf) + r2;
                        int step = ((y1 - y0i2) << 10) / width;
                        // Bit 27 clear marks side two, so the test below matches 2 only when bits
                        // 28-29 record side one.
                        flags = flags & ~(1 << 27);
                        if ((flags >> 28 & 0x3) == 0 || (flags >> 27 & 0x7) == 2) {
                            switch (flags >> 25 & 0x3) {
                                case 2:
                                    if ((flags & 0x100) == 0) {
                                        this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & ~0x7fe07f | this.entryState[sidx][27];
                                        if ((flags >> 24 & 0x1) == 0) {
                                            this.cellGrid[cz][cx - 1] = this.cellGrid[cz][cx - 1] & ~(0x7 << 13) | ((this.entryState[sidx][15] >> 21 & 0x7) << 13);
                                            this.cellGrid[cz][cx + 1] = this.cellGrid[cz][cx + 1] & ~(0x7 << 13 + 14) | ((this.entryState[sidx][15] >> 21 + 3 & 0x7) << 13 + 14);
                                        } else {
                                            this.cellGrid[cz - 1][cx] = this.cellGrid[cz - 1][cx] & ~(0x7 << 20) | ((this.entryState[sidx][15] >> 21 & 0x7) << 20);
                                            this.cellGrid[cz + 1][cx] = this.cellGrid[cz + 1][cx] & ~(0x7 << 4) | ((this.entryState[sidx][15] >> 21 + 3 & 0x7) << 4);
                                        }
                                    }
                                    break;
                                case 1:
                                    this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & ~0x7fe07f | this.entryState[sidx][26];
                                    if ((flags >> 24 & 0x1) == 0) {
                                        this.cellGrid[cz][cx - 1] = this.cellGrid[cz][cx - 1] & ~(0x7 << 13) | ((this.entryState[sidx][15] >> 15 & 0x7) << 13);
                                        this.cellGrid[cz][cx + 1] = this.cellGrid[cz][cx + 1] & ~(0x7 << 13 + 14) | ((this.entryState[sidx][15] >> 15 + 3 & 0x7) << 13 + 14);
                                    } else {
                                        this.cellGrid[cz - 1][cx] = this.cellGrid[cz - 1][cx] & ~(0x7 << 20) | ((this.entryState[sidx][15] >> 15 & 0x7) << 20);
                                        this.cellGrid[cz + 1][cx] = this.cellGrid[cz + 1][cx] & ~(0x7 << 4) | ((this.entryState[sidx][15] >> 15 + 3 & 0x7) << 4);
                                    }
                                    break;
                            }
                            // Records side two as drawn last.
                            flags = flags & ~(0x3 << 28) | 0x1 << 29;
                        }
                        byte env = (byte) (this.cellGrid[cz][cx] >> 26 & 0x7);
                        if (x0 < 0) {
                            skip = -x0;
                        }
                        if (x1 > 88) {
                            x1 = 88;
                        }
                        int k = skip;
                        int m = x1 - x0;
                        while (k < m) {
                            int z = (k * step) + (y0 << 10);
                            int xv = (x0 + k);
                            if (!(this.depthBuffer[xv] > z)) {
                                this.depthBuffer[xv] = z;
                                int txv = (aa + i * ((k << tex1sh) / width));
                                if (txv > 64 / 2 - 1 && texsh == 5) {
                                    txv = 64 - 1 - txv;
                                }
                                this.cellData[xv] = (short) (patternIndex | txv << 5 + 1 | texsh << 10 + 1 + 1);
                                this.columnLight[xv] = env;
                            }
                            k++;
                        }
                    }
                }
            }

            // Written back so bit 11 and the side bits persist to the next frame.
            this.entryState[sidx][4] = flags;
        }
    }

  // Draws each column twice-wide, mirrored up and down from the screen's middle row.
  private void drawColumns() {
    for (int column = firstColumn; column < endColumn; column++) {
      short data = cellData[column];
      int depth = (depthBuffer[column] >>> 10) + borderWidth;
      int shiftA = data >>> 12 & 0x3f;
      int shiftB = data >>> 6 & 0x3f;
      // The low 6 bits must be 1..19; 0 gives index -1 and throws.
      byte rowA = CELL_FLIP[(data & 0x3f) - 1][0];
      byte rowB = CELL_FLIP[(data & 0x3f) - 1][1];
      // While nightVision is set, every column uses mask 0xff00 instead of its columnLight entry.
      int mask = nightVision ? 0xff00 : fadeMasksB[columnLight[column]];
      short[] patternA = patternTable[rowA];
      short[] patternB = patternTable[rowB];
      int rows = depth > maxRows ? maxRows : depth;
      // Rows are 176 shorts wide and 9504 is 54 * 176, so top starts on row 54 and bottom on row
      // 55; each pass writes one row above and one below that seam.
      int top = (column << 1) + 9504;
      int bottom = top + 176;
      // end is row 55 + rows, so at most maxRows rows are drawn each way however large
      // depth gets.
      int end = rows * 176 + 9680;
      int step = 0;
      while (bottom < end) {
        // step grows by 32 per row, so screen row k reads pattern row 32k / depth before the shift
        // and OR; with depth 16, row k reads row 2k.
        int index = (step / depth << shiftA | shiftB);
        // bottom | 1 equals bottom + 1 only because bottom is always even (176 and cell << 1 are
        // both even), so each column fills two adjacent pixels.
        frameBuffer[bottom | 1] = frameBuffer[bottom] = (short) (patternA[index] & mask);
        frameBuffer[top | 1] = frameBuffer[top] = (short) (patternB[index] & mask);
        bottom += 176;
        top -= 176;
        step += 32;
      }
    }
  }

  private void loadGridData(int index) throws IOException {
    DataInputStream stream = new DataInputStream(getClass()
        .getResourceAsStream("/hp" + index + ".l"));
    // skip the file header
    for (int skip = 0; skip < 68 * 2; skip++) {
      stream.readByte();
    }
    // 32 x 32 ints: 4096 bytes after the 136-byte header.
    cellGrid = new int[32][32];
    for (int row = 0; row < cellGrid.length; row++) {
      for (int col = 0; col < cellGrid[row].length; col++) {
        cellGrid[row][col] = stream.readInt();
      }
    }
    stream.close();
  }

  private void loadLevel(byte levelNumber, boolean full) throws IOException {
    // Level 0 reads "/1.l".
    DataInputStream stream = new DataInputStream(getClass()
        .getResourceAsStream("/" + (levelNumber + 1) + ".l"));
    // skip the file header
    for (int skip = 0; skip < 68 * 2; skip++) {
      stream.readByte();
    }
    if (full) {
      angleIndex = stream.readByte();
      playerX = stream.readShort();
      playerY = stream.readShort();
    } else {
      // The spawn fields are still read so the stream stays aligned with the tables after them.
      stream.readByte();
      stream.readShort();
      stream.readShort();
    }
    // Counts are signed bytes, so a count byte of 128 or more reads as negative and throws.
    enemyData = new int[stream.readByte()][];
    for (int i = 0; i < enemyData.length; i++) {
      enemyData[i] = new int[stream.readByte()];
      for (int j = 0; j < enemyData[i].length; j++) {
        enemyData[i][j] = stream.readInt();
      }
    }
    entryData = new byte[stream.readByte()][7 * 2];
    for (int i = 0; i < entryData.length; i++) {
      for (int j = 0; j < 7 * 2; j++) {
        entryData[i][j] = stream.readByte();
      }
    }
    extraData = new int[stream.readByte()][9];
    for (int i = 0; i < extraData.length; i++) {
      for (int j = 0; j < extraData[0].length; j++) {
        extraData[i][j] = stream.readInt();
      }
    }
    groupTable = new int[stream.readByte()][3];
    for (int i = 0; i < groupTable.length; i++) {
      for (int j = 0; j < groupTable[0].length; j++) {
        groupTable[i][j] = stream.readInt();
      }
    }
    stream.close();
  }

  public void syncOptions(boolean save, boolean levelOnly) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("rl3da2", true);
      if (save) {
        if (levelOnly) {
          optionsRecord[0] = currentLevel;
        } else {
          optionsRecord[1] = (byte) (largeView ? 1 : 0);
          optionsRecord[2] = (byte) (soundEnabled ? 1 : 0);
          optionsRecord[3] = (byte) (musicOn ? 1 : 0);
          optionsRecord[4] = (byte) (vibrationOn ? 1 : 0);
          optionsRecord[5] = languageIndex;
        }
        // The whole 6-byte array is written, so a levelOnly save also stores slots 1..5 as last
        // loaded or saved, not the current flags.
        store.setRecord(1, optionsRecord, 0, 6);
      } else {
        if (store.getNumRecords() > 0) {
          optionsRecord = store.getRecord(1);
        } else {
          // An empty store is seeded with the current array, which becomes record 1, the id
          // setRecord and getRecord use.
          store.addRecord(optionsRecord, 0, 6);
        }
        largeView = optionsRecord[1] != 0;
        soundEnabled = optionsRecord[2] != 0;
        musicOn = optionsRecord[3] != 0;
        vibrationOn = optionsRecord[4] != 0;
        // Slot 0 is not read back; currentLevel stays as it was.
        languageIndex = optionsRecord[5];
      }
    } catch (Exception e) {
      System.out.println(e);
    } finally {
      try {
        // If opening failed, store is null and the empty catch absorbs the resulting exception.
        store.closeRecordStore();
      } catch (Exception ig) {
      }
    }
  }

  private void loadMusic() throws Exception {
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("hudba.mid"));
    trackData[0] = new byte[stream.available()];
    DataInputStream stream1 = new DataInputStream(getClass().getResourceAsStream("bonus.mid"));
    trackData[1] = new byte[stream1.available()];
    DataInputStream stream2 = new DataInputStream(getClass().getResourceAsStream("samopal.mid"));
    trackData[2] = new byte[stream2.available()];
    stream.readFully(trackData[0]);
    stream1.readFully(trackData[1]);
    stream2.readFully(trackData[2]);
    try {
      stream.close();
      stream1.close();
      stream2.close();
    } catch (Exception ig) {
    }
  }

  // track -1 stops the current player, -2 restarts it without rewinding
  private void playTrack(int track) {
    try {
      if (track >= 0 && currentTrack != track) {
        currentTrack = (byte) track;
        Player newPlayer = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), "audio/midi");
        newPlayer.realize();
        newPlayer.prefetch();
        // Track 0 loops forever; the others play once.
        if (track == 0)
          newPlayer.setLoopCount(-1);
        else
          newPlayer.setLoopCount(1);
        if (player != null)
          player.close();
        player = newPlayer;
      }
      // Requesting the track already playing lands here and restarts it from time 0.
      if (track > -2 && player.getState() == Player.STARTED) {
        player.stop();
        player.setMediaTime(0);
      }
      if (track != -1)
        player.start();
    } catch (MediaException exc) {
      System.out.println(exc);
    } catch (Exception exc) {
      System.out.println(exc);
    }
  }

  // Each language line reads "xx,Name": a two-letter code before the comma, the label after it.
  private void loadLanguage() {
    short[] chars = readCharArray("/lang.txt");
    // Three slots per comma; 25 slots fit at most 8 entries and leave marks[24] as the zero that
    // ends the second loop, so a ninth comma throws.
    short[] marks = new short[25];
    int count = 0;
    // textIndex is a shared short field that readCharArray and these loops all reset.
    for (textIndex = 0; textIndex < chars.length; textIndex++) {
      if (chars[textIndex] == ',') {
        // A comma needs at least two chars before it.
        marks[count] = chars[textIndex - 2];
        marks[count + 1] = chars[textIndex - 1];
        marks[count + 2] = textIndex;
        count += 3;
      }
    }
    labelTable = new String[2][count / 3];
    for (textIndex = 0; marks[textIndex] != 0; textIndex += 3) {
      labelTable[0][textIndex / 3] = "" + (char) marks[textIndex] + (char) marks[textIndex + 1];
      int pos = marks[textIndex + 2] + 1;
      labelTable[1][textIndex / 3] = "";
      // A label runs to the next CR (13) or the end of the file, so it keeps any later commas on
      // its line.
      while (pos < chars.length && chars[pos] != 13) {
        labelTable[1][textIndex / 3] += (char) chars[pos++];
      }
    }
  }

  private void loadText(String name) {
    short[] chars = readCharArray("/text-" + name + ".txt");
    int pos = 0;
    for (textIndex = 0; textIndex < texts.length; textIndex++) {
      texts[textIndex] = "";
      // Every line must end in CR LF; the loop stops at the CR and pos += 2 skips both. The file
      // must hold all 58 lines, or chars runs out and throws.
      while (chars[pos] != 13 && chars[pos + 1] != 10) {
        texts[textIndex] += (char) chars[pos++];
      }
      pos += 2;
    }
  }

  private byte[] readResource(String name) {
    byte[] data = null;
    InputStream stream = null;
    ByteArrayOutputStream outStream = null;
    try {
      stream = getClass().getResourceAsStream(name);
      if (stream != null) {
        outStream = new ByteArrayOutputStream();
        for (int value = stream.read(); value >= 0; value = stream.read()) {
          outStream.write(value);
        }
        data = outStream.toByteArray();
      }
    } catch (Exception exc) {
    } finally {
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (Exception ig) {
      }
      try {
        if (outStream != null) {
          outStream.close();
        }
      } catch (Exception ig) {
      }
    }
    return data;
  }

  // Decodes a UTF-8 resource into chars, dropping the first one.
  private short[] readCharArray(String name) {
    // readResource returns null when the resource is absent or reading fails.
    byte[] bytes = readResource(name);
    short[] chars = new short[bytes.length];
    int count = 0;
    for (textIndex = 0; textIndex < bytes.length;) {
      // Two-byte example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
      short lead = (short) (bytes[textIndex] & 0xff);
      switch (lead >> 5) {
        default:
          break;
        case 0:
        case 1:
        case 2:
        case 3:
          textIndex++;
          chars[count++] = lead;
          break;
        case 6:
          textIndex += 2;
          chars[count++] = (short) ((lead & 0x1f) << 6 | (bytes[textIndex - 1] & 0x3f));
          break;
        case 7:
          textIndex += 3;
          chars[count++] = (short) ((lead & 0xf) << 12 | (bytes[textIndex - 2] & 0x3f) << 6
              | (bytes[textIndex - 1] & 0x3f) << 0);
          break;
      }
    }
    // Needs at least one decoded char; an empty resource gives a negative size.
    short[] result = new short[count - 1];
    System.arraycopy(chars, 1, result, 0, count - 1);
    return result;
  }
}
