import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas holding the game state; it is also the Runnable run on its own thread.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	public Player player;
	public byte[][] frameBuffersSource = {null, null, null};
	public Image bottomImage;
	public byte cheatStep;
	public int[] cornerX = {0, 176, 176, 0};
	public int[] bounds = {0, 0, 208, 208};
	public short amountAlpha;
	public byte modeAlpha;
	public byte modeBravo;
	public String[] texts = new String[58];
	public String[][] textTable;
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
	public byte stateAlpha;
	public byte stateBravo;
	public byte stateCharlie;
	public byte stateDelta;
	public byte stateEcho = 20;
	public byte stateFoxtrot;
	public byte[] stepPattern = {0, 1, 1, 1, 1, -1};
	public byte stateGolf;
	public byte stateHotel = -2;
	public boolean switchAlpha;
	public boolean switchBravo;
	public boolean switchCharlie;
	public boolean switchDelta;
	public boolean switchEcho;
	public boolean switchFoxtrot;
	public boolean switchGolf;
	public boolean switchHotel;
	public boolean switchIndia;
	public boolean switchJuliet;
	public boolean switchKilo;
	public boolean switchLima;
	public boolean switchMike;
	public boolean switchNovember;
	public boolean switchOscar;
	public short[] sliceAlpha = new short[66];
	public short[] sliceBravo = new short[66];
	public short[] sliceCharlie = new short[66];
	public short[] sliceDelta = new short[66];
	public byte layoutAlpha = 12;
	public byte layoutBravo = 76;
	public byte layoutCharlie = 40;
	public byte layoutDelta = 32;
	public byte layoutEcho = 39;
	public byte layoutFoxtrot = 4;
	public byte layoutGolf = 25;
	public byte layoutHotel = 2;
	public byte layoutIndia = 24;
	public byte layoutJuliet = 60;
	public byte layoutKilo = 15;
	public byte layoutLima = 95;
	public short limitAlpha = 152;
	public short limitBravo = 4096;
	public short limitCharlie = 140;
	public int scaleAlpha = 2097152;
	public int scaleBravo = 512;
	public int scaleCharlie = 32768;
	public int scaleDelta = -256;
	public int scaleEcho = 8192;
	public short[][] cacheAlpha = new short[10][121];
	public short[][] cacheBravo = new short[10][64];
	public byte[][] mapBytes = new byte[32][32];
	public byte[] firstToneData = {2, 74, 58, 64, 4, 0, 21, 28, -60, 28, -71, 11, -100, -71, 11, -100, -71, 11, -100, -72, 0};
	public Sound firstTone = new Sound(firstToneData, 1);
	public byte[] secondToneData = {2, 74, 58, 64, 4, 0, 19, 28, -60, 26, -71, -53, -92, -115, -55, -36, -83, -64, 0};
	public Sound secondTone = new Sound(secondToneData, 1);
	public boolean flagAlpha;
	public boolean flagBravo;
	public boolean flagCharlie;
	public boolean flagDelta;
	public boolean flagEcho;
	public boolean flagFoxtrot;
	public boolean flagGolf;
	public boolean flagHotel;
	public boolean flagIndia;
	public boolean flagJuliet;
	public boolean flagKilo;
	public boolean flagLima;
	public boolean flagMike;
	public boolean flagNovember;
	public boolean flagOscar;
	public boolean flagPapa;
	public boolean flagQuebec;
	public boolean flagRomeo;
	public boolean flagSierra = true;
	public boolean optionAlpha;
	public boolean optionBravo;
	public boolean optionCharlie;
	public boolean optionDelta;
	public boolean optionEcho;
	public boolean optionFoxtrot;
	public boolean optionGolf;
	public boolean optionHotel = true;
	public boolean optionIndia = true;
	public boolean optionJuliet;
	public boolean optionKilo;
	public boolean optionLima;
	public boolean optionMike;
	public boolean optionNovember;
	public boolean optionOscar;
	public boolean optionPapa;
	public boolean optionQuebec;
	public boolean optionRomeo;
	public boolean optionSierra;
	public boolean optionTango;
	public boolean optionUniform;
	public boolean optionVictor;
	public boolean optionWhiskey;
	public DirectGraphics directGraphics;
	public Image imageAlpha;
	public Image imageBravo;
	public Image imageCharlie;
	public Image imageDelta;
	public Image imageEcho;
	public static final byte[][] ROW_PATTERNS = {{0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0}, {1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 1},
			{3, 1, 2, 1, 0, 2, 4, 0, 3, 0, 5, 2}};
	public static final byte[][] CELL_FLIP = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17},
			{18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}};
	public Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public int valueAlpha;
	public int valueBravo;
	public int valueCharlie;
	public int valueDelta;
	public int valueEcho;
	public int valueFoxtrot;
	public int valueGolf;
	public int valueHotel;
	public int valueIndia;
	public int valueJuliet;
	public int valueKilo;
	public int valueLima;
	public int valueMike;
	public int valueNovember;
	public int valueOscar;
	public int valuePapa;
	public int offsetAlpha;
	public int offsetBravo;
	public int offsetCharlie;
	public int offsetDelta;
	public int offsetEcho;
	public int offsetFoxtrot;
	public int offsetGolf;
	public int offsetHotel;
	public int offsetIndia;
	public int offsetJuliet;
	public int offsetKilo;
	public int offsetLima;
	public int offsetMike;
	public int offsetNovember;
	public int offsetOscar;
	public int offsetPapa;
	public byte stageAlpha;
	public byte currentLevel;
	public byte stageBravo;
	public byte stageCharlie;
	public byte stageDelta;
	public byte stageEcho;
	public byte stageFoxtrot;
	public byte stageGolf;
	public byte stageHotel;
	public byte stageIndia;
	public short amountBravo;
	public byte indexAlpha = 0;
	public boolean switchPapa;
	public byte[] rowAlpha = new byte[7];
	public byte[] rowBravo = new byte[7];
	public short[] rowCharlie = new short[7];
	public final byte presetValue;
	public int[] bufferAlpha;
	public int[] lastObjectCodes;
	public byte[] bytesAlpha;
	public byte[] bytesBravo;
	public byte[] bytesCharlie;
	public byte[] bytesDelta;
	public int[] bufferBravo;
	public int[] bufferCharlie;
	public byte slotAlpha;
	public byte slotBravo;
	public byte slotCharlie;
	public byte slotDelta;
	public byte slotEcho;
	public byte slotFoxtrot;
	public byte slotGolf;
	public byte entryCount;
	public byte spriteCount;
	public byte fieldCount;
	public byte slotHotel;
	public byte slotIndia;
	public byte slotJuliet;
	public byte slotKilo;
	public byte slotLima;
	public byte slotMike;
	public byte slotNovember;
	public byte slotOscar;
	public byte slotPapa;
	public byte slotQuebec;
	public byte slotRomeo;
	public byte slotSierra;
	public byte slotTango;
	public int totalAlpha;
	public int totalBravo;
	public int totalCharlie;
	public int totalDelta;
	public int totalEcho;
	public byte[] bytesEcho;
	public int[][] curveTable;
	public static final byte[] SPRITE_ORDER = {20, 21, 2, 3, 24, 25, 18, 19};
	// sine in steps of 7.5 degrees, scaled to 1024
	public static final short[] SIN_TABLE = {0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015, 1024, 1015, 989, 946,
			887, 812, 724, 623, 512, 392, 265, 134, 0, -134, -265, -392, -512, -623, -724, -812, -887, -946, -989,
			-1015, -1024, -1015, -989, -946, -887, -812, -724, -623, -512, -392, -265, -134};
	// cosine in steps of 7.5 degrees, scaled to 1024
	public static final short[] COS_TABLE = {1024, 1015, 989, 946, 887, 812, 724, 623, 512, 392, 265, 134, 0, -134, -265,
			-392, -512, -623, -724, -812, -887, -946, -989, -1015, -1024, -1015, -989, -946, -887, -812, -724, -623,
			-512, -392, -265, -134, 0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015};
	public short[] shortsAlpha;
	public short[] shortsBravo;
	public byte[] bytesFoxtrot;
	public byte[] bytesGolf;
	public int[] bufferDelta;
	public short[] shortsCharlie;
	public byte[] bytesHotel;
	public byte[] bytesIndia;
	public short[] shortsDelta;
	public short[][] shortGridAlpha;
	public short[][] shortGridBravo;
	public short[] shortsEcho;
	public short[] shortsFoxtrot;
	public short[] shortsGolf;
	public short[][] shortGridCharlie;
	public short[][] shortGridDelta;
	public short[][] shortGridEcho;
	public short[] shortsHotel;
	public short[][] shortGridFoxtrot;
	public short[] shortsIndia;
	public short[] shortsJuliet;
	public short[] shortsKilo;
	public short[] shortsLima;
	public short[] shortsMike;
	public short[] shortsNovember;
	public short[] shortsOscar;
	public short[] shortsPapa;
	public short[] shortsQuebec;
	public short[] shortsRomeo;
	public short[] shortsSierra;
	public short[][] shortGridGolf;
	public short[][] shortGridHotel;
	public int[][] cellGrid;
	public int[][] enemyData;
	public byte[][] animFrames;
	public int[][] extraData;
	public int[][] groupTable;

	/**
	 * Grid data is loaded per group of four levels, so levels 0 to 3 all load block 0. Any
	 * exception is discarded and the previous grid stays in place.
	 */
	public void tick() {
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
		entryCount = (byte) animFrames.length;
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
		
		if(currentLevel == 0) {
		}
		if(currentLevel == 1) {
		} 
		if(currentLevel == 2) {
		} 
		if(currentLevel == 3) {
		} 
		if(currentLevel == 4) {
		} 
		if(currentLevel == 5) {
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
			cellGrid[animFrames[i][1]][animFrames[i][0]] =
					cellGrid[animFrames[i][1]][animFrames[i][0]] | (i+1)<<16
					| 0x100;
		}

		// Needed because slot 4 is built by ORing into its old value. Each row must have at least
		// 28 slots.
		for(int i=0 ; i<curveTable.length ; i++) {
			for(int j=0 ; j<curveTable[i].length ; j++) {
				curveTable[i][j] = 0;
			}
		}
		
		// Positions are in 1/256 of a cell. For column 5, row 3 and field 7 = 1, case 0/0 gives
		// slot 0 = 1280, slot 2 = 1536, and slots 1, 3, 9 and 25 = 896. A field 6 other than 0 or
		// 1 leaves the position slots at zero.
		for(byte i=0 ; i<animFrames.length ; i++) {
			switch(animFrames[i][6]) {
			case 0:
				switch(animFrames[i][2]) {
				case 0:
					curveTable[i][0] = animFrames[i][0] * 256;
					curveTable[i][2] = animFrames[i][0] * 256 
							+ 256;
					curveTable[i][25] = curveTable[i][1] 
							= curveTable[i][3] 
							= curveTable[i][9] 
							= animFrames[i][1] * 256 
							+ 128 * animFrames[i][7];
					break;
				case 1:
					curveTable[i][1] = animFrames[i][1] * 256 
							+ 256;
					curveTable[i][3] = animFrames[i][1] * 256;
					curveTable[i][25] = curveTable[i][0] 
							= curveTable[i][2] 
							= curveTable[i][8] 
							= animFrames[i][0] * 256 
							+ 128 * animFrames[i][7];
					break;
				}
				break;
			// Same as case 0, with a midpoint at +128 added before the far end, which moves to
			// slot 10 or 11.
			case 1:
				switch(animFrames[i][2]) {
				case 0:
					curveTable[i][0] = animFrames[i][0] * 256;
					curveTable[i][2] = curveTable[i][8] 
							= animFrames[i][0] * 256 
							+ 128;
					curveTable[i][10] = animFrames[i][0] * 256 
							+ 256;
					curveTable[i][25] = curveTable[i][1] 
							= curveTable[i][3] 
							= curveTable[i][9] 
							= curveTable[i][11] 
							= animFrames[i][1] * 256 
							+ 128 * animFrames[i][7];
					break;
				case 1:
					curveTable[i][1] = animFrames[i][1] * 256 
							+ 256;
					curveTable[i][3] = curveTable[i][9] 
							= animFrames[i][1] * 256 
							+ 128;
					curveTable[i][11] = animFrames[i][1] * 256;
					curveTable[i][25] = curveTable[i][0] 
							= curveTable[i][2] 
							= curveTable[i][8] 
							= curveTable[i][10] 
							= animFrames[i][0] * 256 
							+ 128 * animFrames[i][7];
					break;
				}
				break;
			}
			
			// pack the entry's settings into one word
			curveTable[i][4] = curveTable[i][4] 
					| animFrames[i][3] 
					| animFrames[i][4]<<4 
					| animFrames[i][2]<<9 
					| (1-animFrames[i][2])<<10
					| animFrames[i][8]<<14
					| ((animFrames[i][5]>>5) & 0x1f)<<16
					| animFrames[i][9]<<20
					| animFrames[i][6]<<21
					| (animFrames[i][5]&0x1f)<<23
					| animFrames[i][2]<<24
					| animFrames[i][12]<<25
					| animFrames[i][13]<<30;
			// Bit 22 is always cleared, whatever the fields above put there.
			curveTable[i][4] = curveTable[i][4] 
					& ~0x400000;
			curveTable[i][5] = 256;
			curveTable[i][6] = 80;
			curveTable[i][12] = animFrames[i][0];
			curveTable[i][13] = animFrames[i][1];
			// Java binds + before << and << before |. So bits 10 and up hold dx + 3*dy + 16, where
			// dx and dy are the offsets from fields 10 and 11. An offset of (0,0) gives 16, the
			// first extraData value copied below, and (1,1) gives 20.
			curveTable[i][15] = animFrames[i][10]
					| animFrames[i][11]<<5
					| (curveTable[i][12]-animFrames[i][10]) 
						+ (curveTable[i][13]-animFrames[i][11])*3
						+ 16<<10;

			// extraData[i] must hold at least 9 values. They land in slots 16 to 24.
			for(byte j=0 ; j<9 ; j++) {
				curveTable[i][16 + j] = extraData[i][j];
			}
			int mask = 0b0111_1111;
			int base = curveTable[i][(curveTable[i][15]>>10)
					 	& 0b1_1111];
			// This is the entry's own cell, so it already carries the marker and index written
			// above.
			int peer = cellGrid[curveTable[i][13]]
					 	[curveTable[i][12]];
			int centerX = base & mask;
			int centerY = (base>>10)&mask;
			int centerEventType = (base>>7)&0b111;
			int centerLayer = (base>>17)&0b111;
			int centerObjectGroup = (base>>20)&0b111;
			int neighborCol = (peer&mask) - centerX;
			int neighborRow = ((peer>>16)&mask) - centerY;
			int neighborEventType = ((peer>>13)&0b111) - centerEventType;
			int neighborLayer = ((peer>>23)&0b111) - centerLayer;
			int neighborObjectGroup = ((peer>>26)&0b111) - centerObjectGroup;
			// The differences are not masked, so a negative one sets every bit above its position.
			curveTable[i][26] = neighborCol 
						| neighborEventType<<13 | neighborRow<<16;
			// Keeps bits 0 to 6 and 13 to 22 and drops bits 7 to 12 and everything from 23 up.
			curveTable[i][27] = peer & 0b111_1111_1110_0000_0111_1111;
			// compare against the neighbouring cells along the entry's axis
			if(animFrames[i][2] == 0) {
				int index = (curveTable[i][15]>>10) & 0b1_1111;
				int prevEntry = curveTable[i][index-1];
				int nextEntry = curveTable[i][index+1];
				int left = cellGrid[curveTable[i][13]]
				                 [curveTable[i][12]-1];
				int right = cellGrid[curveTable[i][13]]
				                 [curveTable[i][12]+1];
				curveTable[i][15] = curveTable[i][15]
					| ((left>>13)&7)-((prevEntry>>3)&7)<<15
					| ((right>>27)&7)-((nextEntry>>9)&7)<<18
					| ((left>>13)&7)<<21
					| ((right>>27)&7)<<24;
			} else {
				int index = (curveTable[i][15]>>10) & 0b1_1111;
				int prevEntry = curveTable[i][index-3];
				int nextEntry = curveTable[i][index+3];
				int above = cellGrid[curveTable[i][13]-1]
				                 [curveTable[i][12]];
				int below = cellGrid[curveTable[i][13]+1]
				                 [curveTable[i][12]];
				curveTable[i][15] = curveTable[i][15] 
					| ((above>>20)&7)-((prevEntry>>6)&7)<<15
					| ((below>>4)&7)-(nextEntry&7)<<18
					| ((above>>20)&7)<<21
					| ((below>>4)&7)<<24;
			}
		}

		// lastObjectCodes must hold at least four codes.
		for(byte i=0 ; i<4 ; i++) {
			lastObjectCodes[i] = 0;
		}
	}
}
