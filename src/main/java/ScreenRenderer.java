/*
 * Draws the game's fixed 176x204 menu panels, centred on the screen through offsetX and offsetY,
 * for SpriteState records whose state code picks the screen. For each sprite, paintSprite draws
 * the background and border boxes for its code, and drawOverlay then sends it to one private
 * drawer. That drawer fills in text, numbers, portraits, blinking page arrows and the animated
 * selection cursor. The drawers read game data through GameScreen's static fields, and the public
 * selection, quantity and lottery fields of this object. paintSprite's full-panel fill would cover
 * anything drawn earlier, so it has to run before drawOverlay for the same sprite. Some drawers
 * also change state while drawing: the lottery moves its wheel and pays out, the help page
 * scrolls, and the sending popup reacts to scriptRunner.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One instance holds one set of selection and lottery fields, and they are shared by every sprite
 * it draws. Two panels shown at once would therefore read the same selectedTab, selectedRow and
 * lottery state.
 */
public class ScreenRenderer implements SpriteLayer {
    /**
     * Left edge of the centred panel. createSprite hands this and offsetY to every new sprite as
     * its start position.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Read here only for gameMode and saveSlotNames.
     */
    private GameScreen game;
    /**
     * Scratch position that drawLottery overwrites for each prize slot it lays out. The starting
     * 28,20 is the position of slot 0.
     */
    private int slotX = 28;
    private int slotY = 20;
    /**
     * Lottery cursor position. It is recomputed from frameIndex at the end of each drawLottery
     * call and read at the start of the next, so the arrows drawn show the position computed on
     * the previous call. It starts on slot 0.
     */
    private int cursorX = 28;
    private int cursorY = 20;
    /**
     * Maps each of the 16 ring positions to an award index cycling through 0-5. The same index
     * chooses the image from awardImages and the prize passed to giveReward.
     */
    private final byte[] slotOrder = {2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5};
    /**
     * Has several meanings. It is the page in the bag and buy lists, the fighter whose stats the
     * item panel shows, and the highlighted save slot. It is also the unread frameIdx passed to
     * drawCharacterCard.
     */
    public int selectedTab;
    /**
     * Row 0-3 on the current page of the bag and buy lists, and the scripts index used by
     * drawSendResult.
     */
    public int selectedRow;
    /**
     * Only cleared by resetSelection; no drawer here reads it.
     */
    public int selectedSub;
    /**
     * Page total for the item and bag lists. It is read only to make the right arrow steady on
     * page pageCount - 1.
     */
    public int pageCount;
    /**
     * Page used for the item panel's description text, which is separate from the sprite's page
     * used for the list itself.
     */
    public int pageIndex;
    /**
     * Cleared with the two digits by resetScroll; the drawing code here does not read it.
     */
    public int quantity;
    /**
     * Counts drawLottery calls since the last wheel step in phase 2, and is reset to 0 on each
     * step.
     */
    public int spinTimer;
    public int digitCursor;
    /**
     * The two digits shown in the quantity prompt (state 23). digitCursor selects which digit the
     * up and down arrows sit over: 0 for tens, 1 for ones.
     */
    public int quantityOnes; // quantity digit inputs
    public int quantityTens; // quantity digit inputs
    /**
     * Lottery phase. 0 shows the cost prompt, 1 spins one slot per call, and 2 slows the wheel to
     * a stop and pays out before returning to 0.
     */
    public byte animPhase;
    /**
     * Ring position of the lottery cursor, kept within 0-15 by wrapping to 0 after 15.
     */
    public byte frameIndex;
    /**
     * In phase 2 this is both the number of steps taken so far and the wait, in calls, before the
     * next step.
     */
    public byte frameCounter;
    /**
     * Number of slowing steps in phase 2; this class only reads it. The stop test uses ==, so
     * reaching this value is the only way the slowing spin ends.
     */
    public byte frameLimit;
    /**
     * Text of the state 55 popup, centred by its length. It must be non-null whenever that state
     * is drawn.
     */
    public String message = null;

    /**
     * Centres the 176x204 panel on the screen. Example: a 240x320 screen gives offsetX (240 - 176)
     * / 2 = 32 and offsetY (320 - 204) / 2 = 58. A screen smaller than the panel gives negative
     * offsets, and the panel runs past the edges.
     */
    public ScreenRenderer(GameScreen game) {
        this.game = game;
        offsetX = (GameScreen.screenWidth - 176) / 2;
        offsetY = (GameScreen.screenHeight - 204) / 2;
    }

    /**
     * Goes back to the first page and first row of the lists. pageCount, the quantity digits and
     * the lottery fields keep their values.
     */
    public void resetSelection() {
        selectedTab = 0;
        selectedRow = 0;
        selectedSub = 0;
        pageIndex = 0;
    }

    /**
     * Sets the quantity prompt back to 00 and clears the combined quantity with it.
     */
    public void resetScroll() {
        quantityOnes = 0;
        quantityTens = 0;
        quantity = 0;
    }

    /**
     * Draws one party member's stat card; sprite.page picks the fighter. Stats appear only
     * for fighters with recruited set, while name, portrait and arrows always appear. frameIdx and
     * canvas are not read here.
     */
    private void drawCharacterCard(SpriteState sprite, int frameIdx, boolean disabled, Graphics canvas) {
        // page indexes party.units directly. The arrow code below treats 0 and 4 as the ends, so
        // five fighters are expected.
        if (GameScreen.party.units[sprite.page].recruited) {
            // 等级
            ImageRenderer.drawNumberDigits(sprite.startX + 86, sprite.startY + 61, 7, 8, 2, GameScreen.party.units[sprite.page].level, GameResources.numberImage);
            // HP
            ImageRenderer.drawNumberDigits(sprite.startX + 86, sprite.startY + 79, 7, 8, 3, GameScreen.party.units[sprite.page].currentHp, GameResources.numberImage);
            // Separator glyph between current and maximum HP. The three 7-pixel digits that start
            // at x+86 end at 86 + 3*7 = 107, so the glyph follows them directly and the maximum
            // starts one glyph later at 114.
            ImageRenderer.drawImageOffset(sprite.startX + 107, sprite.startY + 79, 7, 8, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(sprite.startX + 114, sprite.startY + 79, 7, 8, 3, GameScreen.party.units[sprite.page].maxHp, GameResources.numberImage);
            // MP
            ImageRenderer.drawNumberDigits(sprite.startX + 86, sprite.startY + 97, 7, 8, 3, GameScreen.party.units[sprite.page].currentSp, GameResources.numberImage);
            ImageRenderer.drawImageOffset(sprite.startX + 107, sprite.startY + 97, 7, 8, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(sprite.startX + 114, sprite.startY + 97, 7, 8, 3, GameScreen.party.units[sprite.page].maxSp, GameResources.numberImage);
            // Exp
            ImageRenderer.drawNumberDigits(sprite.startX + 86, sprite.startY + 115, 7, 8, 4, GameScreen.party.units[sprite.page].levelExp, GameResources.numberImage);
            // Experience uses four digits, so its separator moves to 86 + 4*7 = 114 and the second
            // value starts at 121.
            ImageRenderer.drawImageOffset(sprite.startX + 114, sprite.startY + 115, 7, 8, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(sprite.startX + 121, sprite.startY + 115, 7, 8, 4, GameScreen.party.units[sprite.page].nextLevelExp, GameResources.numberImage);
            // 攻击/防御/速度/怒气速度
            ImageRenderer.drawNumberDigits(sprite.startX + 86, sprite.startY + 133, 7, 8, 3, GameScreen.party.units[sprite.page].attack, GameResources.numberImage);
            // Second column at x+144. Defence is paired with attack on row 133, and rage speed
            // with battle speed on row 151.
            ImageRenderer.drawNumberDigits(sprite.startX + 144, sprite.startY + 133, 7, 8, 3, GameScreen.party.units[sprite.page].defense, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(sprite.startX + 86, sprite.startY + 151, 7, 8, 3, GameScreen.party.units[sprite.page].battleSpeed, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(sprite.startX + 144, sprite.startY + 151, 7, 8, 3, GameScreen.party.units[sprite.page].rageSpeed, GameResources.numberImage);
        }
        // The name line and portrait are drawn for recruited and unrecruited fighters alike. The
        // text is the title picked by playerIndex, and it is drawn to ImageRenderer.graphics
        // rather than canvas.
        GameScreen.font.drawStringBuffered(GameResources.titleNames[GameScreen.party.units[sprite.page].playerIndex], sprite.startX + 86, sprite.startY + 40, -1, ImageRenderer.graphics);
        ImageRenderer.drawFace(sprite.startX + 69, sprite.startY + 6, sprite.page);
        // disabled only hides the two page arrows; the one caller in this class passes false.
        if (!disabled) {
            // 箭头
            if (sprite.page == 0) {
                // On the first fighter the left arrow is steady. On other fighters it shows only
                // while the millisecond clock modulo 1000 is above 500, so it blinks for half of
                // each second. The right arrow uses the same rule, with page 4 as its steady case.
                ImageRenderer.drawPageArrow(sprite.startX + 55, sprite.startY + 17, 2);
            } else if (System.currentTimeMillis() % 1000L > 500L) {
                ImageRenderer.drawPageArrow(sprite.startX + 55, sprite.startY + 17, 2);
            }
            if (sprite.page == 4) {
                ImageRenderer.drawPageArrow(sprite.startX + 103, sprite.startY + 17, 3);
            } else if (System.currentTimeMillis() % 1000L > 500L) {
                ImageRenderer.drawPageArrow(sprite.startX + 103, sprite.startY + 17, 3);
            }
        }
        // The name image goes to the right of the portrait, level with the arrows, and is drawn
        // for every fighter.
        ImageRenderer.drawName(sprite.startX + 122, sprite.startY + 11, sprite.page);
    }

    /**
     * Main menu column for state 0. Cursor rows are 17 pixels apart from y+3, so selection 2 puts
     * the cursor at y+37. Money is drawn in a six-digit field near the bottom of the column.
     */
    private void drawSelectionFrame(SpriteState sprite, Graphics canvas) {
        ImageRenderer.drawAnimatedImage(sprite.startX + 5, sprite.startY + 3 + sprite.selection * 17, 9, 16, GameResources.selectImage);

        // 金币
        ImageRenderer.drawNumberDigits(sprite.startX + 103, sprite.startY + 171, 7, 8, 6, GameScreen.itemManager.money, GameResources.numberImage);
    }
    /**
     * Equipment screen for state 2. page picks the fighter and selection picks a row 0-4. The
     * bottom box describes the selected item, or shows the title hint on row 4.
     */
    private void drawEquipmentPanel(SpriteState sprite, Graphics canvas) {
        ImageRenderer.drawFace(sprite.startX + 23, sprite.startY + 27, sprite.page);
        if (sprite.page == 0) {
            // Same arrow rule as the character card: steady at the ends, page 0 and page 4, and
            // blinking otherwise.
            ImageRenderer.drawPageArrow(sprite.startX + 8, sprite.startY + 38, 2);
        } else if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 8, sprite.startY + 38, 2);
        }
        if (sprite.page == 4) {
            ImageRenderer.drawPageArrow(sprite.startX + 59, sprite.startY + 38, 3);
        } else if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 59, sprite.startY + 38, 3);
        }
        // Stats appear only for fighters with recruited set; the skill list below is always drawn.
        if (GameScreen.party.units[sprite.page].recruited) {
            ImageRenderer.drawNumberDigits(sprite.startX + 97, sprite.startY + 31, 7, 8, 3, GameScreen.party.units[sprite.page].maxHp, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(sprite.startX + 97, sprite.startY + 47, 7, 8, 3, GameScreen.party.units[sprite.page].maxSp, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(sprite.startX + 148, sprite.startY + 31, 7, 8, 3, GameScreen.party.units[sprite.page].defense, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(sprite.startX + 148, sprite.startY + 47, 7, 8, 3, GameScreen.party.units[sprite.page].attack, GameResources.numberImage);
        }

        // The loop stops after four rows, so at most equipment[0..3] are read. Row 4 exists only as a
        // cursor position, where the title hint is shown instead.
        for (byte slot = 0; slot < 5; slot++) {

            // The selected row gets the highlight value -16711936 and the other rows get -1. The
            // other lists in this class use the same pair.
            int color;
            if (sprite.selection == slot) {
                color = -16711936;
            } else {
                color = -1;
            }

            if (slot > 3) {
                break;
            }

            // An empty slot shows the fixed placeholder text meaning not equipped instead of an
            // item label.
            if (GameScreen.party.units[sprite.page].equipment[slot] != null) {
                GameScreen.font.drawStringBuffered(GameScreen.party.units[sprite.page].equipment[slot].label, sprite.startX + 82, sprite.startY + 68 + slot * 16, color, canvas);
            } else {
                GameScreen.font.drawStringBuffered("未装备", sprite.startX + 82, sprite.startY + 68 + slot * 16, color, canvas);
            }
        }

        // The fighter's title goes on row 133, just below the last equipment row at 68 + 3*16 =
        // 116. It is drawn with the highlight value whatever the selection.
        GameScreen.font.drawStringBuffered(GameResources.titleNames[GameScreen.party.units[sprite.page].playerIndex], sprite.startX + 82, sprite.startY + 133, -16711936, canvas);
        // Rows 0-3 describe the selected equipment, or repeat the placeholder when the slot is
        // empty. Row 4 shows the fixed title hint. The placeholder and hint sit at y+158, two
        // pixels below where a wrapped description starts.
        if (sprite.selection < 4) {
            if (GameScreen.party.units[sprite.page].equipment[sprite.selection] != null) {
                GameScreen.font.drawStringInRows(GameScreen.party.units[sprite.page].equipment[sprite.selection].description, 12, sprite.startX + 13, sprite.startY + 156, -1, canvas);
            } else {
                GameScreen.font.drawStringBuffered("未装备", sprite.startX + 13, sprite.startY + 158, -1, canvas);
            }
        } else {
            GameScreen.font.drawStringBuffered("角色的成就称号", sprite.startX + 13, sprite.startY + 158, -1, canvas);            
        }

        // Cursor y is 64 + selection*16, four pixels above each text row at 68 + slot*16, and it
        // reaches row 4 at y+128.
        ImageRenderer.drawAnimatedImage(sprite.startX + 62, sprite.startY + 64 + sprite.selection * 16, 9, 16, GameResources.selectImage);
    }
    /**
     * Item list in pages of four. page is the page, selection the row on that page, and
     * selectedTab the fighter whose stats are shown.
     */
    private void drawItemPanel(SpriteState sprite, Graphics canvas) {
        // Stats come from selectedTab, not page, so paging through items leaves the same fighter's
        // stats on screen.
        ImageRenderer.drawFace(sprite.startX + 23, sprite.startY + 27, selectedTab);
        ImageRenderer.drawNumberDigits(sprite.startX + 97, sprite.startY + 31, 7, 8, 3, GameScreen.party.units[selectedTab].maxHp, GameResources.numberImage);
        ImageRenderer.drawNumberDigits(sprite.startX + 97, sprite.startY + 47, 7, 8, 3, GameScreen.party.units[selectedTab].maxSp, GameResources.numberImage);
        ImageRenderer.drawNumberDigits(sprite.startX + 148, sprite.startY + 31, 7, 8, 3, GameScreen.party.units[selectedTab].defense, GameResources.numberImage);
        ImageRenderer.drawNumberDigits(sprite.startX + 148, sprite.startY + 47, 7, 8, 3, GameScreen.party.units[selectedTab].attack, GameResources.numberImage);
        // The left arrow is steady on page 0 and the right arrow is steady on page pageCount - 1.
        // Elsewhere each one blinks for half of each second.
        if (sprite.page == 0) {
            ImageRenderer.drawPageArrow(sprite.startX + 39, sprite.startY + 8, 2);
        } else if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 39, sprite.startY + 8, 2);
        }
        if (sprite.page == pageCount - 1) {
            ImageRenderer.drawPageArrow(sprite.startX + 125, sprite.startY + 8, 3);
        } else if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 125, sprite.startY + 8, 3);
        }

        for (byte slot = 0; slot < 4; slot++) {

            int color;
            if (sprite.selection == slot) {
                color = -16711936;
            } else {
                color = -1;
            }

            // Stops at the end of equipCandidates. Example: with 10 candidates, page 2 reads
            // indices 8 and 9, then slot 2 gives 10 > 9 and the loop ends.
            if (sprite.page * 4 + slot > GameScreen.itemManager.equipCandidates.length - 1) {
                break;
            }

            GameScreen.font.drawStringBuffered(GameScreen.itemManager.equipCandidates[sprite.page * 4 + slot].label, sprite.startX + 24, sprite.startY + 86 + slot * 14, color, canvas);
            // An ownerType of 0 or more names the owner from characterNames at x+114. A negative
            // value shows fixed text at x+106 instead.
            if (GameScreen.itemManager.equipCandidates[sprite.page * 4 + slot].ownerType >= 0) {
                GameScreen.font.drawStringBuffered(GameResources.characterNames[GameScreen.itemManager.equipCandidates[sprite.page * 4 + slot].ownerType], sprite.startX + 114, sprite.startY + 86 + slot * 14, color, canvas);
            } else {
                GameScreen.font.drawStringBuffered("没有装备", sprite.startX + 106, sprite.startY + 86 + slot * 14, color, canvas);
            }
        }

        // The description uses pageIndex rather than page, so the two must agree, and the
        // indexed item must exist.
        GameScreen.font.drawStringInRows(GameScreen.itemManager.equipCandidates[pageIndex * 4 + sprite.selection].description, 12, sprite.startX + 14, sprite.startY + 156, -1, canvas);
        // The cursor steps 14 pixels per row, three pixels above each text row at 86 + slot*14.
        ImageRenderer.drawAnimatedImage(sprite.startX + 13, sprite.startY + 83 + sprite.selection * 14, 9, 16, GameResources.selectImage);
    }
    /**
     * Bag screen for state 4. It shows four items per page, with selectedTab as the page and
     * selectedRow as the row.
     */
    private void drawBagPanel(SpriteState sprite, Graphics canvas) {
        // Money is drawn before the empty check so that it still appears when the bag holds
        // nothing.
        ImageRenderer.drawNumberDigits(sprite.startX + 89, sprite.startY + 188, 7, 8, 6, GameScreen.itemManager.money, GameResources.numberImage);
        // An empty first slot ends drawing here, so an empty bag shows no arrows, list,
        // description or cursor.
        if (GameScreen.itemManager.inventory[0] == null) {
            return;
        }

        if (selectedTab == 0) {
            ImageRenderer.drawPageArrow(sprite.startX + 39, sprite.startY + 8, 2);
        } else if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 39, sprite.startY + 8, 2);
        }
        if (selectedTab == pageCount - 1) {
            ImageRenderer.drawPageArrow(sprite.startX + 125, sprite.startY + 8, 3);
        } else if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 125, sprite.startY + 8, 3);
        }

        byte slot = 0;
        // The loop stops after four rows, at the array end, or at the first null, so items are
        // expected to be packed from the front. Example: with 6 items, page 1 reads indices 4 and
        // 5 and stops when index 6 is null.
        while ((slot < 4) && (selectedTab * 4 + slot < GameScreen.itemManager.inventory.length) && (GameScreen.itemManager.inventory[selectedTab * 4 + slot] != null)) {

            int color;
            if (selectedRow == slot) {
                color = -16711936;
            } else {
                color = -1;
            }
            
            GameScreen.font.drawStringBuffered(GameScreen.itemManager.inventory[selectedTab * 4 + slot].label, sprite.startX + 28, sprite.startY + 52 + slot * 14, color, canvas);
            // Each item's count is shown in two digits to the right of its name.
            ImageRenderer.drawNumberDigits(sprite.startX + 120, sprite.startY + 54 + slot * 14, 7, 8, 2, GameScreen.itemManager.inventory[selectedTab * 4 + slot].count, GameResources.numberImage);
            slot++;
        }

        // The null check skips the description when the cursor sits on an empty row. The cursor
        // below is still drawn there.
        if (GameScreen.itemManager.inventory[selectedTab * 4 + selectedRow] != null) {
            GameScreen.font.drawStringInRows(GameScreen.itemManager.inventory[selectedTab * 4 + selectedRow].description, 11, sprite.startX + 23, sprite.startY + 140, -1, canvas);
        }
        ImageRenderer.drawAnimatedImage(sprite.startX + 13, sprite.startY + 48 + selectedRow * 14, 9, 16, GameResources.selectImage);
    }
    /**
     * Wraps the log text at 12 per row from y+32, inside the single tall box that paintSprite
     * draws for state 5.
     */
    private void drawEventLog(SpriteState sprite, Graphics canvas) {
        GameScreen.font.drawStringInRows(GameScreen.eventLog.getText(), 12, sprite.startX + 14, sprite.startY + 32, -1, canvas);
    }
    /**
     * Five portraits are drawn. The status column is fixed to entry 0 for member 0; members 1-4
     * show entry 0 or 1 from joined[], or entry 2 when recruited is false.
     */
    private void drawPartyPanel(SpriteState sprite, Graphics canvas) {
        // The first loop draws all five portraits and names, 34 pixels apart.
        byte row = 0;

        while (row < 5) {

            ImageRenderer.drawFace(sprite.startX + 21, sprite.startY + 26 + row * 34, row);
            ImageRenderer.drawName(sprite.startX + 56, sprite.startY + 30 + row * 34, row);
            row++;
        }

        // Member 0's status is drawn once here and never highlighted, because the loop below
        // covers only members 1-4.
        GameScreen.font.drawStringBuffered(GameResources.battleStatusNames[0], sprite.startX + 120, sprite.startY + 37, -1, canvas);

        row = 0;
        while (row < 4) {

            int color;
            // selection counts member 0 as well, so selection - 1 matches the loop row. Selection
            // 0 highlights no status text and only moves the cursor.
            if (sprite.selection - 1 == row) {
                color = -16711936;
            } else {
                color = -1;
            }

            if (GameScreen.party.units[row + 1].recruited) {
                GameScreen.font.drawStringBuffered(GameResources.battleStatusNames[GameScreen.party.unlocked[row + 1] ? 0 : 1], sprite.startX + 120, sprite.startY + 68 + row * 34, color, canvas);
            } else {
                GameScreen.font.drawStringBuffered(GameResources.battleStatusNames[2], sprite.startX + 120, sprite.startY + 68 + row * 34, color, canvas);
            }

            row++;
        }

        // The cursor steps 34 pixels per member to match the portrait rows, which puts selection
        // in the range 0-4.
        ImageRenderer.drawAnimatedImage(sprite.startX + 108, sprite.startY + 30 + sprite.selection * 34, 9, 16, GameResources.selectImage);
    }
    /**
     * Title list in pages of four. Indices past titleNames.length are left blank, but the effect
     * text below still indexes firstTitle+selection directly.
     */
    private void drawTitleList(SpriteState sprite, Graphics canvas) {
        // row counts screen rows 0-3 while titleIndex counts absolute titles, and the two advance
        // together.
        byte row = 0;
        // Example: page 2 gives firstTitle 8 and shows titles 8 to 11.
        int firstTitle = sprite.page * 4;

        int titleIndex = firstTitle;
        while (titleIndex < firstTitle + 4) {
            int color;
            if (titleIndex - firstTitle == sprite.selection) {
                color = -16711936;
            } else {
                color = -1;
            }

            if (titleIndex < GameResources.titleNames.length) {
                GameScreen.font.drawStringBuffered(GameResources.titleNames[titleIndex], sprite.startX + 43, sprite.startY + 35 + row * 22, color, canvas);
                // Each title's status text is chosen by its achievementFlags value and is drawn
                // unhighlighted.
                GameScreen.font.drawStringBuffered(GameResources.achievementStatusNames[Achievements.achievementFlags[titleIndex]], sprite.startX + 107, sprite.startY + 35 + row * 22, -1, canvas);
            }

            row++;
            titleIndex++;
        }

        // The effect strings use '@' as the line break and start at y+136, inside the taller lower
        // box paintSprite draws for state 7.
        GameScreen.font.drawStringLines(GameResources.titleEffects[firstTitle + sprite.selection], '@', sprite.startX + 14, sprite.startY + 136, -1, canvas);

        // Both arrows blink together on every page; this list has no steady end arrow.
        if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 39, sprite.startY + 8, 2);
            ImageRenderer.drawPageArrow(sprite.startX + 125, sprite.startY + 8, 3);
        }
        // The cursor steps 22 pixels per row to match the title rows, four pixels above each.
        ImageRenderer.drawAnimatedImage(sprite.startX + 28, sprite.startY + 31 + sprite.selection * 22, 9, 16, GameResources.selectImage);
    }
    /**
     * Shop list for state 9. It is laid out like the bag list, with selectedTab as the page and
     * selectedRow as the row, but it shows a four-digit price where the bag shows a count.
     */
    private void drawBuyList(SpriteState sprite, Graphics canvas) {
        if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 39, sprite.startY + 8, 2);
            ImageRenderer.drawPageArrow(sprite.startX + 125, sprite.startY + 8, 3);
        }

        byte slot = 0;
        // Same stopping rules as the bag list: four rows, the end of shopItems, or the first null.
        while ((slot < 4) && (selectedTab * 4 + slot < GameScreen.itemManager.shopItems.length) && (GameScreen.itemManager.shopItems[selectedTab * 4 + slot] != null)) {
            int color;
            if (selectedRow == slot) {
                color = -16711936;
            } else {
                color = -1;
            }

            GameScreen.font.drawStringBuffered(GameScreen.itemManager.shopItems[selectedTab * 4 + slot].label, sprite.startX + 28, sprite.startY + 52 + slot * 14, color, canvas);
            ImageRenderer.drawNumberDigits(sprite.startX + 114, sprite.startY + 54 + slot * 14, 7, 8, 4, GameScreen.itemManager.shopItems[selectedTab * 4 + slot].value, GameResources.numberImage);
            slot++;
        }

        // The description is read without a null check, so the selected row must hold a shop item.
        GameScreen.font.drawStringInRows(GameScreen.itemManager.shopItems[selectedTab * 4 + selectedRow].description, 11, sprite.startX + 23, sprite.startY + 140, -1, canvas);
        // Money is drawn at the same spot as in the bag list, after the description.
        ImageRenderer.drawNumberDigits(sprite.startX + 89, sprite.startY + 188, 7, 8, 6, GameScreen.itemManager.money, GameResources.numberImage);
        ImageRenderer.drawAnimatedImage(sprite.startX + 13, sprite.startY + 48 + selectedRow * 14, 9, 16, GameResources.selectImage);
    }
    /**
     * Four help pages chosen by page (0-3). Strings use '@' as the line break.
     */
    private void drawHelpText(SpriteState sprite, Graphics canvas) {
        // Pages 0 and 3 are the ends with a steady arrow; the pages between them blink both
        // arrows.
        if (sprite.page == 0) {
            ImageRenderer.drawPageArrow(sprite.startX + 5, sprite.startY + 94, 2);
        } else if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 5, sprite.startY + 94, 2);
        }
        if (sprite.page == 3) {
            ImageRenderer.drawPageArrow(sprite.startX + 160, sprite.startY + 94, 3);
        } else if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 160, sprite.startY + 94, 3);
        }

        // Page 0 lists the keys and menu icons, with '@' separating lines.
        if (sprite.page == 0) {
            GameScreen.font.drawStringLines("操作方式：@按键：@菜单图标：打开主菜单@商店图标：进入秘籍商店@坐骑图标：召唤坐骑@导航键上：向上走@导航键左：向左走@导航键右：向右走@导航键下：向下走@确认键：确认选择，@对白翻页", '@', sprite.startX + 20, sprite.startY + 30, -1, canvas);
        } else if (sprite.page == 1) {
            // Clips drawing to a 140x160 window, so the scrolling text is hidden outside it.
            canvas.setClip(sprite.startX + 20, sprite.startY + 18, 140, 160);
            // The text starts 20 pixels down and moves up one pixel per unit of selection. On this
            // page selection holds the scroll offset, not a row.
            GameScreen.font.drawStringLines("游戏说明：@怒气蓄积和决技：@角色成功命中敌人，都会@蓄积一定的怒气，当怒气@满１００时，能使用威力@强大的决技。怒气在每回@合开始时自动归０。@怒气蓄积小秘决：@１：随着角色的升级，将@会学到新的普通攻击招式@，单回合内蓄积的怒气也@会增多；@２：很多武器、防具、称@号都能额外增加怒气的蓄@积量，要善用。@特殊状态：@部分武器附带冻结效果，@被冻结的敌人本回合内不@能行动，但冻结对ＢＯＳＳ@无效。", '@', sprite.startX + 20, sprite.startY + 20 - sprite.selection, -1, canvas);
            // The scroll moves one pixel per call, but only while the millisecond clock modulo
            // 3000 is above 2000, so it moves during one second out of every three. At 120 it
            // jumps back to the top.
            if(sprite.selection < 120){		
                if (System.currentTimeMillis() % 3000L > 2000L) {
                    sprite.selection++;
                }
            } else {
                sprite.selection = 0;
            }
            // Restores the full-screen clip; without this, later drawing would be cut to the help
            // window.
            canvas.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else if (sprite.page == 2) {
            // Page 2 is the about text and page 3 the credits. Both are fixed strings split at
            // '@'.
            GameScreen.font.drawStringLines("关于：@版本：１．０@中国大陆地区由@ＡＣＭＥ@ＳＴＵＤＩＯ@独家发行@客服电话：@５５５０１２３４５６７@客服邮箱：@ＳＵＰＰＯＲＴ＠@ＡＣＭＥ．ＥＸＡＭＰＬＥ", '@', sprite.startX + 20, sprite.startY + 32, -1, canvas);
        } else if (sprite.page == 3) {
            GameScreen.font.drawStringLines("制作群：@制作人：张三@策划：李四，王五@美术：赵六，钱七，@孙八，周九@引擎工具：郑十@主程：郑十@程序：冯一，卫二@市场运营：蒋甲，沈乙，@韩丙，杨丁@监制：ＡＬＰＨＡ@特别鸣谢：ＢＲＡＶＯ", '@', sprite.startX + 20, sprite.startY + 20, -1, canvas);
        }
    }
    /**
     * Draws helpImage at the top, then a fixed paragraph on battle controls wrapped at 12 per row.
     * The text starts at y+81, inside the single box paintSprite draws for state 11 from y+77.
     */
    private void drawIntro(SpriteState sprite, Graphics canvas) {
        canvas.drawImage(GameResources.helpImage, sprite.startX + 31, sprite.startY + 8, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawStringInRows("战斗采用回合制，角色位置分为ＡＢＣ，点击角色使用普通攻击，点击角色头像使用技能，怒气满后点击有按钮提示的角色释放决技。合击图标为全体攻击，放弃图标为取消攻击，逃跑图标为逃跑 ", 12, sprite.startX + 15, sprite.startY + 81, -1, canvas);
    }
    /**
     * tab is not read, so states 13 and 14 draw the same list here.
     */
    private void drawSaveSlots(int tab, SpriteState sprite, Graphics canvas) {
        // Filled highlight behind the selected slot, stepping 56 pixels from y+27. This matches
        // the three boxes paintSprite draws at 22, 78 and 134, each filled from 5 pixels inside:
        // 22+5, 78+5, 134+5.
        canvas.setColor(7929856);
        canvas.fillRect(sprite.startX + 12, sprite.startY + 27 + selectedTab * 56, 151, 42);
        canvas.setColor(15841570);
        canvas.drawRect(sprite.startX + 12, sprite.startY + 27 + selectedTab * 56, 151, 42);

        byte slot = 0;
        while (slot < 3) {

            int color;
            if (slot == selectedTab) {
                color = -16711936;
            } else {
                color = -1;
            }
            // The slot text steps 55 pixels while the highlight steps 56. Each slot name is split
            // into lines at commas.
            GameScreen.font.drawStringLines(game.saveSlotNames[slot], ',', sprite.startX + 14, sprite.startY + 31 + slot * 55, color, canvas);
            slot++;
        }
    }
    /**
     * Forge list for state 8. page and selection pick a formula. The right-hand box shows the
     * result item's description wrapped at 6 per row, and the lower box shows the formula's own
     * description.
     */
    private void drawForgeList(SpriteState sprite, Graphics canvas) {
        if (System.currentTimeMillis() % 1000L > 500L) {
            ImageRenderer.drawPageArrow(sprite.startX + 39, sprite.startY + 8, 2);
            ImageRenderer.drawPageArrow(sprite.startX + 125, sprite.startY + 8, 3);
        }
        // The cursor is drawn before the list, 18 pixels per row from y+38.
        ImageRenderer.drawAnimatedImage(sprite.startX + 11, sprite.startY + 38 + sprite.selection * 18, 9, 16, GameResources.selectImage);
        byte slot = 0;
        // formulaDone[] limits the rows and gives each one its colour. The name comes from
        // itemTemplates[] through formulas[].resultItemId, so formulas and formulaDone must be the
        // same length.
        while ((slot < 4) && (sprite.page * 4 + slot < GameScreen.itemManager.formulaDone.length)) {
            int color;
            if (GameScreen.itemManager.formulaDone[sprite.page * 4 + slot]) {
                color = -16711936;
            } else {
                color = -1;
            }
            GameScreen.font.drawStringBuffered(GameScreen.itemManager.itemTemplates[GameScreen.itemManager.formulas[sprite.page * 4 + slot].resultItemId].label, sprite.startX + 24, sprite.startY + 42 + slot * 18, color, canvas);

            slot++;
        }
        // Both descriptions index formulas at page*4 + selection without a range check, so the
        // selection must be on an existing row.
        GameScreen.font.drawStringInRows(GameScreen.itemManager.itemTemplates[GameScreen.itemManager.formulas[sprite.page * 4 + sprite.selection].resultItemId].description, 6, sprite.startX + 90, sprite.startY + 40, -1, canvas);
        GameScreen.font.drawStringInRows(GameScreen.itemManager.formulas[sprite.page * 4 + sprite.selection].description, 12, sprite.startX + 15, sprite.startY + 138, -1, canvas);
    }
    /**
     * Lists three skills for the reserve fighter chosen in battle. skillData rows are 7 wide:
     * column 0 and column 6 of each row are shown.
     */
    private void drawSkillList(SpriteState sprite, Graphics canvas) {
        // The fighter type comes from the reserve entry at battle.lastSelected. It picks the row
        // used in skillNames, skillData and skillEffects.
        byte fighterType = GameScreen.party.equipped[GameScreen.battle.lastSelected].fighterType;
        byte row = 0;
        while (row < 3) {
            int color;
            if (row == sprite.selection) {
                color = -16711936;
            } else {
                color = -1;
            }
            GameScreen.font.drawStringBuffered(GameResources.skillNames[fighterType][row], sprite.startX + 25, sprite.startY + 46 + row * 16, color, canvas);
            // Example: row 1 reads skillData columns 7 and 13, the first and last columns of its
            // 7-wide row. Both are shown in two digits.
            ImageRenderer.drawNumberDigits(sprite.startX + 84, sprite.startY + 46 + row * 16, 7, 8, 2, Fighter.skillData[fighterType][row * 7], GameResources.numberImage);
            ImageRenderer.drawNumberDigits(sprite.startX + 142, sprite.startY + 46 + row * 16, 7, 8, 2, Fighter.skillData[fighterType][row * 7 + 6], GameResources.numberImage);
            row++;
        }

        // The selected skill's effect is wrapped at 12 per row in the lower box.
        GameScreen.font.drawStringInRows(GameResources.skillEffects[fighterType][sprite.selection], 12, sprite.startX + 14, sprite.startY + 140, -1, canvas);
        ImageRenderer.drawAnimatedImage(sprite.startX + 12, sprite.startY + 42 + sprite.selection * 16, 9, 16, GameResources.selectImage);
    }
    /**
     * Centred option list for state 16, driven by rewardNames. Entry idx is tied to scripts[idx +
     * 2].
     */
    private void drawMenuOptions(SpriteState sprite, Graphics canvas) {
        // The cursor x centres the selected name at 12 pixels per character, then steps 16 to the
        // left. Example: a 4-character name gives (176 - 48) / 2 = 64, so the text sits at x+64
        // and the cursor at x+48.
        ImageRenderer.drawAnimatedImage(sprite.startX + (176 - GameResources.rewardNames[sprite.selection].length() * 12) / 2 - 16, sprite.startY + 44 + sprite.selection * 16, 9, 16, GameResources.selectImage);

        byte idx = 0;
        while (idx < GameResources.rewardNames.length) {
            int colorIdx;
            if (sprite.selection == idx) {
                colorIdx = -16711936;
            } else if ((GameScreen.scripts[idx + 2].visible || GameScreen.scriptRunner.isFinished()) && GameScreen.scripts[idx + 2].enabled) {
                colorIdx = -16776961;
            } else {
                colorIdx = -1;
            }
            // The last entry ignores the rules above and picks the highlight or -1 at random on
            // each call, so it flickers even while selected.
            if (idx == GameResources.rewardNames.length - 1) {
                colorIdx = GeneralUtils.randomInt(1, 10) > 5 ? -1 : -16711936;
            }
            // Rows are 16 pixels apart from y+50, six pixels below the cursor rows that start at
            // y+44.
            GameScreen.font.drawStringBuffered(GameResources.rewardNames[idx], sprite.startX + (176 - GameResources.rewardNames[idx].length() * 12) / 2, sprite.startY + 50 + idx * 16, colorIdx, canvas);
            idx++;
        }
    }
    /**
     * Shows the name of scripts[selectedRow] wrapped at 12 per row. Kinds above 1 also show a
     * count of sent messages, taken from the script's state field and placed between two fixed
     * text pieces.
     */
    private void drawSendResult(SpriteState sprite, Graphics canvas) {
        GameScreen.font.drawStringInRows(GameScreen.scripts[selectedRow].name, 12, sprite.startX + 14, sprite.startY + 20, -1, ImageRenderer.graphics);
        if (GameScreen.scripts[selectedRow].kind > 1) {
            GameScreen.font.drawStringBuffered("已成功发送", sprite.startX + 34, sprite.startY + 132, -1, canvas);
            GameScreen.font.drawStringBuffered("条", sprite.startX + 118, sprite.startY + 132, -1, canvas);
            GameScreen.font.drawNumber(sprite.startX + 96, sprite.startY + 132, GameScreen.scripts[selectedRow].state, -1, canvas);
        }
    }
    private void drawLottery(SpriteState sprite, Graphics canvas) {
        byte slot = 0;
        // Four cursor images surround the current cell: to its left, to its right, above it and
        // below it.
        ImageRenderer.drawAnimatedImage(sprite.startX + cursorX - 8, sprite.startY + cursorY, 9, 16, GameResources.selectImage);
        ImageRenderer.drawAnimatedImage(sprite.startX + cursorX + 16, sprite.startY + cursorY, 9, 16, GameResources.selectImage);
        ImageRenderer.drawAnimatedImage(sprite.startX + cursorX + 4, sprite.startY + cursorY - 16, 9, 16, GameResources.selectImage);
        ImageRenderer.drawAnimatedImage(sprite.startX + cursorX + 4, sprite.startY + cursorY + 12, 9, 16, GameResources.selectImage);

        // The 16 prize slots run clockwise around a 4x4 ring of 34-pixel steps: indices 0-3 across
        // the top (x 28..130, y 20), 4-7 down the right (x 148), 8-11 back along the bottom (y
        // 174), 12-15 up the left (x 10). Example: slot 9 gives x = 132 - 34 = 98, y = 174.
        while (slot < 16) {
            if (slot < 4) {
                slotX = 28 + slot * 34;
                slotY = 20;
            } else if (slot >= 4 && slot < 8) {
                slotX = 148;
                slotY = 46 + (slot - 4) * 34;
            } else if (slot >= 8 && slot < 12) {
                slotX = 132 - (slot - 8) * 34;
                slotY = 174;
            } else if (slot >= 12) {
                slotX = 10;
                slotY = 150 - (slot - 12) * 34;
            }

            // The award images repeat around the ring in the pattern set by slotOrder.
            canvas.drawImage(GameResources.awardImages[slotOrder[slot]], sprite.startX + slotX, sprite.startY + slotY, Graphics.TOP | Graphics.LEFT);
            slot++;
        }

        // Applies the slot layout to frameIndex, so the cursor lands on the slot whose prize would
        // be paid. Example: frameIndex 5 gives x 148 and y 46 + 34 = 80.
        if (frameIndex < 4) {
            cursorX = 28 + frameIndex * 34;
            cursorY = 20;
        } else if (frameIndex >= 4 && frameIndex < 8) {
            cursorX = 148;
            cursorY = 46 + (frameIndex - 4) * 34;
        } else if (frameIndex >= 8 && frameIndex < 12) {
            cursorX = 132 - (frameIndex - 8) * 34;
            cursorY = 174;
        } else if (frameIndex >= 12) {
            cursorX = 10;
            cursorY = 150 - (frameIndex - 12) * 34;
        }

        if (animPhase == 0) {
            // Phase 0 only shows the cost and start prompt, wrapped at 8 per row inside the ring.
            GameScreen.font.drawStringInRows("抽奖一次需要１０００金钱，按确定键开始，有机会获得神器和贵重物品哦！是否开始？", 8, sprite.startX + 38, sprite.startY + 62, -1, canvas);
        } else if (animPhase == 1) {
            GameScreen.font.drawStringInRows("按确定键停止", 8, sprite.startX + 50, sprite.startY + 90, -1, canvas);
            // While spinning, the cursor moves one slot per call, and 15 wraps to 0.
            frameIndex++;
            if (frameIndex > 15) {
                frameIndex = 0;
            }

        } else if (animPhase == 2) {
            // In phase 2 the step interval grows: a step only happens once spinTimer exceeds
            // frameCounter, and frameCounter rises by one with each step. The wheel therefore
            // slows down until frameLimit steps have run.
            spinTimer++;
            // Example from frameCounter 0 and spinTimer 0: the first step comes on the first call,
            // the second after two more calls, the third after three more. Step k waits k calls,
            // so frameLimit steps take about frameLimit*(frameLimit+1)/2 calls.
            if (spinTimer > frameCounter) {
                spinTimer = 0;
                frameCounter++;
                frameIndex++;
                if (frameIndex > 15) {
                    frameIndex = 0;
                }
                // Stopping resets frameCounter and returns to phase 0. spinTimer is already 0 from
                // this step, and frameIndex stays on the winning slot.
                if (frameCounter == frameLimit) {
                    frameCounter = 0;
                    animPhase = 0;

                    // When giveReward succeeds for the prize at the stopping slot, 1000 gold is
                    // added back, then message 35 is queued; otherwise message 55 is queued.
                    if (GameScreen.itemManager.giveReward(slotOrder[frameIndex])) {
                        GameScreen.itemManager.money += 1000;
                        GameScreen.animationPlayer.enqueue(GameScreen.animationPlayer.selectAt(1, 35, 14));
                    } else {
                        GameScreen.animationPlayer.enqueue(GameScreen.animationPlayer.selectAt(1, 55, 14));
                    }

                }
            }

        }
    }
    /**
     * Bottom-strip prompts for states 17-26.
     */
    private void drawDialogPrompt(SpriteState sprite, Graphics canvas) {
        // States 17-22 only draw a question line: save to this slot, load it, return to the main
        // menu, forge, buy, sell. The two shorter buy and sell lines start at x+58 instead of
        // x+46.
        if (sprite.state == 17) {
            GameScreen.font.drawStringBuffered("是否保存该存档？", sprite.startX + 46, sprite.startY + 160, -1, canvas);
        } else if (sprite.state == 18) {
            GameScreen.font.drawStringBuffered("是否读取该存档？", sprite.startX + 46, sprite.startY + 160, -1, canvas);
        } else if (sprite.state == 19) {
            GameScreen.font.drawStringBuffered("是否返回主菜单？", sprite.startX + 46, sprite.startY + 160, -1, canvas);
        } else if (sprite.state == 20) {
            GameScreen.font.drawStringBuffered("是否进行锻造？", sprite.startX + 46, sprite.startY + 160, -1, canvas);
        } else if (sprite.state == 21) {
            GameScreen.font.drawStringBuffered("是否购买？", sprite.startX + 58, sprite.startY + 160, -1, canvas);
        } else if (sprite.state == 22) {
            GameScreen.font.drawStringBuffered("是否卖出？", sprite.startX + 58, sprite.startY + 160, -1, canvas);
        } else if (sprite.state == 23) {
            // The tens digit sits at x+77 and the ones digit at x+87, 10 pixels apart. The up
            // arrow at y+164 and the down arrow at y+188 shift by digitCursor*10 to stay over the
            // digit being edited.
            GameScreen.font.drawStringBuffered("请输入数量", sprite.startX + 52, sprite.startY + 152, -1, canvas);
            ImageRenderer.drawNumberDigits(sprite.startX + 77, sprite.startY + 176, 10, 12, 1, quantityTens, GameResources.number2Image);
            ImageRenderer.drawNumberDigits(sprite.startX + 87, sprite.startY + 176, 10, 12, 1, quantityOnes, GameResources.number2Image);
            ImageRenderer.drawPageArrow(sprite.startX + 76 + digitCursor * 10, sprite.startY + 164, 0);
            ImageRenderer.drawPageArrow(sprite.startX + 76 + digitCursor * 10, sprite.startY + 188, 1);
        } else if (sprite.state == 24) {
            // State 24 offers two usage choices, 14 pixels apart, so selection is 0 or 1.
            byte slot = 0;
            while (slot < 2) {

                int color;
                if (sprite.selection == slot) {
                    color = -16711936;
                } else {
                    color = -1;
                }

                GameScreen.font.drawStringBuffered(GameResources.usageNames[slot], sprite.startX + 76, sprite.startY + 158 + slot * 14, color, canvas);
                slot++;
            }
            ImageRenderer.drawAnimatedImage(sprite.startX + 64, sprite.startY + 154 + sprite.selection * 14, 9, 16, GameResources.selectImage);
        } else if (sprite.state == 25) {
            int nameColor = -1;
            Fighter[] fighters = null;
            int fighterCount = 0;

            GameScreen.font.drawStringBuffered("请选择角色", sprite.startX + 58, sprite.startY + 154, -1, canvas);

            // Mode 10 picks from the reserve list and counts only its non-null entries. Other
            // modes use the whole fighter array. page must index a non-null fighter in
            // either case.
            if (game.gameMode == 10) {
                for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
                    if (GameScreen.party.equipped[i] != null) {
                        fighterCount++;
                    }
                }
                fighters = GameScreen.party.equipped;
            } else {
                fighterCount = GameScreen.party.units.length;
                fighters = GameScreen.party.units;
            }

            // The name switches from -1 to -65536 when the fighter is not recruited, when
            // getTimeout() returns 4, or when isIdle is set.
            if (fighters[sprite.page].recruited && fighters[sprite.page].getTimeout() != 4 && !fighters[sprite.page].isIdle) {
                nameColor = -1;
            } else {
                nameColor = -65536;
            }
            // The name comes from characterNames by fighterType, so a reserve entry and a party
            // unit are both shown by type.
            GameScreen.font.drawStringBuffered(GameResources.characterNames[fighters[sprite.page].fighterType], sprite.startX + 76, sprite.startY + 170, nameColor, canvas);

            if (sprite.page == 0) {
                ImageRenderer.drawPageArrow(sprite.startX + 51, sprite.startY + 170, 2);
            } else if (System.currentTimeMillis() % 1000L > 500L) {
                ImageRenderer.drawPageArrow(sprite.startX + 51, sprite.startY + 170, 2);
            }

            // The right arrow is steady at fighterCount - 1. In mode 10 that count covers only
            // non-null reserve entries, not the array length.
            if (sprite.page == fighterCount - 1) {
                ImageRenderer.drawPageArrow(sprite.startX + 113, sprite.startY + 170, 3);
            } else if (System.currentTimeMillis() % 1000L > 500L) {
                ImageRenderer.drawPageArrow(sprite.startX + 113, sprite.startY + 170, 3);
            }
            fighters = null;
        } else if (sprite.state == 26) {
            // State 26 shows the two music choices, laid out like state 24 but 6 pixels further
            // left.
            byte slot = 0;
            while (slot < 2) {

                int color;
                if (sprite.selection == slot) {
                    color = -16711936;
                } else {
                    color = -1;
                }

                GameScreen.font.drawStringBuffered(GameResources.musicToggleNames[slot], sprite.startX + 70, sprite.startY + 158 + slot * 14, color, canvas);

                slot++;
            }
            ImageRenderer.drawAnimatedImage(sprite.startX + 58, sprite.startY + 154 + sprite.selection * 14, 9, 16, GameResources.selectImage);
        }
    }
    /**
     * Centre popups for states 30-58.
     */
    private void drawMessageBox(SpriteState sprite, Graphics canvas) {
        // Most codes draw one fixed line at y+94, with the x offset set by hand for each string.
        // Codes 51, 52 and 58 wrap longer text, and codes 54 and 55 work differently.
        if (sprite.state == 30) {
            GameScreen.font.drawStringBuffered("保存成功！", sprite.startX + 34, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 31) {
            GameScreen.font.drawStringBuffered("读取成功！", sprite.startX + 28, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 32) {
            GameScreen.font.drawStringBuffered("锻造成功！", sprite.startX + 64, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 58) {
            GameScreen.font.drawStringInRows("提示：已装备的素材不能进行锻造！", 10, sprite.startX + 30, sprite.startY + 86, -1, canvas);
        } else if (sprite.state == 33) {
            GameScreen.font.drawStringBuffered("参战队伍已满！", sprite.startX + 52, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 36) {
            GameScreen.font.drawStringBuffered("购买成功！", sprite.startX + 58, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 37) {
            GameScreen.font.drawStringBuffered("卖出成功！", sprite.startX + 58, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 34) {
            GameScreen.font.drawStringBuffered("抱歉，金钱不够哦！", sprite.startX + 40, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 35) {
            GameScreen.font.drawStringBuffered("背包没有空间了！", sprite.startX + 58, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 38) {
            GameScreen.font.drawStringBuffered("错误数量！", sprite.startX + 58, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 39) {
            GameScreen.font.drawStringBuffered("背包没有此类装备！", sprite.startX + 40, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 40) {
            GameScreen.font.drawStringBuffered("已装备不能卖出！", sprite.startX + 40, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 41) {
            GameScreen.font.drawStringBuffered("卸下装备！", sprite.startX + 64, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 42) {
            GameScreen.font.drawStringBuffered("此处已有装备！", sprite.startX + 52, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 43) {
            GameScreen.font.drawStringBuffered("你已经有了！", sprite.startX + 52, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 44) {
            GameScreen.font.drawStringBuffered("更换了成就称号！", sprite.startX + 46, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 45) {
            GameScreen.font.drawStringBuffered("炼妖壶还没有开启！", sprite.startX + 40, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 46) {
            GameScreen.font.drawStringBuffered("等级不够!", sprite.startX + 58, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 47) {
            GameScreen.font.drawStringBuffered("ＭＰ值不足!", sprite.startX + 52, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 48) {
            GameScreen.font.drawStringBuffered("保存失败！", sprite.startX + 58, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 51) {
            GameScreen.font.drawStringInRows("原因可能是手机存储空间不足，需要删除其他游戏释放存储空间！", 10, sprite.startX + 30, sprite.startY + 80, -1, canvas);
        } else if (sprite.state == 49) {
            GameScreen.font.drawStringBuffered("保存成功！", sprite.startX + 58, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 50) {
            GameScreen.font.drawStringBuffered("读取失败！", sprite.startX + 58, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 52) {
            GameScreen.font.drawStringInRows("发送成功，已保存在第一个记录", 8, sprite.startX + 40, sprite.startY + 88, -1, canvas);
        } else if (sprite.state == 53) {
            GameScreen.font.drawStringBuffered("发送失败！", sprite.startX + 58, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 54) {
            // The sending text shows only while the millisecond clock modulo 500 is above 200,
            // which makes it blink.
            if (System.currentTimeMillis() % 500L > 200L) {
                GameScreen.font.drawStringBuffered("发送中．．．", sprite.startX + 58, sprite.startY + 94, -1, canvas);
            }
            // Polled on every draw. A scriptRunner state of 1 calls onSent and queues popup 52, -1
            // queues popup 53, and 2 queues popup 57. The queue is cleared before each of these,
            // and any other state keeps this popup waiting.
            if (GameScreen.scriptRunner.getState() == 1) {
                GameScreen.scriptRunner.onSent();
                GameScreen.animationPlayer.clear();
                GameScreen.animationPlayer.enqueue(GameScreen.animationPlayer.selectAt(1, 52, 14));
            } else if (GameScreen.scriptRunner.getState() == -1) {
                GameScreen.animationPlayer.clear();
                GameScreen.animationPlayer.enqueue(GameScreen.animationPlayer.selectAt(1, 53, 14));
            } else if (GameScreen.scriptRunner.getState() == 2) {
                GameScreen.animationPlayer.clear();
                GameScreen.animationPlayer.enqueue(GameScreen.animationPlayer.selectAt(1, 57, 14));
            }
        } else if (sprite.state == 55) {
            // Centred at 12 pixels per character. Example: a 6-character message gives (176 - 72)
            // / 2 = 52.
            GameScreen.font.drawStringBuffered(message, sprite.startX + (176 - message.length() * 12) / 2, sprite.startY + 96, -1, canvas);
        } else if (sprite.state == 56) {
            GameScreen.font.drawStringBuffered("当前角色不能装备！", sprite.startX + 34, sprite.startY + 94, -1, canvas);
        } else if (sprite.state == 57) {
            GameScreen.font.drawStringBuffered("请使用手机进行游戏！", sprite.startX + 22, sprite.startY + 94, -1, canvas);
        }
    }

    public void addSprite(SpriteState sprite) {
    }

    /**
     * Every sprite starts at this layer's centring offsets in phase 1 and visible.
     */
    public SpriteState createSprite(int kind, int state, int animation) {
        return new SpriteState(offsetX, offsetY, kind, state, animation, 1, true);
    }

    /**
     * Draws the frame for each state code: full panels for most codes, a centre box for
     * 30-58, and a bottom strip for 17-26. The per-code bodies are drawn afterwards by
     * drawOverlay.
     */
    public void paintSprite(SpriteState sprite, Graphics canvas) {
        // Full-size panel background for everything except dialog prompts and message boxes
        if ((sprite.state < 17 || sprite.state > 26) && (sprite.state < 30 || sprite.state > 58)) {
            // Fills the whole panel with 0, which is black in MIDP RGB, to cover whatever was
            // drawn before. Prompts and popups skip this fill, so the screen under them stays
            // visible.
            ImageRenderer.graphics.setColor(0);
            ImageRenderer.graphics.fillRect(sprite.startX, sprite.startY, 176, 204);
            ImageRenderer.graphics.setColor(11247616);
            // MIDP drawRect covers width + 1 pixels, so 175x203 outlines exactly the 176x204 fill.
            // Outlines at insets 0 and 2 use one colour and the one at inset 1 uses the other,
            // which gives a three-line border.
            ImageRenderer.graphics.drawRect(sprite.startX, sprite.startY, 175, 203);
            ImageRenderer.graphics.drawRect(sprite.startX + 2, sprite.startY + 2, 171, 199);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 1, sprite.startY + 1, 173, 201);
        }
        // State 0 adds a vertical divider at x+50, three lines wide in the same two-colour
        // pattern, between the menu column and the character card.
        if (sprite.state == 0) {
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawLine(sprite.startX + 49, sprite.startY + 2, sprite.startX + 49, sprite.startY + 201);
            ImageRenderer.graphics.drawLine(sprite.startX + 51, sprite.startY + 2, sprite.startX + 51, sprite.startY + 201);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawLine(sprite.startX + 50, sprite.startY + 2, sprite.startX + 50, sprite.startY + 201);
        } else if (sprite.state == 4 || sprite.state == 9) {
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 22, 160, 105);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 24, 156, 101);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 131, 160, 49);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 133, 156, 45);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 23, 158, 103);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 132, 158, 47);
        } else if (sprite.state == 2 || sprite.state == 3) {
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 62, 160, 87);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 64, 156, 83);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 153, 160, 43);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 155, 156, 39);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 63, 158, 85);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 154, 158, 41);
        } else if (sprite.state == 5) {
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 22, 160, 164);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 24, 156, 160);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 23, 158, 162);
        } else if (sprite.state == 8) {
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 33, 70, 85);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 35, 66, 81);
            ImageRenderer.graphics.drawRect(sprite.startX + 83, sprite.startY + 33, 84, 85);
            ImageRenderer.graphics.drawRect(sprite.startX + 85, sprite.startY + 35, 80, 81);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 131, 160, 49);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 133, 156, 45);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 34, 68, 83);
            ImageRenderer.graphics.drawRect(sprite.startX + 84, sprite.startY + 34, 82, 83);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 132, 158, 47);
        } else if (sprite.state == 6) {
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 22, 160, 173);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 24, 156, 169);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 23, 158, 171);
        } else if (sprite.state == 7) {
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 22, 160, 105);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 24, 156, 101);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 131, 160, 60);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 133, 156, 56);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 23, 158, 103);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 132, 158, 58);
        } else if (sprite.state == 66) {
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 22, 160, 105);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 24, 156, 101);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 131, 160, 49);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 133, 156, 45);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 23, 158, 103);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 132, 158, 47);
        } else if (sprite.state == 13 || sprite.state == 14) {
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 22, 160, 51);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 24, 156, 47);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 78, 160, 51);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 80, 156, 47);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 134, 160, 51);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 136, 156, 47);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 23, 158, 49);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 79, 158, 49);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 135, 158, 49);
        } else if (sprite.state == 11) {
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX + 7, sprite.startY + 77, 160, 108);
            ImageRenderer.graphics.drawRect(sprite.startX + 9, sprite.startY + 79, 156, 104);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 8, sprite.startY + 78, 158, 106);
        } else if (sprite.state >= 30 && sprite.state <= 58) {
            ImageRenderer.graphics.setColor(0);
            ImageRenderer.graphics.fillRect(sprite.startX + 23, sprite.startY + 68, 132, 67);
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX + 23, sprite.startY + 68, 130, 65);
            ImageRenderer.graphics.drawRect(sprite.startX + 25, sprite.startY + 70, 126, 61);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 24, sprite.startY + 69, 128, 63);
        } else if (sprite.state >= 17 && sprite.state <= 26) {
            ImageRenderer.graphics.setColor(0);
            ImageRenderer.graphics.fillRect(sprite.startX, sprite.startY + 143, 176, 61);
            ImageRenderer.graphics.setColor(11247616);
            ImageRenderer.graphics.drawRect(sprite.startX, sprite.startY + 143, 174, 59);
            ImageRenderer.graphics.drawRect(sprite.startX + 2, sprite.startY + 145, 170, 55);
            ImageRenderer.graphics.setColor(16773632);
            ImageRenderer.graphics.drawRect(sprite.startX + 1, sprite.startY + 144, 172, 57);
        }

    }

    /**
     * Sends each state code to its content drawer. Code 0 has its own check and can also fall
     * through into the chain below; codes 1, 12, 15 and 27-29 draw nothing here.
     */
    public void drawOverlay(SpriteState sprite, Graphics canvas) {


        if (sprite.state == 0) {
            drawSelectionFrame(sprite, canvas);
            // false keeps the page arrows on the card visible.
            drawCharacterCard(sprite, selectedTab, false, canvas);
        }

        // State 1 matches an empty branch and draws nothing. Each code appears only once in this
        // chain.
        if (sprite.state == 1) {
        } else if (sprite.state == 2) {
            drawEquipmentPanel(sprite, canvas);
        } else if (sprite.state == 3) {
            drawItemPanel(sprite, canvas);
        } else if (sprite.state == 4) {
            drawBagPanel(sprite, canvas);
        } else if (sprite.state == 5) {
            drawEventLog(sprite, canvas);
        } else if (sprite.state == 6) {
            drawPartyPanel(sprite, canvas);
        } else if (sprite.state == 7) {
            drawTitleList(sprite, canvas);
        } else if (sprite.state == 9) {
            drawBuyList(sprite, canvas);
        } else if (sprite.state == 10) {
            drawHelpText(sprite, canvas);
        } else if (sprite.state == 11) {
            drawIntro(sprite, canvas);
        } else if (sprite.state == 13) {
            // The 0 and 1 arguments are not read by drawSaveSlots, so both states draw the same
            // slot list.
            drawSaveSlots(0, sprite, canvas);
        } else if (sprite.state == 14) {
            drawSaveSlots(1, sprite, canvas);
        } else if (sprite.state == 8) {
            drawForgeList(sprite, canvas);
        } else if (sprite.state == 66) {
            drawSkillList(sprite, canvas);
        } else if (sprite.state == 16) {
            drawMenuOptions(sprite, canvas);
        } else if (sprite.state == 67) {
            drawSendResult(sprite, canvas);
        } else if (sprite.state == 68) {
            drawLottery(sprite, canvas);
        } else if (sprite.state == 17 || sprite.state == 18 || sprite.state == 19 || sprite.state == 20 || sprite.state == 21 || sprite.state == 22 || sprite.state == 23 || sprite.state == 24 || sprite.state == 25 || sprite.state == 26) {
            drawDialogPrompt(sprite, canvas);
        } else if (sprite.state == 30 || sprite.state == 31 || sprite.state == 32 || sprite.state == 58 || sprite.state == 33 || sprite.state == 36 || sprite.state == 37 || sprite.state == 34 || sprite.state == 35 || sprite.state == 38 || sprite.state == 39 || sprite.state == 40 || sprite.state == 41 || sprite.state == 42 || sprite.state == 43 || sprite.state == 44 || sprite.state == 45 || sprite.state == 46 || sprite.state == 47 || sprite.state == 48 || sprite.state == 51 || sprite.state == 49 || sprite.state == 50 || sprite.state == 52 || sprite.state == 53 || sprite.state == 54 || sprite.state == 55 || sprite.state == 56 || sprite.state == 57) {
            drawMessageBox(sprite, canvas);
        }
    }
}
