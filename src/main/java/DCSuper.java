/*
 * Drives a MIDP game screen from cold start to play. update(hint) moves one step per call through
 * a fixed chain: splash with startup image registration, a title screen that waits for a key, a
 * table-driven intro animation, a four-step load, and then screen switching on a Board. paint
 * draws whichever phase the shared boolean flags currently select. keyPressed and handleEvent feed
 * input into the same flags and into the active board. Screen changes are spread over several
 * ticks: each tick runs up to 50 ms of loading work, and the switch waits at least 150 ms once
 * loading is done.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCSuper extends BaseScreen{
	/**
	 * Built in load step 2, copied to pendingBoard when loading ends, and adopted as currentBoard
	 * at the top of the next update.
	 */
	private Board board;
	private Board currentBoard;
	private Board pendingBoard;
	/**
	 * Set once all four load steps have run; until then update keeps running the loading part and
	 * never reaches the board logic.
	 */
	private boolean initialized;
	/**
	 * True only while the four load steps run; keyPressed and handleEvent ignore input while it is
	 * set, and paint draws nothing.
	 */
	private boolean loading;


	/**
	 * Next load step to run; update runs exactly one step per call, from 0 to stepCount - 1.
	 */
	private int stepIndex;
	private int stepCount;
	/**
	 * -1 makes paint draw the board itself; any other value makes paint draw the loading bar once
	 * progressFull is set.
	 */
	private int progress;
	private Font2 smallFont;
	private Font2 highlightFont;
	private Font2 boldFont;

	private boolean splashShowing = false;
	private boolean splashDone = false;
	/**
	 * Running sum of the hint values passed to update since the splash appeared. The splash ends
	 * on the first tick where the sum exceeds splashDuration: with a hint of 50 per tick that is
	 * the 41st tick (41 × 50 = 2050).
	 */
	private int elapsed = 0;
	private static int splashDuration = 2000;
	private Image splashTopImage;
	private Image splashBottomImage;
	/**
	 * Becomes true the first time the board reports 100 percent; until then progress is held at 0.
	 */
	private boolean progressFull = false;

	// Animation data
	private static int delay = 40;

	/**
	 * The title phase is entered once and only left by keyPressed, which sets titleDone.
	 */
	private boolean titleShowing = false;
	private boolean titleDone = false;
	private Image pressKeyImage;

	/**
	 * The animation runs only after the title is done; index selects the row that paint draws.
	 */
	private boolean animating = false;
	private boolean animationDone = false;
	
	// Current row of the animation table
	private static int index = 0;
	
	private Image leftEffectImage = null;
	private Image rightEffectImage = null;
	private Image backgroundImage = null;
	/**
	 * Six frames indexed by the frame kind stored in the animation rows: kinds 0 to 4 are drawn as
	 * images, and kind 5 also selects frames[5] for one effect value.
	 */
	private Image[] frames;

	// Vertical offsets of the frames
	private int[] frameOffsets = {16, 14, 5, 1, -3, -2, 2};
	// Effect kinds used by frames of kind 5
	private int[] effectKinds;
	// Rows of (frame, value) pairs for the three columns, followed by the row's delay
	private int[][] animationRows;
	
	/**
	 * Builds the animation tables here because each row copies values out of frameOffsets and
	 * effectKinds.
	 */
	public DCSuper(){
		super();
		// paint compares a kind-5 value with entries 0, 1 and 2 only, so a row whose value is
		// entry 3 draws nothing in that column for that row.
		effectKinds = new int[] {18, 15, -2, 0};
		
		// Each row holds three (frame, value) pairs, one per column, and the delay at index 6. A
		// frame of -1 leaves that column empty. The sleeps add up to one 500 ms row, 31 rows at
		// delay (40 ms), and a final 1000 ms row.
		animationRows = new int[][] {
	            {2, frameOffsets[6], 0, frameOffsets[6], 1, frameOffsets[6], 500},
	            {2, frameOffsets[2], 0, frameOffsets[2], 1, frameOffsets[2], delay},
	            {2, frameOffsets[1], 0, frameOffsets[1], 1, frameOffsets[1], delay},
	            {2, frameOffsets[0], 0, frameOffsets[0], 1, frameOffsets[0], delay, 2},
	            {-1, effectKinds[0], -1, effectKinds[0], -1, effectKinds[0], delay},
	            {-1, effectKinds[0], 5, effectKinds[0], -1, effectKinds[0], delay},
	            {-1, effectKinds[0], 5, effectKinds[1], -1, effectKinds[0], delay},
	            {-1, effectKinds[0], 5, effectKinds[2], -1, effectKinds[0], delay},
	            {-1, effectKinds[0], 5, effectKinds[3], -1, effectKinds[0], delay},
	            {-1, effectKinds[0], 5, effectKinds[0], -1, effectKinds[0], delay},
	            {-1, effectKinds[0], 5, effectKinds[1], 5, effectKinds[0], delay, 1},
	            {-1, effectKinds[0], 5, effectKinds[2], 5, effectKinds[1], delay},
	            {5, effectKinds[0], 5, effectKinds[3], 5, effectKinds[2], delay},
	            {5, effectKinds[2], 5, effectKinds[1], 5, effectKinds[0], delay},
	            {5, effectKinds[3], 5, effectKinds[2], 5, effectKinds[1], delay},
	            {5, effectKinds[0], 5, effectKinds[3], 5, effectKinds[2], delay},
	            {5, effectKinds[1], 5, effectKinds[0], 5, effectKinds[3], delay},
	            {5, effectKinds[2], 2, frameOffsets[0], 5, effectKinds[0], delay},
	            {5, effectKinds[3], 2, frameOffsets[1], 5, effectKinds[1], delay},
	            {5, effectKinds[0], 2, frameOffsets[2], 5, effectKinds[2], delay},
	            {5, effectKinds[1], 2, frameOffsets[3], 5, effectKinds[3], delay},
	            {5, effectKinds[2], 2, frameOffsets[4], 5, effectKinds[0], delay},
	            {5, effectKinds[3], 2, frameOffsets[5], 5, effectKinds[1], delay},
	            {3, frameOffsets[0], 2, frameOffsets[6], 5, effectKinds[2], delay},
	            {3, frameOffsets[1], 2, frameOffsets[6], 5, effectKinds[3], delay},
	            {3, frameOffsets[2], 2, frameOffsets[6], 5, effectKinds[0], delay},
	            {3, frameOffsets[3], 2, frameOffsets[6], 5, effectKinds[1], delay},
	            {3, frameOffsets[4], 2, frameOffsets[6], 5, effectKinds[2], delay},
	            {3, frameOffsets[5], 2, frameOffsets[6], 5, effectKinds[3], delay},
	            {4, frameOffsets[0], 2, frameOffsets[6], 3, frameOffsets[6], delay},
	            {4, frameOffsets[1], 2, frameOffsets[6], 3, frameOffsets[6], delay},
	            {4, frameOffsets[2], 2, frameOffsets[6], 3, frameOffsets[6], delay},
	            {4, frameOffsets[6], 2, frameOffsets[6], 3, frameOffsets[6], 1000}
	        };
		
	}
	
	public final void update(int hint) {
		try {
			// First call: loads the splash images, then registers every image listed in the
			// startup resource before the splash timer starts.
			if ((!this.splashDone && !this.splashShowing)) {
				 this.splashTopImage = Keys.getImage(65541);
				 this.splashBottomImage = Keys.getImage(65539);
				 this.splashShowing = true;
				 Sprites.initialize();
				// Register the images listed in the startup table
				byte [] data = Keys.readResource(1507380);
				// Each record is 11 bytes: kind (1), key (4), a source flag (1) where 1 means the
				// Sprites sheet, image id (4) and flags (1). pos advances by exactly those sizes,
				// so the data length must be a multiple of 11.
				int pos = 0;
				int length = data.length;
				while(pos < length) {
					byte kind = data[pos];
					++pos;
					int key = Board.readInt(data, pos);
					pos += 4;
					boolean fromSprites = data[pos] == 1;
					++pos;
					int imageId = Board.readInt(data, pos);
					pos += 4;
					byte flags = data[pos];
					++pos;
					Image image = null;
					// An image id of -1 registers the key with a null image.
					if (imageId != -1) {
						if(fromSprites) {
							image = Sprites.getImage(imageId);
						}
						else {
							image = Keys.getImage(imageId);
						}
					}
					Keys.registerImage(kind, key, image, flags);
				}
				return;
			}
			// Later calls only add up time until the splash duration has passed.
			if(this.splashShowing) {
				elapsed += hint;
				if (this.elapsed > splashDuration) {
					this.splashShowing = false;
					this.splashDone = true;
				}
				return;
			}
			
			// Title screen
			if (!this.titleShowing && !this.titleDone) {
				// Entering the title binds command 2 to the left key and command 7 to the right
				// key; keyPressed treats those two commands as the yes and no answers.
				pressKeyImage = Keys.getImage(65540);
				titleShowing = true;
				Keys.setKeyCommand(2, Keys.LEFT);
                Keys.setKeyCommand(7, Keys.RIGHT);
				return;
			}
			// Wait for a key on the title screen
			if (titleShowing) {
				// update does nothing further until keyPressed clears titleShowing.
				return;
			}

			// Animation
			if (!this.animating && !this.animationDone) {
				// Frees memory before loading the animation images, which are dropped again when
				// loading starts.
				Keys.freeMemory();
				try {
					this.backgroundImage = Keys.getImage(65538);
					
					// Load the six animation frames
					this.frames = new Image[6];
					this.frames[0] = Keys.getImage(65542);
					this.frames[1] = Keys.getImage(65543);
					this.frames[2] = Keys.getImage(65544);
					this.frames[3] = Keys.getImage(65545);
					this.frames[4] = Keys.getImage(65546);
					this.frames[5] = Keys.getImage(65547);
					
					// Load effect images
					this.leftEffectImage = Keys.getImage(65548);
					this.rightEffectImage = Keys.getImage(65549);
				}
				catch (Exception e2) {
					System.out.println("there is a error when init gplus resource");
				}
				
				// Start animation
				this.animating = true;
				this.animationDone = false;
				return;
			}
			
			if (animating) {
				// Wait for the delay of the current row, then move on
				Thread.sleep(this.animationRows[index][6]);
				index++;
				// After the last row, animating is cleared in the same call, so paint never reads
				// a row past the end.
				if (index >= this.animationRows.length) {
					// Animation complete
					this.animating = false;
					this.animationDone = true;
				}
				return;
			}
			}catch(Exception e) {
				System.out.println("*** logic Exception ***");
				e.printStackTrace();
			}
		try {
		// The first part of the method returns in every earlier phase, so control reaches here
		// only after the animation is done.
		if (!this.initialized) {
			// Release splash images
			if (splashBottomImage != null) {
				splashBottomImage = null;
			}
			if (pressKeyImage != null) {
				pressKeyImage = null;
			}
			
			// Release animation resources
			try {
				// Drops the splash, title and animation images so they can be reclaimed before the
				// game resources load.
				this.backgroundImage = null;
				this.frames[0] = null;
				this.frames[1] = null;
				this.frames[2] = null;
				this.frames[3] = null;
				this.frames[4] = null;
				this.frames[5] = null;
				this.leftEffectImage = null;
				this.rightEffectImage = null;
			}
			catch (Exception e2) {
				System.out.println("there is a error when uninit Gplus Resource");
			}
			// The first call here only arms the four-step loader and returns.
			if (!this.loading) {
				this.stepCount = 4;
				this.stepIndex = 0;
				this.loading = true;
				return;
			}
			
			// Running one step per call keeps each update short, so the screen can repaint between
			// steps.
			if (this.stepIndex < this.stepCount) {
				int step = this.stepIndex++;
				switch(step) {
				case 0:{
					try {
						// All three fonts are monospace; the two bold ones are shared with
						// ItemList as its title, item and label fonts.
						Font plainSmall = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
						Font boldSmall = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
						Font boldMedium = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
						this.smallFont = new Font2(plainSmall, 0, -1);
						this.boldFont = new Font2(boldSmall, 16777215, 0);
						this.highlightFont = new Font2(boldMedium, 16776960, 0);
						ItemList.titleFont = this.highlightFont;
						ItemList.itemFont = this.boldFont;
						ItemList.labelFont = this.boldFont;
					}
					catch(IOException ignored) {}
					break;
				}
				case 1:
					// Loads two three-part animations for the list scroll arrows, one for up and
					// one for down.
					Animation[] upItems = Sprites.loadMenuItems(new int[]{
							196768,
							196769,
							196770
						});
					Animation[] downItems = Sprites.loadMenuItems(new int[]{
							196765,
							196766,
							196767
											});
					GraphicsState upArrow = new GraphicsState(upItems, true);
					GraphicsState downArrow = new GraphicsState(downItems, true);
					ItemList.upArrowFactory = upArrow;
					ItemList.downArrowFactory = downArrow;
					
					// Tallest frame of the up arrow
					ItemList.padTop = 0;
					int frame = 0;
					while(frame < upArrow.getAnimationCount()) {
						upArrow.setAnimation(frame, -1, true);
						ItemList.padTop = Math.max(ItemList.padTop, upArrow.getHeight() + 2);
						++frame;
					}
					// Tallest frame of the down arrow
					ItemList.padBottom = 0;
					frame = 0;
					while(frame < downArrow.getAnimationCount()) {
						downArrow.setAnimation(frame, -1, true);
						ItemList.padBottom = Math.max(ItemList.padBottom, downArrow.getHeight() + 2);
						++frame;
					}
					break;
				case 2:
					// The board receives the three fonts from step 0, so step 0 must run first.
					this.board = new Board(65536, new GameScene(this, this.highlightFont, this.smallFont, this.boldFont));
					break;
				case 3:
					int loaded = 0;
					// Loads the sprite images queued by the earlier steps before the board is
					// shown.
					while(loaded < Sprites.getPendingCount()) {
						Sprites.loadNext();
						++loaded;
					}
					break;
				default:
					break;
				}
				return;
			}
			
			// Loading ends here; the board only becomes current on the next call, when
			// pendingBoard is copied across.
			this.initialized = true;
			this.loading = false;
			// Assign the pending board
			this.pendingBoard = this.board;
			this.onLoaded();
			return;
		}
		if (pendingBoard != currentBoard) {
			currentBoard = pendingBoard;
		}
		if (this.currentBoard != null) {
			Board active = this.currentBoard;
			// A pending screen switch (next != -1) takes over the whole tick; otherwise the
			// current screen is updated normally.
			if (active.next != -1) {
			// Advance the pending transition
			canvasFlushed = true;

			// The loop repeats only when a switch completes in this same tick; every branch that
			// still has work breaks out and resumes on a later call.
			while (active.next != -1) {
				if (!active.busy) {
					// A group is the byte in values for a screen index; -1 means the screen
					// belongs to no group.
					byte oldGroup = active.current != -1 ? active.values[active.current] : -1;
					byte newGroup = active.values[active.next];
					if (active.current != -1) {
						if (oldGroup != -1) {
							// When the new group neither equals nor shares resources with the old
							// one, every visited group except the new one is unloaded: its scene
							// resources, then the available forms of its slots. The group is then
							// marked unvisited.
							if (oldGroup != newGroup && !GameScene.sharesResources(oldGroup, newGroup)) {
								int group = active.visited.length;
								while (--group >= 0) {
									if (active.visited[group] && group != newGroup) {
										active.scene.releaseResources(group);
										int slot = active.values.length;
										while (--slot >= 0) {
											if (active.values[slot] == group && active.isAvailable(slot)) {
												active.releaseForm(slot);
											}
										}
										active.visited[group] = false;
									}
								}
							}
						}
						else if (active.isAvailable(active.current)) {
							active.releaseForm(active.current);
						}
						// Leaving a screen clears the active form, label and item, so nothing from
						// the old screen stays referenced.
						active.scene.onTransition(active.current, active.next);
						active.activeForm = null;
						active.labelForm = null;
						active.activeItem = null;
						Keys.freeMemory();
					}
					active.preCount = 0;
					// Entering a new group queues its stage setup steps, unless it shares
					// resources with the old group, and queues a build action for every available
					// slot of that group whose form is not built yet.
					if (newGroup != -1 && newGroup != oldGroup) {
						if (!GameScene.sharesResources(newGroup, oldGroup)) {
							active.preCount = active.scene.getStageStepCount(newGroup);
						}
						// Forms of the new group that still have to be built
						int count = 0;
						// The first pass counts and the second pass fills, so actions is sized
						// exactly. For example, three unbuilt slots in the group give a short[3].
						for (int slot = 0; slot < active.values.length; slot++) {
							if (active.values[slot] == newGroup && active.isAvailable(slot) && active.forms[slot] == null) {
								count++;
							}
						}
						active.actions = new short[count];
						int filled = 0;
						for (int slot = 0; slot < active.values.length; slot++) {
							if (active.values[slot] == newGroup && active.isAvailable(slot) && active.forms[slot] == null) {
								active.actions[filled++] = (short) slot;
							}
						}
					}
					else {
						// Within the same group, or for an ungrouped screen, only the target's own
						// form is built, and only if it is available and missing.
						int target = active.next;
						if (active.isAvailable(target) && active.forms[target] == null) {
							active.actions = new short[]{(short) target};
						}
						else {
							active.actions = new short[0];
						}
					}
					active.postCount = active.scene.getLoadStepCount(active.next);
					// Steps run in a fixed order: preCount stage setups, then postCount scene load
					// steps, then one step per form in actions. For example, 2 + 3 + 4 gives 9
					// steps.
					active.totalSteps = active.preCount + active.postCount + active.actions.length;
					active.phaseDelay = 75;
					// With no steps at all, the switch happens at once in this tick without
					// setting busy.
					if (active.totalSteps > 0) {
						active.scene.handleFocus(true);
						active.stepPos = 0;
						active.busy = true;
						active.waiting = false;
						Keys.freeMemory();
						break;
					}
				}
				else {
					// While busy, each tick first works through the queued steps, then the pending
					// sprite loads, then waits out the minimum time.
					if (active.stepPos < active.totalSteps) {
						// Run loading steps for at most 50 ms per tick
						long start = System.currentTimeMillis();
						int spent;
						// At least one step runs each tick, and further steps run until 50 ms have
						// passed. With 20 ms steps, three run (20, 40, then 60 stops the loop).
						do {
							// In the waiting phase every step loads one pending sprite; stepPos
							// then counts against the pending count taken at the start of that
							// phase.
							if(active.waiting) {
								Sprites.loadNext();
							}
							else {
								int step = active.stepPos;
								// stepPos is split into the three ranges of totalSteps by
								// subtracting each range's size in turn.
								if (step < active.preCount) {
									active.scene.initStage(active.values[active.next], step);
								}
								else {
									step -= active.preCount;
									if (step < active.postCount) {
										active.scene.loadStage(active.next, step);
									}
									else {
										step -= active.postCount;
										short formIndex = active.actions[step];
										// Only script forms are built here; any other form index
										// uses up its step without building anything.
										if (GameScene.isScriptForm(formIndex)) {
											// Build the form from its script entry
											byte [] script = active.script;
											// Script layout at this form's offset: item count, two
											// bounds, mode, title text id (4 bytes), title images,
											// title flags, then a key byte and a target byte for
											// the left and right soft keys, then the items.
											int pos = active.offsets[formIndex];
											byte itemCount = script[pos++];
											Vector extraTargets = new Vector();
											Image[][] images = new Image[1][];
											GraphicsState[] sprites = new GraphicsState[1];
											byte boundA = script[pos++];
											byte boundB = script[pos++];
											ItemList form = new ItemList();
											active.scene.updateFormValue(formIndex, form, 0);
											GameScene.setFormBounds(form, boundA, itemCount, boundB);
											GameScene.setFormMode(form, script[pos++]);
											int titleId = Board.readInt(script, pos);
											pos += 4;
											String title = active.scene.getText(formIndex, titleId, -1);
											pos = Board.readImages(script, pos, 1, images, sprites);
											Image titleImage = images[0] == null ? null : images[0][0];
											GraphicsState titleSprite = sprites[0];
											byte titleFlags = script[pos++];
											// A label is set when there is a non-empty title, a
											// sprite or an image. A sprite label takes precedence
											// over an image label.
											if (title != null && title.length() != 0 || titleSprite != null || titleImage != null) {
												if (titleSprite != null) {
													GameScene.setFormLabel(form, title, titleSprite, titleFlags);
												}
												else {
													GameScene.setFormImageLabel(form, title, titleImage, titleFlags);
												}
											}
											byte leftKey = script[pos++];
											int leftTarget;
											// A target byte of 255 means this soft key has no
											// extra target; any other value is stored as a (key,
											// target) pair for command handling.
											if ((leftTarget = script[pos++] & 0xff) != 255) {
												extraTargets.addElement(new Integer(leftKey));
												extraTargets.addElement(new Integer(leftTarget));
											}
											active.scene.setSoftKey(form, leftKey, 0);
											byte rightKey = script[pos++];
											int rightTarget;
											if ((rightTarget = script[pos++] & 0xff) != 255) {
												extraTargets.addElement(new Integer(rightKey));
												extraTargets.addElement(new Integer(rightTarget));
											}
											active.scene.setSoftKey(form, rightKey, 1);
											// Every item type must advance pos by exactly its
											// encoded length, or all later items and the next
											// form's fields would be misread.
											for (int item = 0; item < itemCount; item++) {
												byte type;
												switch(type = script[pos++]) {
												case 0: {
													int textId = Board.readInt(script, pos);
													pos += 4;
													String label = active.scene.getText(formIndex, textId, item);
													pos = Board.readImages(script, pos, 3, images, sprites);
													Image[] itemImages = images[0];
													GraphicsState itemSprite = sprites[0];
													short target = Board.readShort(script[pos++]);
													active.scene.addItem(formIndex, form, item, type, label, itemSprite, itemImages, target);
													break;
												}
												case 1: {
													int textId = Board.readInt(script, pos);
													pos += 4;
													String label = active.scene.getText(formIndex, textId, item);
													// A choice item reads its label, 4 images, a count,
													// that many text ids, one image per choice, and then
													// the target byte.
													int choicePos = Board.readImages(script, pos, 4, images, sprites);
													Image[] itemImages = images[0];
													GraphicsState itemSprite = sprites[0];
													byte choiceCount;
													String[] choices = new String[choiceCount = script[choicePos++]];
													for (int choice = 0; choice < choiceCount; choice++) {
														int choiceId = Board.readInt(script, choicePos);
														choicePos += 4;
														choices[choice] = active.scene.getText(formIndex, choiceId, item);
													}
													pos = Board.readImages(script, choicePos, choiceCount, images, sprites);
													Image[] choiceImages = images[0];
													GraphicsState choiceSprite = sprites[0];
													short target = Board.readShort(script[pos++]);
													active.scene.addChoiceItem(formIndex, form, item, label, itemSprite, itemImages, choices, choiceSprite,
															choiceImages, target);
													break;
												}
												case 2: {
													int textId = Board.readInt(script, pos);
													pos += 4;
													String label = active.scene.getText(formIndex, textId, item);
													pos = Board.readImages(script, pos, 4, images, sprites);
													Image[] itemImages = images[0];
													GraphicsState itemSprite = sprites[0];
													int gaugeValue = script[pos++] & 0xff;
													int gaugeMax = script[pos++] & 0xff;
													short target = Board.readShort(script[pos++]);
													active.scene.addGaugeItem(formIndex, form, item, label, itemSprite, itemImages, gaugeValue, gaugeMax, target);
													break;
												}
												// Type 3 is skipped: 9 bytes, three images, then 2
												// bytes, without adding an item.
												case 3: {
													pos += 9;
													pos = Board.readImages(script, pos, 3, images, sprites);
													pos += 2;
													break;
												}
												// Type 4 has no target byte and is added as an item
												// of type 1 with target -1.
												case 4: {
													int textId = Board.readInt(script, pos);
													pos += 4;
													String label = active.scene.getText(formIndex, textId, item);
													pos = Board.readImages(script, pos, 1, images, sprites);
													Image[] itemImages = images[0];
													GraphicsState itemSprite = sprites[0];
													active.scene.addItem(formIndex, form, item, 1, label, itemSprite, itemImages, -1);
													break;
												}
												default:
													break;
												}
											}
											// updateFormValue is called with phase 0 before the
											// items are added and phase 1 after them. Phases 2 and
											// 3 follow each time the form is shown.
											active.scene.updateFormValue(formIndex, form, 1);
											active.scene.layoutForm(form);
											form.scrollToItem(0);
											active.forms[formIndex] = form;
											// Stores the soft-key pairs flat as key, target, key,
											// target, and so on, in the order they were read.
											if (extraTargets.size() > 0) {
												short[] pairs = new short[extraTargets.size()];
												for (int k = 0; k < extraTargets.size(); k++) {
													pairs[k] = (short) ((Integer) extraTargets.elementAt(k)).intValue();
												}
												active.extras[formIndex] = pairs;
											}
										}
									}
								}
							}
							
							++active.stepPos;
							spent = (int) (System.currentTimeMillis() - start);
						}
						while (active.stepPos < active.totalSteps && spent < 50);
						break;
					}
					// Once the steps are done, any sprite loads they queued become a second run of
					// steps before the switch can finish.
					if (!active.waiting) {
						active.totalSteps = Sprites.getPendingCount();
						if (active.totalSteps > 0) {
							active.stepPos = 0;
							active.waiting = true;
							break;
						}
					}
					byte group;
					if ((group = active.values[active.next]) != -1) {
						active.visited[group] = true;
					}
					// The switch completes only once at least 150 ms have passed since loading
					// finished. The first tick here records the start time and breaks, so the
					// transition screen stays up for at least that long.
					long current = System.currentTimeMillis();

					boolean readyForNext;

					if (!active.timing) {
						active.timing = true;
						active.startTime = current;
					}

					if ((int) (current - active.startTime) < 150) {
						readyForNext = false;
					} else {
						active.timing = false;
						readyForNext = true;
					}
					if (!readyForNext) {
						break;
					}
					active.scene.handleFocus(false);
					active.busy = false;
				}

				// Switch to the next screen
				int previous = active.current;
				active.current = active.next;
				active.next = -1;
				int historyPos = active.historyCount;
				// Searches from the newest entry. If the new screen is already in the history, the
				// history is cut back to just before it. For example, history 3, 5, 8 followed by
				// a switch to 5 leaves only 3.
				while (--historyPos >= 0) {
					if (active.history[historyPos] == active.current) {
						// Truncate the history to this screen
						active.historyCount = historyPos;
						break;
					}
				}

				int target = active.current;
				// Screen indices fall into three ranges: forms below formCount, then labels up to
				// formCount + labelCount, then items. Labels and items are loaded lazily on first
				// visit.
				if (target < active.formCount) {
					active.activeForm = active.forms[target];
					if (active.fixedLevel) {
						active.activeForm.scrollToItem(0);
					}
					else {
						// Restores the focus saved in levels; the & 0xff reads the stored byte as
						// 0 to 255.
						active.activeForm.scrollToItem(active.levels[active.current] & 0xff);
					}
					active.scene.updateFormValue(target, active.activeForm, 2);
					active.activeForm.reset();
					active.scene.updateFormValue(target, active.activeForm, 3);
					active.nonInteractive = GameScene.isNonInteractive(target);
				}
				else if (target < active.formCount + active.labelCount) {
					if (active.labelForms[target - active.labelOffset] == null) {
						active.loadLabel(target);
					}
					active.labelForm = active.labelForms[target - active.labelOffset];
					active.nonInteractive = GameScene.isNonInteractive(target);
				}
				else {
					if (active.itemForms[target - active.itemOffset] == null) {
						active.loadItem(target);
					}
					active.activeItem = active.itemForms[target - active.itemOffset];
					active.nonInteractive = false;
				}

				active.scene.changeScreen(previous, active.current, active.activeForm);
				
				if(active.activeItem != null) {
					// An item screen selects entry 0 or entry 1 of its target array depending on
					// hasFeature for the current screen.
					active.setTarget(active.activeItem[active.scene.hasFeature(active.current)?0:1]);
				}
			}
			}
			else {
				// Normal tick: the scene may request a target, and then the active form's tick may
				// override it through a command.
				active.setTarget(active.scene.update(active.current, hint));
				if (active.activeForm != null) {
					int[] command = active.activeForm.tick(hint);
					// Saves the focus every tick, so returning to this screen restores it unless
					// fixedLevel is set.
					active.levels[active.current] = (byte) active.activeForm.focusIndex;
					if (command != null) {
						if (command[0] == 1) {
							active.setTarget(command[1]);
						} else if (command[0] == 0) {
							// Command kind 0 first looks for a matching soft-key pair. Every
							// matching pair calls setTarget, so the last match wins. Without a
							// match, a command of type 2 sets target -3.
							boolean done = false;
							short[] extraTargets;
							if ((extraTargets = active.extras[active.current]) != null) {
								for (int i = 0; i < extraTargets.length;) {
									short displayed = extraTargets[i++];
									short target = extraTargets[i++];
									if (displayed == command[1]) {
										active.setTarget(target);
										done = true;
									}
								}
							}
							if (!done && command[1] != -1) {
								if (Keys.getCommandType(command[1]) == 2) {
									active.setTarget(-3);
								}
							}
						}
					}
				}
			}
			// While the board reports less than 100 percent, progress stays 0; the first 100 sets
			// progressFull, and after that progress tracks the board's percentage.
			if(progress !=-1) {
				int percent = this.currentBoard.getProgress();
				if(!this.progressFull && percent < 100) {
					this.progress = 0;
				}
				else if(!this.progressFull && percent == 100) {
					this.progress = 0;
					this.progressFull = true;
				}
				else {
					this.progress = percent;
				}
			}
		}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	 /**
	  * Draws only the phase selected by the same flags update uses; the checks run in the same
	  * order as the phases.
	  */
	 public final void paint(Graphics g) {
		 try {
		 
		 if (this.splashShowing) {
	            int w = Keys.getScreenWidth();
	            int h = Keys.getScreenHeight();
	            g.setColor(0x000000); // BLACK
	            g.fillRect(0, 0, w, h);
	            if (this.splashBottomImage != null) {
	            	g.drawImage(this.splashBottomImage, w / 2, h / 2 + 60, Graphics.HCENTER | Graphics.VCENTER);
		        }
	            if (this.splashTopImage != null) {
	                g.drawImage(this.splashTopImage, w / 2, h / 2 + 60 - 110, Graphics.HCENTER | Graphics.VCENTER);
	            }
	            return;
	        }

	        // The title screen repeats the splash images and adds the press-key prompt near the
	        // bottom edge.
	        if (this.titleShowing && !this.titleDone) {
	            // Background
	            int w = Keys.getScreenWidth();
	            int h = Keys.getScreenHeight();
	            g.setColor(0x000000); // BLACK
	            g.fillRect(0, 0, w, h);
	            if (this.splashBottomImage != null) {
		            g.drawImage(this.splashBottomImage, w / 2, h / 2 + 60, Graphics.HCENTER | Graphics.VCENTER);
		        }
	            if (this.splashTopImage != null) {
	                g.drawImage(this.splashTopImage, w / 2, h / 2 + 60 - 110, Graphics.HCENTER | Graphics.VCENTER);
	            }
	            // Press key prompts
	            if (this.pressKeyImage != null) {
	                g.drawImage(this.pressKeyImage, w / 2, h - 35, Graphics.HCENTER | Graphics.VCENTER);
	            }
	            return;
	        }

	        // Paint animation
	        if (this.animating && !this.animationDone) {
	        	int[] decorative_coord_x = new int[] {35, 88, 140};
	    		// Clear screen to black
	            g.setColor(0x000000); // BLACK
	            g.fillRect(0, 0, Keys.getScreenWidth(), Keys.getScreenHeight());
	            
	            // Draw background
	            g.drawImage(this.backgroundImage, Keys.getScreenWidth() / 2, Keys.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	    	
	    		// The three column x positions follow the screen width. On a 176-pixel screen they
	    		// are 35, 88 and 140, the same as the initial values.
	    		decorative_coord_x[0] = (Keys.getScreenWidth() - 105) / 2;
	    		decorative_coord_x[1] = (Keys.getScreenWidth()) / 2;
	    		decorative_coord_x[2] = (Keys.getScreenWidth()) - decorative_coord_x[0] - 1;
	    		for (int i = 0; i < 3; ++i) {
	    			// Each column reads its (frame, value) pair at 2*i and 2*i+1 of the current
	    			// row; frame kinds 3 and 4 always draw in the first and last column.
	    			if (this.animationRows[index][2 * i] != -1) {
	    				int posX = decorative_coord_x[i];
	    				if (this.animationRows[index][2 * i] == 3) {
	    					posX = decorative_coord_x[0];
	    				}
	    				else if (this.animationRows[index][2 * i] == 4) {
	    					posX = decorative_coord_x[2];
	    				}
	    				// For kind 5, the value chooses the effect: entry 0 draws the left effect
	    				// and entry 2 the right effect, both top-anchored 30 pixels above centre
	    				// and shifted 2 pixels left outside column 0, while entry 1 draws
	    				// frames[5] centred.
	    				if (this.animationRows[index][2 * i] == 5) {
	    					int[] decorative_effect_x_shift = new int[] {0, -2, -2};
	    					if (this.animationRows[index][2 * i + 1] == this.effectKinds[0]) {
	    						g.drawImage(
	    							this.leftEffectImage,
	    							posX + decorative_effect_x_shift[i],
	    							Keys.getScreenHeight() / 2 - 30,
	    							Graphics.TOP | Graphics.HCENTER);
	    					}
	    					else if (this.animationRows[index][2 * i + 1] == this.effectKinds[1]) {
	    						g.drawImage(
	    							this.frames[this.animationRows[index][2 * i]],
	    							posX,
	    							Keys.getScreenHeight() / 2,
	    							Graphics.HCENTER | Graphics.VCENTER);
	    					}
	    					else if (this.animationRows[index][2 * i + 1] == this.effectKinds[2]) {
	    						g.drawImage(
	    							this.rightEffectImage,
	    							posX + decorative_effect_x_shift[i],
	    							Keys.getScreenHeight() / 2 - 30,
	    							Graphics.TOP | Graphics.HCENTER);
	    					}
	    				}
	    				else {
	    					// For the other frame kinds, the value is a vertical offset from
	    					// screen centre, so 16 draws the frame 16 pixels lower.
	    					g.drawImage(
	    						this.frames[this.animationRows[index][2 * i]],
	    						posX,
	    						this.animationRows[index][2 * i + 1] + (Keys.getScreenHeight()) / 2,
	    						Graphics.HCENTER | Graphics.VCENTER);
	    				}
	    			}
	    		}
	    		return;
	        }
	        if ((!this.loading)) {
	            // Paint active board if available
	            if (this.currentBoard != null) {
	                // If the board is busy switching, only the transition with its progress is
	                // painted; otherwise the screen is painted, followed by the form overlay if
	                // there is one.
	                if (this.progress == -1) {
	                	Board active = this.currentBoard;
	                	if ((active.busy)) {
	                		active.scene.paintTransition(g, active.getProgress());
	                		return ;
	                	}

                		active.scene.paintScreen(active.current, g);
                		if (active.activeForm != null) {
                			active.scene.paintOverlay(active.current, g, active.activeForm);
                			return ;
                		}
                		return ;
	                }

	                // Loading bar
	                if (progressFull) {
	                    int progress = this.progress;

	                    int w = Keys.getScreenWidth();
	                    int h = Keys.getScreenHeight();

	                    // Draw the box
	                    g.setColor(0x000000); // BLACK
	                    g.fillRect(0, 0, w, h);

	                    // The bar is half the screen wide and 8/208 of the height, at least 5
	                    // pixels, and centred. On a 176×208 screen that is 88×8 at (44, 100).
	                    int width = w * 88 / 176;
	                    int height = (h << 3) / 208;
	                    if (height < 5) height = 5;

	                    int x = (w - width) >> 1;
	                    int y = (h - height) >> 1;

	                    // The fill leaves a 2-pixel margin inside the frame. For example, 50
	                    // percent of (88 - 4) gives a fill 42 pixels wide.
	                    int progressWidth = ((width - 4) * progress) / 100;

	                    g.setColor(0xFFFFFF); // WHITE
	                    g.drawRect(x, y, width - 1, height - 1);
	                    g.fillRect(x + 2, y + 2, progressWidth, height - 4);
	                }
	            }
	        }
		 }catch(Exception e) {
			 e.printStackTrace();
		 }
		}

	public final void keyPressed(int kCode, int type) {

		if (titleShowing) {
			int key = Keys.toKeyCode(kCode);
			// Yes is either a key press (type 0) mapping to key 53, or command 2 (type 3); command
			// 7 is no.
			boolean firePressed = ((type == 0) && (key == 53));
			boolean yesChosen = ((type == 3) && (kCode == 2));
			if (firePressed || yesChosen) {
		        titleDone = true;
			    titleShowing = false;
				// On yes, a saved settings record supplies byte 1 as the starting level, and
				// applyOption(true) then replaces a zero level with 3.
				byte[] data = Keys.loadRecord("settings");
			if (data != null) {
				byte saved = data[1];
				Keys.setPreferredOption(saved);
				Keys.setVolumeLevel(saved);
			}
			applyOption(true);
			saveSettings();
			return;
		}
			else if ((type == 3) && (kCode == 7)) {
				titleDone = true;
		        titleShowing = false;
				applyOption(false);
				saveSettings();
				return;
			    }
		    }
		// After the title, input reaches the board only when loading is over and no screen switch
		// is running; the form gets the key first and then the scene.
		if (loading) {
			return;
		    }
		if (this.currentBoard != null) {
			Board c = this.currentBoard;
			if (!c.busy) {
				if (c.activeForm != null) {
				c.activeForm.handleInput(kCode, type);
				
			}if(c.scene != null) {
				c.scene.handleKey(c.current, kCode, type);
			}
		}
	}
}

	/**
	 * Events are ignored while loading. Event 1 makes the scene skip a tick and event 5 asks it to
	 * refresh; other events do nothing.
	 */
	public final void handleEvent(int event) {
		if (loading) {
			return;
		}
		if (currentBoard != null) {
			if (event == 1) {
				currentBoard.scene.skipTick();
				return;
			}
			if (event == 5) {
				currentBoard.scene.requestRefresh();
			}
		}
	}
	
	
	
	/**
	  Turns the option on (level 3 when it was off, otherwise the current level) or off (level 0).
	  */
	private static void applyOption(boolean soundOn) {
		// Volume and preferred option always receive the same value, so they stay equal after this
		// call.
		int volume = Keys.getVolumeLevel();

		if (soundOn) {
			if (volume == 0) {
				volume = 3;
			}
		} 
		else {
			volume = 0;
		}
		Keys.setVolumeLevel(volume);
		Keys.setPreferredOption(volume);
	}

	private static void saveSettings() {
	// keeps the rest of the record (GameScene's banner choice)
	byte[] settings = Keys.loadRecord("settings");
	if (settings == null) {
		settings = new byte[4];
	}
			// Only byte 1 is overwritten. A new record is 4 bytes, so the other bytes start at 0.
			settings[1] = (byte) Keys.getVolumeLevel();
		Keys.saveRecord("settings",settings, 1);
	}
}
