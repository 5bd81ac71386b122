/*
 * Checks game rules that the play-through tests don't reach, using the parts directly: the cell
 * animation, the bitmap font, menu wrapping, a tooltip's hold on the timer, and the timer bar. One
 * start and end of the game in @BeforeClass sets up the emulated device that fonts and images
 * need.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, where no job test reaches them.
 */
public class RulesTest {

	@BeforeClass
	public static void device() throws Exception {
		// Images need the emulated device, which the first start sets up
		new Phone(new Phone.Record()).end();
	}

	@Test
	public void directionMovesAcceleratingThenReturnsHomeOnlyWhenReversed() {
		DirectionState cell = new DirectionState();
		cell.init((short) 2, (short) 3, (short) 0, (short) 0, (short) 16, (short) 0, (short) 2);
		cell.press((short) 4);
		int moves = 0;
		while (!cell.isAtTarget()) {
			cell.move();
			++moves;
		}
		// Steps of 2, 3, 4, 5, then 6 clamped at the target
		assertEquals(5, moves);
		// Reaching the target does not finish the move: advance returns false, sets state 2 and
		// turns the target back to x 0.
		assertFalse(cell.advance());
		assertEquals(2, cell.state);
		assertEquals(0, cell.targetX);
		while (!cell.isAtTarget())
			cell.move();
		// The second arrival ends the move. The cell is at rest, state -1, which is what
		// Phone.settle waits for, and it shows the pressed face 4.
		assertFalse(cell.advance());
		assertEquals(-1, cell.state);
		assertEquals(4, cell.face);
		cell.init((short) 1, (short) 4, (short) 0, (short) -40, (short) 0, (short) 0, (short) 1);
		cell.press((short) 3);
		while (!cell.isAtTarget())
			cell.move();
		// Other start values finish in a single trip: advance reports true and the face becomes 1.
		assertTrue(cell.advance());
		assertEquals(1, cell.face);
	}

	@Test
	public void fontMeasuresKnownGlyphsWithSpacingAndWrapsTheGlyphCycle() {
		BitmapFont font = new BitmapFont("/font_solid.bft", false);
		// Spacing goes only between glyphs: two 6-wide glyphs measure 6 + 1 + 6.
		assertEquals(6 + 1 + 6, font.measure(new StringBuffer("ab")));
		// The font has no '?', so it adds no width, though the spacing after 'a' still counts.
		assertEquals(6 + 1, font.measure(new StringBuffer("a?")));
		// The glyph cycle wraps from '-' back to 'a'.
		assertEquals('a', font.nextGlyph('-'));
		assertEquals('/', font.nextGlyph('?'));
		assertEquals(9, font.getHeight());
	}

	@Test
	public void menuSkipsDisabledItemsAcrossBothEnds() {
		Menu menu = new Menu(new BitmapFont("/font_color.bft", true), "t", new String[] { "a", "b", "c", "d" });
		menu.setItemEnabled(0, false);
		menu.setItemEnabled(1, false);
		menu.selectNext();
		menu.selectNext();
		// With items 0 and 1 disabled, selection moves only between 2 and 3. Past 3, selectNext
		// wraps to 2, and selectPrevious from 2 wraps back to 3.
		assertEquals(3, menu.getSelected());
		menu.selectNext();
		assertEquals(2, menu.getSelected());
		menu.selectPrevious();
		assertEquals(3, menu.getSelected());
	}

	@Test
	public void framedTooltipReplacedOnceExpiredStillResumesTheBarWhenHidden() {
		BitmapFont font = new BitmapFont("/font_color.bft", true);
		ProgressBar bar = new ProgressBar(1260, 126, 4);
		Tooltip tip = new Tooltip(font, bar, new StringBuffer("level"), 0, true, 50, 50);
		// Building the tooltip pauses the bar it was given.
		assertTrue(bar.isPaused());
		// The sleep lets the first tooltip expire before its content is replaced.
		Phone.sleep(10);
		tip.setContent(new StringBuffer("60"), font, false, 50, 50);
		tip.show(800);
		tip.hide();
		// Hiding resumes the bar, even though the content shown last was not framed.
		assertFalse(bar.isPaused());
	}

	@Test
	public void barFillsUpToCapacityAndDrainsOnlyWhileRunning() {
		Graphics g = Image.createImage(200, 10).getGraphics();
		ProgressBar bar = new ProgressBar(1260, 126, 4);
		bar.setValue(50);
		bar.fill(95);
		// fill adds less than its argument: 95 raises 50 to 59.
		assertEquals(59, bar.getValue());
		bar.fill(10000);
		// The value never goes above the capacity of 126.
		assertEquals(126, bar.getValue());
		bar.pause();
		Phone.sleep(100);
		// The value is updated when the bar is drawn, and time spent paused does not count.
		bar.draw(g, 0, 0);
		assertEquals(126, bar.getValue());
		bar.resume();
		Phone.sleep(100);
		bar.draw(g, 0, 0);
		assertTrue(bar.getValue() < 126 && bar.getValue() > 100);
		// About 1.4 s of running time empties a bar built with 1260.
		Phone.sleep(1300);
		bar.draw(g, 0, 0);
		assertTrue(bar.isEmpty());
	}
}
