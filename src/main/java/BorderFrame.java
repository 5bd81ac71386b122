import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame drawn with an image border
 */
public class BorderFrame {

	/** Drawing anchor */
	private int anchor = Graphics.LEFT | Graphics.TOP;
	
	/** Border images */
	private static Image[] borderImages = null;
	
	/** Border image size */
	public static int cornerSize;
	
	/** Border parts */
	private static String[] borderPaths = {
		"/border_horz.png",
		"/border_vert.png",
		"/border_upsx.png",
		"/border_updx.png",
		"/border_downsx.png",
		"/border_downdx.png"
	};
	
	/** Bounds x coordinate */
	public int x;
	
	/** Bounds y coordinate */
	public int y;
	
	/** Bounds width */
	public int width;
	
	/** Bounds height */
	public int height;
	
	/**
	 * Create a border frame
	 */
	public BorderFrame() {
		// Border images are static and loaded once by the first frame created; later frames reuse
		// them.
		if (borderImages == null) {
			try {
				borderImages = new Image[6];
				
				// Load the border images
				for (int i = 0; i < borderImages.length; ++i)
					borderImages[i] = Image.createImage(borderPaths[i]);
	
				// Cache border size
				cornerSize = borderImages[0].getWidth();
			}
			catch (IOException e) {
				// If loading fails, cornerSize stays 0 and the divisions in sizing code will
				// throw.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Set the frame bounds
	 * @param x new x bounds coordinate
	 * @param y new y bounds coordinate
	 * @param width new bounds width
	 * @param height new bounds height
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		
		// Rounded down to multiples of cornerSize so the tiled edges meet the corners exactly.
		this.width = (this.width / cornerSize) * cornerSize;
		this.height = (this.height / cornerSize) * cornerSize;
	}

	/**
	 * Compute a frame in the center of the specified size
	 * @param width maximum width
	 * @param height maximum height
	 */
	public void centerIn(int width, int height) {
		this.x = 0;
		this.y = 0;
		// One tile is removed first so some margin always remains around the frame.
		this.width = width - cornerSize;
		this.height = height - cornerSize;
		
		this.width = (this.width / cornerSize) * cornerSize;
		this.height = (this.height / cornerSize) * cornerSize;
	
		// Shift binds looser than minus: this halves the leftover space, e.g. (176 - 160) >> 1 =
		// 8.
		this.x = width - this.width >> 1;
		this.y = height - this.height >> 1;
	}
	
	/**
	 * Draw the frame border
	 * @param g graphics context
	 */
	public void drawFrame(Graphics g) {
		// Fill the background with white
		g.setColor(0xffffff);
		g.fillRect(this.x, this.y, this.width, this.height);		
		
		// Draw the four corners
		g.drawImage(borderImages[2], this.x, this.y, anchor);
		g.drawImage(borderImages[3], this.x + this.width - cornerSize, this.y, anchor);
		g.drawImage(borderImages[4], this.x, this.y + this.height - cornerSize, anchor);
		g.drawImage(borderImages[5], this.x + this.width - cornerSize, this.y + this.height - cornerSize, anchor);
		
		// Draw horizontal borders
		for (int i = this.x + cornerSize; i < this.x + this.width - cornerSize; i += cornerSize) {
			g.drawImage(borderImages[0], i, this.y, anchor);
			g.drawImage(borderImages[0], i, this.y + this.height - cornerSize, anchor);
		}
		
		// Draw vertical borders
		for (int i = this.y + cornerSize; i < this.y + this.height - cornerSize; i += cornerSize) {
			g.drawImage(borderImages[1], this.x, i, anchor);
			g.drawImage(borderImages[1], this.x + this.width - cornerSize, i, anchor);
		}
	}
	
}
