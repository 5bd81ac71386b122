/**
 * This class describes the state of the four possible directions of movement;
 * only one direction can be processed at a time.
 */
public class DirectionState {

	/** Opposite directions table */
	public static final short[] opposite = {
		1,
		0,
		3,
		2,
	};
	
// Directional state variables
	public short pendingFace;			// Face passed when the reverse movement was requested
	/**
	 * Directions 0 to 3 are up, down, left, right as used by move(); 4 also moves down but cannot
	 * be reversed; -1 is idle.
	 */
	public short state;					// Direction currently active
	/**
	 * Value 5 marks that the return move is already under way.
	 */
	public short pendingState;			// Direction to activate the next movement step	
	public short step;					// Distance that will be traveled during the next move step
	public short currentX;				// Current game piece position
	public short currentY;
	public short targetX;				// Target game piece position
	public short targetY;
	public short face;					// Face of the game piece, -1 for none
	public int[] counters;				// Per-direction counters
	public short homeX;					// Original location of the game piece
	public short homeY;
	
	/**
	 * Initialize variables for this structure
	 */	
	public DirectionState() {
		counters = new int[4];
		reset();
	}
	
	/**
	 * Reset the directions to -1 and the positions to 0
	 */
	public void reset() {
		state = face = pendingState = -1;
		step = targetX = targetY = 0;
		currentX = currentY = 0;
		homeX = homeY = 0;
		counters[0] = counters[1] = counters[2] = counters[3] = 0;
	}
	
	/**
	 * Check if the movement represented by these direction status is completed.
	 * The movement is completed if the current position and the target position are the same.
	 * @return Returns true if the position is the same as the target position, else false.
	 */
	public boolean isAtTarget() {
		// An idle state never counts as at target, even when the positions match.
		if (state != -1 && currentX == targetX && currentY == targetY)
			return true;
		return false;
	}
	
	/**
	 * Start the next pending action, if any; if there isn't one, the current direction is
	 * reset.
	 * @return true if the current direction has been reset with no pending action, else false.
	 */
	public boolean advance() {
		boolean reset = false;

		// The cycle is forward move, then a return to home in the opposite direction, then idle.
		switch (pendingState) {				
			case -1: // Reset current direction
				state = -1;
				step = targetX = targetY = 0;
				reset = true;
				break;
				
			case 5: // Pending movement done: stop and take the pending face
				state = -1;
				pendingState = -1;
				step = targetX = targetY = 0;
				face = pendingFace;
				break;
				
			default:
				// Activate the current pending movement back to the original location
				state = pendingState;
				pendingState = 5;
				currentX = targetX;
				currentY = targetY;
				targetX = homeX;
				targetY = homeY;
				step = 1;
				break;
		}
		
		return reset;
	}
	
	/**
	 * Queue the movement in the opposite direction of the current one
	 * @param face face to take once the movement is done
	 */
	public void press(short face) {
		// A reverse is only queued while a reversible move is running; pressing again only
		// replaces the face.
		if (state != -1 && state != 4) {
			pendingState = opposite[state];
			pendingFace = face;
		}
	}
	
	/**
	 * Move the game piece one step in the current direction
	 */
	public void move() {
		// Compute the new game piece location
		switch (state) {
			case 0:
				currentY -= step;
				if (currentY < targetY)
					currentY = targetY;
				break;
				
			case 1:
				currentY += step;
				if (currentY > targetY)
					currentY = targetY;
				break;
				
			case 2:
				currentX -= step;
				if (currentX < targetX)
					currentX = targetX;
				break;
				
			case 3:
				currentX += step;
				if (currentX > targetX)
					currentX = targetX;
				break;
				
			case 4:
				currentY += step;
				if (currentY > targetY)
					currentY = targetY;
				break;
		}
		

		// The step grows by one per move up to 10, so motion speeds up; clamping keeps it from
		// overshooting the target.
		if (step < 10)
			// Increase the movement step
			step++;
	}

	/** 
	 * Initialize the movement status
	 * @param newFace face of the game piece
	 * @param direction starting direction
	 * @param startPixelX starting horizontal position
	 * @param startPixelY starting vertical position
	 * @param endPixelX ending horizontal position
	 * @param endPixelY ending vertical position
	 * @param initialStep initial moving step
	 */
	public void init(short newFace, short direction, short startPixelX, short startPixelY, short endPixelX, short endPixelY, short initialStep) {
		face = newFace;
		state = direction;
		currentX = startPixelX;
		currentY = startPixelY;
		targetX = endPixelX;
		targetY = endPixelY;
		step = initialStep;
		pendingState = -1;
		homeX = startPixelX;
		homeY = startPixelY;
		// Counters are cleared on every init, so they count within one move cycle only.
		counters[0] = counters[1] = counters[2] = counters[3] = 0;
	}
	
	/**
	 * Starts a new move cycle but keeps the current face.
	 */
	public void restart(short direction, short startPixelX, short startPixelY, short endPixelX, short endPixelY, short initialStep) {
		// Call init with current face
		init(this.face, direction, startPixelX, startPixelY, endPixelX, endPixelY, initialStep);
	}
}
