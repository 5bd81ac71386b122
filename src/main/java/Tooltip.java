import javax.microedition.lcdui.Graphics;

/**
 * Timed message, optionally drawn inside a bordered frame.
 */
public class Tooltip extends BorderFrame {
	
	/** Space around the text message */
	private final int padding = 4;

	/** Font used to render the tooltip message */
	private BitmapFont font;
	
	/** Progress bar for tooltip timeout */
	private ProgressBar progress;
	
	/** Message to show */
	private StringBuffer text;
	
	/** Tooltip timeout */
	private long timeout;
	
	/** Time when the tooltip started being displayed */
	private long shownAt;
	
	/** Width of the tooltip text */
	private int textWidth;
	
	/** Horizontal text alignment anchor */
	private int anchorX;
	
	/** Vertical text alignment anchor */
	private int anchorY;
	
	/** If set, the tooltip is drawn in a framed border */
	private boolean framed;
	
	/**
	 * Create a tooltip
	 * @param font font used to display messages
	 * @param progress display progress pausing while the tooltip is on
	 * @param message tooltip message
	 * @param timeout display timeout
	 * @param framed if set, the tooltip is drawn in a framed border
	 * @param anchorX horizontal text alignment anchor
	 * @param anchorY vertical text alignment anchor
	 */
	public Tooltip(BitmapFont font, ProgressBar progress, StringBuffer message, long timeout, boolean framed, int anchorX, int anchorY) {
		// Cleared first so setContent does not block on the expiry check of a tooltip that was
		// never shown.
		this.framed = false;
		this.progress = progress;
		this.text = new StringBuffer();
		// Content is set before show(), because show() reads the new framed flag to decide whether
		// to pause progress.
		this.setContent(message, font, framed, anchorX, anchorY);
		this.show(timeout);
	}
	
	/**
	 * Layout the tooltip componenents
	 * @param anchorX horizontal text alignment anchor
	 * @param anchorY vertical text alignment anchor
	 */
	public void layout(int anchorX, int anchorY) {
		width = textWidth + padding * 2;
		height = font.getHeight() + padding * 2;
		
		if (framed) {
			width += cornerSize * 2;
			height += cornerSize * 2;

			// Frame sizes are rounded down to whole border tiles, e.g. width 53 with cornerSize 8
			// becomes 48, so the text may slightly exceed the frame.
			width = (width / cornerSize) * cornerSize;
			height = (height / cornerSize) * cornerSize;
		}
		
		x = anchorX - width / 2;
		y = anchorY - height / 2;
		
		this.anchorX = anchorX;
		// The text anchor is moved up by half the font height, so the line is vertically centred
		// on anchorY.
		this.anchorY = anchorY - font.getHeight() / 2;
	}

	/**
	 * Show the tooltip and pause the progress bar
	 * @param timeout display timeout
	 */
	public void show(long timeout) {
		this.timeout = timeout;
		shownAt = System.currentTimeMillis();
		// Only framed tooltips pause the progress bar; plain ones let time keep running.
		if (framed && progress != null)
			progress.pause();
	}
	
	/**
	 * Set the tooltip content
	 * @param message message to show
	 * @param font font used to display messages
	 * @param framed if set, the tooltip is drawn in a framed border
	 * @param anchorX horizontal text alignment anchor
	 * @param anchorY vertical text alignment anchor
	 */
	public void setContent(StringBuffer message, BitmapFont font, boolean framed, int anchorX, int anchorY) {
		// A framed tooltip is not replaced until it has expired
		if (!this.framed || this.isExpired()) {
			this.text.setLength(0);
			this.text.append(message);
			this.font = font;
			this.textWidth = font.measure(text);
			// A framed tooltip gives the bar back before the framed flag changes, as hide() then
			// reads the new one.
			if (this.framed)
				this.hide();
			this.framed = framed;		
			this.layout(anchorX, anchorY);
		}
	}
	
	/**
	 * Check if the timeout has expired
	 * @return true if this is the case, else false
	 */
	public boolean isExpired() {
		// With shownAt and timeout both 0 after hide(), this is true from then on, so hidden
		// tooltips count as expired.
		if (shownAt + timeout < System.currentTimeMillis())
			return true;
		return false;
	}
	
	/**
	 * Hide the tooltip and resume the progress bar
	 */
	public void hide() {
		// The framed flag must still match the one used by show(), or the bar stays paused. Only a
		// tooltip still shown resumes it, so hiding one twice does not restart a bar paused since.
		if (framed && progress != null && shownAt != 0)
			progress.resume();
		shownAt = 0;
		timeout = 0;
	}
	
	/**
	 * Render the tooltip
	 * @param g graphics context
	 */
	public void render(Graphics g) {
		if (framed) {
			g.setColor(0xffffff);
			g.fillRect(x, y, width, height);
			drawFrame(g);
			// The fill colour is left changed on the shared font after drawing.
			font.setFillColor(0x91F37C);
		}
		// Passes Graphics.HCENTER as the alignment code of drawAligned.
		font.drawAligned(g, text, anchorX, anchorY, Graphics.HCENTER);
	}
}
