/**
 * Turns each key code into changes to the shared game state held in GameScreen, its static
 * subsystems and the screen passed to the constructor. handleKey first offers the key to
 * dispatchMenuKey, which consumes it whenever the animation player has an active sprite and picks
 * a handler by that sprite's id; otherwise game.gameMode selects the handler. Menu handlers move
 * cursors kept either on the current SpriteState (page, selection) or on the menu controller
 * (selectedTab, selectedRow, selectedSub, quantity), and open further dialogs by enqueueing
 * sprites, so the handler that opens a dialog leaves behind the values the next handler reads. The
 * fields cellIndex and confirmPending carry a picked entry from the bag, equip or buy handlers
 * into handleActionKey, so those handlers must run before the matching confirm. keyPending is
 * cleared whenever a sprite takes the key and by the intro, main menu, battle and region handlers.
 */
public class KeyHandler {
    private GameScreen game;

    /**
     * Flat index, page * 4 + row, of the entry last picked in the bag, equip or buy views.
     * handleActionKey reads it later for the buy, sell, use and quantity checks, so it keeps its
     * value until another handler picks a cell.
     */
    private int cellIndex;
    /**
     * Scratch index of the cell one row below the cursor, used only to test whether a down move
     * would land on an existing entry.
     */
    private int nextCellIndex;
    /**
     * Set by handleBuyKey for a single affordable entry whose formula is not yet unlocked; cleared
     * by any cancel in handleActionKey or by the buy step that reads it.
     */
    private boolean confirmPending;

    /**
     * Keeps the screen so handlers can change gameMode, savedMode, keyPending and menu state and
     * call save, load and transition methods on it.
     */
    public KeyHandler(GameScreen game) {
        this.game = game;
    }

    /**
     * A key taken by dispatchMenuKey never reaches the mode switch, so a dialog open over the map
     * or a battle blocks the keys that would move the hero or act in battle. Modes without a case
     * here ignore the key while no sprite is active.
     */
    public void handleKey(int key) {
        // An active menu sprite takes the key first
        if (dispatchMenuKey(key)) {
            return;
        }

        // Handle key based on current game mode
        switch (game.gameMode) {
            case 2:
                handleIntroKey(key);
                break;
            case 4:
                handleMapKey(key);
                break;
            case 5: // Main menu
                handleMainMenuKey(key);
                break;
            case 10: // Battle mode
                handleBattleKey(key);
                break;
            case 11:
                handleRegionKey(key);
                break;
        }
    }

    /**
     * Nothing happens on release; every action in this class is driven by key presses.
     */
    public void onKeyReleased(int key) {
    }

    /**
     * Intro screen: up and down set the sound flag, and a confirm key moves to the main menu. Any
     * other key only clears keyPending.
     */
    private void handleIntroKey(int key) {
        game.keyPending = false;

        switch (key) {
            case -2: // 8 / down
            case 56:
                if (!GameScreen.soundOn) {
                    GameScreen.soundOn = true;
                }
                break;
            case -1: // 2 / up
            case 50:
                if (GameScreen.soundOn) {
                    GameScreen.soundOn = false;
                }
                break;
            case -7:
            case -6:
            case -5:
            case 53: // 5
                // Music for the main menu starts only if sound was left on, so the up/down choice
                // made here decides whether the first track plays.
                if (GameScreen.soundOn) {
                    GameScreen.audioPlayer.playMidi(GameResources.musicPaths[0]);
                }
                game.gameMode = 5; // Main menu
                break;
        }
    }

    /**
     * Every key clears the demo flag (demoMode) and the battle warning first, before any
     * selection is acted on.
     */
    public void handleMainMenuKey(int key) {
        GameScreen.demoMode = false;
        GameScreen.battle.warned = false;
        game.keyPending = false;

        switch (key) {
            case -5:
            case -6:
            case 53: // 5
                // A confirm is dropped, with no change, when consumeFinished returns false, so a
                // selection cannot be acted on while the menu animation is still running.
                if (!game.menuScreen.consumeFinished()) {
                    return;
                }

                // Selections 0 and 1 both start play in map mode 4: the menus are released, the
                // logo unloaded and the interpreter given status 3 before a script is loaded.
                if (game.menuSelection == 0 || game.menuSelection == 1) {
                    game.releaseMenus();
                    GameResources.loadLogo(false);
                    GameScreen.interpreter.setStatus(3);
                    game.gameMode = 4;

                    // Selection 0 runs the demo script with 1 money and sets demoMode, which later
                    // blocks saving, loading, giving up and fleeing. Selection 1 starts the
                    // regular script with 500 money and puts the camera at the origin.
                    if (game.menuSelection == 0) {
                        GameScreen.demoMode = true;
                        GameScreen.itemManager.money = 1;
                        GameScreen.interpreter.loadProgram("/script/demomode1.sd");
                    } else {
                        GameScreen.interpreter.loadProgram("/script/start.sd");
                        GameScreen.itemManager.money = 500;
                        TileMap.cameraX = 0;
                        TileMap.cameraY = 0;
                    }
                } else if (game.menuSelection == 2) {
                    // savedMode 8 records that the load screen was entered from the main menu.
                    // Cancelling the load dialog then returns to mode 5, and a successful load
                    // also unloads the logo and releases the menus.
                    game.savedMode = 8;
                    game.gameMode = 8;
                    game.loadSaveSlotNames();
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 14, 12));
                } else if (game.menuSelection == 3) {
                    // Selection 3 switches to mode 9 and queues a sprite; while it is active its
                    // keys go through dispatchMenuKey, not the mode switch.
                    game.gameMode = 9;
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 10, 9));
                } else if (game.menuSelection == 6) {
                    // Exit app
                    game.exitApp();
                }
                break;

            // Left steps back with a jump: from 6 it lands on 3, so 4 and 5 are skipped, and from
            // 0 it wraps to the last frame index, frame count - 1. Each change also switches the
            // menu animation to the new index and sets its loop start to its last step.
            case -3: // 4 / left
            case 52:
                if (game.menuSelection > 0) {
                    if (game.menuScreen.consumeFinished()) {
                        if (game.menuSelection == 6) {
                            game.menuSelection = 3;
                        } else {
                            game.menuSelection--;
                        }
                        game.menuScreen.setAnimation(game.menuSelection);
                        game.menuScreen.setLoopStart(game.menuScreen.getStepCount() - 1);
                    }
                } else if (game.menuScreen.consumeFinished()) {
                    game.menuSelection = (byte) (game.menuScreen.getFrameCount() - 1);
                    game.menuScreen.setAnimation(game.menuSelection);
                    game.menuScreen.setLoopStart(game.menuScreen.getStepCount() - 1);
                }
                break;

            // Right mirrors left: 3 jumps to 6 and the last frame index wraps to 0. Example with 7
            // frames: 0, 1, 2, 3, 6, and since 6 equals 7 - 1 the next press gives 0; left from 0
            // gives 6.
            case -4: // 6 / right
            case 54:
                if (game.menuSelection < game.menuScreen.getFrameCount() - 1) {
                    if (game.menuScreen.consumeFinished()) {
                        if (game.menuSelection == 3) {
                            game.menuSelection = 6;
                        } else {
                            game.menuSelection++;
                        }
                        game.menuScreen.setAnimation(game.menuSelection);
                        game.menuScreen.setLoopStart(game.menuScreen.getStepCount() - 1);
                    }
                } else if (game.menuScreen.consumeFinished()) {
                    game.menuSelection = 0;
                    game.menuScreen.setAnimation(game.menuSelection);
                    game.menuScreen.setLoopStart(game.menuScreen.getStepCount() - 1);
                }
                break;

            // Key -7 is accepted on the main menu but changes nothing beyond the flags cleared
            // above.
            case -7:
                break;
        }
    }

    // --- Dialog (states 13 and 14); kind is 0 for state 13, 1 for state 14 ---
    private void handleSaveSlotKey(int kind, int key) {
        // Confirm in kind 0: when the slot is above 0, script 10 is not visible and the script
        // runner is not finished, selectedRow is set to 10 before a sprite is queued; otherwise
        // the save confirmation request is queued. Kind 1 always queues its own confirmation
        // request.
        switch (key) {
            case -6: case -5: case 53: {
                if (kind == 0) {
                    if (GameScreen.menuController.selectedTab > 0
                            && !GameScreen.scripts[10].visible
                            && !GameScreen.scriptRunner.isFinished()) {
                        GameScreen.menuController.selectedRow = 10;
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(0, 67, 9));
                    } else {
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(1, 17, 13));
                    }
                } else {
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(1, 18, 13));
                }
                break;
            }
            // The slot cursor runs from 0 to 2 with no wrap. Save and load receive slot + 1, so
            // the files used are 1 to 3, and saveGame(1) in handleMessageKey writes the same file
            // as slot 0 here.
            case -1: case 50: // 2 / up: previous row
                if (GameScreen.menuController.selectedTab > 0) {
                    GameScreen.menuController.selectedTab--;
                }
                break;
            case -2: case 56: // 8 / down: next row
                if (GameScreen.menuController.selectedTab < 2) {
                    GameScreen.menuController.selectedTab++;
                }
                break;
            // Cancel removes only the top sprite; the extra return to mode 5 happens just for the
            // load variant opened from the main menu.
            case -7: // cancels dialog
                GameScreen.animationPlayer.dequeue();
                if (kind != 0 && game.savedMode == 8) {
                    game.gameMode = 5; // back to main menu
                }
                break;
            default:
                break;
        }
    }

    // --- Map mode: directions are passed to the lead hero as commands ---
    public void handleMapKey(int key) {
        // While the lead hero's timeout is 2 or 3 every map key is ignored, menu keys included,
        // and keyPending stays as it was.
        if (GameScreen.party.units[0].getTimeout() == 2
                || GameScreen.party.units[0].getTimeout() == 3) {
            return;
        }
        switch (key) {
            // Only the two menu keys clear keyPending here, so direction keys leave it set.
            case -6:
                game.keyPending = false;
                GameScreen.animationPlayer.enqueue(
                    GameScreen.animationPlayer.selectAt(0, 0, 0));
                break;
            case -7:
                game.keyPending = false;
                GameScreen.animationPlayer.enqueue(
                    GameScreen.animationPlayer.selectAt(0, 16, 9));
                break;
            // Directions become commands 10 to 13 for the lead hero: left 10, right 11, up 12,
            // down 13.
            case -3: // 4: left
            case 52:
                GameScreen.party.units[0].handleCommand(10);
                break;
            case -4: // 6: right
            case 54:
                GameScreen.party.units[0].handleCommand(11);
                break;
            case -1: // 2: up
            case 50:
                GameScreen.party.units[0].handleCommand(12);
                break;
            case -2: // 8: down
            case 56:
                GameScreen.party.units[0].handleCommand(13);
                break;
            // Key 48 changes the lead hero's stance directly when the hero is frozen outside
            // battle, script 6 is visible or the script runner is finished. Otherwise selectedRow
            // 6 is set, the value handleMessageKey checks before freezing the hero and setting
            // world flag 5.
            case 48:
                if ((GameScreen.party.units[0].isFrozen && game.gameMode != 10)
                        || GameScreen.scripts[6].visible || GameScreen.scriptRunner.isFinished()) {
                    // Player-side heroes get stance 3 with false; any other lead unit gets stance
                    // 2 with true.
                    if (GameScreen.party.units[0].isPlayerSide) {
                        GameScreen.party.units[0].setStance(3, false);
                    } else {
                        GameScreen.party.units[0].setStance(2, true);
                    }
                } else {
                    GameScreen.menuController.selectedRow = 6;
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 67, 9));
                }
                break;
            default:
                break;
        }
    }

    // --- Battle mode unit selection ---
    public void handleBattleKey(int key) {
        game.keyPending = false;

        // Any key pressed while attacking sets noDrag.
        if (GameScreen.battle.attacking) {
            GameScreen.battle.noDrag = true;
        }

        // Keys -5 and 53 update unit state; the other confirm key, -6, opens menus instead and
        // does not update units.
        switch (key) {
            case -5:
            case 53:
                GameScreen.battle.updateUnitsState();
                break;

            case -7:
                // Both menu keys act only when no unit is active, the gauge is not full and phase
                // is 0. In state 2, key -7 moves to state 1 and sets retryAfterLoss instead of
                // opening a menu.
                if (!GameScreen.battle.hasActiveUnit() &&
                    !GameScreen.battle.gaugeFull &&
                    GameScreen.battle.phase == 0) {

                    if (GameScreen.battle.state == 2) {
                        GameScreen.battle.state = 1;
                        GameScreen.battle.retryAfterLoss = true;
                        game.keyPending = false;
                    } else if (!GameScreen.battle.attacking &&
                               GameScreen.battle.hasIdleUnit()) {
                        // savedMode 10 records that this menu was opened from battle.
                        game.savedMode = 10;
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(0, 11, 10));
                    }
                }
                break;

            case -6:
                if (!GameScreen.battle.hasActiveUnit()
                        && !GameScreen.battle.gaugeFull
                        && GameScreen.battle.phase == 0) {
                    if (GameScreen.battle.state == 2) {
                        // In state 2, key -6 either queues a dialog with selectedRow 9 or, when
                        // script 9 is visible or the runner is finished, restarts the fighters and
                        // returns the battle to state 0.
                        if (!GameScreen.scripts[9].visible
                                && !GameScreen.scriptRunner.isFinished()) {
                            GameScreen.menuController.selectedRow = 9;
                            GameScreen.animationPlayer.enqueue(
                                GameScreen.animationPlayer.selectAt(0, 67, 9));
                        } else {
                            // Null slots in equipped are skipped; each non-null fighter restarts
                            // before the state is reset.
                            for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
                                if (GameScreen.party.equipped[i] != null) {
                                    GameScreen.party.equipped[i].restart();
                                }
                            }
                            GameScreen.battle.state = 0;
                        }
                        game.keyPending = false;
                    } else if (!GameScreen.battle.attacking && GameScreen.battle.hasIdleUnit()) {
                        game.savedMode = 10;
                        // Opening the bag from battle prepares it the same way selection 0 of the
                        // general menu does: item count, pages of 4 and a reset cursor.
                        GameScreen.itemManager.itemCount =
                            GameScreen.itemManager.countItems(GameScreen.itemManager.inventory);
                        GameScreen.menuController.pageCount = GameScreen.itemManager.pageCount(GameScreen.itemManager.inventory, 4);
                        GameScreen.menuController.resetSelection();
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(0, 4, 8));
                    }
                }
                break;

            // Digit keys 4, 2 and 8 use skills 0, 1 and 2; keys 6, 3 and 9 choose units 0, 1 and
            // 2.
            case 50: // 2
                GameScreen.battle.useSkill(1);
                break;

            case 56: // 8
                GameScreen.battle.useSkill(2);
                break;

            case 52: // 4
                GameScreen.battle.useSkill(0);
                break;

            case 54: // 6
                GameScreen.battle.chooseUnit(0);
                break;

            case 57: // 9
                GameScreen.battle.chooseUnit(2);
                break;

            case 49: // 1
                // Give up (1) and flee (7) both need the world menu closed, no active unit and
                // demoMode off.
                if (!GameScreen.gameWorld.menuOpen &&
                    !GameScreen.battle.hasActiveUnit() &&
                    !GameScreen.demoMode) {
                    GameScreen.battle.giveUp();
                }
                break;

            case 55: // 7
                if (!GameScreen.gameWorld.menuOpen &&
                    !GameScreen.battle.hasActiveUnit() &&
                    !GameScreen.demoMode) {
                    GameScreen.battle.flee(false);
                }
                break;

            case 51: // 3
                GameScreen.battle.chooseUnit(1);
                break;
        }
    }

    // Returns true if the key was consumed for the current animation menu.
    private boolean dispatchMenuKey(int key) {
        // With no active sprite the key falls through to the mode handler in handleKey.
        if (!GameScreen.animationPlayer.isActive()) {
            return false;
        }

        // Every key taken here clears keyPending and returns true, even for sprite ids with no
        // case below, so those ids swallow keys without acting on them.
        game.keyPending = false;
        switch (GameScreen.animationPlayer.getCurrentId()) {
            case 0:
                handleGameMenuKey(key);
                break;
            case 2:
                handleRosterKey(key);
                break;
            // Ids 17 to 26 share one handler that branches on the id it is given.
            case 17: case 18: case 19: case 20: case 21:
            case 22: case 23: case 24: case 25: case 26:
                handleActionKey(GameScreen.animationPlayer.getCurrentId(), key);
                break;
            case 3:
                handleEquipItemKey(key);
                break;
            case 4:
                handleBagKey(key);
                break;
            case 5:
                handleEventLogKey(key);
                break;
            // Ids 30 to 58 all go to handleMessageKey, which reads the current id itself.
            case 30: case 31: case 32: case 33: case 34:
            case 35: case 36: case 37: case 38: case 39:
            case 40: case 41: case 42: case 43: case 44:
            case 45: case 46: case 47: case 48: case 49:
            case 50: case 51: case 52: case 53: case 54:
            case 55: case 56: case 57: case 58:
                handleMessageKey(key);
                break;
            case 6:
                handlePartyKey(key);
                break;
            case 7:
                handleTitleKey(key);
                break;
            case 8:
                handleForgeKey(key);
                break;
            case 9:
                handleBuyKey(key);
                break;
            case 10:
                handleInfoPagesKey(key);
                break;
            case 11:
                handleLevelSelectKey(key);
                break;
            // Ids 13 and 14 share the slot handler, with kind 0 and 1.
            case 13:
                handleSaveSlotKey(0, key);
                break;
            case 14:
                handleSaveSlotKey(1, key);
                break;
            case 16:
                handleShopKey(key);
                break;
            case 66:
                handleSkillKey(key);
                break;
            case 67:
                handleExitKey(key);
                break;
            case 68:
                handleLotteryKey(key);
                break;
        }
        return true;
    }

    //
    // --- General menu (state 0): option list driven by selection ---
    private void handleGameMenuKey(int key) {
        switch (key) {
            case -7: // cancel
                // Cancel closes the menu and resets the menu controller's cursor so the next view
                // starts at its first entry.
                GameScreen.animationPlayer.dequeue();
                GameScreen.menuController.resetSelection();
                break;

            case -6: case -5: case 53: {
                // The option index lives on the current sprite and runs from 0 to 10 with wrap;
                // page is not read by any confirm branch.
                SpriteState current = GameScreen.animationPlayer.getCurrent();
                if (current.selection == 0) {
                    GameScreen.itemManager.itemCount =
                        GameScreen.itemManager.countItems(GameScreen.itemManager.inventory);
                    GameScreen.menuController.pageCount = GameScreen.itemManager.pageCount(GameScreen.itemManager.inventory, 4);
                    GameScreen.menuController.resetSelection();
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 4, 8));
                } else if (current.selection == 1) {
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 2, 1));
                } else if (current.selection == 2) {
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 5, 3));
                } else if (current.selection == 3) {
                    // Selection 3 opens the shop. setShopOpen(true) is undone by handleBuyKey's
                    // cancel, and the page count is shopItems.length / 4 rounded up: 10 entries
                    // give 2 + 1 = 3 pages, 8 entries give 2.
                    GameScreen.itemManager.setShopOpen(true);
                    GameScreen.menuController.pageCount = GameScreen.itemManager.shopItems.length / 4;
                    if (GameScreen.itemManager.shopItems.length % 4 != 0) {
                        GameScreen.menuController.pageCount++;
                    }
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 9, 7));
                    GameScreen.menuController.resetSelection();
                } else if (current.selection == 4) {
                    GameScreen.itemManager.refreshFormulas();
                    // Rounds up to whole pages of 4: 8 entries give 2 pages and 9 give 3.
                    GameScreen.menuController.pageCount = (GameScreen.itemManager.formulas.length + 3) / 4;
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 8, 6));
                    // Two requests are queued back to back: the list view and then a message on
                    // top of it.
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(1, 58, 14));
                } else if (current.selection == 5) {
                    // selection is set on the sprite after it is queued; handlePartyKey's up key
                    // stops at 1, so starting here at 1 keeps the cursor within 1 to 4.
                    SpriteState partyView = GameScreen.animationPlayer.selectAt(0, 6, 4);
                    GameScreen.animationPlayer.enqueue(partyView);
                    partyView.selection = 1;
                } else if (current.selection == 6) {
                    // Save (6) and load (7) do nothing in demo mode; otherwise both reset the slot
                    // cursor to 0 and reload slot names before their dialog.
                    if (GameScreen.demoMode) {
                        return;
                    }
                    GameScreen.menuController.selectedTab = 0;
                    game.loadSaveSlotNames();
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 13, 11));
                } else if (current.selection == 7) {
                    if (GameScreen.demoMode) {
                        return;
                    }
                    GameScreen.menuController.selectedTab = 0;
                    game.loadSaveSlotNames();
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 14, 12));
                } else if (current.selection == 8) {
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(1, 26, 13));
                } else if (current.selection == 9) {
                    // Selection 9 works only when world flag 7 equals 1: it closes the menu,
                    // resets the cursor, switches to mode 6, starts transition 3 and picks a tip.
                    // Otherwise a message is queued.
                    if (GameScreen.gameWorld.flags[7] == 1) {
                        GameScreen.animationPlayer.dequeue();
                        GameScreen.menuController.resetSelection();
                        game.gameMode = 6;
                        game.startTransition(3);
                        game.pickRandomTip();
                    } else {
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(1, 45, 14));
                    }
                } else if (current.selection == 10) {
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(1, 19, 13));
                }
                break;
            }

            // Up from 0 wraps to 10 and down from 10 wraps to 0, matching the 11 options handled
            // on confirm.
            case -1: case 50: // 2 / up: previous option
                if (GameScreen.animationPlayer.getCurrent().selection > 0) {
                    GameScreen.animationPlayer.getCurrent().selection--;
                } else {
                    GameScreen.animationPlayer.getCurrent().selection = 10;
                }
                break;

            case -2: case 56: // 8 / down: next option
                if (GameScreen.animationPlayer.getCurrent().selection < 10) {
                    GameScreen.animationPlayer.getCurrent().selection++;
                } else {
                    GameScreen.animationPlayer.getCurrent().selection = 0;
                }
                break;

            case -4: case 54: // 6 / right
                // page is clamped to 0 to 4 with no wrap.
                if (GameScreen.animationPlayer.getCurrent().page < 4) {
                    GameScreen.animationPlayer.getCurrent().page++;
                }
                break;

            case -3: case 52: // 4 / left
                if (GameScreen.animationPlayer.getCurrent().page > 0) {
                    GameScreen.animationPlayer.getCurrent().page--;
                }
                break;
        }
    }

    //
    // --- State 6: toggle party membership ---
    private void handlePartyKey(int key) {
        switch (key) {
            case -7:
                GameScreen.animationPlayer.dequeue();
                break;

            case -6: case -5: case 53: // toggle
                // Only heroes with recruited can be toggled. A successful equip shows a message.
                if (GameScreen.party.units[GameScreen.animationPlayer.getCurrent().selection].recruited) {
                    // unlocked for the selected hero decides the direction: set means unequip,
                    // clear means try equip. When equip returns false nothing is shown.
                    if (GameScreen.party.unlocked[GameScreen.animationPlayer.getCurrent().selection]) {
                        GameScreen.party.unequip(GameScreen.animationPlayer.getCurrent().selection);
                    } else if (GameScreen.party.equip(GameScreen.animationPlayer.getCurrent().selection)) {
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(1, 33, 14));
                    }
                }
                break;

            case -1: case 50: // up
                // Rows run from 1 to 4 here; row 0 is out of reach from the starting row 1 set in
                // handleGameMenuKey.
                if (GameScreen.animationPlayer.getCurrent().selection > 1) {
                    GameScreen.animationPlayer.getCurrent().selection--;
                }
                break;

            case -2: case 56: // down
                if (GameScreen.animationPlayer.getCurrent().selection < 4) {
                    GameScreen.animationPlayer.getCurrent().selection++;
                }
                break;
        }
    }

    //
    // --- State 11 ---
    private void handleLevelSelectKey(int key) {
        // Only cancel and vertical moves act: selectedRow runs 0 to 4 with no wrap, and the
        // confirm keys do nothing.
        switch (key) {
            case -7:
                GameScreen.animationPlayer.dequeue();
                GameScreen.menuController.resetSelection();
                break;

            case -1: case 50: // up
                if (GameScreen.menuController.selectedRow > 0) {
                    GameScreen.menuController.selectedRow--;
                }
                break;

            case -2: case 56: // down
                if (GameScreen.menuController.selectedRow < 4) {
                    GameScreen.menuController.selectedRow++;
                }
                break;
        }
    }

    //
    // --- Inventory (state 4): pages of 4 items ---
    private void handleBagKey(int key) {
        switch (key) {
            case -7:
                GameScreen.animationPlayer.dequeue();
                GameScreen.menuController.resetSelection();
                break;

            case -6: case -5: case 53:
                // Mode 4 tells the quantity picker to check the amount against this stack's
                // count.
                GameScreen.menuController.selectedSub = 4;
                // Example: page 2, row 3 gives cell 2 * 4 + 3 = 11. The value stays in cellIndex
                // for the dialog that follows.
                cellIndex = GameScreen.menuController.selectedTab * 4 + GameScreen.menuController.selectedRow;
                if (GameScreen.itemManager.inventory[cellIndex] != null) {
                    // Rarity picks the follow-up: 3 queues one request in battle and another
                    // outside it, 4 goes through quantity selection, and 1 works only outside
                    // battle. Other rarities, and a null cell, ignore the confirm.
                    if (GameScreen.itemManager.inventory[cellIndex].rarity == 3) {
                        if (game.gameMode == 10) {
                            GameScreen.animationPlayer.enqueue(
                                GameScreen.animationPlayer.selectAt(1, 25, 13));
                        } else {
                            GameScreen.animationPlayer.enqueue(
                                GameScreen.animationPlayer.selectAt(1, 24, 13));
                        }
                    } else if (GameScreen.itemManager.inventory[cellIndex].rarity == 4) {
                        // A stack of one skips the quantity picker by fixing quantity at 1.
                        if (GameScreen.itemManager.inventory[cellIndex].count == 1) {
                            GameScreen.menuController.quantity = 1;
                            GameScreen.animationPlayer.enqueue(
                                GameScreen.animationPlayer.selectAt(1, 22, 13));
                        } else {
                            GameScreen.animationPlayer.enqueue(
                                GameScreen.animationPlayer.selectAt(1, 23, 13)); // Quantity dialog
                        }
                    } else if (GameScreen.itemManager.inventory[cellIndex].rarity == 1 && game.gameMode != 10) {
                        // ownerType of 0 or more means the entry is equipped, so a message is shown
                        // instead of the use dialog.
                        if (GameScreen.itemManager.inventory[cellIndex].ownerType >= 0) {
                            GameScreen.animationPlayer.enqueue(
                                GameScreen.animationPlayer.selectAt(1, 40, 14));
                        } else {
                            GameScreen.menuController.quantity = 1;
                            GameScreen.animationPlayer.enqueue(
                                GameScreen.animationPlayer.selectAt(1, 22, 13));
                        }
                    }
                }
                break;

            case -3: case 52: // left: previous page
                // Changing page resets the row to 0, so the cursor starts on the first cell of the
                // new page.
                GameScreen.menuController.selectedRow = 0;
                if (GameScreen.menuController.selectedTab > 0) {
                    GameScreen.menuController.selectedTab--;
                }
                break;

            case -4: case 54: // right: next page
                GameScreen.menuController.selectedRow = 0;
                // Right stops at pageCount - 1 with no wrap; pageCount comes from
                // pageCount(inventory, 4), set when the bag opened and recounted after a sale.
                if (GameScreen.menuController.selectedTab < GameScreen.menuController.pageCount - 1) {
                    GameScreen.menuController.selectedTab++;
                }
                break;

            case -1: case 50: // up
                if (GameScreen.menuController.selectedRow > 0) {
                    GameScreen.menuController.selectedRow--;
                }
                break;

            case -2: case 56: // down: only onto an existing item
                // Down moves only when the next cell is inside the array and not null. Example: on
                // page 1, row 1 (cell 5), if cell 6 is null the row stays at 1.
                if (GameScreen.menuController.selectedRow < 3) {
                    nextCellIndex = GameScreen.menuController.selectedTab * 4 + (GameScreen.menuController.selectedRow + 1);
                    if (nextCellIndex < GameScreen.itemManager.inventory.length && GameScreen.itemManager.inventory[nextCellIndex] != null) {
                        GameScreen.menuController.selectedRow++;
                    }
                }
                break;
        }
    }

    //
    // --- State 3: equip or unequip an entry for the chosen hero slot ---
    private void handleEquipItemKey(int key) {
        switch (key) {
            case -7: { // cancel selection
                GameScreen.animationPlayer.dequeue();
                // Cancel pairs with the setQuickItems(true, …) call made in handleRosterKey.
                GameScreen.itemManager.setQuickItems(false, 0);
            } break;

            case -6: case -5: case 53: // pick
                // The cell indexes equipCandidates by page * 4 + selection, while the target hero
                // and slot come from selectedTab and selectedRow, set by handleRosterKey before
                // this view opened.
                this.cellIndex = GameScreen.animationPlayer.getCurrent().page * 4 + GameScreen.animationPlayer.getCurrent().selection;
                // A negative ownerType marks an unequipped entry. Equipping stores the hero's
                // fighterType in it, and unequipping puts back -1.
                if (GameScreen.itemManager.equipCandidates[this.cellIndex].ownerType < 0) {
                    // Check if can equip
                    if (GameScreen.itemManager.isCompatible(GameScreen.menuController.selectedTab, GameScreen.itemManager.equipCandidates[this.cellIndex].tier)) {
                        // An occupied hero slot only shows a message; equipping here does not
                        // replace an item already in the slot.
                        if (GameScreen.party.units[GameScreen.menuController.selectedTab].equipment[GameScreen.menuController.selectedRow] == null) {
                            GameScreen.party.units[GameScreen.menuController.selectedTab].equipment[GameScreen.menuController.selectedRow] = GameScreen.itemManager.equipCandidates[this.cellIndex];
                            GameScreen.itemManager.equipCandidates[this.cellIndex].ownerType = GameScreen.party.units[GameScreen.menuController.selectedTab].fighterType;
                            // applyItemStats is called with true here and with false when
                            // unequipping, so the two calls pair up for each item.
                            GameScreen.itemManager.applyItemStats(GameScreen.itemManager.equipCandidates[this.cellIndex], GameScreen.menuController.selectedTab, true);
                        } else {
                            GameScreen.animationPlayer.enqueue(
                                GameScreen.animationPlayer.selectAt(1, 42, 14));
                        }
                    } else {
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(1, 56, 14));
                    }
                } else {
                    // Unequip
                    if (GameScreen.itemManager.equipCandidates[this.cellIndex].ownerType == GameScreen.party.units[GameScreen.menuController.selectedTab].fighterType) {
                        // An entry owned by another hero is left unchanged: only the hero whose
                        // fighterType matches ownerType can unequip it.
                        GameScreen.itemManager.equipCandidates[this.cellIndex].ownerType = -1;
                        GameScreen.party.units[GameScreen.menuController.selectedTab].equipment[GameScreen.menuController.selectedRow] = null;
                        GameScreen.itemManager.applyItemStats(GameScreen.itemManager.equipCandidates[this.cellIndex], GameScreen.menuController.selectedTab, false);
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(1, 41, 14));
                    }
                }
                break;

            case -3: case 52: // left
                // Page changes reset the selection to 0, so it cannot point past the end of a
                // shorter page.
                if (GameScreen.animationPlayer.getCurrent().page > 0) {
                    GameScreen.animationPlayer.getCurrent().page--;
                    GameScreen.animationPlayer.getCurrent().selection = 0;
                }
                break;

            case -4: case 54: // right
                // pageCount was set from the equip list pages when this state was opened.
                if (GameScreen.animationPlayer.getCurrent().page < GameScreen.menuController.pageCount - 1) {
                    GameScreen.animationPlayer.getCurrent().page++;
                    GameScreen.animationPlayer.getCurrent().selection = 0;
                }
                break;

            case -2: case 56: // down
                if (GameScreen.animationPlayer.getCurrent().selection < 3) {
                    // Same rule as the bag: down moves only onto a non-null entry within
                    // equipCandidates.
                    this.cellIndex = GameScreen.animationPlayer.getCurrent().page * 4 + (GameScreen.animationPlayer.getCurrent().selection + 1);
                    if (this.cellIndex < GameScreen.itemManager.equipCandidates.length && GameScreen.itemManager.equipCandidates[this.cellIndex] != null) {
                        GameScreen.animationPlayer.getCurrent().selection++;
                    }
                }
                break;

            case -1: case 50: // up
                if (GameScreen.animationPlayer.getCurrent().selection > 0) {
                    GameScreen.animationPlayer.getCurrent().selection--;
                }
                break;
        }
    }

    //
    // --- State 9: buy an item ---
    private void handleBuyKey(int key) {
        switch (key) {
            case -7: // cancel
                GameScreen.animationPlayer.dequeue();
                GameScreen.menuController.resetSelection();
                // Cancel re-sorts with false, undoing the setShopOpen(true) done on entry.
                GameScreen.itemManager.setShopOpen(false);
                break;

            case -6: case -5: case 53: { // confirm
                // Money below 1 refuses any purchase before the entry is looked at.
                if (GameScreen.itemManager.money < 1) {
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(1, 34, 14)); // Insufficient gold
                } else {
                    cellIndex = GameScreen.menuController.selectedTab * 4 + GameScreen.menuController.selectedRow;
                    // typeIds 70 to 79 go through the quantity picker with selectedSub 9, which
                    // makes the picker pass the amount to the buy step. Other entries are bought
                    // one at a time, and their unlock flag is formulaUnlocked[typeId - 80], so
                    // typeId 80 uses slot 0.
                    if (GameScreen.itemManager.shopItems[cellIndex].typeId >= 70
                            && GameScreen.itemManager.shopItems[cellIndex].typeId <= 79) {
                        GameScreen.menuController.selectedSub = 9;
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(1, 23, 13)); // Quantity dialog
                    } else {
                        GameScreen.menuController.quantity = 1;
                        // For single entries affordability is checked here against value; for
                        // amounts from the picker it is checked in the buy step as count * value.
                        if (GameScreen.itemManager.money >= GameScreen.itemManager.shopItems[cellIndex].value) {
                            if (GameScreen.itemManager.formulaUnlocked[GameScreen.itemManager.shopItems[cellIndex].typeId - 80]) {
                                // An entry whose formula is already unlocked shows a message
                                // instead of being bought again.
                                GameScreen.animationPlayer.enqueue(
                                    GameScreen.animationPlayer.selectAt(1, 43, 14));
                            } else {
                                this.confirmPending = true;
                                GameScreen.animationPlayer.enqueue(
                                    GameScreen.animationPlayer.selectAt(1, 21, 13));
                            }
                        } else {
                            GameScreen.animationPlayer.enqueue(
                                GameScreen.animationPlayer.selectAt(1, 34, 14)); // Insufficient gold
                        }
                    }
                }
                break;
            }

            case -3: case 52: // left
                // Left and right wrap across pages, unlike the bag: with 3 pages, left on page 0
                // goes to 2 and right on page 2 goes to 0. Both reset the row to 0.
                GameScreen.menuController.selectedRow = 0;
                if (GameScreen.menuController.selectedTab > 0) {
                    GameScreen.menuController.selectedTab--;
                } else {
                    GameScreen.menuController.selectedTab = GameScreen.menuController.pageCount - 1;
                }
                break;

            case -4: case 54: // right
                GameScreen.menuController.selectedRow = 0;
                if (GameScreen.menuController.selectedTab < GameScreen.menuController.pageCount - 1) {
                    GameScreen.menuController.selectedTab++;
                } else {
                    GameScreen.menuController.selectedTab = 0;
                }
                break;

            case -1: case 50: // up
                if (GameScreen.menuController.selectedRow > 0) {
                    GameScreen.menuController.selectedRow--;
                }
                break;

            case -2: case 56: // down
                // Down moves only onto a non-null shop entry inside the array.
                if (GameScreen.menuController.selectedRow < 3) {
                    nextCellIndex = GameScreen.menuController.selectedTab * 4 + (GameScreen.menuController.selectedRow + 1);
                    if (nextCellIndex < GameScreen.itemManager.shopItems.length && GameScreen.itemManager.shopItems[nextCellIndex] != null) {
                        GameScreen.menuController.selectedRow++;
                    }
                }
                break;
        }
    }

    //
    // --- State 5: any confirm or cancel key closes the view ---
    private void handleEventLogKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
            case 53: // 5
                // Direction keys are ignored; any confirm or cancel key closes the view and resets
                // the cursor.
                GameScreen.animationPlayer.dequeue();
                GameScreen.menuController.resetSelection();
                break;
        }
    }

    //
    // --- State 8: pages of 4 entries ---
    private void handleForgeKey(int key) {
        switch (key) {
            case -7: // cancel
                GameScreen.animationPlayer.dequeue();
                GameScreen.menuController.resetSelection();
                break;

            case -6: case -5: case 53:
                // When the formula at page * 4 + selection is not done and the runner is not
                // finished, the flat index goes into selectedTab and selectedRow becomes 8, the
                // row handleMessageKey checks before giving formulas[selectedTab]'s result item.
                if (!GameScreen.itemManager.isFormulaDone(GameScreen.animationPlayer.getCurrent().page * 4 + GameScreen.animationPlayer.getCurrent().selection)
                        && !GameScreen.scriptRunner.isFinished()) {
                    // Not owned and not unlocked
                    GameScreen.menuController.selectedTab = GameScreen.animationPlayer.getCurrent().page * 4 + GameScreen.animationPlayer.getCurrent().selection;
                    GameScreen.menuController.selectedRow = 8;
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 67, 9));
                } else {
                    // Otherwise page and selection are stored separately, and action 20 rebuilds
                    // the index as selectedTab * 4 + selectedRow; page 1, selection 2 gives 6.
                    GameScreen.menuController.selectedTab = GameScreen.animationPlayer.getCurrent().page;
                    GameScreen.menuController.selectedRow = GameScreen.animationPlayer.getCurrent().selection;
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(1, 20, 13));
                }
                break;

            case -3: case 52: // 4 / left
                // Pages wrap both ways between 0 and pageCount - 1, and the selection returns to 0
                // on each turn.
                GameScreen.animationPlayer.getCurrent().selection = 0;
                if (GameScreen.animationPlayer.getCurrent().page > 0) {
                    GameScreen.animationPlayer.getCurrent().page--;
                } else {
                    GameScreen.animationPlayer.getCurrent().page = GameScreen.menuController.pageCount - 1;
                }
                break;

            case -4: case 54: // 6 / right
                GameScreen.animationPlayer.getCurrent().selection = 0;
                if (GameScreen.animationPlayer.getCurrent().page < GameScreen.menuController.pageCount - 1) {
                    GameScreen.animationPlayer.getCurrent().page++;
                } else {
                    GameScreen.animationPlayer.getCurrent().page = 0;
                }
                break;

            case -2: case 56: // 8 / down
                // Down checks only the formulas length, not whether the entry is null.
                if (GameScreen.animationPlayer.getCurrent().selection < 3) {
                    nextCellIndex = GameScreen.animationPlayer.getCurrent().page * 4 + (GameScreen.animationPlayer.getCurrent().selection + 1);
                    if (nextCellIndex < GameScreen.itemManager.formulas.length) {
                        GameScreen.animationPlayer.getCurrent().selection++;
                    }
                }
                break;

            case -1: case 50: // 2 / up
                if (GameScreen.animationPlayer.getCurrent().selection > 0) {
                    GameScreen.animationPlayer.getCurrent().selection--;
                }
                break;
        }
    }

    //
    // --- State 2: pick a hero and one of its slots ---
    private void handleRosterKey(int key) {
        switch (key) {
            case -7: // cancel
                GameScreen.animationPlayer.dequeue();
                break;

            case -6: case -5: case 53: {
                // Entry 4 opens another view for the hero on this page. handleTitleKey reads
                // the hero from menuController.row.
                if (GameScreen.animationPlayer.getCurrent().selection == 4) {
                    GameScreen.menuController.selectedTab = GameScreen.animationPlayer.getCurrent().page;
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 7, 5));
                    break;
                }
                // Other entries need a recruited hero on this page; a confirm on an unrecruited
                // hero does nothing.
                if (GameScreen.party.units[GameScreen.animationPlayer.getCurrent().page].recruited) {
                    // On success, the row, column and page count set here are what
                    // handleEquipItemKey reads.
                    if (!GameScreen.itemManager.setQuickItems(true, GameScreen.animationPlayer.getCurrent().selection)) {
                        // When setQuickItems returns false a message is queued and pageCount and
                        // the cursor are left unchanged.
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(1, 39, 14));
                    } else {
                        GameScreen.menuController.pageCount = GameScreen.itemManager.pageCount(GameScreen.itemManager.equipCandidates, 4);
                        GameScreen.menuController.selectedTab = GameScreen.animationPlayer.getCurrent().page;
                        GameScreen.menuController.selectedRow = GameScreen.animationPlayer.getCurrent().selection;
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(0, 3, 2));
                    }
                }
                break;
            }

            case -4: case 54: // right: next hero
                // page is the hero index, bounded by units.length with no wrap; selection is the
                // slot, where 4 opens the other view instead of the equip list.
                if (GameScreen.animationPlayer.getCurrent().page < GameScreen.party.units.length - 1) {
                    GameScreen.animationPlayer.getCurrent().page++;
                }
                break;

            case -3: case 52: // left: previous hero
                if (GameScreen.animationPlayer.getCurrent().page > 0) {
                    GameScreen.animationPlayer.getCurrent().page--;
                }
                break;

            case -2: case 56: // down
                // Heroes without recruited block vertical moves. The slot cursor wraps over 0 to
                // 4.
                if (GameScreen.party.units[GameScreen.animationPlayer.getCurrent().page].recruited) {
                    if (GameScreen.animationPlayer.getCurrent().selection < 4) {
                        GameScreen.animationPlayer.getCurrent().selection++;
                    } else {
                        GameScreen.animationPlayer.getCurrent().selection = 0;
                    }
                }
                break;

            case -1: case 50: // up
                if (GameScreen.party.units[GameScreen.animationPlayer.getCurrent().page].recruited) {
                    if (GameScreen.animationPlayer.getCurrent().selection > 0) {
                        GameScreen.animationPlayer.getCurrent().selection--;
                    } else {
                        GameScreen.animationPlayer.getCurrent().selection = 4;
                    }
                }
                break;
        }
    }

    //
    // --- State 7: grid of 7 pages, applied to the hero chosen in state 2 ---
    private void handleTitleKey(int key) {
        switch (key) {
            case -7:
                GameScreen.animationPlayer.dequeue();
                break;

            case -6: case -5: case 53:
                // The hero is units[selectedTab], set by handleRosterKey; the entry is page * 4 +
                // selection, so 7 pages of 4 give entries 0 to 27. A message is queued only when
                // the hero is recruited and applyEffect returns true.
                if (GameScreen.party.units[GameScreen.menuController.selectedTab].recruited
                        && GameScreen.achievements.applyEffect(GameScreen.animationPlayer.getCurrent().page * 4 + GameScreen.animationPlayer.getCurrent().selection,
                            GameScreen.party.units[GameScreen.menuController.selectedTab])) {
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(1, 44, 14));
                }
                break;

            case -4: case 54: // right
                // Pages wrap between 0 and 6, and each page turn resets the selection to 0.
                GameScreen.animationPlayer.getCurrent().selection = 0;
                if (GameScreen.animationPlayer.getCurrent().page < 6) {
                    GameScreen.animationPlayer.getCurrent().page++;
                } else {
                    GameScreen.animationPlayer.getCurrent().page = 0;
                }
                break;

            case -3: case 52: // left
                GameScreen.animationPlayer.getCurrent().selection = 0;
                if (GameScreen.animationPlayer.getCurrent().page > 0) {
                    GameScreen.animationPlayer.getCurrent().page--;
                } else {
                    GameScreen.animationPlayer.getCurrent().page = 6;
                }
                break;

            case -2: case 56: // down
                // Selection stops at 3 on every page, page 6 included.
                if (GameScreen.animationPlayer.getCurrent().selection < 3) {
                    if (GameScreen.animationPlayer.getCurrent().page != 6) {
                        GameScreen.animationPlayer.getCurrent().selection++;
                        break;
                    }
                    if (GameScreen.animationPlayer.getCurrent().selection < 3) {
                        GameScreen.animationPlayer.getCurrent().selection++;
                    }
                }
                break;

            case -1: case 50: // up
                if (GameScreen.animationPlayer.getCurrent().selection > 0) {
                    GameScreen.animationPlayer.getCurrent().selection--;
                }
                break;
        }
    }

    //
    // --- State 10: four pages; closing returns to the main menu ---
    private void handleInfoPagesKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
            case 53:
                // Any confirm or cancel closes the view and sets mode 5, whatever mode was active
                // before.
                GameScreen.animationPlayer.dequeue();
                game.gameMode = 5;
                break;

            case -4: case 54: // right
                // Pages run from 0 to 3 with no wrap.
                if (GameScreen.animationPlayer.getCurrent().page < 3) {
                    GameScreen.animationPlayer.getCurrent().page++;
                }
                break;

            case -3: case 52: // left
                if (GameScreen.animationPlayer.getCurrent().page > 0) {
                    GameScreen.animationPlayer.getCurrent().page--;
                }
                break;
        }
        // This runs after the switch for every key, so the current sprite's selection is 0 after
        // each press.
        GameScreen.animationPlayer.getCurrent().selection = 0;
    }

    //
    // --- State 16 ---
    private void handleShopKey(int key) {
        switch (key) {
            case -7: // dismiss
                GameScreen.animationPlayer.dequeue();
                break;

            case -6: case -5: case 53: {
                // Selection 6 queues another view straight away, whatever the script state.
                if (GameScreen.animationPlayer.getCurrent().selection == 6) {
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 68, 9));
                    break;
                }
                // While the runner is not finished, a confirm on selection s sets selectedRow to s
                // + 2 and queues a dialog, unless scripts[s + 2] is already visible. Example:
                // selection 3 uses row and script 5.
                if (!GameScreen.scriptRunner.isFinished()) {
                    if (GameScreen.scripts[GameScreen.animationPlayer.getCurrent().selection + 2].visible) {
                        break;
                    }
                    GameScreen.menuController.selectedRow = GameScreen.animationPlayer.getCurrent().selection + 2;
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(0, 67, 9));
                } else {
                    // Once the runner is finished the reward is given here: row 5 (selection 3)
                    // adds money and row 7 (selection 5) raises levels; other selections do
                    // nothing.
                    if (GameScreen.animationPlayer.getCurrent().selection + 2 == 5) {
                        // +20000 gold (cap 100000)
                        GameScreen.itemManager.money += 20000;
                        // Example: 90000 + 20000 = 110000 is cut back to 100000.
                        if (GameScreen.itemManager.money > 100000) {
                            GameScreen.itemManager.money = 100000;
                        }
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(1, 36, 14));
                    } else if (GameScreen.animationPlayer.getCurrent().selection + 2 == 7) {
                        // +2 levels for every hero at level 38 or below
                        for (int i = 0; i < GameScreen.party.units.length; i++) {
                            // Each recruited hero at level 38 or below gains two levels, with
                            // stats recalculated after each step, so 38 becomes 40.
                            if (GameScreen.party.units[i].recruited && GameScreen.party.units[i].level <= 38) {
                                GameScreen.party.units[i].level++;
                                GameScreen.party.units[i].recalcStats(true);
                                GameScreen.party.units[i].level++;
                                GameScreen.party.units[i].recalcStats(true);
                            }
                        }
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(1, 36, 14));
                    }
                }
                break;
            }

            case -1: case 50: // up
                if (GameScreen.animationPlayer.getCurrent().selection > 0) {
                    GameScreen.animationPlayer.getCurrent().selection--;
                } else {
                    // The list length comes from rewardNames, and both directions wrap.
                    GameScreen.animationPlayer.getCurrent().selection = GameResources.rewardNames.length - 1;
                }
                break;

            case -2: case 56: // down
                if (GameScreen.animationPlayer.getCurrent().selection < GameResources.rewardNames.length - 1) {
                    GameScreen.animationPlayer.getCurrent().selection++;
                } else {
                    GameScreen.animationPlayer.getCurrent().selection = 0;
                }
                break;
        }
    }

    //
    // --- State 68: pay 1000 gold, then start a random countdown ---
    private void handleLotteryKey(int key) {
        switch (key) {
            case -7:
                // Cancel works only in phase 0, so once the fee is paid this key cannot close the
                // view.
                if (GameScreen.menuController.animPhase == 0) {
                    GameScreen.animationPlayer.dequeue();
                }
                break;

            case -6: case -5: case 53: // advances the phase
                if (GameScreen.menuController.animPhase == 0) {
                    // Phase 0 to 1 costs 1000; with exactly 1000 the payment goes through and
                    // leaves 0.
                    if (GameScreen.itemManager.money >= 1000) {
                        GameScreen.itemManager.money -= 1000;
                        GameScreen.menuController.animPhase = 1;
                    } else {
                        GameScreen.animationPlayer.enqueue(
                            GameScreen.animationPlayer.selectAt(1, 34, 14)); // Insufficient gold
                    }
                } else if (GameScreen.menuController.animPhase == 1) {
                    // Phase 1 to 2 picks frameLimit from randomInt(10, 20); later phases ignore
                    // the confirm here. handleMessageKey sets animPhase back to 0 when message 55
                    // is dismissed.
                    GameScreen.menuController.animPhase = 2;
                    GameScreen.menuController.frameLimit = (byte) GeneralUtils.randomInt(10, 20);
                }
                break;
        }
    }

    //
    // --- State 66: use a skill of the selected combatant ---
    private void handleSkillKey(int key) {
        switch (key) {
            case -7: // cancel
                GameScreen.animationPlayer.dequeue();
                break;

            case -6: case -5: case 53: {
                // The combatant is equipped[battle.lastSelected]. skillData holds 7 values per
                // skill: s * 7 is compared with the level and s * 7 + 6 with SP, so skill 2 uses
                // entries 14 and 20.
                Fighter fighter = GameScreen.party.equipped[GameScreen.battle.lastSelected];
                if (fighter.level < Fighter.skillData[fighter.fighterType][GameScreen.animationPlayer.getCurrent().selection * 7]) {
                    // Level is checked before SP, so a skill that fails both shows only the level
                    // message.
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(1, 46, 14)); // Insufficient level
                } else if (fighter.currentSp < Fighter.skillData[fighter.fighterType][GameScreen.animationPlayer.getCurrent().selection * 7 + 6]) {
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(1, 47, 14)); // Insufficient SP
                } else {
                    GameScreen.animationPlayer.dequeue();
                    GameScreen.menuController.resetSelection();
                    fighter.useSkill(GameScreen.animationPlayer.getCurrent().selection);
                    GameScreen.battle.skillUsed = true;
                }
                break;
            }

            case -1: case 50: // up
                if (GameScreen.animationPlayer.getCurrent().selection > 0) {
                    GameScreen.animationPlayer.getCurrent().selection--;
                }
                break;

            case -2: case 56: // down
                // Skills run from 0 to 2 with no wrap.
                if (GameScreen.animationPlayer.getCurrent().selection < 2) {
                    GameScreen.animationPlayer.getCurrent().selection++;
                }
                break;
        }
    }

    //
    // --- States 17-26: save, load, item use, quantity and yes/no dialogs ---
    private void handleActionKey(int actionId, int key) {
        switch (key) {
            // Cancel clears selectedRow and confirmPending for every action id, so a buy cancelled
            // at its confirm cannot leave the unlock path armed for a later buy.
            case -7: // cancel
                GameScreen.animationPlayer.dequeue();
                GameScreen.menuController.selectedRow = 0;
                confirmPending = false;
                break;

            case -6: case -5: case 53:
                if (actionId == 17) { // Save
                      // Save writes file selectedTab + 1 and, on success, reloads slot names so
                      // the list shows the new save.
                      GameScreen.animationPlayer.dequeue();
                      if (game.saveGame(GameScreen.menuController.selectedTab + 1)) {
                          game.loadSaveSlotNames();
                          GameScreen.animationPlayer.enqueue(
                              GameScreen.animationPlayer.selectAt(1, 49, 14));
                      } else {
                          GameScreen.animationPlayer.enqueue(
                              GameScreen.animationPlayer.selectAt(1, 48, 14));
                      }
                } else if (actionId == 18) { // Load
                      GameScreen.animationPlayer.dequeue();
                      // A successful load reloads the world's script, sets status 3, returns to
                      // map mode 4 and clears every sprite; when the load began on the main menu
                      // (savedMode 8) the logo is unloaded and menus released as well.
                      if (game.loadGame(GameScreen.menuController.selectedTab + 1)) {
                          GameScreen.interpreter.loadProgram(GameScreen.gameWorld.filePath);
                          GameScreen.interpreter.setStatus(3);
                          game.gameMode = 4;
                          GameScreen.animationPlayer.clear();
                          if (game.savedMode == 8) {
                              GameResources.loadLogo(false);
                              game.releaseMenus();
                          }
                      } else {
                          GameScreen.animationPlayer.enqueue(
                              GameScreen.animationPlayer.selectAt(1, 50, 14));
                      }
                } else if (actionId == 19) {
                      // Action 19 clears every sprite and moves to mode 6 through transition 5.
                      GameScreen.animationPlayer.clear();
                      game.startTransition(5);
                      game.gameMode = 6;
                } else if (actionId == 20) {
                      // The recipe index is selectedTab * 4 + selectedRow, left by handleForgeKey.
                      // Once the runner is finished the result item is given directly; otherwise
                      // craftFormula does the craft.
                      if (GameScreen.scriptRunner.isFinished()) {
                          GameScreen.itemManager.giveItem(GameScreen.itemManager.formulas[GameScreen.menuController.selectedTab * 4 + GameScreen.menuController.selectedRow].resultItemId, 1);
                      } else {
                          GameScreen.itemManager.craftFormula(GameScreen.menuController.selectedTab * 4 + GameScreen.menuController.selectedRow);
                      }
                      GameScreen.achievements.recordEvent(7, null);
                      GameScreen.animationPlayer.dequeue();
                      GameScreen.animationPlayer.enqueue(
                          GameScreen.animationPlayer.selectAt(1, 32, 14));
                } else if (actionId == 21) { // Buy item
                      GameScreen.animationPlayer.dequeue();
                      StatBlock item = GameScreen.itemManager.shopItems[cellIndex].copy();
                      // quantity comes from the picker, at most 99, or was set to 1 in
                      // handleBuyKey, so it fits the byte count.
                      item.count = (byte) GameScreen.menuController.quantity;
                      // Example: 12 units at value 50 cost 600; with 599 money the buy is refused
                      // and nothing is charged.
                      if (item.count * item.value > GameScreen.itemManager.money) {
                          GameScreen.animationPlayer.enqueue(
                              GameScreen.animationPlayer.selectAt(1, 34, 14)); // Insufficient gold
                          break;
                      }
                      // Set only in handleBuyKey for single items. On this path the item is
                      // marked purchased and paid for, but it is never added to the inventory.
                      if (confirmPending) {
                          confirmPending = false;
                          GameScreen.itemManager.formulaUnlocked[item.typeId - 80] = true;
                          GameScreen.animationPlayer.enqueue(
                              GameScreen.animationPlayer.selectAt(1, 36, 14));
                          GameScreen.itemManager.money -= GameScreen.itemManager.shopItems[cellIndex].value * item.count;
                          break;
                      }
                      // Money is taken only after addItem succeeds; when it fails a message is
                      // shown and nothing is charged.
                      if (GameScreen.itemManager.addItem(GameScreen.itemManager.inventory, item)) {
                          GameScreen.animationPlayer.enqueue(
                              GameScreen.animationPlayer.selectAt(1, 36, 14));
                          GameScreen.itemManager.money -= GameScreen.itemManager.shopItems[cellIndex].value * item.count;
                      } else {
                          GameScreen.animationPlayer.enqueue(
                              GameScreen.animationPlayer.selectAt(1, 35, 14));
                      }
                      GameScreen.menuController.resetScroll();
                } else if (actionId == 22) {
                      GameScreen.animationPlayer.dequeue();
                      GameScreen.menuController.resetSelection();
                      // cellIndex is the inventory cell chosen in handleBagKey. The page count is
                      // recounted after the change.
                      GameScreen.itemManager.sellItem(cellIndex, GameScreen.menuController.quantity);
                      GameScreen.menuController.pageCount = GameScreen.itemManager.pageCount(GameScreen.itemManager.inventory, 4);
                      GameScreen.achievements.recordEvent(6, null);
                      GameScreen.animationPlayer.enqueue(
                          GameScreen.animationPlayer.selectAt(1, 37, 14));
                      GameScreen.menuController.resetScroll();
                } else if (actionId == 23) { // Quantity picker
                      // Quantity is tens * 10 + ones, from 0 to 99; tens 1 and ones 2 give 12. A
                      // total of 0 leaves the picker open.
                      GameScreen.menuController.quantity = GameScreen.menuController.quantityTens * 10 + GameScreen.menuController.quantityOnes;
                      if (GameScreen.menuController.quantity > 0) {
                          GameScreen.animationPlayer.dequeue();
                          // selectedSub says where the amount goes: 9 passes it to the buy step, 4
                          // checks it against the stack's count. Example: a stack of 5 with
                          // quantity 7 shows a message instead of continuing.
                          if (GameScreen.menuController.selectedSub == 9) {
                              GameScreen.animationPlayer.enqueue(
                                  GameScreen.animationPlayer.selectAt(1, 21, 13));
                          } else if (GameScreen.menuController.selectedSub == 4) {
                              if (GameScreen.menuController.quantity > GameScreen.itemManager.inventory[cellIndex].count) {
                                  GameScreen.animationPlayer.enqueue(
                                      GameScreen.animationPlayer.selectAt(1, 38, 14));
                              } else {
                                  GameScreen.animationPlayer.enqueue(
                                      GameScreen.animationPlayer.selectAt(1, 22, 13));
                              }
                          }
                      }
                } else if (actionId == 24) {
                      // Selection 0 queues the same request handleBagKey uses for rarity 3 in
                      // battle; otherwise a stack above 1 goes to the quantity picker and a single
                      // item continues with quantity 1.
                      if (GameScreen.animationPlayer.getCurrent().selection == 0) {
                          GameScreen.animationPlayer.dequeue();
                          GameScreen.animationPlayer.enqueue(
                              GameScreen.animationPlayer.selectAt(1, 25, 13));
                      } else {
                          GameScreen.animationPlayer.dequeue();
                          if (GameScreen.itemManager.inventory[cellIndex].count > 1) {
                              GameScreen.animationPlayer.enqueue(
                                  GameScreen.animationPlayer.selectAt(1, 23, 13)); // Quantity dialog
                          } else {
                              GameScreen.menuController.quantity = 1;
                              GameScreen.animationPlayer.enqueue(
                                  GameScreen.animationPlayer.selectAt(1, 22, 13));
                          }
                      }
                } else if (actionId == 25) { // Use item
                      if (game.gameMode == 10) { // In battle
                          // In battle, the target must be present, not in stance 4 and not idle.
                          // Outside battle, it must have recruited.
                          if (GameScreen.party.equipped[GameScreen.animationPlayer.getCurrent().page] != null
                                  && GameScreen.party.equipped[GameScreen.animationPlayer.getCurrent().page].getTimeout() != 4
                                  && !GameScreen.party.equipped[GameScreen.animationPlayer.getCurrent().page].isIdle) {
                              // In battle a successful use clears every sprite, while outside
                              // battle only this dialog closes and the row resets. A target that
                              // fails the checks leaves the dialog open.
                              GameScreen.itemManager.useItem(cellIndex, GameScreen.party.equipped, GameScreen.animationPlayer.getCurrent().page);
                              GameScreen.animationPlayer.clear();
                          }
                      } else if (GameScreen.party.units[GameScreen.animationPlayer.getCurrent().page].recruited) {
                          GameScreen.itemManager.useItem(cellIndex, GameScreen.party.units, GameScreen.animationPlayer.getCurrent().page);
                          GameScreen.animationPlayer.dequeue();
                          GameScreen.menuController.selectedRow = 0;
                      }
                } else if (actionId == 26) { // Sound on/off
                      // Selection 0 turns sound off and calls controlMedia(1, 0); the other choice
                      // restarts music only if sound was off, using the track for the current
                      // map's level tier.
                      if (GameScreen.animationPlayer.getCurrent().selection == 0) {
                          GameScreen.soundOn = false;
                          GameScreen.audioPlayer.controlMedia((byte) 1, (byte) 0);
                      } else {
                          if (!GameScreen.soundOn) {
                              GameScreen.soundOn = true;
                              GameScreen.audioPlayer.playMidi(
                                  GameResources.musicPaths[GameResources.getLevelTier(GameScreen.gameMap.getMapIndex())]);
                          }
                      }
                      GameScreen.animationPlayer.dequeue();
                }
                break;

            case -3: case 52: // left
                if (actionId == 23) { // Picker
                    // digitCursor 0 edits the tens digit and 1 edits the ones digit.
                    if (GameScreen.menuController.digitCursor > 0) {
                        GameScreen.menuController.digitCursor--;
                    }
                } else if (actionId == 25 && GameScreen.animationPlayer.getCurrent().page > 0) {
                    GameScreen.animationPlayer.getCurrent().page--;
                }
                break;

            case -4: case 54: // right
                if (actionId == 23) { // Picker
                    if (GameScreen.menuController.digitCursor < 1) {
                        GameScreen.menuController.digitCursor++;
                    }
                } else if (actionId == 25) { // Use item
                    if (game.gameMode == 10) { // In battle
                        if (GameScreen.animationPlayer.getCurrent().page + 1 < GameScreen.party.equipped.length
                                && GameScreen.party.equipped[GameScreen.animationPlayer.getCurrent().page + 1] != null) {
                            GameScreen.animationPlayer.getCurrent().page++;
                        }
                    } else if (GameScreen.animationPlayer.getCurrent().page + 1 < GameScreen.party.units.length
                            && GameScreen.party.units[GameScreen.animationPlayer.getCurrent().page + 1] != null) {
                        GameScreen.animationPlayer.getCurrent().page++;
                    }
                }
                break;

            case -1: case 50: // up
                if (actionId == 23) { // Picker
                    if (GameScreen.menuController.digitCursor == 0) {
                        // Each digit wraps 0 to 9 both ways: up on 9 gives 0 and down on 0 gives
                        // 9.
                        if (GameScreen.menuController.quantityTens < 9) {
                            GameScreen.menuController.quantityTens++;
                        } else {
                            GameScreen.menuController.quantityTens = 0;
                        }
                    } else if (GameScreen.menuController.quantityOnes < 9) {
                        GameScreen.menuController.quantityOnes++;
                    } else {
                        GameScreen.menuController.quantityOnes = 0;
                    }
                } else if (actionId == 24) {
                    // Actions 24 and 26 have two options, so up and down both flip selection
                    // between 0 and 1.
                    if (GameScreen.animationPlayer.getCurrent().selection == 0) {
                        GameScreen.animationPlayer.getCurrent().selection = 1;
                    } else {
                        GameScreen.animationPlayer.getCurrent().selection = 0;
                    }
                } else if (actionId == 26) {
                    if (GameScreen.animationPlayer.getCurrent().selection == 0) {
                        GameScreen.animationPlayer.getCurrent().selection = 1;
                    } else {
                        GameScreen.animationPlayer.getCurrent().selection = 0;
                    }
                }
                break;

            case -2: case 56: // down
                if (actionId == 23) { // Picker
                    if (GameScreen.menuController.digitCursor == 0) {
                        if (GameScreen.menuController.quantityTens > 0) {
                            GameScreen.menuController.quantityTens--;
                        } else {
                            GameScreen.menuController.quantityTens = 9;
                        }
                    } else if (GameScreen.menuController.quantityOnes > 0) {
                        GameScreen.menuController.quantityOnes--;
                    } else {
                        GameScreen.menuController.quantityOnes = 9;
                    }
                } else if (actionId == 24) {
                    if (GameScreen.animationPlayer.getCurrent().selection == 0) {
                        GameScreen.animationPlayer.getCurrent().selection = 1;
                    } else {
                        GameScreen.animationPlayer.getCurrent().selection = 0;
                    }
                } else if (actionId == 26) {
                    if (GameScreen.animationPlayer.getCurrent().selection == 1) {
                        GameScreen.animationPlayer.getCurrent().selection = 0;
                    } else {
                        GameScreen.animationPlayer.getCurrent().selection = 1;
                    }
                }
                break;
        }
    }

    //
    // --- Message states (30-58) ---
    private void handleMessageKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
            case 53: // 5
            {
                // Only confirm and cancel keys act; any other key leaves the message shown.
                int stateId = GameScreen.animationPlayer.getCurrentId();
                // Message 54 is not dequeued in this branch; every other id, 48 and 55 included,
                // is dequeued here before the checks below.
                if (stateId != 54) {
                    // For message 52 with the runner done and a transition pending, the transition
                    // ends, the world result becomes 1, every sprite is cleared and the game is
                    // saved to slot 1 before leaving. Other 52 paths save to slot 1 and then
                    // dequeue once more after their own handling.
                    if (stateId == 52) {
                        if (GameScreen.scriptRunner.isDone()) {
                            if (ScriptCommand.transitioning) {
                                ScriptCommand.transitioning = false;
                                GameScreen.interpreter.setStatus(3);
                                GameScreen.gameWorld.result = 1;
                                GameScreen.animationPlayer.clear();
                                if (GameScreen.menuController.selectedRow == 6) {
                                    GameScreen.party.units[0].isFrozen = true;
                                }
                                game.saveGame(1);
                                break;
                            }
                            GameScreen.animationPlayer.dequeue();
                            if (GameScreen.menuController.selectedRow == 6) {
                                GameScreen.party.units[0].isFrozen = true;
                                GameScreen.gameWorld.setFlag(5);
                            }
                        } else if (!GameScreen.scriptRunner.isEnabled() && GameScreen.scriptRunner.checkAndReset()) {
                            if (game.gameMode == 10) {
                                for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
                                    if (GameScreen.party.equipped[i] != null) {
                                        GameScreen.party.equipped[i].restart();
                                        // battle.state is set to 0 only when at least one equipped
                                        // slot is non-null.
                                        GameScreen.battle.state = 0;
                                    }
                                }
                            }
                            if (GameScreen.menuController.selectedRow == 5) {
                                GameScreen.itemManager.money += 20000;
                            }
                            if (GameScreen.menuController.selectedRow == 7) {
                                for (byte i = 0; i < GameScreen.party.units.length; i++) {
                                    if (GameScreen.party.units[i].recruited) {
                                        GameScreen.party.units[i].level++;
                                        GameScreen.party.units[i].recalcStats(true);
                                        GameScreen.party.units[i].level++;
                                        GameScreen.party.units[i].recalcStats(true);
                                    }
                                }
                            }
                            if (GameScreen.menuController.selectedRow == 8) {
                                // Here row holds the flat owned index stored by handleForgeKey,
                                // not a page.
                                GameScreen.itemManager.giveItem(GameScreen.itemManager.formulas[GameScreen.menuController.selectedTab].resultItemId, 1);
                            }
                            GameScreen.animationPlayer.dequeue();
                        }
                        // Slot 1 is the file the save dialog writes for its first slot,
                        // selectedTab 0.
                        game.saveGame(1);
                    }
                    GameScreen.animationPlayer.dequeue();
                }
                // Dismissing message 48 queues another message at once.
                if (stateId == 48) {
                    GameScreen.animationPlayer.enqueue(
                        GameScreen.animationPlayer.selectAt(1, 51, 14));
                    break;
                }
                // Dismissing message 55 resets the lottery phase and clears the message text, so
                // handleLotteryKey starts again at phase 0.
                if (stateId == 55) {
                    GameScreen.menuController.animPhase = 0;
                    GameScreen.menuController.message = null;
                }
                break;
            }
        }
    }

    //
    // --- State 67 ---
    private void handleExitKey(int key) {
        switch (key) {
            case -7: // cancel
                // Cancel sets the world result to 0 and ends any pending script transition with
                // status 3, the counterpart of result 1 set when message 52 completes.
                GameScreen.gameWorld.result = 0;
                if (ScriptCommand.transitioning) {
                    ScriptCommand.transitioning = false;
                    GameScreen.interpreter.setStatus(3);
                }
                GameScreen.animationPlayer.dequeue();
                break;

            case -6: case -5: case 53:
                // startSending receives selectedRow, which the handlers here set to 6, 8, 9, 10 or
                // shop selection + 2 just before queuing selectAt(0, 67, 9).
                GameScreen.scriptRunner.startSending(GameScreen.menuController.selectedRow);
                GameScreen.animationPlayer.enqueue(
                    GameScreen.animationPlayer.selectAt(1, 54, 14));
                break;
        }
    }

    //
    // --- Game mode 11 ---
    private void handleRegionKey(int key) {
        game.keyPending = false;

        switch (key) {
            case -2: // 8
            case 56:
                // Region runs from 0 to 4 with no wrap.
                if (GameScreen.gameMap.region < 4) {
                    GameScreen.gameMap.region++;
                }
                break;

            case -1: // 2
            case 50:
                if (GameScreen.gameMap.region > 0) {
                    GameScreen.gameMap.region--;
                }
                break;

            case -5:
            case -6:
            case 53: // 5
                // Confirm enters the chosen region through transition 1 and picks a tip.
                game.gameMode = 6;
                game.startTransition(1);
                game.pickRandomTip();
                break;

            case -7:
                // Cancel clears the battle enemy, deactivates the map, drops the retry flag and
                // unloads world images before transition 2.
                GameScreen.gameWorld.battleEnemy = null;
                GameScreen.gameMap.active = false;
                GameScreen.battle.retryAfterLoss = false;
                GameResources.loadWorldImages(false);
                game.gameMode = 6;
                game.startTransition(2);
                game.pickRandomTip();
                break;
        }
    }
}
