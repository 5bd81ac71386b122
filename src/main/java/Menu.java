import javax.microedition.lcdui.Graphics;

public class Menu extends BorderFrame {
	
	/** Padding between menu items */
	private final int padding = 4;

	/** Normal color for each menu item */
	private final int normalColor = 0x91F37C;

	/** Color adopted when an element is selected */
	private final int selectedColor = 0x6666FF;

	/** Title color */
	private final int titleColor = 0xff0000;
	
	/** Disabled item color */
	private final int disabledColor = 0xc0c0c0;
	
	/** Menu title */
	private StringBuffer title;
		
	/** Menu items */
	private StringBuffer[] items;
	
	/** Width of each item name */
	private int[] itemWidth;
	
	/** Positions of each item name */
	private int[] itemX;
	/**
	 * Vertical positions of each item name.
	 */
	private int[] itemY;
	
	/** If set, the item is enabled */
	private boolean[] itemEnabled;
	
	/** Title width */
	private int titleWidth;
	
	/** Title position x coordinate */
	private int titleX;
	
	/** Title position y coordinate */
	private int titleY;	
	
	/** Currently selected item */
	private int selected;	
	
	/** Text font */
	private BitmapFont font = null;
	
	/**
	 * Create a menu with the specified title and size
	 */
	public Menu(BitmapFont font, String title, int items) {
		this.title = null;
		this.items = null;
		
		// Items start empty and layout() is not run here; setItem must be called so positions get
		// computed.
		allocate(items);
		this.font = font;
		this.title = new StringBuffer(title);
		selected = 0;
	}

	/**
	 * Create a menu with the specified title and labels
	 */
	public Menu(BitmapFont font, String title, String[] items) {
		this.title = null;
		this.items = null;
		
		allocate(items.length);
		this.font = font;
		this.title = new StringBuffer(title);
		
		for (int i = 0; i < items.length; ++i)
			this.items[i] = new StringBuffer(items[i]);
		
		// Select the first item
		selected = 0;

		// Compute menu layout
		layout();
	}

	/**
	 * Allocate data structures
	 * @param items labels count
	 */
	private void allocate(int items) {
		this.items = new StringBuffer[items];
		for (int i = 0; i < items; ++i)
			this.items[i] = new StringBuffer();
		itemWidth = new int[items];
		itemX = new int[items];
		itemY = new int[items];		
		itemEnabled = new boolean[items];
	}
	
	/**
	 * Compute item menu positions
	 */
	public void layout() {
		// Compute the dimensions of the menu
		this.height = (this.items.length + 1) * (this.font.getHeight() + this.padding) + cornerSize * 2 + this.padding;
		// Height covers the title plus each item as one row of font height plus padding, plus both
		// borders.
		this.y = (PuzzleCanvas.screenHeight - this.height) >> 1;
		
		int currentY = this.y + cornerSize + this.padding;
		
		// Layout the title
		this.titleWidth = this.font.measure(this.title) + 2;
		this.titleX = (PuzzleCanvas.screenWidth - this.titleWidth) >> 1;
		this.titleY = currentY;
		currentY += this.font.getHeight() + this.padding;

		// Layout all items
		int maxItemWidth = this.titleWidth;
		for (int i = 0; i < items.length; ++i) {
			this.itemWidth[i] = this.font.measure(this.items[i]) + 2;
			this.itemX[i] = (PuzzleCanvas.screenWidth - this.itemWidth[i]) >> 1;
			this.itemY[i] = currentY;
			// Every layout re-enables all items, so setItem undoes earlier setItemEnabled calls.
			this.itemEnabled[i] = true;
			
			// Next item position
			currentY += this.font.getHeight() + this.padding;
			
			// Cache the maximum item width
			if (this.itemWidth[i] > maxItemWidth)
				maxItemWidth = this.itemWidth[i];
		}
		
		// Compute the dimensions of the menu		
		this.width = maxItemWidth + cornerSize * 2 + this.padding * 2;
		this.x = (PuzzleCanvas.screenWidth - this.width) >> 1;
		
		this.width = (this.width / cornerSize) * cornerSize;
		// Size is rounded down to whole tiles after x was centred, so the frame may sit slightly
		// left of centre.
		this.height = (this.height / cornerSize) * cornerSize;
	}
	
	/**
	 * Set a label
	 * @param item menu item
	 * @param itemName item label
	 */
	public void setItem(int item, String itemName) {
		this.items[item].setLength(0);
		this.items[item].append(itemName);
		
		// Layout menu on change
		layout();
	}
	
	/**
	 * Enable/disable an item
	 * @param item item to set
	 * @param enabled new enable state
	 */
	public void setItemEnabled(int item, boolean enabled) {
		this.itemEnabled[item] = enabled;
	}
	
	/**
	 * Scroll the selection to the preceding item
	 */
	public void selectPrevious() {
		boolean found = false;
		// Wraps around the ends and skips disabled items; if every item is disabled this loop
		// never ends.
		do {
			if (selected > 0)
				selected--;
			else
				selected = items.length - 1;
			
			if (itemEnabled[selected])
				found = true;
		} while (!found);
	}
	
	/**
	 * Scroll the selection to the next item
	 */
	public void selectNext() {
		boolean found = false;
		// Same wrap and skip rule as selectPrevious, and it also never ends with all items
		// disabled.
		do {
			if (selected < items.length - 1)
				selected++;
			else
				selected = 0;
			
			if (itemEnabled[selected])
				found = true;
		} while (!found);
	}
	
	/**
	 * Get the selected item
	 * @return the currently selected menu item
	 */
	public int getSelected() {
		return selected;
	}
	
	/**
	 * Draw an item menu
	 * @param g graphics context
	 */
	public void paint(Graphics g) {
		// Draw the bordered frame
		drawFrame(g);		
		
		// Draw menu title
		this.font.setFillColor(titleColor);
		this.font.draw(g, title, this.titleX, this.titleY);
		
		// Draw the items
		for (int i = 0; i < items.length; ++i) {
			// Set item color
			if (i != selected)
				this.font.setFillColor(normalColor);
			else
				this.font.setFillColor(selectedColor);

			// Disabled colour overrides the selected colour, so the cursor on a disabled item is
			// not visible.
			if (!itemEnabled[i])
				this.font.setFillColor(disabledColor);
			
			// Draw the item text
			g.setColor(0xffffff);
			g.fillRect(this.itemX[i], this.itemY[i], this.itemWidth[i], this.font.getHeight());
			this.font.draw(g, items[i], this.itemX[i], this.itemY[i]);
		}
	}
	
	/** 
	 * Release menu
	 */
	public void release() {
		itemX = null;
		itemY = null;
		itemWidth = null;
		itemEnabled = null;
		title = null;
		items = null;
	}
}
