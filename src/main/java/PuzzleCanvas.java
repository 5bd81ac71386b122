import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Single GameCanvas that hosts the splash, the menus and the game itself.
// All screens are dispatched on screenState.
public class PuzzleCanvas extends GameCanvas implements Runnable, PlayerListener {
	// ---- Screen / rendering state ----
	public byte          screenState;
	private final int    anchorTopLeft     = Graphics.TOP | Graphics.LEFT;
	private final int    bannerTop         = 68;
	private final int    bannerLeft        = 25;
	private final int    bannerRight       = 40;
	private Thread       gameThread;
	private Start        midlet;			// owning MIDlet
	public static int    screenWidth,screenHeight,centerX;
	private volatile boolean animating;	// run() loop draws; keys are ignored when false
	public volatile boolean running;	// volatile: other threads change both while run() loops
	private static BitmapFont      colorFont, solidFont;
	private static Font				    largeFont;
	private boolean          showSelectIcon, showBackIcon, showPauseIcon; // small icons around screen edges
	// Raw key codes of the arrow, fire and soft keys.
	private final int        keyUpCode         = -1;
	private final int        keyDownCode       = -2;
	private final int        keyLeftCode       = -3;
	private final int        keyRightCode      = -4;
	private final int        keySoftLeftCode   = -6;
	private final int        keySoftRightCode  = -7;
	private final int        keyFireCode       = -5;
	private final int        stateIdle         = 0;
	private final int        stateOne          = 1;
	private final int        stateTwo          = 2;
	private final int        stateThree        = 3;
	private final int        stateFour         = 4;
	private final int        stateFive         = 5;
	private final int        slideSpeed        = 20;
	/** Index 0=up,1=down,2=left,3=right,4=select,5=back */
	private int[]            keyHeld           = new int[]{0,0,0,0,0,0};
	// ---- Game tuning ----
	private final int        blockCapA         = 8;
	private final int        minMatchCount     = 3;
	private final int        maxLevelCap       = 9;
	private final int        faceVariants      = 5;
	private final int        pairSize          = 2;
	private static Image[]         tileImages,tileFlashImages,tileRingImages;
	private static Image[]         uiImages;
	private static Image           wallImage;
	private static Image           selectOnImage,selectOffImage;
	private static Image           selectIcon,backIcon,pauseIcon;
	private static Image           arrowUpImage,arrowDownImage;
	private static Image       menuImage;
	private Player              midiPlayer;
	private static String       storeName           = "BBFF";
	private int[]               hiscoreScores;
	private int[]               hiscoreLevels;
	private char[][]            hiscoreNames;
	private int                 difficulty;
	private boolean             soundOn;
	private boolean             vibraOn;
	private int                 levelValue;
	private int                 scoreValue;
	private boolean             hasSavedGame;
	private int[][]				savedCells;
	private int            savedLevel,savedPoints,savedNextPts;
	private long               savedDropMs;
	private int                savedTimerLeft;
	private StringBuffer textBuffer;
	private Menu                 menuPanel, gameOverPanel, pausePanel;
	private BorderFrame          listPanel;
	private static String[]         gameOverItems={"quit"};
	private static String[]         pauseItems={"resume","quit"};
	// ---- Game runtime state ----
	private boolean            paused,gameOver;
	private boolean            playing;	// false once the game is over
	// ---- Constants for the puzzle itself ----
	private final int        gridRows            = 8;
	private final int        gridCols            = 8;
	private final int        cellPixels          = 16;
	private final int        levelFaceLimit      = 5;
	private final int        matchMinRun         = 3;
	private final int        comboFactorStep     = 2;
	private final int        penaltyScale        = 5;
	private final int        startLives          = 10;
	private final int        pointsPerLevel      = 2000;
	private final int        speedLevels         = 6;
	private final int        hiscoreSlots        = 6;
	private int                hintX,hintY,hintBlink;
	private boolean          hintActive;
	private final long       pointsMsgMs         = 800;
	private final long       levelMsgMs          = 3500;
	private final long       startMsgMs          = 1000;
	private final long       baseDropMs          = 200000;
	private final long       minDropMs           = 5000;
	private final long       dropStepMs          = 2500;
	private long               dropIntervalMs;
	private DirectionState[][] cells;
	private int[]              columnFill;
	private int                boardWidthPx,boardHeightPx;
	private int                msgX,msgY;
	private Random             rng;
	private static final int[][] uiPositions={{10,0},{152,0},{10,136},{10,149},{24,0}};
	private final int        boardLeft           = 24;
	private final int        boardInset          = 8;
	private final int        titleX              = 25;
	private final int        panelBottom         = 141;
	private final int        timerBarWidth       = 126;
	private final int        sidebarLines        = 4;
	private final int        scoreLabelX         = 58;
	private final int        scoreLabelY         = 151;
	private final int        timerBarX           = 25;
	private final int        timerBarY           = 141;
	private final int        ptsColX             = 69;
	private final int        nameColumnX         = 12;
	private final int        levelLabelX         = 126;
	private final int        levelLabelY         = 151;
	private final int        hudCenterX          = 100;
	private final int        hudBottomY          = 150;
	private final int        nameLabelX          = 51;
	private final int        rowGap              = 12;
	private final int        modeNormal          = 0;
	private final int        modePractice        = 1;
	private final int        modeOther           = 2;
	// ---- Board and cursor state ----
	private int                phase;
	private int                cursorPixelX,cursorPixelY;
	private int                selectX,selectY;
	private boolean            selected,needsRescan;
	private boolean            noMatchWarned,practiceMode;
	private boolean            needsClear;
	private int                chainLength;
	private int                nextLevelPts;
	private final int        emptyCell         = -1;
	private final int        dirUp             = 0;
	private final int        dirDown           = 1;
	private final int        dirLeft           = 2;
	private final int        dirRight          = 3;
	private final int[][]     neighborStep        = {{0,-1},{0,1},{-1,0},{1,0}};
	private final int[]       oppositeDir         = {1,0,3,2};
	private static int[]      matchCounts         = {0,0,0,0};
	private ProgressBar       dropTimer;
	private Tooltip           messageBox;
	private boolean           messageShown;
	private static StringBuffer    levelPrefix=new StringBuffer("level ");
	private static StringBuffer    levelShortPrefix=new StringBuffer("lv");
	private static StringBuffer    pointsShortPrefix=new StringBuffer("pt");
	private static StringBuffer    startMessage=new StringBuffer("start!");
	private static StringBuffer    practiceLabel=new StringBuffer("practice");
	private static StringBuffer    dashLabel=new StringBuffer("---");
	private final int        panelPad            = 15;
	private final int        cellGap             = 8;
	private final int        lineGap             = 6;
	private final int        lineHeightExtra     = 12;
	private final int        pointsColumnX       = 70;
	private final int        levelColumnX        = 140;
	private final int        rowCellStep         = 16;
	private final int        tableRowX           = 70;
	private final int        tableValueX         = 140;
	private static String          hiscoreLabel        = "hiscore";
	private static String          nameLabel           = "name";
	private static String          pointsLabel         = "points";
	private StringBuffer[]     rowScoreBuffers     = null;
	private StringBuffer[]     rowLevelBuffers     = null;
	private final int        menuNewGame         = 0;
	private final int        menuResume          = 1;
	private final int        menuPractice        = 2;
	private final int        menuHiscore         = 3;
	private final int        menuHelp            = 4;
	private final int        menuOptions         = 5;
	private final int        menuAbout           = 6;
	private static String[]         menuItemNames={"new game","resume","practice","hiscore","help","options","about"};
	private boolean          menuShown;
	private final int        optSounds           = 1;
	private final int        optVibra            = 2;
	private final int        optDifficulty       = 0;
	private static String          optionsTitle        = "options";
	private static String          soundsLabel         = "sounds: ";
	private static String          vibraLabel          = "vibra: ";
	private static String          difficultyLabel     = "difficulty: ";
	private BorderFrame           nameEntryPanel;
	private char[]           nameChars;
	private int              nameCursor;
	private static StringBuffer    recordText=new StringBuffer("record!"),ptsSuffix=new StringBuffer(" pts");
	private static StringBuffer    insertText=new StringBuffer("insert"),yourNameText=new StringBuffer("your name");
	private final int        splashDelayMs       = 4000;
	private static final String[]  splashImagePaths={"/logo.png"};
	private Image[]          splashImages;
	private long             splashStartMs;
	/** which of the splash images is on screen */
	private int             splashIndex;
	private static String[]        creditLines={"Tiki Tako's","Funny Faces","Ver. 1.0","Tiki Tako (C)","Example Studio Co.","Powered by","Demo Publishing"};
	private static int[]           creditColors={0xFFFF00,0xFFFF00,0xFFFF00,0xFFFFFF,0xDEDBFF,0xFFFFFF,0xDEDBFF};
	private static int[]           creditGaps={0,0,28,0,28,0,28};
	private int              creditsY,creditsHeight,creditsLineHeight;
	private final int        maxStateIndex     = 7;
	private static String[]        helpLines={
        "Arrow keys:","Control cursor","[5]: Select block","[0]: Pause"," ",
        "Select any two","adjacent blocks","for swapping,",
        "so that 3 or more","blocks with the","same face can be",
		"lined up and","eliminated!"," ","To get familiar","with the game",
		"without countdown","timer, you can","select \"Practice\"",
		"mode to start."
	};
	private final int        colorSelectFill   = 0xEBEBD0;
	private final int        colorBorder         = 0x848484;
	private final int        colorTrack          = 0xE7E7E7;
	private final int        scrollX             = 158;
	private final int        scrollUpY           = 23;
	private final int        scrollDownY         = 168;
	private final int        scrollBarX          = 158;
	private final int        scrollTop           = 35;
	private final int        scrollWidth         = 12;
	private final int        scrollHeight        = 133;
	private int              helpScroll;
	private int              helpThumbHeight;
	private int              helpScrollBarY;
	private Font             helpFont;

	public PuzzleCanvas(Start midlet){
		super(false);
		super.setFullScreenMode(true);
		this.midlet=midlet;
		screenWidth=this.getWidth();
		screenHeight=this.getHeight();
		centerX=screenWidth>>1;
		colorFont=new BitmapFont("/font_color.bft",true);
		solidFont=new BitmapFont("/font_solid.bft",false);
		largeFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);	
		// Allocate hiscore and snapshot storage and load the saved data.
		initStorage();
		loadImages();
		screenState=-1;
		running=true;
		try{
			gameThread=new Thread(this);
			gameThread.start();
		}catch(Exception ex){
		}
	}
	
	public void sizeChanged(int w,int h){
		screenWidth=w;
		screenHeight=h;
		centerX=w>>1;
	}
	
	public void run(){
		Graphics gc=this.getGraphics();
		int diff;
		while(running){
			// When animating is false the loop spins without drawing or polling keys; enterState
			// clears it on every transition and sets it again for every state but 0.
			if(animating){
				long timestamp=System.currentTimeMillis();
				this.tickKeys();
				// A key that left the screen with nothing to show, such as exit, ends the frame.
				if(!animating) continue;
				this.paint(gc);
				this.flushGraphics();
				// Cap each frame at about 40 fps: a frame faster than 25 ms sleeps the rest of the
				// 25 ms, a slower one only yields. For example, a 10 ms frame sleeps 15 ms.
				if ((diff=(int)(System.currentTimeMillis()-timestamp))<25)
					try{gameThread.sleep(25-diff);}
					catch(Exception ex){}
				else gameThread.yield();
			}
		}
	}
	
	public void tickKeys(){
		// A held key fires once on the frame it goes down (value 1), then counts up each frame.
		// Past slideSpeed (20 frames, about half a second at 25 ms per frame) it repeats every
		// frame until released.
		for (int n=0;n<keyHeld.length;++n){
			if (keyHeld[n]==1) this.onKeyAction(n);
			if (keyHeld[n]>0)
				if (keyHeld[n]>slideSpeed) this.onKeyAction(n);
				else keyHeld[n]++;
		}
	}

	// Record the key state; tickKeys dispatches held keys to onKeyAction.
	public void keyPressed(int key){
		this.setKeyState(key,1);
	}

	public void keyReleased(int key){
		this.setKeyState(key,0);
	}

	/**
	 * Maps raw key codes to keyHeld slots: arrows and keypad 2/4/6/8 are directions, fire, left
	 * soft key and 5 select, right soft key and 0 are back. The diagonals 1/3/7/9 set two
	 * direction slots at once.
	 */
	private void setKeyState(int key,int isPressed){
		switch (key){
			case keySoftRightCode:  keyHeld[5]=isPressed;
							break;
			case keySoftLeftCode:   keyHeld[4]=isPressed;
							break;
			case keyFireCode:   keyHeld[4]=isPressed;
							break;
			case keyRightCode:  keyHeld[3]=isPressed;
							break;
			case keyLeftCode:   keyHeld[2]=isPressed;
							break;
			case keyDownCode:   keyHeld[1]=isPressed;
							break;
			case keyUpCode:     keyHeld[0]=isPressed;
							break;
			case KEY_NUM0: keyHeld[5]=isPressed;
							break;
			case KEY_NUM1: keyHeld[0]=isPressed; // 1 == up + left
					 keyHeld[2]=isPressed;
							break;
			case KEY_NUM2: keyHeld[0]=isPressed;
							break;
			case KEY_NUM3: keyHeld[0]=isPressed; // 3 == up + right
					 keyHeld[3]=isPressed;
							break;
			case KEY_NUM4: keyHeld[2]=isPressed;
							break;
			case KEY_NUM5: keyHeld[4]=isPressed;
							break;
			case KEY_NUM6: keyHeld[3]=isPressed;
							break;
			case KEY_NUM7: keyHeld[1]=isPressed; // 7 == down + left
					 keyHeld[2]=isPressed;
							break;
			case KEY_NUM8: keyHeld[1]=isPressed;
							break;
			case KEY_NUM9: keyHeld[1]=isPressed; // 9 == down + right
					 keyHeld[3]=isPressed;
							break;
		}
	}

	/**
	 * holdKey is a keyHeld index (0=up,1=down,2=left,3=right,4=select,5=back), routed by
	 * screenState. State 6 has no open resources, so leaveState has no case for it.
	 */
	private void onKeyAction(int holdKey){
		switch(screenState){
			case 0:   this.handleGameKey(holdKey);
							break;
			case 1:   this.handleHiscoreKey(holdKey);
							break;
			case 2:   this.handleMenuKey(holdKey);
							break;
			case 3:   this.handleOptionsKey(holdKey);
							break;
			case 4:   this.handleNameKey(holdKey);
							break;
			case 5:   this.handleSplashKey(holdKey);
							break;
			case 6:   this.handleCreditsKey(holdKey);
							break;
			case 7:   this.handleHelpKey(holdKey);
							break;
		}
	}
	
	/**
	 * leaveState runs first so the current screen's objects go before the shared images and fonts
	 * are dropped. After this call any paint touching the static images fails.
	 */
	public synchronized void releaseImages(){
		this.leaveState();
		// No screen is left, so a later hideNotify or pauseApp from the platform finds no game.
		screenState=-1;
		// Setting these to null releases the java arrays; the JVM will garbage-collect
		// the underlying Image objects afterward.
		tileImages=tileFlashImages=tileRingImages=uiImages=null;
		wallImage=selectOnImage=selectOffImage=null;
		selectIcon=backIcon=pauseIcon=null;
		arrowUpImage=arrowDownImage=null;
		menuImage=null;
		hiscoreScores=hiscoreLevels=null;
		hiscoreNames=null;
		savedCells=null;
		largeFont=null;
		if (colorFont!=null){
			colorFont.release();
			colorFont=null;
		}
		if (solidFont!=null){
			solidFont.release();
			solidFont=null;
		}
	}

	public void paint(Graphics gc){
		switch(screenState){
			case 0:		   this.paintGameState(gc);
							break;
			case 1:		   this.drawHiscore(gc);
							break;
			case 2:		   this.drawMenu(gc);
							break;
			case 3:		   this.drawOptions(gc);
							break;
			case 4:		   this.drawNameEntry(gc);
							break;
			case 5:		   this.drawSplash(gc);
							break;
			case 6:		   this.drawCredits(gc);
							break;
			case 7:		   this.drawHelp(gc);
							break;
		}
		// Status bar at the bottom always shows whatever interactable icons the current
		// state asked for (back button, pause, etc.).
		if (showSelectIcon)
			gc.drawImage(selectIcon,0,screenHeight-selectIcon.getHeight(),anchorTopLeft);
		if (showPauseIcon)
			gc.drawImage(pauseIcon,screenWidth-pauseIcon.getWidth(),screenHeight-pauseIcon.getHeight(),anchorTopLeft);
		if (showBackIcon)
			gc.drawImage(backIcon,screenWidth-backIcon.getWidth(),screenHeight-backIcon.getHeight(),anchorTopLeft);
	}

	// Tear down whatever state we're leaving. Each branch only releases the
	// fields specific to that state.
	private synchronized void leaveState(){
		animating=false;
		switch(screenState){
			case 0: this.releaseGameObjects();
				break;
			case 1: this.releaseHiscore();
				break;
			case 2: this.closeMenu();
				break;
			case 3: this.closeOptions();
				break;
			case 4: this.releaseNameEntry();
				break;
			case 5: this.releaseSplash();
				break;
			case 7: this.releaseHelp();
				break;
		}
		System.gc();
	}

	// Entry point for all screen transitions. leave old, set new state byte,
	// reset shared icons, then run the new state's open hook.
	public synchronized void enterState(byte nextState){
		this.leaveState();
		screenState=nextState;
		showSelectIcon=showBackIcon=showPauseIcon=false;
		switch(screenState){
			case 0: this.buildPauseMenus();
				break;
			case 1: this.openHiscore();
				break;
			case 2: this.openMenu();
				break;
			case 3: this.openOptions();
				break;
			case 4: this.openNameEntry();
				break;
			case 5: this.openSplash();
				break;
			case 6: this.openCredits();
				break;
			case 7: this.openHelp();
				break;
		}
		// For nextState 0 the caller must follow with startGame, which allocates cells, dropTimer
		// and messageBox and then turns animating on.
		if (nextState!=0) animating=true;
	}
		
	/**
	 * showNotify and hideNotify are called by the platform when the canvas gains or loses the
	 * display; only the running game needs its timer paused.
	 */
	public void showNotify(){
		// Unpause the game when the canvas is shown again.
		if (screenState==0) this.resumeGame();
	}

	public void hideNotify(){
		// Pause only when the game is actually running — ignore other states.
		if (screenState==0) this.pauseGame();
	}
	
	private void loadImages(){
		try{
			tileImages=new Image[faceVariants]; // faces of resting tiles
			tileFlashImages=new Image[faceVariants]; // faces of falling tiles
			tileRingImages=new Image[faceVariants]; // faces shown while a hint blinks
			StringBuffer filePath=new StringBuffer(15);
			for (int n=0; n<faceVariants; ++n){
				filePath.setLength(0);
				filePath.append("/tile");
				filePath.append(n);
				filePath.append(".png");
				tileImages[n]=Image.createImage(filePath.toString());
				filePath.setLength(0);
				filePath.append("/tilef");
				filePath.append(n);
				filePath.append(".png");
				tileFlashImages[n]=Image.createImage(filePath.toString());
				filePath.setLength(0);
				filePath.append("/tiler");
				filePath.append(n);
				filePath.append(".png");
				tileRingImages[n]=Image.createImage(filePath.toString());
			}
			// Five UI strips, each drawn at a fixed (x,y) spot around the board.
			uiImages = new Image[5];
			uiImages[0]=Image.createImage("/ui0.png");
			uiImages[1]=Image.createImage("/ui1.png");
			uiImages[2]=Image.createImage("/ui2.png");
			uiImages[3]=Image.createImage("/ui3.png");
			uiImages[4]=Image.createImage("/ui4.png");
			wallImage=Image.createImage("/tilewall.png");
			// Selection-highlight overlays drawn on top of the board.
			selectOnImage=Image.createImage("/selOn.png");
			selectOffImage=Image.createImage("/selOff.png");
			// Icons shown at the screen edges by several screens.
			backIcon=Image.createImage("/back.png");
			selectIcon=Image.createImage("/select.png");
			pauseIcon=Image.createImage("/pause.png");
			arrowUpImage=Image.createImage("/arrow_up.png");
			arrowDownImage=Image.createImage("/arrow_down.png");
			menuImage=Image.createImage("/menu.png");
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	
	private void playMidi(int midiNo){
		if (!soundOn) return;
		try{
			this.stopMusic();
			// The resource name is just the decimal number, for example "3", looked up relative to
			// this class.
			midiPlayer=Manager.createPlayer(this.getClass().getResourceAsStream(Integer.toString(midiNo)),"audio/midi");
			midiPlayer.addPlayerListener(this);
			midiPlayer.start();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void stopMusic(){
		// Taken before the sleep, so a player that another thread starts meanwhile is not closed.
		Player player=midiPlayer;
		try{
			// Sleeps 100 ms before closing so a just-started player and its listener settle; every
			// playMidi and playTone pays this delay.
			Thread.sleep(100);
			if (player!=null){
				player.close();
				if (midiPlayer==player) midiPlayer=null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * stopMusic is called only for the current player, so a late event from a replaced player does
	 * not close the new one.
	 */
	public void playerUpdate(Player player,String event,Object eventData){
		// Release the player once its track has ended or stopped.
		if (event==PlayerListener.END_OF_MEDIA||event==PlayerListener.STOPPED){
			if (player==midiPlayer) this.stopMusic();
		}
	}

	// Tone played on a match; higher count means bigger combo.
	private void playTone(int chain){
		if(!soundOn) return;
		try{
			this.stopMusic();
			// Note 64 plus the chain length: a longer chain gives a higher pitch, for 400 ms at
			// volume 100.
			Manager.playTone(64+chain,400,100);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private void vibrate(int ms){
		if(!vibraOn) return;
		try{
			Display.getDisplay(this.midlet).vibrate(ms);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	// Allocate hiscore and snapshot storage, then load saved data or fall back to defaults.
	private void initStorage(){
		// The hiscore table has 8 slots of a 3-char name, a score and a level. loadSave,
		// saveRecord and insertHiscore all assume these sizes.
		hiscoreScores=new int[8];
		hiscoreLevels=new int[8];
		hiscoreNames=new char[8][];
		for(int n=0;n<8;++n){
			hiscoreNames[n]=new char[3];
		}
		savedCells=new int[gridRows][];
		for (int n=0;n<gridRows;++n){
			savedCells[n]=new int[gridCols];
			// -1 marks a cell without a face.
			for (int col=0;col<gridCols;++col) savedCells[n][col]=emptyCell;
		}
		// resetDefaults also rewrites the hiscore table, so it runs only when no complete record
		// could be read.
		if(!this.loadSave()) this.resetDefaults();
	}

	private void resetDefaults(){
		difficulty=4;
		soundOn=vibraOn=true;
		levelValue=1;
		scoreValue=0;
		hasSavedGame=false;
		// Reset the hiscore table
		for (int n=0;n<8;++n){
			hiscoreScores[n]=hiscoreLevels[n]=0;
			// Create a new array for each name so they remain independent.
			hiscoreNames[n]=new char[3];
			// Default hiscore entries are named 'bon'.
			hiscoreNames[n][0]='b';
			hiscoreNames[n][1]='o';
			hiscoreNames[n][2]='n';
		}
	}

	// Load settings, hiscores and any saved game from the newest record.
	public boolean loadSave(){
		boolean success=false;
		RecordStore recStore=null;
		try{
			recStore=RecordStore.openRecordStore(storeName,false);
			// getNextRecordID()-1 is the id of the newest record.
			int index=recStore.getNextRecordID()-1;
			// The field order must match saveRecord exactly; a change to one without the other
			// misreads every later field.
			ByteArrayInputStream bais=new ByteArrayInputStream(recStore.getRecord(index));
			DataInputStream dis=new DataInputStream(bais);
			try{
				// Fields are read in the same order saveRecord writes them.
				this.levelValue=dis.readInt();
				this.scoreValue=dis.readInt();
				this.difficulty=dis.readInt();
				this.soundOn=dis.readBoolean();
				this.vibraOn=dis.readBoolean();
				// Each hiscore entry: three name chars, an int score and an int level.
				for(int n=0;n<8;++n){
					for(int row=0;row<3;++row){
						this.hiscoreNames[n][row]=dis.readChar();
					}
					this.hiscoreScores[n]=dis.readInt();
					this.hiscoreLevels[n]=dis.readInt();
				}
				this.hasSavedGame=dis.readBoolean();
				if(this.hasSavedGame){
					for(int row=0;row<gridRows;row++){
						for(int col=0;col<gridCols;col++){
							this.savedCells[row][col]=dis.readInt();
						}
					}
					this.savedLevel=dis.readInt();
					this.savedPoints=dis.readInt();
					this.savedNextPts=dis.readInt();
					this.savedDropMs=dis.readLong();
					this.savedTimerLeft=dis.readInt();
				}
				success=true;
				dis.close();
				bais.close();
			}
			catch(IOException e){
				// A corrupt or truncated record leaves success=false and the caller falls back to defaults.
				e.printStackTrace();
			}
		}
		catch(RecordStoreNotFoundException e) {
			// First run: no store exists yet, use defaults.
			success=false;
		}
		catch(RecordStoreException e){
			e.printStackTrace();
		}
		finally{
			// The store is closed whether or not its record could be read.
			try{
				if(recStore!=null) recStore.closeRecordStore();
			}catch(RecordStoreException e){
			}
		}
		return(success);
	}

	/**
	 * Writes levelValue, scoreValue, difficulty, the two flags, 8 hiscore entries and then, only
	 * if hasSavedGame, the 64 saved faces and the timer data.
	 */
	public void saveRecord(){
		try{
			RecordStore recStore=RecordStore.openRecordStore(storeName,true);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			// Pack config, hiscores and the saved game into one record.
			dos.writeInt(this.levelValue);
			dos.writeInt(this.scoreValue);
			dos.writeInt(this.difficulty);
			dos.writeBoolean(this.soundOn);
			dos.writeBoolean(this.vibraOn);
			for (int n=0;n<8;++n){
				for (int row=0;row<3;++row){
					dos.writeChar(hiscoreNames[n][row]);
				}
				dos.writeInt(hiscoreScores[n]);
				dos.writeInt(hiscoreLevels[n]);
			}
			dos.writeBoolean(this.hasSavedGame);
			if (this.hasSavedGame){
				for (int row=0;row<gridRows;++row){
					for (int col=0;col<gridCols;++col){
						dos.writeInt(this.savedCells[row][col]);
					}
				}
				dos.writeInt(this.savedLevel);
				dos.writeInt(this.savedPoints);
				dos.writeInt(this.savedNextPts);
				dos.writeLong(this.savedDropMs);
				dos.writeInt(this.savedTimerLeft);
			}
			byte[] data=baos.toByteArray();
			// The newest record, the one loadSave reads, is overwritten, so the store does not grow.
			if (recStore.getNumRecords()>0) recStore.setRecord(recStore.getNextRecordID()-1,data,0,data.length);
			else recStore.addRecord(data,0,data.length);
			recStore.closeRecordStore();
			dos.close();
			baos.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		catch(RecordStoreException e){
			e.printStackTrace();
		}
	}

	// Returns true when the current score earns a hiscore slot; when insert
	// is set the entry is also inserted under the given name.
	private boolean insertHiscore(char[] name,boolean insert){
		boolean placed=false;
		for(int n=0;n<hiscoreScores.length && !placed;++n){
			if(scoreValue>hiscoreScores[n]){
				if(insert){
					// Shift the slots below n down one to insert the new entry.
					for(int row=hiscoreScores.length-1;row>n;--row){
						hiscoreScores[row]=hiscoreScores[row-1];
						hiscoreLevels[row]=hiscoreLevels[row-1];
						System.arraycopy(hiscoreNames[row-1],0,hiscoreNames[row],0,hiscoreNames[row].length);
					}
					hiscoreScores[n]=scoreValue;
					hiscoreLevels[n]=levelValue;
					System.arraycopy(name,0,hiscoreNames[n],0,hiscoreNames[n].length);
				}
				placed=true;
			}
		}
		return(placed);
	}

	private void buildPauseMenus(){
		showPauseIcon=showSelectIcon=true;
		gameOverPanel=new Menu(colorFont,"game over",gameOverItems);
		pausePanel=new Menu(colorFont,"pause",pauseItems);
		needsClear=true;
	}

	/**
	 * The checks run in order: after game over (playing false) only the game-over panel shows,
	 * then the pause panel, then the one-time game-over handling.
	 */
	private void paintGameState(Graphics gc){
		if(!playing){
			gameOverPanel.paint(gc);
			return;
		}
		if(paused){
			pausePanel.paint(gc);
			return;
		}
		if(gameOver){
			// Runs once: playing is set false at the end, so later frames take the first branch. A
			// qualifying score goes on to name entry (state 4).
			if(this.insertHiscore(null,false)){
				playMidi(5);
				this.enterState((byte)4);
			}
			else{
				playMidi(4);
			}
			playing=false;
			// A finished game cannot be resumed from the menu.
			this.hasSavedGame=false;
			return;
		}
		this.updateGame();
		this.drawGame(gc);
	}

	/**
	 * Key indices match keyHeld: 0..3 directions, 4 select, 5 back.
	 */
	private void handleGameKey(int action){
		if(paused){
			switch(action){
				case 0:
					this.pausePanel.selectPrevious();
					break;
				case 1:
					this.pausePanel.selectNext();
					break;
				case 4:
					if(this.pausePanel.getSelected()==0){
						playMidi(3);
						this.resumeGame();
					}
					// otherwise keep a snapshot and go back to the menu
					else if(playing){
						this.saveSnapshot();
						this.enterState((byte)2);
						return;
					}
			}
			return;
		}
		if(!playing){
			this.enterState((byte)2);
			return;
		}
		switch(action){
			// Outside practice mode, selecting is blocked while the timer is paused, that is while
			// the intro messages still show.
			case 4:   if (!gameOver&&!practiceMode&&!dropTimer.isPaused()) this.toggleSelect();
							else if (!gameOver&&practiceMode) this.toggleSelect();
							break;
			case 5:	    this.pauseGame();
								break;
			default:
								if (!gameOver) this.moveCursor(action);
								break;
		}
	}

	/**
	 * Runs once per frame before drawing. Phase goes from 0 (level message) to 1 ("start!" shown)
	 * to 2 (timer running), each step waiting for the board to settle and the previous message to
	 * expire.
	 */
	private void updateGame(){
		// Set when a cell has just landed and the board needs a match check.
		int landed=0;
		// Once the board has settled and the intro message is gone, show "start!" and then run the timer.
		if(this.phase==2 || this.needsRescan || this.practiceMode || !messageBox.isExpired()){
			// Nothing to do yet.
		}
		else{
			if(phase==0){
				this.phase=1;
				this.messageBox.setContent(startMessage,colorFont,true,msgX,msgY);
				this.messageBox.show(startMsgMs);
				this.messageShown=true;
			}
			else{
				this.phase=2;
				dropTimer.resume();
			}
		}

		// With a 6% chance per frame, blink a random resting tile as a hint.
		if(!this.hintActive && ((rng.nextInt()>>>1)%100)<6){
			int tries=0;
			boolean gaveUp=false;
			this.hintBlink=6;
			// Pick random cells until a resting one is found; give up after a few tries.
			while(true){
				this.hintX=(rng.nextInt()>>>1)%gridRows;
				// The grid is square (8 by 8), so gridRows serves for both coordinates.
				this.hintY=(rng.nextInt()>>>1)%gridRows;
				if(tries++>10) gaveUp=true;
				// emptyCell (-1) in state marks a resting cell, not a blank slot; the hint only
				// blinks resting tiles.
				if(cells[this.hintY][this.hintX].state==emptyCell || gaveUp) break;
			}
			this.hintActive=!gaveUp;
		}
		// Outside practice mode the game continues only while the timer has time left. Once it is
		// empty the code falls through to game over.
		if(this.practiceMode || !dropTimer.isEmpty()){
			// The chain count restarts once the board has settled.
			if(!this.needsRescan) chainLength=0;
			if(this.scoreValue<this.nextLevelPts || this.practiceMode){
			}
			else{
				// Level up: raise the next threshold and shorten the timer interval.
				++this.levelValue;
				// The threshold is 2000 per level, for example 6000 to leave level 3.
				this.nextLevelPts=pointsPerLevel*this.levelValue;
				if(this.dropIntervalMs>minDropMs){
					// Each level up shortens the interval by 2500/difficulty ms, for example 625
					// ms at difficulty 4, until it drops to minDropMs (5000) or below.
					this.dropIntervalMs-=dropStepMs/difficulty;
					dropTimer.reset(this.dropIntervalMs);
				}
				// Announce the new level via the level banner message.
				this.textBuffer.setLength(0);
				this.textBuffer.append(levelPrefix);
				this.textBuffer.append(this.levelValue);
				messageBox.setContent(this.textBuffer,colorFont,true,msgX,msgY);
				messageBox.show(levelMsgMs);
				this.messageShown=true;
			}
			this.needsRescan=false;
			// Advance every moving cell; cells that just landed recount their runs.
			for(int row=0;row<gridRows;row++){
				for(int col=0;col<gridCols;col++){
					if(cells[row][col].state!=emptyCell){
						if(cells[row][col].isAtTarget()){
							// advance() decides whether the cell has come to rest. Otherwise a
							// swap that did not match is moving back, and a one-time warning is
							// given.
							if(cells[row][col].advance()){
								// Count equal faces in each direction from the landed cell.
								short faceType=cells[row][col].face;
								cells[row][col].counters[dirUp]=this.countRun(dirUp,faceType,col,row);
								cells[row][col].counters[dirDown]=this.countRun(dirDown,faceType,col,row);
								cells[row][col].counters[dirLeft]=this.countRun(dirLeft,faceType,col,row);
								cells[row][col].counters[dirRight]=this.countRun(dirRight,faceType,col,row);
								landed=1;
							}
							else{
								// Warn only once per swap attempt.
								if(!this.noMatchWarned){
									playMidi(2);
									this.vibrate(300);
									this.noMatchWarned=true;
								}
							}
						}
						else{
							cells[row][col].move();
						}
						// Any moving or landing cell keeps needsRescan set, so selection and the
						// phase change wait until a whole frame passes with every cell at rest.
						this.needsRescan=true;
					}
				}
			}
			// Clear a match among the landed cells and refill the gaps.
			if(landed==1){
				// clearMatches removes only one match per frame; fillBoard then drops new faces
				// into the emptied top cells.
				if(this.clearMatches()) this.fillBoard();
			}
			return;
		}
		// The timer ran out: game over.
		this.gameOver=true;
		this.showBackIcon=true;
		this.showPauseIcon=false;
	}

	/**
	 * Relies on columnFill[n] being the number of emptied cells at the top of column n. Those
	 * cells are refilled from row 0 down and the count is cleared.
	 */
	private void fillBoard(){
		int n=0;
		// Column by column, refill the emptied top cells with random faces that fall in from above.
		// Faces that would complete a run right away are rerolled.
		for (;n<gridCols;++n){
			int row=0;
			for(;row<this.columnFill[n] && row<gridRows;++row){
				int faceType;
				do{
					faceType=(rng.nextInt()>>>1)%faceVariants;
				}
				while(this.checkMatch(faceType,n,row));
				// The start Y is above the board by (row - fill) times (21+n) pixels. For example,
				// with 3 emptied cells in column 2, row 0 starts at -69. The per-column factor
				// staggers the fall speed.
				cells[row][n].init((short)faceType,(short)4,(short)(n*cellPixels),(short)((row-this.columnFill[n])*(21+n)),(short)(n*cellPixels),(short)(row*cellPixels),(short)1);
			}
			this.columnFill[n]=0;
		}
	}

	// Clears the first match found on the board; returns true if there was one.
	private boolean clearMatches(){
		boolean success=false;
		for (int n=0;n<gridCols;++n) this.columnFill[n]=0;
		for (int n=0;n<gridCols && !success;++n){
			this.columnFill[n]=0;
			for (int m=0;m<gridRows && !success;++m){
				if (this.scoreMatchAt(n,m)){
					// Only chains beyond the first match play a tone and vibrate; chainLength has
					// already been increased by scoreMatchAt.
					if (this.chainLength>=1){
						this.playTone(this.chainLength);
						this.vibrate(300);
					}
					success=true;
				}
			}
		}
		return(success);
	}

	/**
	 * Uses the run counters stored when this cell landed, not fresh counts, so they must still
	 * describe the board.
	 */
	private boolean scoreMatchAt(int startX,int startY){
		int grandTotal=0;
		boolean foundMatch=false;
		int xPos=0;int yPos=0;
		if (cells[startY][startX].face==emptyCell) return(false);
		this.matchCounts[dirUp]=cells[startY][startX].counters[dirUp];
		this.matchCounts[dirDown]=cells[startY][startX].counters[dirDown];
		this.matchCounts[dirLeft]=cells[startY][startX].counters[dirLeft];
		this.matchCounts[dirRight]=cells[startY][startX].counters[dirRight];
		int verticalRun=this.matchCounts[dirUp]+this.matchCounts[dirDown]+1;
		if (verticalRun>=matchMinRun){
			int s=startY-this.matchCounts[dirUp];int e=startY+this.matchCounts[dirDown];
			xPos=startX*cellPixels+(cellPixels>>1)+boardLeft;
			// The pixel position of the message is the centre of the run, offset by the board
			// origin (24,8). For example, rows 2..4 in column 1 give (40,64).
			yPos=(e*cellPixels+s*cellPixels>>1)+(cellPixels>>1)+boardInset;
			this.collapseColumn(startX,s,e);
			this.chainLength++;
			// Points are chainLength × run length × (difficulty+1)/2. For example, the second
			// chain link, a run of 3 at difficulty 4 gives 2*3*2 = 12, which is shown as 120.
			grandTotal+=this.chainLength*verticalRun*(difficulty+1>>1);
			foundMatch=true;
		}
		int horizontalRun=this.matchCounts[dirLeft]+this.matchCounts[dirRight]+1;
		if (horizontalRun>=matchMinRun){
			int x1=startX-this.matchCounts[dirLeft];int x2=startX+this.matchCounts[dirRight];
			xPos=(x2*cellPixels+x1*cellPixels>>1)+(cellPixels>>1)+boardLeft;
			yPos=startY*cellPixels+(cellPixels>>1)+boardInset;
			// A horizontal run removes one cell from each of its columns; the start column's cell
			// already went with a vertical run.
			for (int col=x1;col<=x2;++col) if (col!=startX || !foundMatch) this.collapseColumn(col,startY,startY);
			this.chainLength++;
			grandTotal+=this.chainLength*horizontalRun*(difficulty+1>>1);
			foundMatch=true;
		}
		if (grandTotal>0){
			// Matches add points and refill the timer.
			int points=grandTotal*10;
			this.scoreValue+=points;
			if (!this.practiceMode)
				dropTimer.fill(points*100);
			this.textBuffer.setLength(0);
			this.textBuffer.append(points);
			messageBox.setContent(this.textBuffer,solidFont,false,xPos,yPos);
			messageBox.show(pointsMsgMs);
			this.messageShown=true;
		}
    	return(foundMatch);
	}

	/**
	 * Moves every cell above startY down by the run height (animated as falling) and leaves the
	 * top height cells empty. columnFill[x] counts the removed faces for fillBoard.
	 */
	private void collapseColumn(int x,int startY,int endY){
		int height=endY-startY+1;int row=startY;
		for (;row<=endY;++row)
			if (cells[row][x].face!=emptyCell) 
				this.columnFill[x]++;
		for (row=startY-1;row>=0;--row){
			cells[row+height][x].init(cells[row][x].face,(short)4,(short)(x*cellPixels),(short)(row*cellPixels),(short)(x*cellPixels),(short)((row+height)*cellPixels),(short)1);
		}
		for (row=0;row<height;row++)  cells[row][x].reset();
	}

	private void toggleSelect(){
		if (!this.needsRescan){
			// Two-step select: the first press remembers the cell, the second swaps with it.
			if (this.selected){
				// Coordinates are stored in board pixels, so dividing by cellPixels gives cell
				// indices.
				this.swapBlocks(this.cursorPixelX/cellPixels,this.cursorPixelY/cellPixels,this.selectX/cellPixels,this.selectY/cellPixels);
				this.selected=false;
				this.noMatchWarned=false;
			}
			else{
				this.selectX=this.cursorPixelX;
				this.selectY=this.cursorPixelY;
				this.selected=true;
			}
		}
	}

	private void swapBlocks(int x1,int y1,int x2,int y2){
		int direction;
		// Only neighbouring cells can be swapped.
		if ((direction=this.findDirection(x1,y1,x2,y2))!=-1){
			// Swap the faces and animate both cells into each other's place.
			short tmp=cells[y1][x1].face;
			cells[y1][x1].face=cells[y2][x2].face;
			cells[y2][x2].face=tmp;
			cells[y1][x1].restart((short)direction,(short)this.selectX,(short)this.selectY,
				(short)this.cursorPixelX,(short)this.cursorPixelY,(short)2);
			cells[y2][x2].restart((short)oppositeDir[direction],(short)this.cursorPixelX,
			(short)this.cursorPixelY,(short)this.selectX,(short)this.selectY,(short)2);
			// Without a resulting match the cells swap back.
			if (!this.checkMatch(cells[y1][x1].face,x1,y1)&&!this.checkMatch(cells[y2][x2].face,x2,y2)){
				// press() queues the swap-back; the faces are already swapped here, so
				// each cell gets the other's current face.
				cells[y1][x1].press(cells[y2][x2].face);
				cells[y2][x2].press(cells[y1][x1].face);
				return;
			}
			playMidi(1);
		}
	}

	// Returns true if faceType at (x,y) would line up at least three equal faces.
	private boolean checkMatch(int faceType,int x,int y){
		for (int dir=0;dir<4;++dir)
			this.matchCounts[dir]=this.countRun(dir,faceType,x,y);
		return this.matchCounts[dirUp]+this.matchCounts[dirDown]+1>=matchMinRun
		|| this.matchCounts[dirLeft]+this.matchCounts[dirRight]+1>=matchMinRun;
	}

	/**
	 * Counts consecutive cells equal to faceType going from (x,y) in direction dir, without
	 * counting (x,y) itself. Stops at the board edge.
	 */
	private int countRun(int dir,int faceType,int x,int y){
		int run=0;int exhausted=0;int col=x;int row=y;
		do{
			col+=this.neighborStep[dir][0];
			row+=this.neighborStep[dir][1];
			if(col<0||col>=gridCols||row<0||row>=gridRows){
				exhausted=1;
			}
			else if(cells[row][col].face!=faceType){
				exhausted=1;
			}
			else{
				++run;
			}
		}
		while(exhausted==0);
		return(run);
	}

	private int findDirection(int x1,int y1,int x2,int y2){
		int dir=-1;
		for (int n=0;n<4 && dir==-1;++n){
			int xx=x2+this.neighborStep[n][0];int yy=y2+this.neighborStep[n][1];
			if (x1==xx && y1==yy){
				dir=n;
			}
		}
		return(dir);
	}

	private void moveCursor(int direction){
		switch(direction){
			case dirUp:   if (this.cursorPixelY>0) this.cursorPixelY-=cellPixels;
								break;
			case dirDown: if (this.cursorPixelY<this.boardHeightPx-cellPixels) this.cursorPixelY+=cellPixels;
								break;
			case dirLeft:   if (this.cursorPixelX>0) this.cursorPixelX-=cellPixels;
								break;
			case dirRight:  if (this.cursorPixelX<this.boardWidthPx-cellPixels) this.cursorPixelX+=cellPixels;
								break;
		}
	}

	public void pauseGame(){
		this.paused=true;
		messageBox.hide();
		if (!this.practiceMode) dropTimer.pause();		
	}

	public void resumeGame(){
		this.paused=false;
		// The timer does not resume while animating is off, for example when showNotify comes
		// before startGame has finished, nor before the intro messages have started it (phase 2).
		if (!this.practiceMode && this.animating && this.phase==2) dropTimer.resume();
	}

	/**
	 * Only faces and timer values are stored, so cells in motion at pause time are restored at
	 * rest in their grid slots.
	 */
	private void saveSnapshot(){
		if (!this.practiceMode){
			// Only the faces of the cells are stored.
			for(int row=0;row<gridRows;++row){
				for(int col=0;col<gridCols;++col){
					this.savedCells[row][col]=cells[row][col].face;
				}
			}
			this.hasSavedGame=true;
			this.savedLevel=this.levelValue;
			this.savedPoints=this.scoreValue;
			this.savedNextPts=this.nextLevelPts;
			this.savedDropMs=dropTimer.getDuration();
			this.savedTimerLeft=dropTimer.getValue();
		}
	}

	private void restoreSnapshot(){
		if (this.hasSavedGame){
			for(int row=0;row<gridRows;++row){
				for(int col=0;col<gridCols;++col){
					cells[row][col].reset();
					cells[row][col].face=(short)this.savedCells[row][col];
				}
			}
			this.levelValue=this.savedLevel;
			this.scoreValue=this.savedPoints;
			this.nextLevelPts=this.savedNextPts;
			this.dropIntervalMs=this.savedDropMs;
			dropTimer.reset(this.dropIntervalMs);
			dropTimer.setValue(this.savedTimerLeft);
		}
	}

	private void releaseGameObjects(){
		if (pausePanel!=null){
			pausePanel.release();
			pausePanel=null;
		}
		if (gameOverPanel!=null){
			gameOverPanel.release();
			gameOverPanel=null;
		}
		// Every game object is dropped here, so state 0 must be re-entered through startGame
		// before it is painted again.
		for (int n=0;n<gridRows;++n) cells[n]=null;
		cells=null;
		columnFill=null;
		textBuffer=null;
		dropTimer=null;
		messageBox=null;
		rng=null;
	}
	
	private void openHiscore(){
		this.textBuffer=new StringBuffer(15);
		this.rowScoreBuffers=new StringBuffer[8];
		this.rowLevelBuffers=new StringBuffer[8];
		for(int n=0;n<this.rowScoreBuffers.length;++n){
			this.rowScoreBuffers[n]=new StringBuffer(5);
			this.rowLevelBuffers[n]=new StringBuffer(2);
			// Scores are padded to 6 digits and levels to 2, for example 1234 becomes "001234".
			this.padNumber(this.rowScoreBuffers[n],hiscoreScores[n],6);
			this.padNumber(this.rowLevelBuffers[n],hiscoreLevels[n],2);
		}
		this.listPanel=new BorderFrame();
		// The frame fills the screen above the bottom icon row.
		this.listPanel.centerIn(screenWidth,screenHeight-selectIcon.getHeight());
		showBackIcon=true;
	}
	
	private void drawHiscore(Graphics c){
		listPanel.drawFrame(c);
		this.textBuffer.setLength(0);
		this.textBuffer.append(hiscoreLabel);
		colorFont.setFillColor(0xff0000);
		colorFont.drawAligned(c,this.textBuffer,centerX,15,Graphics.HCENTER);
		int yPos=(15+(colorFont.getHeight()+8));
		this.textBuffer.setLength(0);
		this.textBuffer.append(nameLabel);
		colorFont.setFillColor(0x6666FF);
		colorFont.draw(c,this.textBuffer,nameColumnX,yPos);
		this.textBuffer.setLength(0);
		this.textBuffer.append(pointsLabel);
		colorFont.draw(c,this.textBuffer,pointsColumnX,yPos);
		this.textBuffer.setLength(0);
		this.textBuffer.append(levelShortPrefix);
		colorFont.draw(c,this.textBuffer,levelColumnX,yPos);
		colorFont.setFillColor(0x91F37C);
		yPos+=(colorFont.getHeight()+lineGap);
		for(int n=0;n<hiscoreScores.length;++n){
			this.textBuffer.setLength(0);
			this.textBuffer.append(hiscoreNames[n]);
			colorFont.draw(c,this.textBuffer,16,yPos);
			colorFont.draw(c,this.rowScoreBuffers[n],pointsColumnX,yPos);
			colorFont.draw(c,this.rowLevelBuffers[n],levelColumnX,yPos);
			yPos+=(colorFont.getHeight()+lineGap);
		}
	}
	
	private void padNumber(StringBuffer target,int value,int digits){
		target.setLength(0);
		target.append(value);
		// Left-pad with zeros to the given width.
		if(target.length()<digits){
			int post=digits-target.length();
			for(int n=0;n<post;++n) target.insert(0,'0');
		}
	}

	private void handleHiscoreKey(int action){
		if (action==5) this.enterState((byte)2);
	}

	private void releaseHiscore(){
		for(int n=0;n<this.rowScoreBuffers.length;++n){
			rowScoreBuffers[n]=null;
			rowLevelBuffers[n]=null;
		}
		rowScoreBuffers=rowLevelBuffers=null;
		this.textBuffer=null;
		listPanel=null;
	}
	
	private void openMenu(){
		showSelectIcon=showBackIcon=true;
		menuPanel=new Menu(colorFont,"menu",menuItemNames);
		menuPanel.setItemEnabled(menuResume,this.hasSavedGame);
	}

	private void drawMenu(Graphics c){
		// The menu text is drawn over the menu background image.
		c.drawImage(menuImage,0,0,anchorTopLeft);
		if (this.menuShown) this.menuPanel.paint(c);
	}

	private void handleMenuKey(int action){
		// The first key press only reveals the menu; back exits the application instead.
		if(!this.menuShown){
			if(action==5){
				midlet.exit();
			}
			else{
				this.menuShown=true;
			}
			return;
		}
		switch(action){
			case 0:
				this.menuPanel.selectPrevious();
				// Returns instead of breaking; both leave the method the same way.
				return;
			case 1:
				this.menuPanel.selectNext();
				break;
			case 4:
				switch(this.menuPanel.getSelected()){
					case menuNewGame:
						this.enterState((byte)0);
						// enterState(0) must run before startGame: leaving state 0 nulls cells and
						// timers, so the reverse order would wipe the new game.
						this.startGame(false,false);
						break;
					case menuResume:
						this.enterState((byte)0);
						this.startGame(false,true);
						break;
					case menuPractice:
						this.enterState((byte)0);
						this.startGame(true,false);
						break;
					case menuHiscore:
						this.enterState((byte)1);
						break;
					case menuHelp:
						this.enterState((byte)7);
						break;
					case menuOptions:
						this.enterState((byte)3);
						break;
					case menuAbout:
						this.enterState((byte)6);
						break;
				}
				return;
			case 5:
				this.menuShown=false;
				break;
		}
	}

	private void startGame(boolean isPractice,boolean hasSaveState){
		rng=new Random(System.currentTimeMillis());
		// Board geometry is derived from the 8×8 cell grid and cellPixels spacing.
		boardWidthPx=gridCols*cellPixels;
		boardHeightPx=gridRows*cellPixels;
		// Messages are centred on the board.
		msgX=(boardWidthPx>>1)+boardLeft;
		msgY=(boardHeightPx>>1)+boardInset;
		selected=paused=false;
		gameOver=false;
		needsRescan=true;
		noMatchWarned=false;
		hintBlink=0;
		hintX=hintY=0;
		hintActive=false;
		scoreValue=0;
		chainLength=0;
		levelValue=1;
		nextLevelPts=pointsPerLevel;
		this.initBoardCells();
		cursorPixelX=cursorPixelY=64;
		// For example, 200000/4 = 50000 ms at the default difficulty of 4. Difficulty is kept in
		// 1..9, so this never divides by zero.
		this.dropIntervalMs=baseDropMs/difficulty;
		practiceMode=isPractice;
		// The timer stays paused until the intro messages are gone.
		if(!practiceMode){
			this.dropTimer=new ProgressBar(this.dropIntervalMs,timerBarWidth,4);
			dropTimer.pause();
		}
		// Runs after initBoardCells and the timer setup, so the saved faces and timer overwrite
		// the fresh board; in practice mode dropTimer is null.
		if(hasSaveState) this.restoreSnapshot();
		this.textBuffer=new StringBuffer(15);
		this.textBuffer.setLength(0);
		if(!practiceMode){
			this.textBuffer.append(levelPrefix);
			this.textBuffer.append(this.levelValue);
		}
		else{
			this.textBuffer.append(practiceLabel);
		}
		// In practice mode dropTimer is null and the Tooltip gets null.
		messageBox=new Tooltip(colorFont,dropTimer,this.textBuffer,levelMsgMs,true,msgX,msgY);
		playMidi(0);
		this.messageShown=true;
		phase=0;
		playing=true;
		animating=true;
	}

	private void initBoardCells(){
		rng.setSeed(System.currentTimeMillis());
		cells=new DirectionState[gridRows][];
		for (int n=0;n<gridRows;++n){
			cells[n]=new DirectionState[gridCols];
			for (int col=0;col<gridCols;++col)
				cells[n][col]=new DirectionState();
		}
		// Every column starts fully empty, so fillBoard fills the whole board.
		columnFill=new int[gridCols];
		// Uses gridCols as the full column height; that is correct only because the grid is
		// square.
		for (int n=0;n<gridCols;++n) columnFill[n]=gridCols;
		this.fillBoard();
	}

	private void drawGame(Graphics c){
		// Full-screen wipe on the first frame after entering the game.
		if (this.needsClear){
			c.setColor(0xffffff);
			c.fillRect(0,0,screenWidth,screenHeight);
			this.needsClear=false;
		}
		// The five UI strips are each drawn at a fixed position around the board.
		c.drawImage(uiImages[0],uiPositions[0][0],uiPositions[0][1],anchorTopLeft);
		c.drawImage(uiImages[1],uiPositions[1][0],uiPositions[1][1],anchorTopLeft);
		c.drawImage(uiImages[2],uiPositions[2][0],uiPositions[2][1],anchorTopLeft);
		c.drawImage(uiImages[3],uiPositions[3][0],uiPositions[3][1],anchorTopLeft);
		c.drawImage(uiImages[4],uiPositions[4][0],uiPositions[4][1],anchorTopLeft);
		// Translate so that board cells can be painted at (col*cellPixels,row*cellPixels).
		c.translate(boardLeft,boardInset);
		int py=0;
		for(int row=0;row<gridRows;row++){
			int ox=0;
			// Slots of moving cells get the wall image behind them.
			for (int n=0;n<gridCols;++n){
				if(cells[row][n].state!=emptyCell){
					c.drawImage(wallImage,ox,py,anchorTopLeft);
				}
				ox+=cellPixels;
			}
			py+=cellPixels;
		}
		py=0;
		for (int row=0;row<gridRows;row++){
			int ox=0;
			for (int col=0;col<gridCols;++col){
				DirectionState s;
				switch((s=cells[row][col]).state){
					case 4:
						// Falling tile, drawn at its current position.
						c.drawImage(tileFlashImages[s.face],s.currentX,s.currentY,anchorTopLeft);
						break;
					case -1:
						// Resting tile, drawn in its grid slot.
						if (this.hintActive && this.hintX==col && this.hintY==row){
							// Hint: show the ring version of the tile while hintBlink lasts.
							if(this.hintBlink>0){
								c.drawImage(tileRingImages[s.face],ox,py,anchorTopLeft);
								this.hintBlink--;
							}
							else this.hintActive=false;
						}
						else if (s.face!=emptyCell) c.drawImage(tileImages[s.face],ox,py,anchorTopLeft);
						break;
					default:
						// Swapping tile, drawn at its current position.
						c.drawImage(tileImages[s.face],s.currentX,s.currentY,anchorTopLeft);					
				}
				ox+=cellPixels;
			}
			py+=cellPixels;
		}
		// Frame around the first selected cell.
		if (this.selected) c.drawImage(selectOnImage,this.selectX,this.selectY,anchorTopLeft);
		// Restore the board offset so that the sidebar text is laid out in screen coordinates.
		c.translate(-boardLeft,-boardInset);
		this.textBuffer.setLength(0);
		this.textBuffer.append(this.scoreValue);
		this.textBuffer.append(ptsSuffix);
		solidFont.drawAligned(c,this.textBuffer,scoreLabelX,scoreLabelY,Graphics.HCENTER);
		this.textBuffer.setLength(0);
		if (!this.practiceMode){
			// Normal mode shows the level and the timer bar; practice mode shows a dash label.
			this.textBuffer.append(levelShortPrefix);
			this.textBuffer.append(' ');
			this.textBuffer.append(this.levelValue);
			dropTimer.draw(c,timerBarX,timerBarY);
		}
		else this.textBuffer.append(dashLabel);
		solidFont.drawAligned(c,this.textBuffer,levelLabelX,levelLabelY,Graphics.HCENTER);
		// Draw the cursor outline at its current pixel position.
		c.drawImage(selectOffImage,this.cursorPixelX+8+boardLeft,this.cursorPixelY+8+boardInset,anchorTopLeft);
		if (this.messageShown){
			// Also unblocks the phase change in updateGame, which waits for the message to expire.
			if (messageBox.isExpired()){
				messageBox.hide();
				this.messageShown=false;
			}
			else messageBox.render(c);
		}
	}

	private void closeMenu(){
		if(menuPanel!=null){
			menuPanel.release();
			menuPanel=null;
		}
	}

	// Open the options panel. menuPanel is reused as the options menu instance.
	private void openOptions(){
		menuPanel=new Menu(colorFont,optionsTitle,3);
		this.refreshOptions();
		showBackIcon=true;
	}

	private void refreshOptions(){
		menuPanel.setItem(optSounds,(new StringBuffer()).append(soundsLabel).append(soundOn?"on":"off").toString());
		menuPanel.setItem(optVibra,(new StringBuffer()).append(vibraLabel).append(vibraOn?"on":"off").toString());
		menuPanel.setItem(optDifficulty,(new StringBuffer()).append(difficultyLabel).append(difficulty).toString());
	}
	
	private void drawOptions(Graphics c){
		menuPanel.paint(c);
	}
	
	private void handleOptionsKey(int action){
		switch(action){
			case 0:     this.menuPanel.selectPrevious();
										break;
			case 1:   this.menuPanel.selectNext();
										break;
			case 5:   this.enterState((byte)2);
										break;
			default:
										switch(this.menuPanel.getSelected()){
											case optSounds:    if (action==2 || action==3){
													soundOn=!soundOn;
													this.refreshOptions();
												}
												break;
											case optVibra:    if (action==2 || action==3){
													vibraOn=!vibraOn;
													this.refreshOptions();
												}
												break;
											// Difficulty stays in 1..maxLevelCap (9); it is a
											// divisor in the drop timer formulas.
											case optDifficulty:     if (action==3){
													if (difficulty<maxLevelCap)difficulty++;
												}
												else if (action==2){
													if (difficulty>1)difficulty--;
												}
												this.refreshOptions();
												break;
										}
										break;
		}
	}

	private void closeOptions(){
		textBuffer=null;
		if (menuPanel!=null){
			menuPanel.release();
			menuPanel=null;
		}
	}
	
	private void openNameEntry(){
		this.textBuffer=new StringBuffer(15);
		this.nameChars=new char[3];
		// The name starts as "aaa".
		for (int n=0;n<nameChars.length;++n) nameChars[n]='a';
		nameCursor=0;
		listPanel=new BorderFrame();
		listPanel.setBounds(24,34,130,144);
		nameEntryPanel=new BorderFrame();
		nameEntryPanel.setBounds(50,140,75,30);
		showSelectIcon=true;
	}

	private void drawNameEntry(Graphics c){
		listPanel.drawFrame(c);
		nameEntryPanel.drawFrame(c);
		colorFont.setFillColor(0xff0000);
		colorFont.drawAligned(c,recordText,centerX,44,Graphics.HCENTER);
		this.textBuffer.setLength(0);
		this.textBuffer.append(this.scoreValue);
		this.textBuffer.append(ptsSuffix);
		colorFont.setFillColor(0x6666FF);
		colorFont.drawAligned(c,this.textBuffer,centerX,64,Graphics.HCENTER);
		this.textBuffer.setLength(0);
		this.textBuffer.append(levelPrefix);
		this.textBuffer.append(levelValue);
		colorFont.drawAligned(c,this.textBuffer,centerX,83,Graphics.HCENTER);
		colorFont.setFillColor(0x91F37C);
		colorFont.drawAligned(c,insertText,centerX,111,Graphics.HCENTER);
		colorFont.drawAligned(c,yourNameText,centerX,125,Graphics.HCENTER);
		c.setColor(0xffffff);
		c.fillRect(54,144,64,20);
		int nx=66;
		for(int n=0;n<nameChars.length;++n){
			this.textBuffer.setLength(0);
			this.textBuffer.append(nameChars[n]);
			if(n==nameCursor){
				c.setColor(0);
				c.fillRect(nx-5,150+colorFont.getHeight(),12,2);
				colorFont.setFillColor(0xff0000);
				colorFont.drawAligned(c,this.textBuffer,nx,148,Graphics.HCENTER);
			}
			else{
				colorFont.setFillColor(0x91F37C);
				colorFont.drawAligned(c,this.textBuffer,nx,148,Graphics.HCENTER);
			}
			nx+=18;
		}
	}

	private void handleNameKey(int action){
		switch(action){
			case 0:   nameChars[nameCursor]=colorFont.nextGlyph(nameChars[nameCursor]);
								break;
			case 1:   nameChars[nameCursor]=colorFont.previousGlyph(nameChars[nameCursor]);
								break;
			case 2:   if (nameCursor>0)nameCursor--;
								break;
			case 3:  if (nameCursor<nameChars.length-1)nameCursor++;
								break;
			// The name was only offered because insertHiscore(null,false) returned true, so this
			// insert always finds a slot while the score is unchanged.
			case 4: this.insertHiscore(nameChars,true);
								this.enterState((byte)2);
		}
	}

	private void releaseNameEntry(){
		listPanel=null;
		nameEntryPanel=null;
		this.textBuffer=null;
		this.nameChars=null;
	}
	
	// Load the splash images and start timing the first one.
	private void openSplash(){
		try{
			this.splashImages=new Image[splashImagePaths.length];
			for (int n=0;n<splashImagePaths.length;++n)
				this.splashImages[n]=Image.createImage(splashImagePaths[n]);
		}catch(IOException ex){
			ex.printStackTrace();
		}
		this.splashStartMs=System.currentTimeMillis();
		this.splashIndex=0;
	}

	private void drawSplash(Graphics c){
		if (System.currentTimeMillis()-this.splashStartMs>splashDelayMs){
			this.splashStartMs=System.currentTimeMillis();
			// After the last image, go to the main menu.
			if (this.splashIndex>=this.splashImages.length-1){
				this.enterState((byte)2);
				return;
			}
			else this.splashIndex++;
		}
		c.setColor(0xFF9F9C);
		c.fillRect(0,0,screenWidth,screenHeight);
		Image logo=this.splashImages[this.splashIndex];
		c.drawImage(logo,screenWidth-logo.getWidth()>>1,screenHeight-logo.getHeight()>>1,anchorTopLeft);
	}

	private void releaseSplash(){
		for (int n=0;n<splashImages.length;++n) splashImages[n]=null;
		splashImages=null;
	}
	
	private void handleSplashKey(int action){
		if (this.splashIndex<this.splashImages.length-1)this.splashIndex++;
		else this.enterState((byte)2);
	}
	
	// Credits scroll from bottom to top (decrementing Y each frame), wrapping when the last line falls off the top.
	private void openCredits(){
		creditsY=screenHeight;
		creditsLineHeight=largeFont.getHeight();
		this.creditsHeight=0;
		for (int n=0;n<creditGaps.length;++n)
			this.creditsHeight+=creditsLineHeight+creditGaps[n];
		showBackIcon=true;
	}

	private void drawCredits(Graphics c){
		c.setColor(0);
		c.fillRect(0,0,screenWidth,screenHeight);
		// Lines are spaced by the font height plus their gap from creditGaps.
		int py=creditsY;
		c.setFont(largeFont);
		for (int n=0;n<creditLines.length;++n){
			if (py+creditsLineHeight>=0 && py-creditsLineHeight<screenHeight){
				// Grey shadow one pixel below and to the right.
				c.setColor(0xaaaaaa);
				c.drawString(creditLines[n],centerX+1,py+1,Graphics.HCENTER|Graphics.BASELINE);
				c.setColor(creditColors[n]);
				c.drawString(creditLines[n],centerX,py,Graphics.HCENTER|Graphics.BASELINE);
			}
			py+=creditGaps[n]+creditsLineHeight;
		}
		  creditsY--;
		  // Wraps once the whole block has scrolled above the top, then restarts just below the
		  // screen.
		  if (creditsY<-this.creditsHeight)
		  	creditsY=screenHeight+5;
	}

	private void handleCreditsKey(int action){
		if (action==5) this.enterState((byte)2);		
	}

	private void openHelp(){
		listPanel=new BorderFrame();
		listPanel.setBounds(2,20,172,164);
		// The scroll thumb height is 931 divided by 19 line steps, which gives 49 pixels with the
		// 20 help lines.
		helpThumbHeight=931/(helpLines.length-1);
		helpScrollBarY=helpScroll=0;
		helpFont=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		showBackIcon=true;
	}

	private void drawHelp(Graphics c){
		listPanel.drawFrame(c);
		c.setFont(largeFont);
		c.setColor(0);
		c.drawString(".:: Help ::.",centerX,17,Graphics.HCENTER|Graphics.BASELINE);
		c.setColor(0xff0000);
		c.drawString(".:: Help ::.",centerX,16,Graphics.HCENTER|Graphics.BASELINE);
		c.setFont(helpFont);
		int ly=45;
		c.setColor(0);
		for (int n=helpScroll;n<helpScroll+7 && n<helpLines.length;++n){
			c.drawString(helpLines[n],14,ly,Graphics.LEFT|Graphics.BASELINE);
			ly+=largeFont.getHeight()+3;
		}
		c.drawImage(arrowUpImage,scrollX,scrollUpY,anchorTopLeft);
		c.drawImage(arrowDownImage,scrollX,scrollDownY,anchorTopLeft);
		// Scroll bar: the thumb marks the current position in the help text.
		c.setColor(colorTrack);
		c.fillRect(scrollBarX,scrollTop,scrollWidth,scrollHeight);
		c.setColor(colorBorder);
		c.drawRect(scrollBarX,scrollTop,scrollWidth,scrollHeight);
		c.setColor(colorSelectFill);
		c.fillRect(scrollBarX,scrollTop+helpScrollBarY,scrollWidth,helpThumbHeight);
		c.setColor(colorBorder);
		c.drawRect(scrollBarX,scrollTop+helpScrollBarY,scrollWidth,helpThumbHeight);
	}
	
	private void handleHelpKey(int action){
		switch(action){
			case 0: 
				if (helpScroll>0){
					helpScroll--;
					// The thumb moves over the track height minus its own height. For example,
					// scroll 10 gives 10*(133-49)/19 = 44.
					helpScrollBarY=helpScroll*(scrollHeight-helpThumbHeight)/(helpLines.length-1);
				}
				break;
			case 1: 
				if (helpScroll<helpLines.length-1){
					helpScroll++;
					helpScrollBarY=helpScroll*(scrollHeight-helpThumbHeight)/(helpLines.length-1);
				}
				break;
			case 5: this.enterState((byte)2);
		}
	}

	private void releaseHelp(){
		listPanel=null;
		helpFont=null;
	}
}
