/**
 * A static entity: it is never blocked and has no per-frame update.
 */
public class SpriteEntity extends Actor {
   public SpriteEntity(int x, int y, int width, int height, int kind, GameMap2 map) {
      super(x, y, width, height, kind, map);
   }

   public boolean isBlocked(int x, int y) {
      return false;
   }

   public void updateAnimation() {
   }

   public void update() {
   }

   /**
    * Every step resets the animation to frame set 0.
    */
   public void onStep() {
      this.setAnimation(0);
   }
}
