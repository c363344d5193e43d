/*
 * Keeps a fixed-size stack of sprite states for overlay animations. selectAt asks the SpriteLayer
 * to build a state and attaches a Sprite made from the one Animation loaded in the constructor.
 * enqueue pushes that state into the first free slot and makes it current; dequeue removes the
 * slot matching currentId and passes focus to the slot below. paint walks the slots every frame,
 * and paintUnit moves each shown state through its phases, calling back into the SpriteLayer to
 * draw and register it.
 */
import javax.microedition.lcdui.Graphics;

public class AnimationPlayer {

    private Animation map;
    /**
     * Filled from index 0 upward. A null entry marks the first free slot, and the slot just below
     * an entry is the one it covers.
     */
    private SpriteState[] slots;
    private SpriteLayer renderer;
    private int currentId;
    private SpriteState current;
    private boolean hasCurrent;

    public AnimationPlayer(String spritePath, SpriteLoader loader, int size, SpriteLayer renderer) {
        this.renderer = renderer;
        slots = new SpriteState[size];
        if (spritePath != null) {
            // Every Sprite built by selectAt shares this one Animation. When no path is given it
            // stays null.
            map = loader.loadSprite(spritePath);
        }
    }

    public SpriteState selectAt(int kind, int stateCode, int animation) {
        // Only visible states get a Sprite. Invisible ones come back without one, and later code
        // checks visible before it touches sprite.
        SpriteState state = renderer.createSprite(kind, stateCode, animation);
        if (state != null && state.visible) {
            state.sprite = new Sprite(map, 0, 0);
        }
        return state;
    }

    public void enqueue(SpriteState state) {
        // Takes the first empty slot only. When every slot is full the state is not stored and
        // current keeps its old value, but the animation setup below still runs.
        for (byte i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = state;
                slots[i].shown = true;
                hasCurrent = true;
                currentId = slots[i].state;
                current = slots[i];
                if (slots[i].visible) {
                    slots[i].sprite.setPosition(state.startX, state.startY);
                }
                // Any kind other than 1 hides the state it is stacked on, so paint draws only the
                // newest one; kind 1 leaves the one below visible.
                if (slots[i].kind != 1 && i - 1 >= 0 && slots[i - 1] != null) {
                    slots[i - 1].shown = false;
                }
                break;
            }
        }
        if (state != null && state.visible) {
            state.sprite.setAnimation(state.animation);
            // Loop start becomes the last step index, so a sprite with 8 steps gets 7.
            state.sprite.setLoopStart(state.sprite.getStepCount() - 1);
        }
    }

    /**
     * Removes the first slot whose saturation equals currentId. For hue 0, the slot below becomes
     * current, is shown again, gets phase 1 and restarts its animation. If there is no slot below,
     * hasCurrent becomes false, whatever the kind.
     */
    public void dequeue() {
        for (byte i = 0; i < slots.length; i++) {
            // Matches on the state field, which enqueue copied into currentId.
            if (slots[i] != null && slots[i].state == currentId) {
                if (slots[i].kind == 0) {
                    hasCurrent = false;
                    if (i - 1 >= 0 && slots[i - 1] != null) {
                        hasCurrent = true;
                        slots[i - 1].shown = true;
                        // Phase 1 makes paintUnit draw and register the revealed unit again until
                        // its sprite reports it is finished.
                        slots[i - 1].phase = 1;
                        currentId = slots[i - 1].state;
                        current = slots[i - 1];
                        if (slots[i - 1].visible) {
                            slots[i - 1].sprite.setAnimation(slots[i - 1].animation);
                        }
                    }
                } else if (i - 1 >= 0) {
                    currentId = slots[i - 1].state;
                    current = slots[i - 1];
                } else {
                    // At slot 0 nothing is left to show.
                    current = null;
                    hasCurrent = false;
                }
                slots[i] = null;
                break;
            }
        }
    }

    public void clear() {
        for (byte i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        hasCurrent = false;
        current = null;
    }

    public boolean isActive() {
        return hasCurrent;
    }

    public SpriteState getCurrent() {
        return current;
    }

    public int getCurrentId() {
        return currentId;
    }

    public void paint(Graphics g) {
        // Slots are drawn in index order, so a higher slot paints over the slots below it.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].shown && (slots[i].kind == 0 || slots[i].kind == 1)) {
                paintUnit(slots[i], g);
            }
        }
    }

    /**
     * At phase 0 the unit is not drawn. At 1 it is drawn and registered with the
     * renderer every frame until its sprite reports a change; invisible states move on at once. At
     * 2 it is drawn plus an overlay.
     */
    private void paintUnit(SpriteState state, Graphics g) {
        if (state.phase != 0) {
            drawSprite(state, g);
            if (state.visible) {
                state.sprite.draw(g);
            }
        }
        if (state.phase == 1) {
            renderer.addSprite(state);
            if (state.visible) {
                // Polled once per frame; the unit moves to phase 2 on the first frame this returns
                // true.
                if (state.sprite.consumeFinished()) {
                    state.phase = 2;
                }
            } else {
                state.phase = 2;
            }
        } else if (state.phase == 2) {
            drawEffect(state, g);
        }
    }

    private void drawSprite(SpriteState state, Graphics g) {
        renderer.paintSprite(state, g);
    }

    private void drawEffect(SpriteState state, Graphics g) {
        renderer.drawOverlay(state, g);
    }
}
