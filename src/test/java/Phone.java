import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.StdOutAppender;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The game as a player runs it: Start in MicroEmulator's headless host, keys pressed and
 * released as the device sends them, the record store kept in memory across starts.
 */
public class Phone {

	/** Device key codes */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

	/** The record store, shared by every start in this JVM */
	static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();

	/** Exceptions that ended a thread of the game */
	static final List<Throwable> CRASHES = new ArrayList<Throwable>();

	static {
		// Emulator log output is turned off, and every uncaught exception of any thread is kept
		// for GameTest.end to fail the test with.
		StdOutAppender.enabled = false;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> CRASHES.add(e));
	}

	final Start midlet;

	final PuzzleCanvas canvas;

	/**
	 * Starts the MIDlet as the emulator does
	 * @param record the only record of the store, or null to keep the store as it is
	 */
	Phone(Record record) throws Exception {
		// A given record becomes the store's only one; null keeps whatever the last start wrote,
		// so settings saved on exit carry over.
		if (record != null) {
			RMS.deleteStores();
			Record.store(record.bytes());
		}
		// The headless host's emulator is reached through its field so it uses the in-memory store
		// before the MIDlet starts.
		Common emulator = (Common) get(new Headless(), "emulator");
		emulator.setRecordStoreManager(RMS);
		// The system class loader loads the MIDlet along with the test's classes, which the casts
		// to Start and PuzzleCanvas need.
		emulator.initParams(new ArrayList<Object>(Arrays.asList("--usesystemclassloader", "Start")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		midlet = (Start) MIDletBridge.getCurrentMIDlet();
		// The MIDlet sets its screen on its own, so the canvas is read only once a screen is
		// current.
		waitFor("the screen", () -> Display.getDisplay(midlet).getCurrent() != null);
		canvas = (PuzzleCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** Leaves the splash and shows the main menu */
	Phone menu() {
		// The first fire leaves the splash; the second shows the hidden menu.
		keys(FIRE);
		waitFor("the menu", () -> state() == 2);
		keys(FIRE);
		return this;
	}

	/** Moves the menu selection down to an item and selects it */
	Phone choose(int item) {
		Menu menu = (Menu) get("menuPanel");
		// At most eight downs, so an item the selection never reaches cannot loop forever.
		for (int n = 0; n < 8 && menu.getSelected() != item; ++n)
			keys(DOWN);
		keys(FIRE);
		return this;
	}

	/** Waits for the game timer to run, after the intro messages */
	Phone play() {
		waitFor("the timer", () -> num("phase") == 2);
		return this;
	}

	/** Ends the MIDlet as the platform does, once the game loop has finished its frame */
	void end() {
		// The loop is stopped and awaited before destroyApp, so destroying never runs beside a
		// frame.
		canvas.running = false;
		Thread thread = (Thread) get("gameThread");
		waitFor("the game loop to stop", () -> !thread.isAlive());
		midlet.destroyApp(true);
	}

	/** Presses and releases each key in turn */
	void keys(int... codes) {
		for (int code : codes)
			hold(code, 100);
	}

	/** Holds a key down for the given time */
	void hold(int code, long ms) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		sleep(ms);
		display.keyReleased(code);
		// The gap after each release keeps consecutive presses apart.
		sleep(60);
	}

	/** Current screen */
	int state() {
		return canvas.screenState;
	}

	/** A field of the game screen */
	Object get(String name) {
		return get(canvas, name);
	}

	/** A number field of the game screen */
	int num(String name) {
		return ((Number) get(name)).intValue();
	}

	/** The game timer */
	ProgressBar timer() {
		return (ProgressBar) get("dropTimer");
	}

	/** Faces on the board, by row and column */
	int[][] faces() {
		DirectionState[][] cells = (DirectionState[][]) get("cells");
		int[][] faces = new int[8][8];
		for (int row = 0; row < 8; ++row)
			for (int col = 0; col < 8; ++col)
				faces[row][col] = cells[row][col].face;
		return faces;
	}

	/** Waits until no cell of the board moves */
	void settle() {
		waitFor("the board to settle", () -> {
			for (DirectionState[] row : (DirectionState[][]) get("cells"))
				for (DirectionState cell : row)
					if (cell.state != -1)
						return false;
			return true;
		});
		sleep(100);
	}

	static Object get(Object owner, String name) {
		try {
			// getDeclaredField finds only fields declared on the object's own class, not inherited
			// ones.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits, with a bound, for a condition to hold */
	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms and fails after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The record that saveRecord writes and loadSave reads, field by field in their order */
	static class Record {
		int level = 1, score, difficulty = 4;
		boolean sound, vibra;
		String[] names = { "bon", "bon", "bon", "bon", "bon", "bon", "bon", "bon" };
		int[] scores = new int[8], levels = new int[8];
		boolean saved;
		int[][] board = new int[8][8];
		int savedLevel = 1, savedPoints, savedNext = 2000;
		long savedDrop = 50000;
		int savedLeft = 126;

		/** A saved game on a board with no run of three, where swapping (0,2) and (1,2) makes one */
		static Record savedGame() {
			Record record = new Record();
			record.saved = true;
			for (int row = 0; row < 8; ++row)
				for (int col = 0; col < 8; ++col)
					record.board[row][col] = (row + 2 * col) % 5;
			// (0,1) = 0 pairs with (0,0) = 0, and the 0 at (1,2) swapped up to (0,2) completes the
			// run.
			record.board[0][1] = 0;
			return record;
		}

		/** Reads the newest record of the store */
		static Record last() throws Exception {
			RecordStore store = RMS.openRecordStore("BBFF", false);
			// The newest record has the highest id, one below getNextRecordID.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
			store.closeRecordStore();
			Record r = new Record();
			r.level = in.readInt();
			r.score = in.readInt();
			r.difficulty = in.readInt();
			r.sound = in.readBoolean();
			r.vibra = in.readBoolean();
			for (int n = 0; n < 8; ++n) {
				// Names take three chars each; writeChars writes two bytes per char with no
				// length, so a name of another length would shift every later field.
				r.names[n] = new String(new char[] { in.readChar(), in.readChar(), in.readChar() });
				r.scores[n] = in.readInt();
				r.levels[n] = in.readInt();
			}
			// The saved flag decides whether a board and a saved game follow.
			if (r.saved = in.readBoolean()) {
				for (int[] row : r.board)
					for (int col = 0; col < 8; ++col)
						row[col] = in.readInt();
				r.savedLevel = in.readInt();
				r.savedPoints = in.readInt();
				r.savedNext = in.readInt();
				r.savedDrop = in.readLong();
				r.savedLeft = in.readInt();
			}
			return r;
		}

		/** The record as bytes */
		byte[] bytes() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(level);
			out.writeInt(score);
			out.writeInt(difficulty);
			out.writeBoolean(sound);
			out.writeBoolean(vibra);
			for (int n = 0; n < 8; ++n) {
				out.writeChars(names[n]);
				out.writeInt(scores[n]);
				out.writeInt(levels[n]);
			}
			out.writeBoolean(saved);
			if (saved) {
				for (int[] row : board)
					for (int face : row)
						out.writeInt(face);
				out.writeInt(savedLevel);
				out.writeInt(savedPoints);
				out.writeInt(savedNext);
				out.writeLong(savedDrop);
				out.writeInt(savedLeft);
			}
			return bytes.toByteArray();
		}

		/** Adds a record to the store */
		static void store(byte[] bytes) throws Exception {
			// "BBFF" is created if missing, and addRecord appends, so last() reads this record.
			RecordStore store = RMS.openRecordStore("BBFF", true);
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		}
	}
}
