/*
 * Plays the game end to end through Phone. Each test puts a chosen record in the shared store,
 * starts the MIDlet, presses keys as a player would, and checks private fields of the game screen,
 * the timer, or the record written on exit. Screens are compared by number through Phone.state():
 * 2 is the main menu and 0 is the game. The others are the ones each test opens. Key paths on the
 * board depend on the cursor starting at row 4, column 4, and staying on the moved face after a
 * swap.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, played through the MIDlet in MicroEmulator as a player plays it.
 */
public class GameTest {

	/** Menu items */
	static final int NEW_GAME = 0, RESUME = 1, PRACTICE = 2, HISCORE = 3, HELP = 4, OPTIONS = 5, ABOUT = 6;

	Phone phone;

	@After
	public void end() throws Exception {
		// Stays null when a test fails before any start, so there is nothing to end.
		if (phone != null)
			phone.end();
		// The crash list is static and shared, so it is read and emptied before the assertion;
		// otherwise one failure would also fail every later test.
		String crashes = Phone.CRASHES.toString();
		Phone.CRASHES.clear();
		assertEquals("[]", crashes);
	}

	/** Exits from the main menu, as back does with the menu hidden, and waits for the game to end */
	void exit() {
		// The first SOFT_RIGHT hides a shown menu, as the main-menu test checks. Only the press
		// with the menu hidden exits.
		if ((Boolean) phone.get("menuShown"))
			phone.keys(Phone.SOFT_RIGHT);
		phone.keys(Phone.SOFT_RIGHT);
		// The record is written as the game ends, so callers can read Record.last() only after
		// this thread has stopped.
		Thread thread = (Thread) phone.get("gameThread");
		Phone.waitFor("the game to end", () -> !thread.isAlive());
	}

	/** Ends a saved game whose timer runs out at once, with the given points */
	void timeOut(Phone.Record record, int points) throws Exception {
		// Resumes with 1 of the bar's units left on a 1260 ms timer, so the game ends soon after
		// it starts running.
		record.savedPoints = points;
		record.savedDrop = 1260;
		record.savedLeft = 1;
		phone = new Phone(record).menu().choose(RESUME);
	}

	@Test
	public void startShowsTheSplashThenTheMenu() throws Exception {
		phone = new Phone(new Phone.Record());
		// Right after start the screen is the splash, state 5.
		assertEquals(5, phone.state());
		long start = System.currentTimeMillis();
		Phone.waitFor("the menu", () -> phone.state() == 2);
		// Left alone, the splash stays for more than 3.5 s before the menu appears.
		assertTrue(System.currentTimeMillis() - start > 3500);
		phone.end();
		phone = new Phone(new Phone.Record());
		// FIRE on the splash goes to the menu at once, without the wait.
		phone.keys(Phone.FIRE);
		assertEquals(2, phone.state());
	}

	@Test
	public void mainMenuMovesSkipsResumeHidesAndExitsSavingTheRecord() throws Exception {
		// With the store emptied and no record given, the game starts from its built-in defaults.
		Phone.RMS.deleteStores();
		phone = new Phone(null);
		// The first FIRE leaves the splash with the menu hidden; the second FIRE shows it.
		phone.keys(Phone.FIRE);
		assertFalse((Boolean) phone.get("menuShown"));
		phone.keys(Phone.FIRE);
		assertTrue((Boolean) phone.get("menuShown"));
		Menu menu = (Menu) phone.get("menuPanel");
		// There is no saved game, so RESUME is disabled and one DOWN goes from NEW_GAME straight
		// to PRACTICE.
		phone.keys(Phone.DOWN);
		assertEquals(PRACTICE, menu.getSelected());
		phone.keys(Phone.UP);
		assertEquals(NEW_GAME, menu.getSelected());
		phone.keys(Phone.SOFT_RIGHT);
		assertFalse((Boolean) phone.get("menuShown"));
		// Nothing is stored until the exit, which then writes the default difficulty of 4.
		assertNull(Phone.RMS.listRecordStores());
		exit();
		assertEquals(4, Phone.Record.last().difficulty);
	}

	@Test
	public void newGameFillsTheBoardShowsItsMessagesAndRunsTheTimer() throws Exception {
		phone = new Phone(new Phone.Record()).menu().choose(NEW_GAME);
		assertEquals(0, phone.state());
		assertEquals("level 1", Phone.get(phone.get("messageBox"), "text").toString());
		// Phase 1 follows the "level 1" message and shows "start!". Phase 2, which play() waits
		// for, runs the timer.
		Phone.waitFor("start!", () -> phone.num("phase") == 1);
		assertEquals("start!", Phone.get(phone.get("messageBox"), "text").toString());
		phone.play().settle();
		int[][] faces = phone.faces();
		for (int row = 0; row < 8; ++row)
			for (int col = 0; col < 8; ++col) {
				// Every face is one of 0 to 4, and the new board holds no run of three across or
				// down.
				assertTrue(faces[row][col] >= 0 && faces[row][col] < 5);
				assertFalse(col < 6 && faces[row][col] == faces[row][col + 1] && faces[row][col] == faces[row][col + 2]);
				assertFalse(row < 6 && faces[row][col] == faces[row + 1][col] && faces[row][col] == faces[row + 2][col]);
			}
		assertEquals(0, phone.num("scoreValue"));
		int full = phone.timer().getValue();
		Phone.waitFor("the timer to drain", () -> phone.timer().getValue() < full);
		// From row 4, column 4, five lefts and four downs push past the edges. The cursor stays at
		// column 0 and row 7, which is 112 pixels down at 16 a row.
		phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(0, phone.num("cursorPixelX"));
		assertEquals(112, phone.num("cursorPixelY"));
	}

	@Test
	public void swapThatLinesUpThreeScoresAndOneThatDoesNotSlidesBack() throws Exception {
		// The saved board has row 0 reading 0, 0, 4 and row 1 column 2 holding 0. Selecting (0,2)
		// and pressing DOWN swaps them, lining up three 0s in row 0.
		phone = new Phone(Phone.Record.savedGame()).menu().choose(RESUME).play();
		phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.DOWN);
		int timer = phone.timer().getValue();
		phone.keys(Phone.FIRE);
		Phone.waitFor("the points", () -> phone.num("scoreValue") == 60);
		// A scoring swap adds to the timer as well as to the score.
		assertTrue(phone.timer().getValue() > timer);
		phone.settle();
		int[][] faces = phone.faces();
		// The 4 moved down into (1,2) stays, since only row 0 was cleared.
		assertEquals(4, faces[1][2]);
		// Each cleared cell of row 0 gets a new face; no cell is left empty.
		for (int col = 0; col < 3; ++col)
			assertTrue(faces[0][col] >= 0);
		// From (1,2), six downs and four rights reach (7,6). FIRE then RIGHT swaps its 4 with the
		// 1 at (7,7), which lines up nothing.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT,
				Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("the slide back", () -> (Boolean) phone.get("noMatchWarned"));
		phone.settle();
		// The faces slide back to their places, and the score stays at 60.
		assertArrayEquals(new int[] { 4, 1 }, new int[] { phone.faces()[7][6], phone.faces()[7][7] });
		assertEquals(60, phone.num("scoreValue"));
		phone.end();
		// Swapping (3,7) and (4,7) lines up 4s in rows 4..6 of column 7 and in columns 5..7 of row 4
		Phone.Record record = Phone.Record.savedGame();
		record.board[4][6] = record.board[3][7] = record.board[6][7] = 4;
		phone = new Phone(record).menu().choose(RESUME).play();
		// From row 4, column 4: UP and three rights reach (3,7); FIRE then DOWN swaps it with
		// (4,7).
		phone.keys(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		// Two runs sharing a corner score 180, against 60 for the single run above.
		Phone.waitFor("the points", () -> phone.num("scoreValue") == 180);
		phone.settle();
		int[] column = new int[5];
		for (int row = 3; row < 8; ++row)
			column[row - 3] = phone.faces()[row][7];
		// The corner is cleared once: the four faces above the run fall three rows
		assertArrayEquals(new int[] { 4, 0, 1, 3, 1 }, column);
	}

	@Test
	public void levelUpAtTheThresholdShortensTheTimer() throws Exception {
		Phone.Record record = Phone.Record.savedGame();
		// 2000 points equals the default next-level threshold, so the resumed game levels up at
		// once.
		record.savedPoints = 2000;
		phone = new Phone(record).menu().choose(RESUME);
		Phone.waitFor("level 2", () -> phone.num("levelValue") == 2);
		// The next threshold is 2000 higher. The same pattern appears in the other tests: 6000 at
		// level 3 and 8000 at level 4.
		assertEquals(4000, phone.num("nextLevelPts"));
		// At the default difficulty of 4, a 50000 ms timer loses 2500 / 4 = 625 ms, leaving 49375.
		assertEquals(50000 - 2500 / 4, phone.timer().getDuration());
	}

	@Test
	public void gameOverGoesToNameEntryOnlyForAHiscore() throws Exception {
		// 100 points beats the default table, which is all zeros, so the game goes to name entry,
		// screen 4.
		timeOut(Phone.Record.savedGame(), 100);
		Phone.waitFor("name entry", () -> phone.state() == 4);
		phone.end();
		// 0 points beats no entry, so the game only ends: it stays on screen 0 and drops the saved
		// game.
		timeOut(Phone.Record.savedGame(), 0);
		Phone.waitFor("game over", () -> !(Boolean) phone.get("playing"));
		assertEquals(0, phone.state());
		assertFalse((Boolean) phone.get("hasSavedGame"));
		phone.keys(Phone.FIRE);
		assertEquals(2, phone.state());
	}

	@Test
	public void nameEntryCyclesLettersAndPlacesTheEntry() throws Exception {
		Phone.Record record = Phone.Record.savedGame();
		record.names[0] = "aaa";
		record.names[1] = "bbb";
		record.scores[0] = 500;
		record.scores[1] = 300;
		record.levels[0] = 3;
		record.levels[1] = 2;
		record.savedLevel = 4;
		record.savedNext = 8000;
		// 400 points at saved level 4 ranks between aaa's 500 and bbb's 300. savedNext of 8000
		// keeps the level from rising.
		timeOut(record, 400);
		Phone.waitFor("name entry", () -> phone.state() == 4);
		// The letter keys change the name to "c-b" before FIRE places it.
		phone.keys(Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.FIRE);
		assertEquals(2, phone.state());
		exit();
		Phone.Record saved = Phone.Record.last();
		// The new entry takes second place, bbb moves to third, and the levels follow their
		// scores.
		assertArrayEquals(new String[] { "aaa", "c-b", "bbb", "bon" }, java.util.Arrays.copyOf(saved.names, 4));
		assertArrayEquals(new int[] { 500, 400, 300, 0 }, java.util.Arrays.copyOf(saved.scores, 4));
		assertArrayEquals(new int[] { 3, 4, 2, 0 }, java.util.Arrays.copyOf(saved.levels, 4));
	}

	@Test
	public void pauseStopsTheTimerResumesAndQuitKeepsTheGame() throws Exception {
		phone = new Phone(new Phone.Record()).menu().choose(NEW_GAME).play();
		// SOFT_RIGHT during play pauses the game, and the timer value then holds still for a full
		// second.
		phone.keys(Phone.SOFT_RIGHT);
		assertTrue((Boolean) phone.get("paused"));
		int timer = phone.timer().getValue();
		Phone.sleep(1000);
		assertEquals(timer, phone.timer().getValue());
		phone.keys(Phone.FIRE);
		assertFalse((Boolean) phone.get("paused"));
		assertFalse(phone.timer().isPaused());
		// In the pause menu, the item below resume quits to the main menu and keeps the game
		// saved.
		phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals(2, phone.state());
		phone.keys(Phone.DOWN);
		// With a saved game kept, RESUME is enabled again, so one DOWN now stops on it.
		assertEquals(RESUME, ((Menu) phone.get("menuPanel")).getSelected());
	}

	@Test
	public void resumeRestoresTheSavedGame() throws Exception {
		Phone.Record record = Phone.Record.savedGame();
		record.savedLevel = 3;
		record.savedPoints = 4100;
		record.savedNext = 6000;
		record.savedDrop = 40000;
		record.savedLeft = 77;
		phone = new Phone(record).menu().choose(RESUME);
		// Board, level, score, threshold, timer duration and value all come back exactly as
		// stored.
		assertArrayEquals(record.board, phone.faces());
		assertEquals(3, phone.num("levelValue"));
		assertEquals(4100, phone.num("scoreValue"));
		assertEquals(6000, phone.num("nextLevelPts"));
		assertEquals(40000, phone.timer().getDuration());
		assertEquals(77, phone.timer().getValue());
	}

	@Test
	public void practiceHasNoTimerNorGameOverAndKeepsNoSavedGame() throws Exception {
		phone = new Phone(new Phone.Record()).menu().choose(PRACTICE);
		assertTrue((Boolean) phone.get("practiceMode"));
		// Practice creates no timer at all, so nothing can run out and end the game.
		assertNull(phone.get("dropTimer"));
		phone.settle();
		Phone.sleep(1000);
		assertFalse((Boolean) phone.get("gameOver"));
		phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals(2, phone.state());
		// Quitting practice leaves no saved game, so RESUME would stay disabled.
		assertFalse((Boolean) phone.get("hasSavedGame"));
	}

	@Test
	public void hiscoresShowTheTableOfEight() throws Exception {
		Phone.Record record = new Phone.Record();
		record.scores[0] = 1234;
		record.levels[0] = 5;
		phone = new Phone(record).menu().choose(HISCORE);
		assertEquals(1, phone.state());
		StringBuffer[] scores = (StringBuffer[]) phone.get("rowScoreBuffers");
		assertEquals(8, scores.length);
		// Scores are shown as six digits and levels as two, padded with zeros.
		assertEquals("001234", scores[0].toString());
		assertEquals("05", ((StringBuffer[]) phone.get("rowLevelBuffers"))[0].toString());
		phone.keys(Phone.SOFT_RIGHT);
		assertEquals(2, phone.state());
	}

	@Test
	public void optionsChangeTheSettingsKeptForTheNextStart() throws Exception {
		phone = new Phone(new Phone.Record()).menu().choose(OPTIONS);
		assertEquals(3, phone.state());
		// Holding a key repeats it: one second of RIGHT reaches the top difficulty of 9, and one
		// second of LEFT reaches the bottom of 1.
		phone.hold(Phone.RIGHT, 1000);
		assertEquals(9, phone.num("difficulty"));
		phone.hold(Phone.LEFT, 1000);
		assertEquals(1, phone.num("difficulty"));
		// Two rights set difficulty 3. On the next two lines, RIGHT and LEFT each turn sound and
		// vibration from off to on.
		phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.SOFT_RIGHT);
		assertEquals(2, phone.state());
		exit();
		Phone.Record saved = Phone.Record.last();
		assertEquals(3, saved.difficulty);
		assertTrue(saved.sound);
		assertTrue(saved.vibra);
		// Passing null keeps the store, so this start reads the options saved above. The timer
		// then lasts 200000 / 3 ms.
		phone = new Phone(null).menu().choose(NEW_GAME);
		assertEquals(200000 / 3, phone.timer().getDuration());
	}

	@Test
	public void helpScrollsWithinItsLines() throws Exception {
		phone = new Phone(new Phone.Record()).menu().choose(HELP);
		assertEquals(7, phone.state());
		// Scrolling is held between 0 and 19. Holding either key past the end leaves it there.
		phone.hold(Phone.DOWN, 1500);
		assertEquals(19, phone.num("helpScroll"));
		phone.hold(Phone.UP, 1500);
		assertEquals(0, phone.num("helpScroll"));
		phone.keys(Phone.DOWN);
		assertEquals(1, phone.num("helpScroll"));
		phone.keys(Phone.SOFT_RIGHT);
		assertEquals(2, phone.state());
	}

	@Test
	public void creditsScrollAndWrapRound() throws Exception {
		phone = new Phone(new Phone.Record()).menu().choose(ABOUT);
		assertEquals(6, phone.state());
		// The credits move up, then jump back below their start once they have scrolled through.
		int top = phone.num("creditsY");
		Phone.waitFor("the scroll", () -> phone.num("creditsY") < top - 10);
		Phone.waitFor("the wrap", () -> phone.num("creditsY") > top);
		phone.keys(Phone.SOFT_RIGHT);
		assertEquals(2, phone.state());
	}

	@Test
	public void savedRecordIsReadBackAndAMissingOrBadOneGivesDefaults() throws Exception {
		Phone.Record record = Phone.Record.savedGame();
		record.level = 2;
		record.score = 300;
		record.difficulty = 7;
		record.vibra = true;
		record.names[3] = "xyz";
		record.scores[3] = 90;
		record.savedDrop = 12345;
		phone = new Phone(record);
		phone.keys(Phone.FIRE);
		exit();
		// A full record, with a saved game, is written back byte for byte the same on exit.
		assertArrayEquals(record.bytes(), Phone.Record.last().bytes());
		Phone.Record defaults = new Phone.Record();
		// With no store, the game uses the Record defaults but with sound and vibration on.
		defaults.sound = defaults.vibra = true;
		Phone.RMS.deleteStores();
		phone = new Phone(null);
		phone.keys(Phone.FIRE);
		exit();
		assertArrayEquals(defaults.bytes(), Phone.Record.last().bytes());
		Phone.RMS.deleteStores();
		// A three-byte record is too short to read, and it gives the same defaults as no record.
		Phone.Record.store(new byte[] { 0, 0, 0 });
		phone = new Phone(null);
		phone.keys(Phone.FIRE);
		exit();
		assertArrayEquals(defaults.bytes(), Phone.Record.last().bytes());
	}

	@Test
	public void newGameStartsItsMusicOnlyWithSoundsOn() throws Exception {
		Phone.Record record = new Phone.Record();
		record.sound = true;
		phone = new Phone(record).menu().choose(NEW_GAME);
		// The player is created after the game starts, so the test waits for it rather than
		// reading it at once.
		Phone.waitFor("the music", () -> phone.get("midiPlayer") != null);
		assertEquals("audio/midi", ((Player) phone.get("midiPlayer")).getContentType());
		phone.end();
		phone = new Phone(new Phone.Record()).menu().choose(NEW_GAME);
		// Gives the music the same chance to start, so a null here means it was never created.
		Phone.sleep(300);
		assertNull(phone.get("midiPlayer"));
	}

	@Test
	public void platformPauseAndHidingPauseTheGameAndShowingResumesIt() throws Exception {
		phone = new Phone(new Phone.Record()).menu().choose(NEW_GAME).play();
		// A platform pause pauses both the game and its timer.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		assertTrue((Boolean) phone.get("paused"));
		assertTrue(phone.timer().isPaused());
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		// Starting again shows the game screen, but the game stays paused until FIRE.
		assertSame(phone.canvas, Phone.get(phone.midlet, "screen"));
		assertTrue((Boolean) phone.get("paused"));
		phone.keys(Phone.FIRE);
		Display display = Display.getDisplay(phone.midlet);
		// Showing another screen pauses the game, and showing the canvas again resumes it and its
		// timer.
		display.setCurrent(new Form(""));
		Phone.waitFor("hiding", () -> (Boolean) phone.get("paused"));
		display.setCurrent(phone.canvas);
		Phone.waitFor("showing", () -> !(Boolean) phone.get("paused"));
		assertFalse(phone.timer().isPaused());
	}
}
