/*
 * Places an animation run by ActorAnimator and answers the animator's queries through Slotted; the
 * animator receives this sprite at construction and can read its draw position and flip mode. Each
 * draw call advances the animator one step and then paints it. A finished flag lets the caller
 * poll, once per markFinished call, whether a finish was reported.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite implements Slotted {
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Set by markFinished() and cleared by consumeFinished() or setAnimation(), so each finish is reported
     * once.
     */
    private boolean finished;
    private ActorAnimator animator;

    public Sprite(Animation anim, int x, int y) {
        animator = new ActorAnimator(anim, this);
        animator.setFrame(0);
        this.x = x;
        this.y = y;
        finished = false;
        // Width and height come from the bounds of part 0 at construction and are not recomputed
        // when setAnimation changes the animation; if no bounds are returned, both stay 0.
        int[] bounds = animator.getPartBounds(0);
        if (bounds != null) {
            width = bounds[2];
            height = bounds[3];
        }
        bounds = null;
    }

    public void release() {
        // After release, every method that uses the animator throws a NullPointerException, so the
        // sprite must not be drawn or animated again.
        animator = null;
        System.gc();
    }

    public boolean consumeFinished() {
        if (finished) {
            finished = false;
            return true;
        }
        return false;
    }

    public void setAnimation(int animationId) {
        animator.setFrame(animationId);
        finished = false;
    }

    public int getAnimation() {
        return animator.getFrame();
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void draw(Graphics g) {
        // Update runs before paint, so each drawn frame already reflects this call's step.
        animator.update();
        animator.paint(g);
    }

    public void setLoopStart(int loopStart) {
        animator.setLoopStart(loopStart);
    }

    public int getStepCount() {
        return animator.getStepCount();
    }

    public int getFrameCount() {
        return animator.getFrameCount();
    }

    public int getStepIndex() {
        return animator.getStepIndex();
    }

    public void markFinished() {
        finished = true;
    }

    /**
     * The draw position is simply the x and y coordinates.
     */
    public int getDrawX() {
        return x;
    }

    public int getDrawY() {
        return y;
    }

    public byte getFlipMode() {
        return 0;
    }

    /**
     * Moves the sprite by a relative amount; setPosition sets absolute coordinates instead.
     */
    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }
}
