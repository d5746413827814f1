import javax.microedition.lcdui.Image;

/**
 * The menu state machine read from the menu script: the screen shown, the one loading next and the way back.
 * Screens below formCount are menus DCSuper builds from the script, then labels (screens GameScene paints
 * itself), then item nodes that pick one of two targets by GameScene.hasFeature. DCSuper runs the transitions.
 */
public final class Board {
	// Targets: -1 none, -2 the label's own next target, -3 back through the history, 0..63 that screen.
	// The clash rule: 64 + a stands for GameScene.runAction(a), run at once on the form that chose it (its
	// pendingForm); the board then goes to screen a when a is a label or a node (25 the chosen level, nodes
	// 41 resume, 44 reset done, 46, 48 tutorial) and stays when a is a form or no screen (53, 54, 57: volume,
	// banner). Plain targets never run an action, so visiting 2, 4, 9, 16 or 18-36 acts nothing.
	private static final int ACTION = 64;

	GameScene scene;
	byte[] script;
	int[] offsets;
	byte[] values;
	boolean[] visited;
	ItemList[] forms;
	short[][] extras;
	byte[] levels;
	boolean fixedLevel;
	int formCount;
	int labelCount;
	int labelOffset;
	short[][] labelForms;
	short[] labelForm;
	int itemOffset;
	short[][] itemForms;
	short[] activeItem;
	ItemList activeForm;
	int current = -1;
	int next;
	boolean busy;
	boolean waiting;
	boolean timing;
	long startTime;
	int preCount;
	int postCount;
	short[] actions;
	int totalSteps;
	int stepPos;
	int phaseDelay;
	int[] history;
	int historyCount;
	boolean nonInteractive;

	/**
	 * Script header: formCount, labelCount, nodeCount, groupCount, first screen; then per screen its group
	 * (-1 none) and the int offset of its entry (-1 none). A form's entry is what DCSuper reads; a label's is
	 * its target for -2; a node's are its targets when hasFeature is true and false.
	 */
	public Board(int scriptId, GameScene scene) {
		this.scene = scene;
		script = Keys.readResource(scriptId);
		formCount = script[0];
		labelCount = script[1];
		labelOffset = formCount;
		itemOffset = formCount + labelCount;
		int count = itemOffset + script[2];
		visited = new boolean[script[3]];
		next = script[4];
		values = new byte[count];
		offsets = new int[count];
		for (int screen = 0; screen < count; screen++) {
			values[screen] = script[5 + screen * 5];
			offsets[screen] = readInt(script, 6 + screen * 5);
		}
		forms = new ItemList[formCount];
		extras = new short[formCount][];
		levels = new byte[formCount];
		labelForms = new short[labelCount][];
		itemForms = new short[count - itemOffset][];
		history = new int[formCount];
		// the banner choice GameScene saved
		byte[] settings = Keys.loadRecord("settings");
		if (settings != null && settings.length > 5) {
			MessageBanner.setEnabled(settings[5] != 0);
		}
	}

	/** @return whether the screen is a menu the script builds */
	public final boolean isAvailable(int slot) {
		return slot < formCount && offsets[slot] != -1;
	}

	public final void releaseForm(int slot) {
		// a form released before its group is left (the Play menu after a reset) is built again when shown
		if (forms[slot] != null) {
			forms[slot].release();
			forms[slot] = null;
		}
	}

	public final void loadLabel(int target) {
		labelForms[target - labelOffset] = new short[] {readShort(script[offsets[target]])};
	}

	public final void loadItem(int target) {
		int pos = offsets[target];
		itemForms[target - itemOffset] = new short[] {readShort(script[pos]), readShort(script[pos + 1])};
	}

	public final void setTarget(int target) {
		if (target == -2 && labelForm != null) {
			target = labelForm[0];
		}
		if (target == -3) {
			if (historyCount > 0) {
				next = history[--historyCount];
			}
			return;
		}
		if (target >= ACTION) {
			target -= ACTION;
			scene.runAction(target);
			// a reset game: the Play menu is built anew, so that it hides the mini game again
			if (target == 44) {
				releaseForm(2);
			}
			if (target < formCount || target >= values.length) {
				return;
			}
		}
		if (target >= 0) {
			// only menus are kept in the history: labels and nodes lead on and are not returned to
			if (current >= 0 && current < formCount) {
				history[historyCount++] = current;
			}
			next = target;
		}
	}

	/** @return the percentage of the transition done, -1 when there is none */
	public final int getProgress() {
		if (!busy) {
			return -1;
		}
		return stepPos < totalSteps ? stepPos * 100 / totalSteps : 100;
	}

	public static int readInt(byte[] data, int pos) {
		return data[pos] << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
	}

	/** @return a target byte of the script: -1 none, -3 back, else a screen or 64 + action */
	public static short readShort(byte value) {
		return value;
	}

	/**
	 * Reads one art entry: kind 0 none, 1 count image ids (-1 none), 2 a sprite id.
	 * @return the position after it
	 */
	public static int readImages(byte[] script, int pos, int count, Image[][] images, GraphicsState[] sprites) {
		images[0] = null;
		sprites[0] = null;
		byte kind = script[pos++];
		if (kind == 1) {
			images[0] = new Image[count];
			for (int i = 0; i < count; i++, pos += 4) {
				int id = readInt(script, pos);
				if (id != -1) {
					images[0][i] = Keys.getImage(id);
				}
			}
		} else if (kind == 2) {
			sprites[0] = new GraphicsState(Sprites.load(readInt(script, pos), false));
			pos += 4;
		}
		return pos;
	}
}
