/*
 * Tile-stepping actor on a TileMap: it keeps a pixel position, a facing, a per-call velocity and
 * an animator that paints it. tryMove looks at the tile ahead, first asking the map for a script
 * index there and then the subclass's canEnter, and arms a one-tile move by setting dx, dy and
 * moveSteps. step then slides the actor speed pixels per call until moveSteps runs out, and calls
 * update only when no move is pending. draw lets the subclass pick its animation, copies the map's
 * scroll offset and paints.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor
  implements Slotted
{
  public int posX;
  public int posY;
  public int offsetX;
  public int offsetY;
  public int width;
  public int height;
  private int direction;
  private byte kind;
  private short spriteId;
  private byte speed;
  private int timeout;
  private boolean moved;
  private int targetIndex;
  private int dx;
  private int dy;
  private int moveSteps;
  private int layer;
  private boolean finished;
  private ActorAnimator animation = new ActorAnimator(this);
  private TileMap map;
  
  public Actor(int typeId, int spriteId, int reserved, int posX, int posY, TileMap map)
  {
    this.map = map;
    this.kind = ((byte)typeId);
    this.spriteId = ((short)spriteId);
    this.posX = posX;
    this.posY = posY;
    setSpeed(2);
    setTimeout(-1);
  }
  
  public void setAnimationData(Animation data)
  {
    if (this.animation == null) {
      this.animation = new ActorAnimator(this);
    }
    this.animation.setData(data);
    // Part 0's bounds give the actor's size, with index 2 taken as width and 3 as height; without
    // bounds the old size stays.
    int[] bounds = this.animation.getPartBounds(0);
    if (bounds != null)
    {
      this.width = bounds[2];
      this.height = bounds[3];
    }
    bounds = null;
  }
  
  public byte getKind()
  {
    return this.kind;
  }
  
  public short getSpriteId()
  {
    return this.spriteId;
  }
  
  public void setSpriteId(int id)
  {
    this.spriteId = ((short)id);
  }
  
  public void setOffset(int x, int y)
  {
    this.offsetX = x;
    this.offsetY = y;
  }
  
  public void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }
  
  public int getX()
  {
    return this.posX;
  }
  
  public int getY()
  {
    return this.posY;
  }
  
  public void setTimeout(int time)
  {
    this.timeout = time;
  }
  
  public int getTimeout()
  {
    return this.timeout;
  }
  
  public void setSpeed(int speed)
  {
    // Values below 1 fall back to 4, so zero or a negative value never stalls a move; the
    // constructor uses 2.
    if (speed < 1) {
      this.speed = 4;
    } else {
      this.speed = ((byte)speed);
    }
  }
  
  public void setDirection(int direction)
  {
    this.direction = direction;
  }
  
  public int getDirection()
  {
    return this.direction;
  }
  
  public void setAnimation(int id)
  {
    this.animation.setFrame(id);
    this.finished = false;
  }
  
  public int getAnimationFrame()
  {
    return this.animation.getFrame();
  }
  
  public abstract void update();
  
  public abstract void onStep();
  
  public abstract boolean canEnter(int tileX, int tileY);
  
  public abstract void updateAnimation();
  
  public boolean isIdle()
  {
    return this.moveSteps < 1;
  }
  
  public void setMoveSteps(int tiles)
  {
    // Converts tiles to pixels using tileWidth for both axes, e.g. 3 tiles at a width of 16 gives
    // 48.
    this.moveSteps = (tiles * TileMap.tileWidth);
  }
  
  /**
   * Directions 10 to 13 are left, right, up and down. An object at the target triggers once, until
   * consumeMoved clears it. The code starts a move when canEnter returns true.
   */
  public boolean tryMove(boolean tryAlt)
  {
    int tileX = 0;int tileY = 0;
    // A move still under way blocks a new one.
    if (this.moveSteps > 1) {
      return false;
    }
    // The target is one tile beyond the current pixel position; a direction outside 10 to 13
    // leaves it at tile (0,0) with dx and dy unchanged from the last move.
    if (this.direction == 10)
    {
      tileX = (this.posX - TileMap.tileWidth) / TileMap.tileWidth;
      tileY = this.posY / TileMap.tileHeight;
      
      this.dx = (-this.speed);
      this.dy = 0;
    }
    else if (this.direction == 11)
    {
      tileX = (this.posX + TileMap.tileWidth) / TileMap.tileWidth;
      tileY = this.posY / TileMap.tileHeight;
      
      this.dx = this.speed;
      this.dy = 0;
    }
    else if (this.direction == 12)
    {
      tileX = this.posX / TileMap.tileWidth;
      tileY = (this.posY - TileMap.tileWidth) / TileMap.tileHeight;
      
      this.dx = 0;
      this.dy = (-this.speed);
    }
    else if (this.direction == 13)
    {
      tileX = this.posX / TileMap.tileWidth;
      tileY = (this.posY + TileMap.tileWidth) / TileMap.tileHeight;
      
      this.dx = 0;
      this.dy = this.speed;
    }
    // The script lookup comes before the passability test, so a script index at the target returns
    // true without arming moveSteps and the actor stays where it is.
    this.targetIndex = this.map.findScriptIndex(tileX, tileY);
    if ((this.targetIndex > -1) && (!this.moved))
    {
      this.moved = true;
      return true;
    }
    if (canEnter(tileX, tileY))
    {
      // One tile width in pixels; at speed 2 and a width of 16, step needs 8 calls to finish.
      this.moveSteps = TileMap.tileWidth;
      return true;
    }
    if (!tryAlt) {
      return false;
    }
    // try sidestepping to a neighbouring tile
    if ((this.direction == 10) || (this.direction == 11))
    {
      // For a sideways facing the tile above the blocked target is tried before the one below, and
      // the velocity turns vertical, so the actor moves one tile up or down, not diagonally.
      if (canEnter(tileX, tileY - 1))
      {
        this.dx = 0;
        this.dy = (-this.speed);
        this.moveSteps = TileMap.tileWidth;
        return true;
      }
      if (canEnter(tileX, tileY + 1))
      {
        this.dx = 0;
        this.dy = this.speed;
        this.moveSteps = TileMap.tileWidth;
        return true;
      }
    }
    else if ((this.direction == 12) || (this.direction == 13))
    {
      // For an up or down facing, the tile left of the target wins over the one on the right.
      if (canEnter(tileX - 1, tileY))
      {
        this.dx = (-this.speed);
        this.dy = 0;
        this.moveSteps = TileMap.tileWidth;
        return true;
      }
      if (canEnter(tileX + 1, tileY))
      {
        this.dx = this.speed;
        this.dy = 0;
        this.moveSteps = TileMap.tileWidth;
        return true;
      }
    }
    return false;
  }
  
  public void step()
  {
    // Movement and update never happen in the same call: update runs only once moveSteps has
    // reached zero or below.
    if (this.moveSteps > 0)
    {
      this.posX += this.dx;
      this.posY += this.dy;
      this.moveSteps -= this.speed;
    }
    else
    {
      update();
    }
  }
  
  public boolean consumeMoved()
  {
    if (this.moved)
    {
      this.moved = false;
      return true;
    }
    return false;
  }
  
  public ItemList getTarget()
  {
    // Reads whatever index the most recent tryMove stored, so it reflects the last tile probed.
    return this.map.getScript(this.targetIndex);
  }
  
  public void setLayer(int layer)
  {
    this.layer = layer;
  }
  
  public int getLayer()
  {
    return this.layer;
  }
  
  public void draw(Graphics g)
  {
    // The subclass picks its animation before the offset is copied and the animator advances and
    // paints.
    updateAnimation();
    setOffset(TileMap.offsetX, TileMap.offsetY);
    this.animation.update();
    this.animation.paint(g);
  }
  
  public boolean isFinished()
  {
    return this.finished;
  }
  
  public void release()
  {
    // Drops the animator's data but keeps the animator, so setAnimationData can load new data into
    // it.
    this.animation.clearData();
    System.gc();
  }
  
  public void markFinished()
  {
    this.finished = true;
  }
  
  public int getDrawX()
  {
    return this.posX + this.offsetX;
  }
  
  public int getDrawY()
  {
    return this.posY + this.offsetY;
  }
  
  public byte getFlipMode()
  {
    return 0;
  }
  
  /**
   * Moves by the given amounts, unlike setPosition, which sets absolute values.
   */
  public void moveBy(int x, int y)
  {
    this.posX += x;
    this.posY += y;
  }
}
