/*
 * Runs scripted level events. startEvent records the sprite that fired as currentTrigger and
 * dispatchEvent switches on an integer id to run one step of that event. A step may spawn type-6
 * sprites with an interval, switch sprites and tiles on or off, queue camera moves, waits and
 * messages through DownArrowLoader, or dispatch further ids. Events that take several calls keep a
 * per-id count in the shared counters table, keyed by the static eventId, so every nested
 * dispatchEvent call changes which row the counter helpers touch. Most levels follow one shape: an
 * intro id queues focus and messages and ends in cleanupScene, a counting id reveals a goal once
 * requiredCount is reached, and the goal id calls resetScene and then scheduleCleanup, whose -99
 * timer calls Progress.save and restarts the stage. Tile-switch puzzles armed by setupStage share
 * onIds, offIds, extraIds, nextEvent and finishEvent among the -992 and -993 cases and
 * applyTriggerStates.
 */
import java.util.Vector;

public final class Triggers {
    /**
     * Stage through which every lookup, spawn, duplicate and restart goes; it has to be set before
     * the first event is dispatched, since every helper dereferences it without a check.
     */
    static SpriteWorld stage;
    /**
     * Id of the event being dispatched. getCounter, setCounter, incrementCounter and resetCounter
     * all key on it, and each nested dispatchEvent call overwrites it, so a case that keeps using
     * counters after dispatching another id would act on that other id's row; case 17003 restores
     * it for this reason.
     */
    private static int eventId;
    /**
     * Player sprite; cases read its body, facing, angle, action and position, and several helpers
     * attach or aim spawned sprites at its body.
     */
    static Sprite player;
    /**
     * Sprite whose trigger started the current event. Only startEvent sets it, so when a case
     * dispatches another id directly, for example toggleOption dispatching 25999, the called case
     * still sees the sprite that fired first.
     */
    static Sprite currentTrigger;
    /**
     * Parallel with offIds: entry i of each names the tile shown before and after the player
     * touches pair i. setupStage refuses arrays of different length, and the -992 case and
     * applyTriggerStates index both arrays with the same i.
     */
    private static int[] onIds;
    private static int[] offIds;
    /**
     * Tiles that stay active while the puzzle waits for touches; the -992 case switches all of
     * them off once every pair has been counted, and applyTriggerStates switches them back on.
     */
    private static int[] extraIds;
    /**
     * Event dispatched by the -992 case when the last pair is counted; -1 matches no case, so a
     * puzzle armed with -1 does nothing further at that point.
     */
    private static int nextEvent;
    /**
     * Event dispatched by the -993 case after the countdown restores the tiles; -1 again turns
     * this step into a no-op.
     */
    private static int finishEvent;
    /**
     * Guard for the -997 watcher: set when retryEvent is dispatched and cleared as soon as the
     * player is not dead, so retryEvent runs once per death rather than on every watcher call
     * while the player stays dead.
     */
    private static boolean retrying;
    /**
     * Event the -997 watcher dispatches on death; case 93001 sets it to 93005 before spawning the
     * watcher.
     */
    private static int retryEvent;
    /**
     * Rows of {event id, count}. It stays null until the first incrementCounter, and grows by one
     * row the first time each id is counted; rows are never removed.
     */
    static int[][] counters;
    /**
     * Target the collection cases compare their count with. The cases using >= repeat their reveal
     * on every further hit after the target, while case 12010 uses == and reveals only on the
     * exact hit.
     */
    static int requiredCount;
    /**
     * Last banner text handed to showMessage, kept together with sceneDuration for the HUD
     * refresh.
     */
    static String sceneTitle;
    /**
     * Banner duration from showMessage; callers pass -1 as well as positive values, and the value
     * goes to MessageBanner unchanged.
     */
    static int sceneDuration;

    /**
     * Chooses the player action from facing alone: facing 0 gives action 1, any other value gives
     * action 2. Cases 90002 to 92010 call it before or after queueing camera steps.
     */
    private static final void updatePlayerState() {
        if (player.facing == 0) {
            player.setAction(1);
        } else {
            player.setAction(2);
        }
    }

    /**
     * Freezes the player where it stands and plays an effect there: the player is deactivated and
     * stopped, a type-5 sprite is spawned at the body position and played once, the camera is
     * queued onto it with a 600 ms wait, and two sounds are played. Every goal case calls it
     * before queueing its closing messages and scheduleCleanup.
     */
    private static final void resetScene() {
        // The position is taken from the body before deactivation and written back after it,
        // pinning the player to the spot where the goal event fired.
        int x = player.body.posX;
        int y = player.body.posY;
        Sprite explosion;
        player.setActive(false);
        player.setPosition(x, y);
        player.stopMoving();
        player.action = 1;
        (explosion = stage.spawn(5, new int[]{262167})).setPosition(x, y);
        // looping false makes the spawned sprite play its frames once; focusSprite with snap false
        // queues a camera move onto it before the wait.
        explosion.looping = false;
        focusSprite(explosion, false);
        delay(600);
        stage.playSound(107);
        Keys.playSound(65550, -1);
    }

    /**
     * Ends an intro sequence. cleanupScene queues the camera return and resume, the sprite tagged
     * 0x1a0a is retagged -994, and a type-6 sprite with triggerId -994 and interval 100 is
     * spawned, so that the -994 case removes the retagged sprite through destroyAll.
     */
    private static final void prepareFirstTimer(int keyId) {
        // Running cleanupScene first places the camera return and resume after everything the
        // calling case has queued so far.
        cleanupScene();
        // findSprite returns null when no sprite carries the tag; the dereference then throws, and
        // dispatchEvent catches it, so the rest of the calling case is skipped.
        findSprite(0x1a0a).tag = -994;
        Sprite timer;
        (timer = stage.spawn(6, null)).triggerId = -994;
        timer.interval = 100;
    }

    /**
     * Like prepareFirstTimer, but nothing is queued: the sprite tagged 0x457 becomes the -995
     * sprite that the -995 case animates, and the new timer carries triggerId -995. Callers use it
     * in place of cleanupScene, because the -995 sequence ends in scheduleCleanup itself.
     */
    private static final void prepareSecondTimer(int keyId) {
        findSprite(0x457).tag = -995;
        Sprite timer;
        (timer = stage.spawn(6, null)).triggerId = -995;
        timer.interval = 100;
    }

    /**
     * Arms a tile-switch puzzle. It stores the id arrays and follow-up events in the static
     * fields, shows each on tile with touchEvent -992 and hides its off partner on the same spot,
     * and makes sure one countdown sprite tagged -993 exists, left inactive until -992 starts it.
     * Example: case 19001 passes the pair {19030}/{19031}, extras {19070}, interval 90000, next
     * 19098 and finish 19099.
     */
    private static final void setupStage(int[] ons, int[] offs, int[] extras, int interval, int nextEventId, int finishEventId) {
        // A non-positive interval or pair arrays of different length print a stack trace and
        // return before any field is written, so the previous puzzle's arrays and events stay in
        // place.
        if (interval <= 0 || ons.length != offs.length) {
            new IllegalArgumentException().printStackTrace();
            return;
        }
        onIds = ons;
        offIds = offs;
        extraIds = extras;
        nextEvent = nextEventId;
        finishEvent = finishEventId;
        for (int i = 0; i < ons.length; i++) {
            Entity on = findTile(ons[i]);
            Entity off = findTile(offs[i]);
            // touchEvent -992 is what routes the player's touch of this tile to the counting case
            // in dispatchEvent.
            on.touchEvent = -992;
            // Moving the off tile onto its on tile makes swapping their active flags look like a
            // single tile changing state.
            off.setPosition(on.posX, on.posY);
            on.active = true;
            off.active = false;
        }
        Sprite countdown;
        // An existing -993 sprite is reused so that arming again does not spawn a second
        // countdown; in that case the new interval is not applied to it.
        if ((countdown = findSprite(-993)) == null) {
            Sprite timer;
            (timer = stage.spawn(6, null)).tag = -993;
            timer.triggerId = -993;
            timer.interval = interval;
            countdown = timer;
        }
        // The countdown stays inactive until the -992 case has counted every pair and switches it
        // on.
        countdown.setActive(false);
    }

    /**
     * Returns the armed puzzle to its waiting state: every on tile active, every off tile
     * inactive, every extra tile active, the countdown deactivated, then Overlay.refresh. It reads
     * the fields set by setupStage, so calling it before any setupStage dereferences null arrays
     * and the caught exception ends the calling case.
     */
    private static final void applyTriggerStates() {
        int i = 0;
        while (i < onIds.length) {
            findTile(onIds[i]).active = true;
            findTile(offIds[i]).active = false;
            i++;
        }
        i = 0;
        while (i < extraIds.length) {
            findTile(extraIds[i]).active = true;
            i++;
        }
        findSprite(-993).setActive(false);
        Overlay.refresh();
    }

    /**
     * Acts only while the switch sprite is active, so a switch counts once until something
     * reactivates it. It sends the update, retires the switch, shows its option sprite, recolours
     * the player body, and dispatches 25999, whose counter reaches 9 after nine successful flips,
     * which can include a switch handleChoice has turned back on.
     */
    private static final void toggleOption(int switchId, int optionId) {
        Sprite toggle;
        if ((toggle = findSprite(switchId)).active) {
            sendUpdate(200);
            toggle.setActive(false);
            findSprite(optionId).setActive(true);
            player.body.color = -8380384;
            // dispatchEvent replaces eventId with 25999 here, so a caller using counter helpers
            // after toggleOption would count for 25999.
            dispatchEvent(25999);
        }
    }

    // steps through the choice sequence of the current event by its counter
    private static final void handleChoice(int tileId, int markerId, int switchId, int resultId) {
        // The counter belongs to whichever id from 25201 to 25209 is being dispatched, so each
        // choice slot advances on its own.
        incrementCounter();
        // On the first call the marker sprite is shown and restarted.
        if (getCounter() == 1) {
            Sprite marker;
            (marker = findSprite(markerId)).setActive(true);
            marker.restart();
            return;
        }
        // Counts 2 to 4, 6 to 10 and 12 to 14 change nothing, so those calls act as waits between
        // the steps at 1, 5, 11 and 15.
        if (getCounter() == 5) {
            // At count 5 the tile is hidden and the result sprite shown.
            findTile(tileId).active = false;
            findSprite(resultId).setActive(true);
            return;
        }
        if (getCounter() == 11) {
            findSprite(markerId).setActive(false);
            findSprite(resultId).setActive(false);
            return;
        }
        // At count 15 the tile and its switch return, the trigger driving the sequence is switched
        // off and the counter goes back to 0, so a later reactivation starts again from count 1.
        if (getCounter() == 15) {
            findTile(tileId).active = true;
            findSprite(switchId).setActive(true);
            currentTrigger.setActive(false);
            setCounter(0);
        }
    }

    // blinks the tile's color on every call and stops after 39 calls
    private static final void highlightOption(int tileId) {
        // Count 1 takes the odd branch and count 2 the even one, alternating each call; 39 is odd,
        // so the last call leaves the odd-branch colour on the tile.
        incrementCounter();
        int count;
        if ((count = getCounter()) % 2 == 0) {
            findTile(tileId).color = -8323073;
        } else {
            findTile(tileId).color = 8421504;
        }
        // Clearing the counter and deactivating the current trigger stops the blinking after its
        // 39th call; if the trigger is reactivated the blinking starts again from count 1.
        if (count == 39) {
            setCounter(0);
            currentTrigger.setActive(false);
        }
    }

    private static final void reset() {
        // Restarts the whole stage; used by event 1 and by the third step of the -99 sequence.
        stage.restart();
    }

    // sets the message banner text and how long it is shown
    private static final void showMessage(String title, int duration) {
        // The fields are written before refreshHud runs, so anything reading them during that
        // refresh sees the new text and duration.
        sceneTitle = title;
        sceneDuration = duration;
        stage.refreshHud();
        MessageBanner.show(title, duration);
    }

    // adds a story camera on the given sprite
    private static final void focusSprite(Sprite sprite, boolean snap) {
        // A null sprite, usually a findSprite miss, is reported and skipped so the rest of the
        // queued sequence is still added.
        if (sprite == null) {
            new Error("[ERROR] Triggers.addStoryCamera() recieved an invalid object.").printStackTrace();
            return;
        }
        DownArrowLoader.addCamera(sprite, snap);
    }

    // adds a wait step of the given length
    private static final void delay(int ms) {
        // A zero or negative length queues nothing, so callers may pass computed lengths without
        // checking them.
        if (ms <= 0)
            return;
        DownArrowLoader.addWait(ms);
    }

    // moves the story camera back to the player and resumes the stage
    private static final void cleanupScene() {
        // Pairs a camera move back to the player with a resume of the stage; intro cases call it
        // last so both come after their messages.
        focusSprite(player, false);
        DownArrowLoader.addResume(stage);
    }

    // starts the scene-finish timer if it is not already running
    private static final void scheduleCleanup() {
        // The lookup for an existing -99 sprite means only the first of repeated calls spawns the
        // cleanup timer; later calls do nothing at all.
        if (findSprite(-99) == null) {
            // The current trigger's triggerId becomes -1, an id with no case, so if that sprite
            // fires again it dispatches nothing; currentTrigger is null only before the first
            // startEvent.
            if (currentTrigger != null) {
                currentTrigger.triggerId = -1;
            }
            Sprite timer;
            (timer = stage.spawn(6, null)).triggerId = -99;
            timer.tag = -99;
            timer.interval = 50;
        }
    }

    /**
     * Entry point for a firing sprite: it becomes currentTrigger, which many cases deactivate,
     * retag, remove or clone, and its triggerId selects the case.
     */
    public static final void startEvent(Sprite trigger) {
        currentTrigger = trigger;
        dispatchEvent(trigger.triggerId);
    }

    /**
     * Runs one step of the event with the given id; an id with no case does nothing. Any Exception
     * thrown inside, such as a null from findSprite being dereferenced, is printed and ends that
     * case early, while an Error is not caught. Cases may call dispatchEvent again, which replaces
     * eventId for the rest of the outer case.
     */
    public static final void dispatchEvent(int id) {
        try {
            // Stored before the switch so the counter helpers key on this id for the whole case.
            Triggers.eventId = id;
            switch (Triggers.eventId) {
                case -997: {
                    // Death watcher spawned by case 93001: on a death it dispatches retryEvent
                    // once and sets the guard; the first call that finds the player alive clears
                    // the guard so the next death is handled again.
                    if (player.isDead()) {
                        if (!retrying) {
                            retrying = true;
                            dispatchEvent(retryEvent);
                        }
                    } else {
                        retrying = false;
                        break;
                    }
                    break;
                }
                // Ends the banner of case 5: the timer that fired is removed and the banner
                // hidden, so the next case 5 finds no -996 sprite and spawns a new timer.
                case -996: {
                    currentTrigger.remove();
                    MessageBanner.hide();
                    break;
                }
                // Animates the sprite prepareSecondTimer tagged -995 over the timer's calls:
                // camera onto it and a sound at count 1, a frame change at 8, a second frame and
                // sound at 18, and at 28 the timer is switched off and scheduleCleanup begins the
                // level end; the calls in between are waits.
                case -995: {
                    incrementCounter();
                    Sprite guide = findSprite(-995);
                    if (getCounter() == 1) {
                        getCamera().setTarget(guide);
                        stage.playSound(106);
                        break;
                    }
                    if (getCounter() == 8) {
                        guide.setFrames(new int[]{0x50000});
                        guide.setAction(guide.action);
                        break;
                    }
                    if (getCounter() == 18) {
                        guide.setFrames(new int[]{0x50001});
                        guide.setAction(guide.action);
                        stage.playSound(107);
                        break;
                    }
                    if (getCounter() == 28) {
                        currentTrigger.setActive(false);
                        scheduleCleanup();
                        break;
                    }
                    break;
                }
                // Removes every sprite tagged -994: the marker and timer of case 4, or the sprite
                // prepareFirstTimer retagged.
                case -994: {
                    destroyAll(-994);
                    break;
                }
                // The countdown fired: the puzzle returns to its armed state and finishEvent runs;
                // for case 19001 that is 19099, which reloads the 19030 blocks and shows a
                // message.
                case -993: {
                    applyTriggerStates();
                    dispatchEvent(finishEvent);
                    break;
                }
                // Dispatched by each on tile set up by setupStage. The on tile that is the player
                // body is swapped for its off partner, and once the counter equals the number of
                // pairs the counter is cleared, the countdown starts with an overlay arrow, the
                // extras go off and nextEvent runs. The counter counts calls, not distinct tiles;
                // with the two pairs of case 20001 the second call finishes and dispatches -1,
                // which does nothing.
                case -992: {
                    incrementCounter();
                    int index = 0;
                    // The loop stops at the first on tile that is the player body; when none
                    // matches, the counter has still advanced.
                    while (index < onIds.length) {
                        Entity tile = findTile(onIds[index]);
                        if (tile == player.body) {
                            tile.active = false;
                            findTile(offIds[index]).active = true;
                            break;
                        }
                        ++index;
                    }
                    // == with a reset right after means each full set of calls starts the
                    // countdown once and the next call begins a new count from 1.
                    if (getCounter() == onIds.length) {
                        resetCounter();
                        Sprite countdown = findSprite(-993);
                        countdown.setActive(true);
                        Overlay.showArrow(countdown);
                        int extra = 0;
                        while (extra < extraIds.length) {
                            findTile(extraIds[extra]).active = false;
                            ++extra;
                        }
                        // This replaces eventId with nextEvent; the -992 counter was already reset
                        // above, so nothing after this depends on it.
                        dispatchEvent(nextEvent);
                    }
                    break;
                }
                case -99: {
                    incrementCounter();
                    // Step 1 clears the block loader, calls Progress.save and queues the camera
                    // return and resume.
                    if (getCounter() == 1) {
                        BlockLoader.clear();
                        Progress.save(-1, 0, new int[]{0});
                        cleanupScene();
                        break;
                    }
                    // Step 2 turns the player to the opposite facing and calls step ten times in
                    // the same call.
                    if (getCounter() == 2) {
                        if (player.facing == 0) {
                            player.faceRight();
                        } else {
                            player.faceLeft();
                        }
                        int step = 0;
                        while (step < 10) {
                            player.step();
                            ++step;
                        }
                        break;
                    }
                    // Step 3 restarts the stage and switches off the -99 timer that has been
                    // driving these steps.
                    if (getCounter() == 3) {
                        reset();
                        currentTrigger.setActive(false);
                        break;
                    }
                    break;
                }
                case 1: {
                    reset();
                    break;
                }
                case 2: {
                    // The clone takes the trigger sprite's size, position and depth and fires the
                    // trigger's cloneTrigger id.
                    cloneSprite(currentTrigger);
                    break;
                }
                case 3: {
                    player.setLifetime(15000);
                    player.setAction(50);
                    break;
                }
                // Hides the player body and leaves a looping type-5 marker at its position. The
                // marker and a timer with interval 1000 are both tagged -994, so when the timer's
                // -994 event runs destroyAll removes them together; case 17003 also uses this.
                case 4: {
                    Entity body = player.body;
                    body.active = false;
                    Sprite marker;
                    (marker = stage.spawn(5, new int[]{262179})).tag = -994;
                    marker.setPosition(body.posX, body.posY);
                    marker.looping = true;
                    Sprite timer;
                    (timer = stage.spawn(6, null)).tag = -994;
                    timer.triggerId = -994;
                    timer.interval = 1000;
                    break;
                }
                // Shows a banner that stays up until the -996 timer removes it. If that timer
                // already exists no second one is spawned, and when it is a type-6 sprite its
                // elapsed value is set back to 0.
                case 5: {
                    Sprite bannerTimer;
                    if ((bannerTimer = findSprite(-996)) == null) {
                        Sprite timer;
                        (timer = stage.spawn(6, null)).tag = -996;
                        timer.triggerId = -996;
                        timer.interval = 300;
                        MessageBanner.show(Keys.text(102), -1);
                        break;
                    }
                    if (bannerTimer.type == 6) {
                        bannerTimer.elapsed = 0;
                    }
                    break;
                }
                case 6: {
                    // Shows the banner for 15000 and switches off the trigger so this case runs
                    // once per activation.
                    showMessage(Keys.text(0x67), 15000);
                    currentTrigger.setActive(false);
                    break;
                }
                // Queued dialogue: camera snaps onto sprite 202, waits 600 ms, then messages
                // alternate between 202 in portrait style and 1111 in style 0; cleanupScene
                // returns to the player and the banner is shown with duration -1.
                case 200: {
                    focusSprite(findSprite(202), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(128), DownArrowLoader.portraitStyle);
                    focusSprite(findSprite(1111), false);
                    DownArrowLoader.addMessage(Keys.text(0x83), 0);
                    focusSprite(findSprite(202), false);
                    DownArrowLoader.addMessage(Keys.text(0x84), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x56), -1);
                    break;
                }
                // Three stages driven by its own counter, with an update sent on every call. Each
                // stage removes one sprite, activates the next group and points the camera; the
                // first also queues a message and the resume, and the third hides the banner.
                // Calls after the third only send the update.
                case 201: {
                    incrementCounter();
                    sendUpdate(200);
                    if (getCounter() == 1) {
                        findSprite(210).remove();
                        findSprite(211).setActive(true);
                        findSprite(212).setActive(true);
                        getCamera().setTarget(findSprite(211));
                        DownArrowLoader.addMessage(Keys.text(0x81), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    if (getCounter() == 2) {
                        findSprite(220).remove();
                        findSprite(221).setActive(true);
                        findSprite(222).setActive(true);
                        findSprite(240).setActive(true);
                        getCamera().setTarget(findSprite(221));
                        break;
                    }
                    if (getCounter() == 3) {
                        findSprite(230).remove();
                        findSprite(211).setActive(true);
                        findSprite(221).setActive(true);
                        findSprite(231).setActive(true);
                        findSprite(232).setActive(true);
                        MessageBanner.hide();
                        getCamera().setTarget(findSprite(240));
                        break;
                    }
                    break;
                }
                case 202: {
                    // Switches off the trigger and sends the camera back to the player.
                    currentTrigger.setActive(false);
                    followPlayer();
                    break;
                }
                case 212: {
                    // Cases 212 and 222 retire the pair shown by the first and second stage of
                    // case 201 and return the camera to the player.
                    findSprite(211).setActive(false);
                    findSprite(212).setActive(false);
                    followPlayer();
                    break;
                }
                case 222: {
                    findSprite(221).setActive(false);
                    findSprite(222).setActive(false);
                    followPlayer();
                    break;
                }
                case 232: {
                    // Hides the sprites of the third stage, queues two messages and hands over to
                    // prepareSecondTimer, whose -995 sequence ends the level.
                    findSprite(211).setActive(false);
                    findSprite(221).setActive(false);
                    findSprite(231).setActive(false);
                    findSprite(232).setActive(false);
                    DownArrowLoader.addMessage(Keys.text(133), 0);
                    DownArrowLoader.addMessage(Keys.text(134), DownArrowLoader.portraitStyle);
                    prepareSecondTimer(1111);
                    break;
                }
                case 266: {
                    // Only the first call queues the message and resume; later calls only raise
                    // the counter.
                    incrementCounter();
                    if (getCounter() == 1) {
                        DownArrowLoader.addMessage(Keys.text(0x82), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                // Level intro: snap to 1004, wait 2200 ms, move to 1009, two messages, then
                // prepareFirstTimer adds the camera return and resume. The banner is shown and
                // only goal sprite 1002 is loaded. Intros 6001, 11001, 16001 and 93001 follow the
                // same order.
                case 1001: {
                    focusSprite(findSprite(1004), true);
                    delay(2200);
                    focusSprite(findSprite(1009), false);
                    DownArrowLoader.addMessage(Keys.text(135), 0);
                    DownArrowLoader.addMessage(Keys.text(136), DownArrowLoader.portraitStyle);
                    prepareFirstTimer(6666);
                    showMessage(Keys.text(0x57), 7000);
                    loadSprites(new int[]{1002});
                    break;
                }
                case 1002: {
                    // Goal reached: resetScene freezes the player and plays the effect, one
                    // message follows, and scheduleCleanup starts the -99 timer that saves and
                    // restarts.
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(137), 0);
                    scheduleCleanup();
                    break;
                }
                case 2001: {
                    // Intro that closes with cleanupScene itself instead of prepareFirstTimer, so
                    // no -994 timer is involved.
                    focusSprite(findSprite(2080), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(138), 0);
                    DownArrowLoader.addMessage(Keys.text(139), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x58), 20000);
                    loadSprites(new int[]{2002});
                    break;
                }
                case 2002: {
                    // Collection step: each pickup counts one, and its trigger's tag becomes -1 so
                    // findSprite and loadSprites no longer find it. At requiredCount, tile 1010
                    // and goal 2010 are shown, the loader gets only the goal, and the camera is
                    // queued onto it. Example: with requiredCount 3 the third pickup reveals the
                    // goal; a fourth pickup would run the reveal again.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        Sprite goal;
                        findTile(1010).active = true;
                        (goal = findSprite(2010)).setActive(true);
                        loadSprites(new int[]{2010});
                        delay(600);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(140), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 2010: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(141), 0);
                    scheduleCleanup();
                    break;
                }
                case 3001: {
                    focusSprite(findSprite(3002), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(142), 0);
                    DownArrowLoader.addMessage(Keys.text(143), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x59), 20000);
                    loadSprites(new int[]{3002});
                    break;
                }
                // These ids share one body but each has its own counter row, so each id spawns one
                // burst of three homing sprites on its own first call and then dispatches 3080.
                case 3003:
                case 3004:
                case 3005: {
                    incrementCounter();
                    if (getCounter() == 1) {
                        spawnBurst(3);
                        // 3080 has a counter row of its own, so the goal reveal happens only for
                        // the first of 3003, 3004 and 3005 to fire.
                        dispatchEvent(3080);
                        break;
                    }
                    break;
                }
                case 3080: {
                    incrementCounter();
                    if (getCounter() == 1) {
                        Sprite goal;
                        findTile(1010).active = true;
                        (goal = findSprite(3100)).setActive(true);
                        loadSprites(new int[]{3100});
                        delay(600);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(144), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 3100: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(145), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(146), 0);
                    scheduleCleanup();
                    break;
                }
                case 4001: {
                    focusSprite(findSprite(4002), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(147), 0);
                    DownArrowLoader.addMessage(Keys.text(148), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x5a), 20000);
                    loadSprites(new int[]{4003});
                    break;
                }
                case 4003: {
                    // Same collection rule as 2002, and on reaching the target it also sets
                    // Progress.bonus to 1000, shows tiles 4010 and 4000, and queues a look at 4050
                    // before the goal.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        Progress.bonus = 1000;
                        findTile(4010).active = true;
                        Sprite goal;
                        (goal = findSprite(4100)).setActive(true);
                        findTile(4000).active = true;
                        loadSprites(new int[]{4100});
                        delay(600);
                        focusSprite(findSprite(4050), false);
                        DownArrowLoader.addMessage(Keys.text(149), 0);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(150), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 4100: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(151), 0);
                    DownArrowLoader.addMessage(Keys.text(152), DownArrowLoader.portraitStyle);
                    scheduleCleanup();
                    break;
                }
                // Intro with three camera stops at 1111, 5200 and 5100, each followed by a wait,
                // and no sprites loaded.
                case 5001: {
                    focusSprite(findSprite(1111), false);
                    delay(600);
                    focusSprite(findSprite(5200), false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(153), 0);
                    focusSprite(findSprite(5100), false);
                    delay(500);
                    DownArrowLoader.addMessage(Keys.text(154), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x5b), 20000);
                    break;
                }
                case 5002: {
                    // Adding 360 before % 360 maps angles from -360 to -1 into 0 to 359; for
                    // example -80 becomes 280.
                    int angle = (player.angle + 360) % 360;
                    boolean first = findSprite(5300).active;
                    boolean second = findSprite(5301).active;
                    boolean third = findSprite(5302).active;
                    boolean hit = false;
                    // Calls alternate. With counter 0 the states of 5300 to 5302 are copied to
                    // 5400 to 5402 and the counter becomes 1; the next call clears those back and
                    // judges the angle. The return leaves the method as a break would, since
                    // nothing follows the switch.
                    if (getCounter() == 0) {
                        incrementCounter();
                        findSprite(5400).setActive(first);
                        findSprite(5401).setActive(second);
                        findSprite(5402).setActive(third);
                        return;
                    }
                    if (getCounter() == 1) {
                        setCounter(0);
                        findSprite(5400).setActive(false);
                        findSprite(5401).setActive(false);
                        findSprite(5402).setActive(false);
                        // The windows are 247 to 293 for the first target, 0 to 45 for the second
                        // and 135 to 180 for the third, checked in that order, so at most one
                        // target is cleared per call; an angle of 280 while the first is active
                        // clears the first.
                        if (first && angle >= 247 && angle <= 293) {
                            first = false;
                            hit = true;
                            sendUpdate(200);
                            findSprite(5200).setActive(false);
                            findSprite(5300).setActive(false);
                        } else if (second && angle >= 0 && angle <= 45) {
                            second = false;
                            hit = true;
                            sendUpdate(200);
                            findSprite(5201).setActive(false);
                            findSprite(5301).setActive(false);
                        } else if (third && angle >= 135 && angle <= 180) {
                            third = false;
                            hit = true;
                            sendUpdate(200);
                            findSprite(5202).setActive(false);
                            findSprite(5302).setActive(false);
                        }
                        // The flags were read before this call's change and then updated, so this
                        // sees the state after it: when none remain, the copies tagged 5999 by
                        // case 5100 are removed, 5100 stops, and the ending is queued.
                        if (!(first || second || third)) {
                            destroyAll(5999);
                            findSprite(5100).setActive(false);
                            focusSprite(findSprite(1111), false);
                            delay(600);
                            DownArrowLoader.addMessage(Keys.text(0x9b), 0);
                            DownArrowLoader.addMessage(Keys.text(156), DownArrowLoader.portraitStyle);
                            prepareSecondTimer(1111);
                            break;
                        }
                        // A hit with targets left turns 5100 on again to spawn another wave.
                        if (hit) {
                            findSprite(5100).setActive(true);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 5100: {
                    // Wave of copies driven by its own counter; each copy is tagged 5999 so case
                    // 5002 can remove them all, attached to the player body by placeNear and
                    // followed by the camera.
                    incrementCounter();
                    if (getCounter() <= 5) {
                        Sprite copy;
                        // Counts 1 to 5 give offsets of -120, -60, 0, 60 and 120 degrees from
                        // player.angle, since the offset is -180 + count * 60.
                        int angle = player.angle - 180 + getCounter() * 360 / 6;
                        (copy = stage.duplicate(findSprite(5101))).setActive(true);
                        stage.addToLayer(8, copy);
                        copy.tag = 5999;
                        placeNear(copy, player.body, angle);
                        getCamera().setTarget(copy);
                        break;
                    }
                    // Count 6 switches the wave off and returns the camera to the player between
                    // the two halves.
                    if (getCounter() == 6) {
                        findSprite(5100).setActive(false);
                        followPlayer();
                        break;
                    }
                    if (getCounter() <= 11) {
                        Sprite copy;
                        // Counts 7 to 11 place copies of 5102 at the same five offsets, because
                        // count - 6 runs from 1 to 5.
                        int angle = player.angle - 180 + (getCounter() - 5 - 1) * 360 / 6;
                        (copy = stage.duplicate(findSprite(5102))).setActive(true);
                        stage.addToLayer(8, copy);
                        copy.tag = 5999;
                        placeNear(copy, player.body, angle);
                        getCamera().setTarget(copy);
                        break;
                    }
                    // From count 12 on, each call only switches 5100 off and returns the camera.
                    findSprite(5100).setActive(false);
                    followPlayer();
                    break;
                }
                // Intro shaped like 1001, with portrait and plain messages in the opposite order
                // and goal 6005 loaded.
                case 6001: {
                    focusSprite(findSprite(6020), true);
                    delay(2200);
                    focusSprite(findSprite(6002), false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0x9d), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(158), 0);
                    prepareFirstTimer(6666);
                    showMessage(Keys.text(0x5a), 20000);
                    loadSprites(new int[]{6005});
                    break;
                }
                case 6005: {
                    // Collection step like 4003, revealing goal 6100 with tiles 4010 and 6000 and
                    // a look at 6040.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        Progress.bonus = 1000;
                        findTile(4010).active = true;
                        Sprite goal;
                        (goal = findSprite(6100)).setActive(true);
                        findTile(6000).active = true;
                        loadSprites(new int[]{6100});
                        delay(600);
                        focusSprite(findSprite(6040), false);
                        DownArrowLoader.addMessage(Keys.text(0x9f), DownArrowLoader.portraitStyle);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(0xa9), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 6100: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(0xa0), 0);
                    scheduleCleanup();
                    break;
                }
                // Intro with cleanupScene and goal 7005 loaded.
                case 7001: {
                    focusSprite(findSprite(7002), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xa1), 0);
                    DownArrowLoader.addMessage(Keys.text(0xa2), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x5a), 20000);
                    loadSprites(new int[]{7005});
                    break;
                }
                case 7003: {
                    // First call only spawns a burst of three homing sprites; later calls only
                    // count.
                    incrementCounter();
                    if (getCounter() == 1) {
                        spawnBurst(3);
                        break;
                    }
                    break;
                }
                case 7005: {
                    // Collection step like 4003 that also shows tile 1010 before revealing goal
                    // 7100.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        Progress.bonus = 1000;
                        findTile(4010).active = true;
                        findTile(1010).active = true;
                        Sprite goal;
                        (goal = findSprite(7100)).setActive(true);
                        loadSprites(new int[]{7100});
                        delay(600);
                        focusSprite(findSprite(7040), false);
                        DownArrowLoader.addMessage(Keys.text(0x9f), DownArrowLoader.portraitStyle);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(0xa9), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 7100: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(0xa3), 0);
                    DownArrowLoader.addMessage(Keys.text(0xa4), DownArrowLoader.portraitStyle);
                    scheduleCleanup();
                    break;
                }
                case 8001: {
                    // Intro with portrait message first and goal 8005 loaded.
                    focusSprite(findSprite(8002), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xa5), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(0xa6), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x5a), 20000);
                    loadSprites(new int[]{8005});
                    break;
                }
                case 8005: {
                    // Collection step like 4003, revealing goal 8100 with tiles 4010 and 8000 and
                    // a look at 8040.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        Progress.bonus = 1000;
                        findTile(4010).active = true;
                        findTile(8000).active = true;
                        Sprite goal;
                        (goal = findSprite(8100)).setActive(true);
                        loadSprites(new int[]{8100});
                        delay(600);
                        focusSprite(findSprite(8040), false);
                        DownArrowLoader.addMessage(Keys.text(0x9f), DownArrowLoader.portraitStyle);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(0xa9), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 8100: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(170), 0);
                    DownArrowLoader.addMessage(Keys.text(0xab), DownArrowLoader.portraitStyle);
                    scheduleCleanup();
                    break;
                }
                case 9001: {
                    // Intro with goal 9005 loaded.
                    focusSprite(findSprite(9005), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xac), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(0xad), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x5c), 20000);
                    loadSprites(new int[]{9005});
                    break;
                }
                case 9003:
                case 9004: {
                    // Ids 9003 and 9004 each spawn one burst on their own first call.
                    incrementCounter();
                    if (getCounter() == 1) {
                        spawnBurst(3);
                        break;
                    }
                    break;
                }
                case 9005: {
                    // Reaching requiredCount here only shows sprite 9010; its own event then
                    // reveals goal 9100.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        findSprite(9010).setActive(true);
                        break;
                    }
                    break;
                }
                case 9010: {
                    // Runs when sprite 9010 fires: the trigger is switched off, goal 9100 and tile
                    // 9000 shown, and the camera queued onto the goal.
                    currentTrigger.setActive(false);
                    Sprite goal;
                    (goal = findSprite(9100)).setActive(true);
                    findTile(9000).active = true;
                    delay(600);
                    focusSprite(goal, false);
                    DownArrowLoader.addMessage(Keys.text(0xa9), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    loadSprites(new int[]{9100});
                    break;
                }
                case 9100: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(174), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(0xaf), 0);
                    scheduleCleanup();
                    break;
                }
                case 10001: {
                    // Sets the tutorial flag before queueing the intro; 90003 is the case that
                    // clears it.
                    Progress.tutorial = true;
                    DownArrowLoader.addMessage(Keys.text(0xb0), DownArrowLoader.portraitStyle);
                    delay(600);
                    focusSprite(findSprite(10303), false);
                    DownArrowLoader.addMessage(Keys.text(0xb1), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x5d), 20000);
                    break;
                }
                case 10002: {
                    // The second call starts the first copy round through 10099 and switches the
                    // trigger off.
                    incrementCounter();
                    if (getCounter() == 2) {
                        dispatchEvent(10099);
                        currentTrigger.setActive(false);
                        break;
                    }
                    break;
                }
                case 10011: {
                    // Cases 10011 to 10013 act only while their 1030x sprite is shown, advancing
                    // the 10999 sequence and sending an update.
                    if (findSprite(10301).active) {
                        dispatchEvent(10999);
                        sendUpdate(200);
                        break;
                    }
                    break;
                }
                case 10012: {
                    if (findSprite(10302).active) {
                        dispatchEvent(10999);
                        sendUpdate(200);
                        break;
                    }
                    break;
                }
                case 10013: {
                    if (findSprite(10303).active) {
                        dispatchEvent(10999);
                        sendUpdate(200);
                        break;
                    }
                    break;
                }
                case 10099: {
                    // Starts a copy round: each of the five source sprites is duplicated and
                    // shown, and the camera is queued onto each source in turn before the resume.
                    int[] sourceIds = new int[]{10101, 10102, 10103, 10104, 10105};
                    int index = 0;
                    while (index < sourceIds.length) {
                        Sprite source = findSprite(sourceIds[index]);
                        Sprite copy;
                        (copy = stage.duplicate(source)).setActive(true);
                        // Each copy fires 10199, so the five copies of a round all advance that
                        // one counter.
                        copy.triggerId = 10199;
                        focusSprite(source, false);
                        ++index;
                    }
                    cleanupScene();
                    break;
                }
                case 10199: {
                    // The fifth copy call closes the round: the counter is cleared, so the next
                    // round counts from 1, and 10999 advances.
                    incrementCounter();
                    if (getCounter() == 5) {
                        resetCounter();
                        dispatchEvent(10999);
                        showMessage(Keys.text(0x69), 10000);
                    }
                    break;
                }
                case 10301: {
                    // Cases 10301 to 10303 blink their tile by counter parity as highlightOption
                    // does, and from the second call on they hide the matching 1031x sprite.
                    incrementCounter();
                    if (getCounter() % 2 == 0) {
                        findTile(10011).color = -8323073;
                    } else {
                        findTile(10011).color = 8421504;
                    }
                    if (getCounter() <= 1) break;
                    findSprite(10311).setActive(false);
                    break;
                }
                case 10302: {
                    incrementCounter();
                    if (getCounter() % 2 == 0) {
                        findTile(10012).color = -8323073;
                    } else {
                        findTile(10012).color = 8421504;
                    }
                    if (getCounter() <= 1) break;
                    findSprite(10312).setActive(false);
                    break;
                }
                case 10303: {
                    incrementCounter();
                    if (getCounter() % 2 == 0) {
                        findTile(10013).color = -8323073;
                    } else {
                        findTile(10013).color = 8421504;
                    }
                    if (getCounter() <= 1) break;
                    findSprite(10313).setActive(false);
                    break;
                }
                case 10500: {
                    // Only the first call queues the two messages and hands over to
                    // prepareSecondTimer.
                    incrementCounter();
                    if (getCounter() == 1) {
                        DownArrowLoader.addMessage(Keys.text(178), 0);
                        DownArrowLoader.addMessage(Keys.text(179), DownArrowLoader.portraitStyle);
                        prepareSecondTimer(1111);
                        break;
                    }
                    break;
                }
                case 10999: {
                    // Six stages reached alternately from the end of a copy round and from cases
                    // 10011 to 10013. Odd counts show the next target pair and queue the camera on
                    // it; counts 2 and 4 colour its tile, retire the pair, show further sprites
                    // and start another round through 10099, and count 6 shows 10500 instead.
                    incrementCounter();
                    if (getCounter() == 1) {
                        findSprite(10301).setActive(true);
                        findSprite(10311).setActive(true);
                        focusSprite(findSprite(10301), false);
                        focusSprite(findSprite(10301), false);
                        focusSprite(findSprite(10301), false);
                        cleanupScene();
                        break;
                    }
                    if (getCounter() == 2) {
                        findTile(10011).color = -8380384;
                        findSprite(10301).setActive(false);
                        findSprite(10201).setActive(false);
                        findSprite(10667).setActive(true);
                        dispatchEvent(10099);
                        break;
                    }
                    if (getCounter() == 3) {
                        findSprite(10302).setActive(true);
                        findSprite(10312).setActive(true);
                        focusSprite(findSprite(10302), false);
                        focusSprite(findSprite(10302), false);
                        focusSprite(findSprite(10302), false);
                        cleanupScene();
                        break;
                    }
                    if (getCounter() == 4) {
                        findTile(10012).color = -8380384;
                        findSprite(10302).setActive(false);
                        findSprite(10202).setActive(false);
                        findSprite(10204).setActive(true);
                        findSprite(10668).setActive(true);
                        findSprite(10669).setActive(true);
                        dispatchEvent(10099);
                        break;
                    }
                    if (getCounter() == 5) {
                        findSprite(10303).setActive(true);
                        findSprite(10313).setActive(true);
                        focusSprite(findSprite(10303), false);
                        focusSprite(findSprite(10303), false);
                        focusSprite(findSprite(10303), false);
                        cleanupScene();
                        break;
                    }
                    if (getCounter() == 6) {
                        findTile(10013).color = -8355712;
                        findSprite(10303).setActive(false);
                        findSprite(10203).setActive(false);
                        findSprite(10500).setActive(true);
                        break;
                    }
                    break;
                }
                case 11001: {
                    // Intro like 1001 that waits 2200 and then 600 ms and loads goal 11040.
                    focusSprite(findSprite(11041), true);
                    delay(2200);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xb4), 0);
                    DownArrowLoader.addMessage(Keys.text(0xb5), DownArrowLoader.portraitStyle);
                    prepareFirstTimer(6666);
                    showMessage(Keys.text(0x57), 20000);
                    loadSprites(new int[]{11040});
                    break;
                }
                case 11040: {
                    // Goal reached: the effect plays, two messages follow and scheduleCleanup
                    // starts the level end.
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(0xb8), 0);
                    DownArrowLoader.addMessage(Keys.text(0xb9), DownArrowLoader.portraitStyle);
                    scheduleCleanup();
                    break;
                }
                case 12001: {
                    // Intro with no camera stop before the messages.
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(186), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(187), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x5e), 20000);
                    break;
                }
                case 12005: {
                    // Each call leaves a clone at the trigger's place whose triggerId is forced to
                    // 12010, replacing the source's cloneTrigger.
                    cloneSprite(currentTrigger).triggerId = 12010;
                    break;
                }
                case 12010: {
                    incrementCounter();
                    // == reveals the goal only on exactly the requiredCount-th call; the counter
                    // keeps rising afterwards without effect.
                    if (getCounter() == requiredCount) {
                        Sprite goal;
                        findTile(12050).active = true;
                        (goal = findSprite(12040)).setActive(true);
                        loadSprites(new int[]{12040});
                        delay(600);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(188), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 12040: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(189), 0);
                    DownArrowLoader.addMessage(Keys.text(190), DownArrowLoader.portraitStyle);
                    scheduleCleanup();
                    break;
                }
                case 13001: {
                    // Intro that snaps the camera onto the player itself and loads goal 13003.
                    focusSprite(player, true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(191), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(192), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x5a), 20000);
                    loadSprites(new int[]{13003});
                    break;
                }
                case 13003: {
                    // Collection step like 4003 revealing goal 13020 after a look at 13010.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        Sprite goal;
                        Progress.bonus = 1000;
                        findTile(4010).active = true;
                        (goal = findSprite(13020)).setActive(true);
                        loadSprites(new int[]{13020});
                        delay(600);
                        focusSprite(findSprite(13010), false);
                        DownArrowLoader.addMessage(Keys.text(0x9f), DownArrowLoader.portraitStyle);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(0xa9), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 13005:
                case 13006: {
                    // Ids 13005 and 13006 each spawn one burst on their own first call.
                    incrementCounter();
                    if (getCounter() == 1) {
                        spawnBurst(3);
                        break;
                    }
                    break;
                }
                case 13020: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(0xc1), 0);
                    DownArrowLoader.addMessage(Keys.text(0xc2), DownArrowLoader.portraitStyle);
                    scheduleCleanup();
                    break;
                }
                case 14001: {
                    // Intro with goal 14003 loaded.
                    focusSprite(findSprite(14003), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xc3), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(0xc4), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x5a), 20000);
                    loadSprites(new int[]{14003});
                    break;
                }
                case 14003: {
                    // Collection step like 4003 that queues looks at 14050 and goal 14060 before
                    // one message.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        Sprite goal;
                        Progress.bonus = 1000;
                        findTile(4010).active = true;
                        (goal = findSprite(14060)).setActive(true);
                        loadSprites(new int[]{14060});
                        delay(600);
                        focusSprite(findSprite(14050), false);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(0xa9), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 14060: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(0xc5), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(0xc6), 0);
                    scheduleCleanup();
                    break;
                }
                case 15001: {
                    // Intro with a plain message before the camera stop at 15110 and a 5000
                    // banner.
                    DownArrowLoader.addMessage(Keys.text(0xc7), 0);
                    focusSprite(findSprite(15110), false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xc8), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x5f), 5000);
                    break;
                }
                case 15002: {
                    // Runs once: the counter moves to 1 and nothing here brings it back, so later
                    // calls do nothing. It shows 15100 and queues a look at 15101 with a
                    // centre-style message.
                    if (getCounter() == 0) {
                        incrementCounter();
                        findSprite(15100).setActive(true);
                        focusSprite(findSprite(15101), false);
                        DownArrowLoader.addMessage(Keys.text(0xc9), DownArrowLoader.centerStyle);
                        cleanupScene();
                        showMessage(Keys.text(0x60), 15000);
                        break;
                    }
                    break;
                }
                case 15100: {
                    // Carrier cycle driven by its own counter on every call; start and end are the
                    // two points, idle is the parked carrier, and left and right are the two
                    // moving carriers.
                    incrementCounter();
                    Sprite start = findSprite(15101);
                    Sprite end = findSprite(15102);
                    Sprite idle = findSprite(15110);
                    Sprite left = findSprite(15111);
                    Sprite right = findSprite(15112);
                    // While the dropped sprite 15113 and either carrier are shown, the counter
                    // jumps to 100, switching to the return branch; step 100 hides the carriers,
                    // so the next call counts on to 101.
                    if (findSprite(15113).active && (left.active || right.active)) {
                        setCounter(100);
                    }
                    int step = getCounter();
                    // Step 1 parks idle at the start point and hides both carriers and the dropped
                    // sprite; steps 2 to 19 wait.
                    if (step == 1) {
                        idle.setActive(true);
                        idle.setPosition(start.posX, start.posY);
                        left.setActive(false);
                        right.setActive(false);
                        findSprite(15113).setActive(false);
                    } else if (step == 20) {
                        idle.setActive(false);
                        if (player.posX < findTile(15002).posX) {
                            left.setActive(true);
                            left.setPosition(start.posX, start.posY);
                        } else {
                            right.setActive(true);
                            right.setPosition(start.posX, start.posY);
                        }
                        Sprite copy;
                        (copy = stage.duplicate(findSprite(15300))).tag = 15399;
                        copy.setActive(true);
                        copy.passive = true;
                    } else if (step > 20 && step < 25) {
                        // Steps 21 to 24 move the carrier a fifth of the way per step with integer
                        // division: with start 100 and end 200, step 22 gives 100 + 100 * 2 / 5 =
                        // 140; step 25 then snaps it to the end.
                        int posY = start.posY + (end.posY - start.posY) * (step - 20) / 5;
                        if (left.active) {
                            left.setPosition(left.posX, posY);
                        } else {
                            right.setPosition(right.posX, posY);
                        }
                    } else if (step == 25) {
                        // Step 25 places the carrier and all three parts at the end point, with
                        // action 1 for the left carrier and 2 for the right, shows end, removes
                        // the 15399 copy if it is still there and hides the start sprite.
                        int endX = end.posX;
                        int endY = end.posY;
                        Sprite partA = findSprite(15201);
                        Sprite partB = findSprite(15202);
                        Sprite partC = findSprite(15203);
                        if (left.active) {
                            left.setPosition(endX, endY);
                            partA.setAction(1);
                            partB.setAction(1);
                            partC.setAction(1);
                        } else {
                            right.setPosition(endX, endY);
                            partA.setAction(2);
                            partB.setAction(2);
                            partC.setAction(2);
                        }
                        partA.setPosition(endX, endY);
                        partB.setPosition(endX, endY);
                        partC.setPosition(endX, endY);
                        end.setActive(true);
                        Sprite copy;
                        if ((copy = findSprite(15399)) != null) {
                            copy.remove();
                        }
                        findSprite(15101).setActive(false);
                    } else if (step == 26) {
                        findSprite(15202).setActive(true);
                    } else if (step == 27) {
                        findSprite(15201).setActive(true);
                        findSprite(15203).setActive(true);
                    } else if (step == 45) {
                        findSprite(15201).setActive(false);
                        findSprite(15202).setActive(false);
                        findSprite(15203).setActive(false);
                        end.setActive(false);
                    } else if (step > 45 && step < 50) {
                        // Steps 46 to 49 move the carrier back toward the start by the same
                        // fifths, and step 49 clears the counter so the next call begins a new
                        // cycle at step 1.
                        int posY = end.posY + (start.posY - end.posY) * (step - 45) / 5;
                        if (left.active) {
                            left.setPosition(left.posX, posY);
                        } else {
                            right.setPosition(right.posX, posY);
                        }
                        if (step == 49) {
                            setCounter(0);
                        }
                    } else if (step == 100) {
                        // Step 100 hides both carriers, the parts and the end point after the
                        // dropped sprite is seen.
                        left.setActive(false);
                        right.setActive(false);
                        findSprite(15201).setActive(false);
                        findSprite(15202).setActive(false);
                        findSprite(15203).setActive(false);
                        end.setActive(false);
                    } else if (step > 105 && step < 110) {
                        // Steps 106 to 109 lift the dropped sprite from the end toward the start,
                        // steps 101 to 105 wait, and step 109 clears the counter so the cycle
                        // starts over.
                        int posY = end.posY + (start.posY - end.posY) * (step - 105) / 5;
                        findSprite(15113).setPosition(end.posX, posY);
                        if (step == 109) {
                            setCounter(0);
                        }
                    }
                    break;
                }
                case 15101: {
                    Sprite source = findSprite(15101);
                    // The push angle comes from MathUtil.atan2 of the x and y offsets from sprite
                    // 15101 to the player, with force 1500.
                    int angle = MathUtil.atan2(player.posX - source.posX, player.posY - source.posY);
                    player.push(angle, 1500);
                    break;
                }
                case 15102: {
                    // Acts only when the player is not busy and its action is 53 or 54; otherwise
                    // the call changes nothing, the counter included.
                    if (player.isBusy() || player.action != 53 && player.action != 54)
                        break;
                    Sprite dropped = findSprite(15113);
                    Sprite end = findSprite(15102);
                    dropped.setActive(true);
                    dropped.setPosition(end.posX, end.posY);
                    dropped.restart();
                    end.setActive(false);
                    findSprite(15111).setActive(false);
                    findSprite(15112).setActive(false);
                    findSprite(15201).setActive(false);
                    findSprite(15202).setActive(false);
                    findSprite(15203).setActive(false);
                    // Each success drops 15113 at the end point, hides the carriers, parts and
                    // end, sends an update and counts; the third success stops 15100, sets player
                    // strength to 3000 and shows 15500.
                    sendUpdate(200);
                    incrementCounter();
                    if (getCounter() != 3)
                        break;
                    findSprite(15100).setActive(false);
                    player.strength = 3000;
                    findSprite(15500).setActive(true);
                    break;
                }
                case 15300: {
                    // Shows sprite 15101 again, the start point that step 25 of 15100 hides.
                    findSprite(15101).setActive(true);
                    break;
                }
                case 15500: {
                    // Level end for this stage: trigger off, camera on the player, two messages,
                    // then prepareSecondTimer.
                    currentTrigger.setActive(false);
                    focusSprite(player, false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xca), 0);
                    DownArrowLoader.addMessage(Keys.text(0xcb), DownArrowLoader.portraitStyle);
                    prepareSecondTimer(1111);
                    break;
                }
                case 16001: {
                    // Intro like 1001 with a 400 ms wait between the two messages and goal 16003
                    // loaded.
                    focusSprite(findSprite(16002), true);
                    delay(2200);
                    DownArrowLoader.addMessage(Keys.text(0xcc), DownArrowLoader.portraitStyle);
                    focusSprite(findSprite(16009), false);
                    delay(400);
                    DownArrowLoader.addMessage(Keys.text(0xcd), 0);
                    prepareFirstTimer(6666);
                    showMessage(Keys.text(0x5a), 20000);
                    loadSprites(new int[]{16003});
                    break;
                }
                case 16003: {
                    // Collection step like 4003 that queues looks at 16050 and goal 16060 before
                    // one message.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        Sprite goal;
                        Progress.bonus = 1000;
                        findTile(4010).active = true;
                        (goal = findSprite(16060)).setActive(true);
                        loadSprites(new int[]{16060});
                        delay(600);
                        focusSprite(findSprite(16050), false);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(0xa9), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 16060: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(0xce), 0);
                    DownArrowLoader.addMessage(Keys.text(0xcf), DownArrowLoader.portraitStyle);
                    scheduleCleanup();
                    break;
                }
                case 17001: {
                    // Intro that hands loadBlocks the tiles tagged 17003 rather than loading
                    // sprites.
                    focusSprite(findSprite(17005), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xd0), 0);
                    DownArrowLoader.addMessage(Keys.text(209), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x61), 20000);
                    loadBlocks(new int[]{17003});
                    break;
                }
                case 17003: {
                    // Runs case 4 first, which hides the player body and leaves the -994 marker
                    // and timer.
                    dispatchEvent(4);
                    // dispatchEvent(4) set eventId to 4; restoring it makes the counter below
                    // count for 17003.
                    eventId = 17003;
                    incrementCounter();
                    // Clearing the player body's tileTag means findTile no longer matches the body
                    // under its previous tag.
                    player.body.tileTag = -1;
                    if (getCounter() >= requiredCount) {
                        Sprite goal;
                        findTile(17000).active = true;
                        (goal = findSprite(17060)).setActive(true);
                        loadSprites(new int[]{17060});
                        delay(600);
                        focusSprite(goal, false);
                        DownArrowLoader.addMessage(Keys.text(0xa9), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 17060: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(0xd2), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(0xd3), 0);
                    scheduleCleanup();
                    break;
                }
                case 18001: {
                    // Intro with goal 18003 loaded.
                    focusSprite(findSprite(18003), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xd4), 0);
                    DownArrowLoader.addMessage(Keys.text(0xd5), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x5a), 20000);
                    loadSprites(new int[]{18003});
                    break;
                }
                case 18003: {
                    // Collection step like 4003 that loads and looks at 18060 but shows no goal
                    // sprite itself.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        Progress.bonus = 1000;
                        findTile(4010).active = true;
                        loadSprites(new int[]{18060});
                        delay(600);
                        focusSprite(findSprite(18030), false);
                        focusSprite(findSprite(18060), false);
                        DownArrowLoader.addMessage(Keys.text(0xa9), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 18060: {
                    // Goal case with no messages: effect, then the level end.
                    resetScene();
                    scheduleCleanup();
                    break;
                }
                case 19001: {
                    // Arms a one-pair puzzle with a 90000 countdown; 19098 runs when the pair is
                    // counted and 19099 when the countdown fires. The messages are spaced with 700
                    // ms waits.
                    setupStage(new int[]{19030}, new int[]{19031}, new int[]{19070}, 90000, 19098, 19099);
                    focusSprite(findSprite(19060), false);
                    delay(700);
                    DownArrowLoader.addMessage(Keys.text(0xd6), DownArrowLoader.portraitStyle);
                    focusSprite(findSprite(19002), false);
                    delay(700);
                    DownArrowLoader.addMessage(Keys.text(0xd8), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x62), 20000);
                    loadBlocks(new int[]{19030});
                    break;
                }
                case 19060: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(0xd9), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(0xda), 0);
                    scheduleCleanup();
                    break;
                }
                case 19098: {
                    // Pair counted: the camera visits 19060, a message follows, and loadBlocks
                    // switches the loader to the 1010 tiles.
                    delay(700);
                    focusSprite(findSprite(19060), false);
                    delay(700);
                    DownArrowLoader.addMessage(Keys.text(0xd7), DownArrowLoader.portraitStyle);
                    focusSprite(player, false);
                    cleanupScene();
                    showMessage(Keys.text(0x64), 3000);
                    loadBlocks(new int[]{1010});
                    break;
                }
                case 19099: {
                    // Countdown expired: the -993 case has already restored the tiles, and this
                    // reloads the 19030 blocks and shows a message.
                    loadBlocks(new int[]{19030});
                    showMessage(Keys.text(0x63), 3000);
                    break;
                }
                case 20001: {
                    // Two pairs with next and finish of -1, so counting both pairs and the
                    // countdown only restore and time the tiles; progress comes from case 20400
                    // instead.
                    setupStage(new int[]{20110, 20120}, new int[]{20111, 20121}, new int[]{20200}, 10000, -1, -1);
                    DownArrowLoader.addMessage(Keys.text(0xdb), DownArrowLoader.portraitStyle);
                    focusSprite(findSprite(20401), false);
                    delay(1000);
                    DownArrowLoader.addMessage(Keys.text(0xdc), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x65), 20000);
                    break;
                }
                case 20400: {
                    // Three stages with an update on each call; the first two retire a sprite,
                    // show others and restore the tiles through applyTriggerStates, and the third
                    // queues the ending and prepareSecondTimer.
                    incrementCounter();
                    sendUpdate(200);
                    if (getCounter() == 1) {
                        findSprite(20401).setActive(false);
                        findSprite(20501).setActive(true);
                        applyTriggerStates();
                        break;
                    }
                    if (getCounter() == 2) {
                        findSprite(20402).setActive(false);
                        findSprite(20404).setActive(true);
                        findSprite(20502).setActive(true);
                        applyTriggerStates();
                        break;
                    }
                    if (getCounter() == 3) {
                        findSprite(20403).setActive(false);
                        Overlay.refresh();
                        focusSprite(findSprite(20403), false);
                        delay(700);
                        DownArrowLoader.addMessage(Keys.text(0xdd), 0);
                        DownArrowLoader.addMessage(Keys.text(0xde), DownArrowLoader.portraitStyle);
                        prepareSecondTimer(1111);
                        break;
                    }
                    break;
                }
                case 21001: {
                    // Arms a one-pair puzzle with three extra tiles and a 75000 countdown.
                    setupStage(new int[]{21030}, new int[]{21031}, new int[]{21070, 21080, 21090}, 75000, 21098, 21099);
                    focusSprite(findSprite(21010), false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xdf), DownArrowLoader.portraitStyle);
                    focusSprite(player, false);
                    DownArrowLoader.addMessage(Keys.text(0xe0), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x5a), 20000);
                    loadBlocks(new int[]{21030});
                    break;
                }
                case 21010: {
                    // Collection step like 4003 that loads 21060 and looks at 21020 and 21060.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        Progress.bonus = 1000;
                        findTile(4010).active = true;
                        loadSprites(new int[]{21060});
                        delay(600);
                        focusSprite(findSprite(21020), false);
                        focusSprite(findSprite(21060), false);
                        DownArrowLoader.addMessage(Keys.text(0xa9), DownArrowLoader.portraitStyle);
                        cleanupScene();
                        break;
                    }
                    break;
                }
                case 21060: {
                    resetScene();
                    scheduleCleanup();
                    break;
                }
                case 21098: {
                    // Pair counted: a short banner and the 21010 sprites loaded.
                    showMessage(Keys.text(0x64), 3000);
                    loadSprites(new int[]{21010});
                    break;
                }
                case 21099: {
                    // Countdown expired: a short banner and the 21030 blocks reloaded.
                    showMessage(Keys.text(0x63), 3000);
                    loadBlocks(new int[]{21030});
                    break;
                }
                case 22001: {
                    // Arms a one-pair puzzle with a 60000 countdown and loads its blocks.
                    setupStage(new int[]{22030}, new int[]{22031}, new int[]{22090}, 60000, 22098, 22099);
                    delay(600);
                    focusSprite(findSprite(22060), true);
                    DownArrowLoader.addMessage(Keys.text(0xe1), DownArrowLoader.portraitStyle);
                    focusSprite(player, false);
                    DownArrowLoader.addMessage(Keys.text(0xe2), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x62), 10000);
                    loadBlocks(new int[]{22030});
                    break;
                }
                case 22005: {
                    // First call spawns one burst of three homing sprites.
                    incrementCounter();
                    if (getCounter() == 1) {
                        spawnBurst(3);
                        break;
                    }
                    break;
                }
                case 22060: {
                    resetScene();
                    scheduleCleanup();
                    break;
                }
                case 22098: {
                    // Pair counted: a short banner and the goal 22060 loaded; 22099 handles the
                    // countdown the same way as 21099.
                    showMessage(Keys.text(0x64), 3000);
                    loadSprites(new int[]{22060});
                    break;
                }
                case 22099: {
                    showMessage(Keys.text(0x63), 3000);
                    loadBlocks(new int[]{22030});
                    break;
                }
                case 23001: {
                    // Arms a one-pair puzzle with a 90000 countdown; 23005 to 23099 mirror 22005
                    // to 22099.
                    setupStage(new int[]{23030}, new int[]{23031}, new int[]{23070}, 90000, 23098, 23099);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xe3), 0);
                    DownArrowLoader.addMessage(Keys.text(0xe4), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x57), 10000);
                    loadBlocks(new int[]{23030});
                    break;
                }
                case 23005: {
                    incrementCounter();
                    if (getCounter() == 1) {
                        spawnBurst(3);
                        break;
                    }
                    break;
                }
                case 23060: {
                    resetScene();
                    scheduleCleanup();
                    break;
                }
                case 23098: {
                    showMessage(Keys.text(0x64), 3000);
                    loadSprites(new int[]{23060});
                    break;
                }
                case 23099: {
                    showMessage(Keys.text(0x63), 3000);
                    loadBlocks(new int[]{23030});
                    break;
                }
                case 24001: {
                    // Intro with goal 24060 loaded and a 15000 banner.
                    focusSprite(findSprite(24060), true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(229), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(0xe6), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x57), 15000);
                    loadSprites(new int[]{24060});
                    break;
                }
                case 24060: {
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(0xe7), DownArrowLoader.portraitStyle);
                    scheduleCleanup();
                    break;
                }
                case 25001: {
                    // Intro for the switch stage: camera on the player and two messages, without a
                    // banner.
                    focusSprite(player, true);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xe8), 0);
                    DownArrowLoader.addMessage(Keys.text(0xe9), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    break;
                }
                case 25101: {
                    // Cases 25101 to 25109 each tie one toggle id to its switch sprite 253xx and
                    // option sprite 251xx.
                    toggleOption(25301, 25111);
                    break;
                }
                case 25102: {
                    toggleOption(25302, 25112);
                    break;
                }
                case 25103: {
                    toggleOption(25303, 25113);
                    break;
                }
                case 25104: {
                    toggleOption(25304, 25114);
                    break;
                }
                case 25105: {
                    toggleOption(25305, 25115);
                    break;
                }
                case 25106: {
                    toggleOption(25306, 25116);
                    break;
                }
                case 25107: {
                    toggleOption(25307, 25117);
                    break;
                }
                case 25108: {
                    toggleOption(25308, 25118);
                    break;
                }
                case 25109: {
                    toggleOption(25309, 25119);
                    break;
                }
                case 25200: {
                    incrementCounter();
                    // Count 1 checks options 25111 and 25112. When both are on, dispatching 25200
                    // again moves on to count 2 within the same call; otherwise 25201 is shown if
                    // the first is off and 25202 if the second is off. Counts 2 and 3 check the
                    // next two pairs the same way.
                    if (getCounter() == 1) {
                        boolean firstOn = findSprite(25111).active;
                        boolean secondOn = findSprite(25112).active;
                        if (firstOn && secondOn) {
                            dispatchEvent(25200);
                            break;
                        }
                        if (!firstOn) {
                            findSprite(25201).setActive(true);
                        }
                        if (secondOn) break;
                        findSprite(25202).setActive(true);
                        break;
                    }
                    if (getCounter() == 2) {
                        boolean firstOn = findSprite(25113).active;
                        boolean secondOn = findSprite(25114).active;
                        if (firstOn && secondOn) {
                            dispatchEvent(25200);
                            break;
                        }
                        if (!firstOn) {
                            findSprite(25203).setActive(true);
                        }
                        if (secondOn) break;
                        findSprite(25204).setActive(true);
                        break;
                    }
                    if (getCounter() == 3) {
                        boolean firstOn = findSprite(25115).active;
                        boolean secondOn = findSprite(25116).active;
                        if (firstOn && secondOn) {
                            dispatchEvent(25200);
                            break;
                        }
                        if (!firstOn) {
                            findSprite(25205).setActive(true);
                        }
                        if (secondOn) break;
                        findSprite(25206).setActive(true);
                        break;
                    }
                    // Counts 4 to 6 check a single option each and show its choice sprite when it
                    // is off.
                    if (getCounter() == 4) {
                        if (findSprite(25117).active) {
                            dispatchEvent(25200);
                            break;
                        }
                        findSprite(25207).setActive(true);
                        break;
                    }
                    if (getCounter() == 5) {
                        if (findSprite(25118).active) {
                            dispatchEvent(25200);
                            break;
                        }
                        findSprite(25208).setActive(true);
                        break;
                    }
                    if (getCounter() != 6)
                        break;
                    // Count 6 clears the counter before its check, so the next call begins again
                    // at count 1.
                    resetCounter();
                    if (findSprite(25119).active) {
                        dispatchEvent(25200);
                        break;
                    }
                    findSprite(25209).setActive(true);
                    break;
                }
                case 25201: {
                    // Cases 25201 to 25209 pass their tile, marker, switch and result ids to
                    // handleChoice, which counts under the choice id.
                    handleChoice(25101, 25121, 25301, 25401);
                    break;
                }
                case 25202: {
                    handleChoice(25102, 25122, 25302, 25402);
                    break;
                }
                case 25203: {
                    handleChoice(25103, 25123, 25303, 25403);
                    break;
                }
                case 25204: {
                    handleChoice(25104, 25124, 25304, 25404);
                    break;
                }
                case 25205: {
                    handleChoice(25105, 25125, 25305, 25405);
                    break;
                }
                case 25206: {
                    handleChoice(25106, 25126, 25306, 25406);
                    break;
                }
                case 25207: {
                    handleChoice(25107, 25127, 25307, 25407);
                    break;
                }
                case 25208: {
                    handleChoice(25108, 25128, 25308, 25408);
                    break;
                }
                case 25209: {
                    handleChoice(25109, 25129, 25309, 25409);
                    break;
                }
                case 25301: {
                    // Cases 25301 to 25309 blink the matching option tile through highlightOption.
                    highlightOption(25101);
                    break;
                }
                case 25302: {
                    highlightOption(25102);
                    break;
                }
                case 25303: {
                    highlightOption(25103);
                    break;
                }
                case 25304: {
                    highlightOption(25104);
                    break;
                }
                case 25305: {
                    highlightOption(25105);
                    break;
                }
                case 25306: {
                    highlightOption(25106);
                    break;
                }
                case 25307: {
                    highlightOption(25107);
                    break;
                }
                case 25308: {
                    highlightOption(25108);
                    break;
                }
                case 25309: {
                    highlightOption(25109);
                    break;
                }
                case 25500: {
                    // End of the switch stage: messages and the level end.
                    focusSprite(player, false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(0xea), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(0xeb), 0);
                    DownArrowLoader.addMessage(Keys.text(0xec), DownArrowLoader.portraitStyle);
                    scheduleCleanup();
                    break;
                }
                case 25999: {
                    incrementCounter();
                    // Counts flips sent by toggleOption; the ninth stops 25200 and shows 25500.
                    if (getCounter() == 9) {
                        findSprite(25200).setActive(false);
                        findSprite(25500).setActive(true);
                        break;
                    }
                    break;
                }
                case 90001: {
                    // setSpeedLevel caps at 5, so 3 is kept as is; the tutorial flag is also set
                    // for this intro.
                    setSpeedLevel(3);
                    Progress.tutorial = true;
                    focusSprite(findSprite(90003), false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(106), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(107), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x51), 20000);
                    loadSprites(new int[]{90003});
                    break;
                }
                case 90002: {
                    findSprite(90010).setActive(true);
                    updatePlayerState();
                    // Stores 1 for this id through Progress.saveCounter, the call incrementCounter
                    // uses for counts, without touching the counters table.
                    Progress.saveCounter(1, Triggers.eventId);
                    break;
                }
                case 90003: {
                    // Long tutorial dialogue; it clears the tutorial flag at the end and marks the
                    // trigger non-repeatable.
                    updatePlayerState();
                    focusSprite(player, false);
                    focusSprite(findSprite(90003), false);
                    delay(700);
                    DownArrowLoader.addMessage(Keys.text(108), DownArrowLoader.portraitStyle);
                    focusSprite(player, false);
                    DownArrowLoader.addMessage(Keys.text(109), 0);
                    DownArrowLoader.addMessage(Keys.text(110), 0);
                    focusSprite(findSprite(90002), false);
                    DownArrowLoader.addMessage(Keys.text(111), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(112), 0);
                    cleanupScene();
                    showMessage(Keys.text(0x52), 20000);
                    findSprite(90002).setActive(true);
                    Progress.tutorial = false;
                    loadSprites(new int[]{90002});
                    currentTrigger.repeatable = false;
                    break;
                }
                case 90010: {
                    // Trigger off, camera on the player, messages, then the level end.
                    currentTrigger.setActive(false);
                    updatePlayerState();
                    focusSprite(player, false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(113), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(114), 0);
                    scheduleCleanup();
                    break;
                }
                case 91001: {
                    // Sets speed level 4 and queues the intro with a -1 banner duration.
                    setSpeedLevel(4);
                    focusSprite(findSprite(91002), false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(115), 0);
                    DownArrowLoader.addMessage(Keys.text(116), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x53), -1);
                    loadSprites(new int[]{91002});
                    break;
                }
                case 91002: {
                    // Shows 91010 and stores 1 for this id, as 90002 does.
                    findSprite(91010).setActive(true);
                    updatePlayerState();
                    Progress.saveCounter(1, Triggers.eventId);
                    break;
                }
                case 91010: {
                    currentTrigger.setActive(false);
                    updatePlayerState();
                    focusSprite(player, false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(117), 0);
                    scheduleCleanup();
                    break;
                }
                case 92001: {
                    focusSprite(findSprite(92003), false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(118), 0);
                    DownArrowLoader.addMessage(Keys.text(119), DownArrowLoader.portraitStyle);
                    cleanupScene();
                    showMessage(Keys.text(0x54), -1);
                    loadSprites(new int[]{92002});
                    break;
                }
                case 92002: {
                    // Collection step that only shows 92010 at the target; 92010 then ends the
                    // level.
                    incrementCounter();
                    currentTrigger.tag = -1;
                    if (getCounter() >= requiredCount) {
                        findSprite(92010).setActive(true);
                        break;
                    }
                    break;
                }
                case 92010: {
                    currentTrigger.setActive(false);
                    updatePlayerState();
                    focusSprite(player, false);
                    delay(600);
                    DownArrowLoader.addMessage(Keys.text(120), DownArrowLoader.portraitStyle);
                    DownArrowLoader.addMessage(Keys.text(121), 0);
                    scheduleCleanup();
                    break;
                }
                case 93001: {
                    // Arms the death watcher: retries go to 93005, the guard starts cleared, and
                    // the watcher sprite fires -997 with interval 100.
                    Triggers.retryEvent = 93005;
                    Triggers.retrying = false;
                    Sprite timer;
                    (timer = stage.spawn(6, null)).triggerId = -997;
                    timer.interval = 100;
                    focusSprite(findSprite(93003), true);
                    delay(2200);
                    DownArrowLoader.addMessage(Keys.text(122), 0);
                    DownArrowLoader.addMessage(Keys.text(123), DownArrowLoader.portraitStyle);
                    prepareFirstTimer(6666);
                    showMessage(Keys.text(0x55), -1);
                    loadSprites(new int[]{93003});
                    break;
                }
                case 93003: {
                    // Goal reached: effect, two messages and the level end.
                    resetScene();
                    DownArrowLoader.addMessage(Keys.text(126), 0);
                    DownArrowLoader.addMessage(Keys.text(127), DownArrowLoader.portraitStyle);
                    scheduleCleanup();
                    break;
                }
                case 93005: {
                    // Retry event: shows a banner for 10000.
                    showMessage(Keys.text(0x68), 10000);
                    break;
                }
                case 93006: {
                    showMessage(Keys.text(0x55), -1);
                }
            }
        } catch (Exception e) {
            // Any exception from a case is printed and swallowed, so the caller of dispatchEvent
            // or startEvent carries on.
            e.printStackTrace();
        }
    }

    // returns the counter value for the current event
    private static final int getCounter() {
        // Linear scan for the row of eventId; it returns 0 when counters is null or has no such
        // row, so an event not yet counted reads as not started.
        int counterIdx = 0;
        while (counters != null && counterIdx < counters.length) {
            if (counters[counterIdx][0] == eventId)
                return counters[counterIdx][1];
            counterIdx++;
        }
        return 0;
    }

    // sets the counter for the current event
    private static final void setCounter(int value) {
        // Updates the row for eventId; when no row exists yet nothing changes and getCounter still
        // returns 0. Case 15100 sets 100 only after incrementCounter has created its row.
        int counterIdx = 0;
        while (counters != null && counterIdx < counters.length) {
            if (counters[counterIdx][0] == eventId)
                counters[counterIdx][1] = value;
            counterIdx++;
        }
    }

    // increments the counter for the current event
    private static final void incrementCounter() {
        // The new value is handed to Progress.saveCounter before the table changes; both sides
        // arrive at getCounter() + 1.
        Progress.saveCounter(getCounter() + 1, eventId);
        int counterIdx = 0;
        while (counters != null && counterIdx < counters.length) {
            // Returns at the first matching row, so the append below runs only for an id with no
            // row yet.
            if (counters[counterIdx][0] == eventId) {
                counters[counterIdx][1]++;
                return;
            }
            counterIdx++;
        }
        // no counter was found: add a new one
        if (counters == null) {
            counters = new int[][]{{eventId, 1}};
        } else {
            // Grows the table by exactly one row, keeping the existing row arrays; three rows
            // become four with {eventId, 1} last.
            int[][] extended = new int[counters.length + 1][];
            for (int i = 0; i < counters.length; i++) {
                extended[i] = counters[i];
            }
            extended[counters.length] = new int[]{eventId, 1};
            counters = extended;
        }
    }

    // sets the counter for the current event back to zero
    private static final void resetCounter() {
        // Zeroes the row for eventId, leaving the row in place; with no row nothing happens.
        int counterIdx = 0;
        while (counters != null && counterIdx < counters.length) {
            if (counters[counterIdx][0] == eventId) {
                counters[counterIdx][1] = 0;
            }
            ++counterIdx;
        }
    }

    // removes every sprite with the given id
    private static final void destroyAll(int spriteId) {
        // Keeps removing the first match until findSprite returns null, so it relies on remove
        // making the sprite unfindable; with no match it does nothing.
        Sprite spr;
        while ((spr = findSprite(spriteId)) != null) {
            spr.remove();
        }
    }

    // spawns the given number of homing sprites around the player
    private static final void spawnBurst(int count) {
        // One animation array is shared by all sprites spawned in this call.
        int[] animData = new int[]{196609, -1, 196610, 196610};
        // --count >= 0 runs the body count times; a count of 0 or less spawns nothing.
        while (--count >= 0) {
            Sprite ray;
            (ray = stage.spawn(1, animData)).team = 1;
            ray.depth = 960;
            stage.addToLayer(8, ray);
            // Each sprite is placed at a random angle from MathUtil.nextInt(360) near the player
            // body, attached to it, and then aimed at it with homing on.
            placeNear(ray, player.body, MathUtil.nextInt(360));
            ray.setTarget(player.body);
            ray.homing = true;
            ray.setLifetime(80000);
            ray.strength = 1000;
        }
    }

    private static final void followPlayer() {
        getCamera().setTarget(player);
    }

    /**
     * Plays sound 200 and sends a broadcast whose data starts with the player's x, y and a 0,
     * followed by the size entries that Broadcast.prepare(200) leaves in Broadcast.buffer; if
     * prepare returns 4, data holds 7 entries.
     */
    private static final void sendUpdate(int iconID) {
        Sound.play(200, true);
        Sprite target = player;
        int size;
        int[] data = new int[(size = Broadcast.prepare(200)) + 3];
        data[0] = target.posX;
        data[1] = target.posY;
        data[2] = 0;
        int i = 0;
        while (i < size) {
            data[i + 3] = Broadcast.buffer[i];
            ++i;
        }
        Broadcast.send(data);
    }

    private static final void setSpeedLevel(int level) {
        // Values above 5 are clamped to 5; lower values, negatives included, pass through
        // unchanged.
        Settings.speedLevel = Math.min(level, 5);
    }

    /**
     * Places a sprite at an angle from the target and attaches it; spawnBurst and case 5100 both
     * use it.
     */
    private static final void placeNear(Sprite placee, Entity placeTarget, int angle) {
        int distance = 6;
        int x = MathUtil.cos(angle);
        int y = MathUtil.sin(angle);
        // (v << 6) >> 8 divides by 4 with arithmetic shifts, rounding toward negative infinity: a
        // cos value of 1000 gives 250 and one of -1001 gives -251.
        placee.setPosition((x << distance >> 8) + placeTarget.posX, (y << distance >> 8) + placeTarget.posY);
        // Attaching after positioning keeps the placed offset from the target.
        placeTarget.attach(placee);
    }

    private static final Camera getCamera() {
        return stage.getCamera();
    }

    /**
     * Finds a sprite by its tag field, which loadSprites relies on when it sets tag to -1 to reach
     * the next match; returns null when none matches.
     */
    private static final Sprite findSprite(int spriteID) {
        return stage.findSprite(spriteID);
    }

    /**
     * Finds a tile by its tileTag, as loadBlocks relies on; returns null when none matches.
     */
    private static final Entity findTile(int tileIndex) {
        return stage.findTile(tileIndex);
    }

    /**
     * Spawns a type-7 sprite on layer 8 that takes the source's size, position and depth, fires
     * the source's cloneTrigger and uses mode 5; callers may replace its triggerId, as case 12005
     * does.
     */
    private static final Sprite cloneSprite(Sprite source) {
        Sprite clone;
        clone = stage.spawn(7, new int[]{327740, -1, 327741, 327741});
        stage.addToLayer(8, clone);
        clone.setSize(source.width, source.height);
        clone.setPosition(source.posX, source.posY);
        clone.depth = source.depth;
        clone.triggerId = source.cloneTrigger;
        clone.mode = 5;
        return clone;
    }

    /**
     * Collects every tile tagged with each id in defs and hands them all to BlockLoader in one
     * call, leaving their tags as they were.
     */
    private static final void loadBlocks(int[] defs) {
        Vector found = new Vector();
        int counter = 0;
        // An id listed twice is found again after its tags are restored, so its tiles are handed
        // over twice.
        while (counter < defs.length) {
            int acquired = 0;
            int loadInd = defs[counter];
            Entity entity;
            // untag every matching tile so the search finds the next one
            while ((entity = findTile(loadInd)) != null) {
                found.addElement(entity);
                entity.tileTag = -1;
                acquired++;
            }
            // Only tiles found for this id are retagged, starting at found.size() - acquired;
            // after 2 tiles for the first id and 3 for the second, the second pass restores
            // indices 2 to 4.
            int index = found.size() - acquired;
            while (index < found.size()) {
                entity = (Entity) found.elementAt(index);
                entity.tileTag = loadInd;
                index++;
            }
            ++counter;
        }
        // Tiles keep the order of defs, and within one id the order the search found them.
        Entity[] tilesToLoad = new Entity[found.size()];
        int index = 0;
        while (index < found.size()) {
            tilesToLoad[index] = (Entity) found.elementAt(index);
            ++index;
        }
        // The loader is cleared first, so only this call's tiles stay loaded; an empty defs array
        // leaves it cleared and empty.
        BlockLoader.clear();
        BlockLoader.loadTiles(tilesToLoad);
    }

    /**
     * Same collection as loadBlocks over sprite tags, ending in BlockLoader.loadSprites; a sprite
     * whose tag was set to -1 earlier, like a counted pickup, is not found and so not loaded.
     */
    private static final void loadSprites(int[] sprIdArr) {
        Vector found = new Vector();
        int i = 0;
        while (i < sprIdArr.length) {
            int acquired = 0;
            Sprite entity;
            int loadInd = sprIdArr[i];
            // untag every matching sprite so the search finds the next one
            while ((entity = findSprite(loadInd)) != null) {
                found.addElement(entity);
                entity.tag = -1;
                acquired++;
            }
            // As in loadBlocks, only this id's matches get their tag back, found by starting at
            // found.size() - acquired.
            int index = found.size() - acquired;
            while (index < found.size()) {
                entity = (Sprite) found.elementAt(index);
                entity.tag = loadInd;
                index++;
            }
            i++;
        }
        Sprite[] spriteArr = new Sprite[found.size()];
        int index = 0;
        while (index < found.size()) {
            spriteArr[index] = (Sprite) found.elementAt(index);
            ++index;
        }
        // Clearing first replaces whatever an earlier loadBlocks or loadSprites call handed over.
        BlockLoader.clear();
        BlockLoader.loadSprites(spriteArr);
    }
}
