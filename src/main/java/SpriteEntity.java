/**
 * An Actor that never lets anything enter its tile, does nothing each update, and resets to
 * animation 0 on each step.
 */
public class SpriteEntity extends Actor {
   public SpriteEntity(int type, int spriteId, int reserved, int x, int y, TileMap map) {
      super(type, spriteId, reserved, x, y, map);
   }

   public boolean canEnter(int tileX, int tileY) {
      return false;
   }

   public void updateAnimation() {
   }

   public void update() {
   }

   public void onStep() {
      this.setAnimation(0);
   }
}
