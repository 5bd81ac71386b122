import javax.microedition.lcdui.Graphics;

public class ProgressBar {

	/** Total time */
	private long duration;

	/** Time of the last update */
	private long lastUpdate;
	
	/** Current time */
	private long now;
	
	/** Time elapsed from the last update */
	private long elapsed;
	
	/** Number of milliseconds required to lower the bar by one pixel */
	private long msPerStep;
	
	/** Progress bar capacity */
	private int capacity;
	
	/** Current progress bar value */
	private int value;
	
	/** Progress bar height */
	private int barHeight;
	
	/** If set, progress has been paused */
	private boolean paused;
	
	/**
	 * Create a progress bar
	 * @param duration total time
	 * @param capacity progress bar capacity
	 * @param barHeight progress bar height
	 */
	public ProgressBar(long duration, int capacity, int barHeight) {
		this.duration = duration;
		this.capacity = capacity;
		this.barHeight = barHeight;
		reset(duration);
		paused = false;
	}
	
	/**
	 * Reset the progress bar time
	 * @param duration total time
	 */
	public void reset(long duration) {
		// The new duration is kept: 60000 ms over a capacity of 120 gives 500 ms per pixel.
		this.duration = duration;
		msPerStep = duration / capacity;
		now = 0;
		value = capacity;
		lastUpdate = System.currentTimeMillis();
	}
	
	/**
	 * Get the duration
	 * @return total time of the progress bar
	 */
	public long getDuration() {
		return duration;
	}
	
	/**
	 * Set the progress bar value
	 * @param value current value
	 */
	public void setValue(int value) {
		this.value = value;
	}
	
	/**
	 * Get the progress bar value
	 * @return progress bar current value
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * Pause the progress bar
	 */
	public void pause() {
		paused = true;
	}
	
	/**
	 * Resume the progress bar
	 */
	public void resume() {
		paused = false;
		// lastUpdate is moved to now so the paused time is not subtracted on the next draw.
		lastUpdate = System.currentTimeMillis();
	}
	
	/**
	 * Check if the progress bar value is empty
	 * @return true if empty, else false
	 */
	public boolean isEmpty() {
		if (value == 0)
			return true;
		return false;
	}
	
	/**
	 * Check if the progress bar is currently paused
	 * @return true if currently paused, else false
	 */
	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Fill the progress bar with the specified extra time
	 * @param time time to add to the progress bar
	 */
	public void fill(long time) {
		// Update the display time
		lastUpdate = System.currentTimeMillis();
		// Added time becomes whole pixels, e.g. 1200 ms at 500 ms per step adds 2, and the bar
		// never exceeds capacity.
		value = (int) (value + time / msPerStep);
		if (value > capacity)
			// Cap to the capacity
			value = capacity;
	}
	
	/**
	 * Draw the progress bar
	 * @param g graphics context
	 * @param x horizontal position
	 * @param y vertical position
	 */
	public void draw(Graphics g, int x, int y) {
		// Do not shrink the progress bar if paused
		if (!paused && !isEmpty()) {
			// Update current value if some time elapsed
			now = System.currentTimeMillis();
			elapsed = now - lastUpdate;
			if (elapsed > msPerStep) {
				// The leftover part of elapsed below one step is discarded here, so the bar drains
				// slightly slower than real time.
				lastUpdate = now;
				value = (int) (value - elapsed / msPerStep);
				if (value < 0)
					value = 0;
			}
		}
		// Draw the remaining part of the bar (from yellow to red) and the elapsed part in white
		g.setColor(0xff, (0xff * value / capacity), 0x00);
		g.fillRect(x, y, value, barHeight);
		g.setColor(0xffffff);
		g.fillRect(x + value, y, capacity - value, barHeight);
	}

}
