/*
 * Loads a tile map from a binary resource, holds its tiles, actors and tile-bound scripts, and
 * draws the visible part around a focus point. loadConfig parses a comma-separated line and calls
 * loadMap. loadMap reads the grid, placed objects, actors and scripts, then cuts the tile sheet
 * into one image per tile. Subclasses supply createObject to build each actor and initObjects,
 * which release calls. paint sets the shared static offsetX and offsetY from the focus point,
 * draws the tiles in range, then culls actors and orders them by posY before drawing. Tile values
 * can be negated in place to mark tiles without changing what is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TileMap {
   /**
    * Pixel shift of the map on screen, set by paint. It is zero or negative when the map is at
    * least screen size, and being static it is shared by every TileMap instance.
    */
   public static int offsetX;
   public static int offsetY;
   public static int cameraX;
   public static int cameraY;
   private int screenWidth;
   private int screenHeight;
   /**
    * Number of tiles needed to cover the screen, rounded up; loadMap computes it.
    */
   private int tilesPerScreenW;
   private int tilesPerScreenH;
   /**
    * Tile size in pixels, read from the map file. It is static, so loading one map changes it for
    * every instance.
    */
   public static int tileWidth;
   public static int tileHeight;
   private int mapWidth;
   private int mapHeight;
   /**
    * One past the highest objects slot that sortVisibleObjects scans. The loaded objects and
    * actors fill the first slots, and addObject can raise it into the 30 spare slots.
    */
   private int objectCount;
   private int mapIndex;
   private String name;
   private boolean useBuffer;
   private boolean bufferReady;
   private Graphics bufferGraphics;
   /**
    * Indexed [row][col]. 0 is empty, a positive value n draws tile image n - 1, and a negative
    * value is a marked tile that is drawn as its absolute value.
    */
   private byte[][] tiles;
   private Actor[] objects;
   private Actor[] visibleObjects;
   private int visibleCount;
   private Image[] tileImages;
   private Image buffer;
   /**
    * Twenty script slots tied to tiles. A slot with index -1 and coordinates -1 has been removed
    * and addScript can reuse it.
    */
   public SlotData[] scripts;
   private int pixelWidth;
   private int pixelHeight;
   /**
    * Half the screen size; paint scrolls only once the focus is more than this far from a map
    * edge.
    */
   private int halfScreenW;
   private int halfScreenH;
   private int unusedT = 0;
   private int unusedU = 0;
   private SpriteLoader context;

   public TileMap(int screenWidth, int screenHeight, boolean useBuffer, int reserved, SpriteLoader context) {
      this.context = context;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      // Resets the shared offsets, so a new map starts unscrolled.
      offsetX = 0;
      offsetY = 0;
      this.useBuffer = useBuffer;
   }

   public void setMapIndex(int mapIndex) {
      this.mapIndex = mapIndex;
   }

   public int getMapIndex() {
      return this.mapIndex;
   }

   public void setName(String name) {
      this.name = null;
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   public int getMapWidth() {
      return this.mapWidth;
   }

   public int getMapHeight() {
      return this.mapHeight;
   }

   /**
    * config holds the map index, the name, the map file, the tile sheet file and the animation
    * file, separated by commas.
    */
   public void loadConfig(String config) {
      String[] parts = GeneralUtils.splitByChar(config,',');
      this.setMapIndex(Integer.parseInt(parts[0]));
      this.setName(parts[1]);
      this.loadMap(parts[2], parts[3],parts[4]);
      parts = null;
   }

   /**
    * Only objects whose getKind() is nonzero get release() called. initObjects runs before the
    * context is released. With tiles null, paint draws nothing until another map is loaded.
    */
   public void release() {
      this.scripts = null;
      this.tiles = null;
      int i;
      if(this.objects != null) {
         for(i = 0; i < this.objects.length; ++i) {
            if(this.objects[i] != null && this.objects[i].getKind() != 0) {
               this.objects[i].release();
            }
         }

         this.objects = null;
      }

      this.visibleObjects = null;
      this.tileImages = null;
      this.buffer = null;
      this.initObjects();
      this.context.release();
      System.gc();
   }

   private void loadMap(String mapFile, String tileFile,String animFile) {
      InputStream in = this.getClass().getResourceAsStream(mapFile);
      DataInputStream dis = new DataInputStream(in);

      try {
         // File layout starts with width and height as shorts and tile width and height as signed
         // bytes, then one byte per tile in row order.
         this.mapWidth = dis.readShort();
         this.mapHeight = dis.readShort();
         tileWidth = dis.readByte();
         tileHeight = dis.readByte();
         this.tiles = new byte[this.mapHeight][this.mapWidth];

         for(int row = 0; row < this.mapHeight; ++row) {
            for(int col = 0; col < this.mapWidth; ++col) {
               this.tiles[row][col] = dis.readByte();
            }
         }

         short mapObjectCount = dis.readShort();
         System.out.println("地图对象数量=" + mapObjectCount);
         // Both arrays get 30 slots beyond the stored objects. Actors read below take those slots,
         // so the actor count must not exceed 30; any slots left over serve addObject.
         this.objects = new Actor[mapObjectCount + 30];
         this.visibleObjects = new Actor[mapObjectCount + 30];
         this.objectCount = mapObjectCount;

         for(int i = 0; i < mapObjectCount; ++i) {
            short objX = dis.readShort();
            short objY = dis.readShort();
            byte animId = dis.readByte();
            // Each map object is built from animFile with sprite type 3 and index 0. The stored
            // animation id is 1-based, hence animId - 1.
            this.objects[i] = this.createObject(animFile, 3, 0,animId - 1,
                    objX, objY,i);
            if(this.objects[i] != null) {
               this.objects[i].setAnimationData(this.context.getSlotAnimation(animFile, 3, 0));
               this.objects[i].setAnimation(animId - 1);
            }
         }

         this.scripts = new SlotData[20];
         int firstActor =this.objectCount;
         int scriptSlot = -1;
         short actorCount = dis.readShort();
         System.out.println("角色数量=" + actorCount);

         // Actors take the slots right after the map objects, and each slot number is also used as
         // the actor's layer.
         for(int i = firstActor; i < firstActor + actorCount; ++i) {
            short actorX = dis.readShort();
            short actorY = dis.readShort();
            byte actorType = dis.readByte();
            // actorType is a 1-based index into the context's tables: getSlotKind gives the sprite
            // type and getSlotId gives the sprite index.
            this.objects[i] = this.createObject(null, this.context.getSlotKind(actorType - 1), this.context.getSlotId(actorType - 1), 0, actorX, actorY, i);
            if(this.objects[i] != null) {
               this.objects[i].setLayer(i);
               this.objects[i].setAnimationData(this.context.getSlotAnimation(null, this.context.getSlotKind(actorType - 1), this.context.getSlotId(actorType - 1)));
               // Only kind 2 actors get an onStep call at load time.
               if(this.objects[i].getKind() == 2) {
                  this.objects[i].onStep();
               }
            }

            ++this.objectCount;
         }

         short[] scriptPositions = null;
         String[] scriptNames = null;
         short scriptCount = dis.readShort();
         // Each script entry is a linear tile index (row × mapWidth + col) followed by a script
         // resource name.
         scriptPositions = new short[scriptCount];
         scriptNames = new String[scriptCount];

         for(int i = 0; i < scriptCount; ++i) {
            scriptPositions[i] = dis.readShort();
            scriptNames[i] = dis.readUTF();
         }

         if(scriptNames != null) {
            for(int i = 0; i < scriptCount; ++i) {
               // Each script goes into the first null slot. After 20 scripts the inner loop finds
               // no free slot, and the remaining scripts are dropped.
               for(int slot = 0; slot < this.scripts.length; ++slot) {
               if(this.scripts[slot] == null) {
               this.scripts[slot] = new SlotData();
               this.scripts[slot].index = slot;
               // Splits the linear index back into column and row: with mapWidth 20, position 45
               // gives tileX 5 and tileY 2.
               this.scripts[slot].tileX = scriptPositions[i] - scriptPositions[i] / this.mapWidth * this.mapWidth; //tileX
               this.scripts[slot].tileY = scriptPositions[i] / this.mapWidth;//tileY
               this.scripts[slot].script = ResourceLoader.loadScript(scriptNames[i]);
               System.out.println("script="+ scriptNames[i]);
               break;
               }
               }
            }

            scriptPositions = null;
            scriptNames = null;
            System.gc();
         }

         in.close();
         dis.close();
         in = null;
         dis = null;
      } catch (IOException e) {
         System.out.println("Map.loadMap() error!");
         e.printStackTrace();
      }

      // Rounds up so that a partly visible edge tile still gets drawn. A 250-pixel screen with
      // 16-pixel tiles needs 16 columns, while 240 pixels need exactly 15.
      if(this.screenWidth % tileWidth == 0) {
         this.tilesPerScreenW = this.screenWidth / tileWidth;
      } else {
         this.tilesPerScreenW = this.screenWidth / tileWidth + 1;
      }

      if(this.screenHeight % tileHeight == 0) {
         this.tilesPerScreenH = this.screenHeight / tileHeight;
      } else {
         this.tilesPerScreenH = this.screenHeight / tileHeight + 1;
      }

      if(this.useBuffer) {
         this.buffer = Image.createImage(this.screenWidth, this.screenHeight);
         this.bufferReady = true;
         this.bufferGraphics = this.buffer.getGraphics();
      }

      System.out.println("load map success.");
      System.out.println("w=" + this.mapWidth);
      System.out.println("h=" + this.mapHeight);
      System.out.println("cw=" + tileWidth);
      System.out.println("ch=" + tileHeight);
      System.out.println("tilewnum=" + this.tilesPerScreenW);
      System.out.println("tilehnum=" + this.tilesPerScreenH);
      Image tileSheet = ResourceLoader.loadImage(tileFile);
      // The sheet is cut row by row, so tile image k comes from sheet column k mod cols and row k
      // / cols. Any leftover pixels past whole tiles are ignored.
      int cols = tileSheet.getWidth() / tileWidth;
      int rows = tileSheet.getHeight() / tileHeight;
      int tileIndex = 0;
      this.tileImages = new Image[cols * rows];

      for(byte row = 0; row < rows; ++row) {
         for(byte col = 0; col < cols; ++col) {
            this.tileImages[tileIndex++] = Image.createImage(tileSheet, col * tileWidth, row * tileHeight, tileWidth, tileHeight, 0);
         }
      }

      tileSheet = null;
      // Map size in pixels, which paint uses for its scroll limits.
      this.pixelWidth = this.mapWidth * tileWidth;
      this.pixelHeight = this.mapHeight * tileHeight;
      this.halfScreenW = this.screenWidth >> 1;
      this.halfScreenH = this.screenHeight >> 1;
   }

   /**
    * Returns the first slot whose script sits on the given tile, or -1. Removed slots hold -1
    * coordinates, so they match no tile on the map.
    */
   public int findScriptIndex(int tileX, int tileY) {
      int index = -1;
      if(this.scripts != null) {
         for(int i = 0; i < this.scripts.length; ++i) {
            if(this.scripts[i] != null && this.scripts[i].tileX == tileX && this.scripts[i].tileY == tileY) {
               index = i;

               break;
            }
         }
      }

      return index;
   }

   /**
    * index must be a non-negative value from findScriptIndex; a removed slot yields null.
    */
   public ItemList getScript(int index) {
      return this.scripts[index].script;
   }

   public void addScript(String mapPath, int tileX, int tileY) {
      System.out.println("add script");
      int slot = -1;
      if(this.scripts != null) {
         for(int i = 0; i < this.scripts.length; ++i) {
            // Reuses the first slot that is null or was cleared by removeScript. When all 20 slots
            // are live, nothing is added.
            if(this.scripts[i] == null || this.scripts[i].index < 0 || tileX != tileX && tileY != tileY) {
               slot = i;

               break;
            }
         }

         if(slot > -1) {
            if(this.scripts[slot] == null) {
               this.scripts[slot] = new SlotData();
            }

            this.scripts[slot].index = slot;
            this.scripts[slot].tileX = tileX;
            this.scripts[slot].tileY = tileY;
            this.scripts[slot].script = ResourceLoader.loadScript(mapPath);
            System.out.println("add script=" + mapPath);
         }
      }

   }

   public void removeScript(int tileX, int tileY) {
      if(this.scripts != null) {
         for(int i = 0; i < this.scripts.length; ++i) {
            // Every matching slot is cleared, not only the first. The SlotData object stays in
            // place so addScript can reuse it.
            if(this.scripts[i] != null && this.scripts[i].tileX == tileX && this.scripts[i].tileY == tileY) {
               this.scripts[i].index = -1;
               this.scripts[i].tileX = -1;
               this.scripts[i].tileY = -1;
               this.scripts[i].script = null;
            }
         }
      }

   }

   public void paint(int focusX, int focusY, Graphics g) {
      if(this.tiles != null) {
         int drawX = 0;
         int drawY = 0;
         int startCol = 0;
         int startRow = 0;
         int endCol = 0;
         int endRow = 0;
         int extraCol = 0;
         int extraRow = 0;
         int scrollLimitX = this.pixelWidth - this.halfScreenW;
         int scrollLimitY = this.pixelHeight - this.halfScreenH;
         int maxScrollX = this.pixelWidth - this.screenWidth;
         int maxScrollY = this.pixelHeight - this.screenHeight;
         int rowStartX;
         int row;
         // Columns follow one of three cases. Near the left edge the view stays at 0, near the
         // right edge it is pinned to the far end, and otherwise the focus sits at the centre of
         // the screen.
         if(focusX <= this.halfScreenW) {
            TileMap.offsetX = 0;
            startCol = 0;
            endCol = startCol + this.tilesPerScreenW;
            drawX = 0;
         } else if(focusX > this.halfScreenW && focusX < scrollLimitX) {
            // Example: half width 120, 16-pixel tiles and focusX 150 give offsetX -30, startCol 1
            // and drawX -14, so column 1 (map pixels 16–31) lands at screen x -14. One extra
            // column covers the partly shown tile and is clamped to the map edge.
            TileMap.offsetX = -(focusX - this.halfScreenW);
            startCol = -TileMap.offsetX / tileWidth;
            endCol = startCol + this.tilesPerScreenW + 1;
            if(endCol > this.mapWidth) {
               endCol = this.mapWidth;
            }

            drawX = TileMap.offsetX % tileWidth;
         } else {
            // Pinned to the far edge: with 40 columns of 16 pixels and a 250-pixel screen, offsetX
            // is -390, startCol 24 and drawX -6. This case and the left-edge case both need the
            // map to be at least tilesPerScreenW columns wide.
            TileMap.offsetX = -maxScrollX;
            startCol = this.mapWidth - this.tilesPerScreenW;
            endCol = startCol + this.tilesPerScreenW;
            drawX = TileMap.offsetX + startCol * tileWidth;
         }

         // Rows use the same three cases as columns, based on half the screen height.
         if(focusY <= this.halfScreenH) {
            TileMap.offsetY = 0;
            startRow = 0;
            endRow = startRow + tilesPerScreenH;
            drawY = 0;
         } else if(focusY > this.halfScreenH && focusY < scrollLimitY) {
            TileMap.offsetY = -(focusY - this.halfScreenH);
            startRow = -TileMap.offsetY / tileHeight;
            endRow = startRow + tilesPerScreenH + 1;
            if(endRow > this.mapHeight) {
               endRow = this.mapHeight;
            }

            drawY = TileMap.offsetY % tileHeight;
         } else {
            TileMap.offsetY = -maxScrollY;
            startRow = this.mapHeight - tilesPerScreenH;
            endRow = startRow + tilesPerScreenH;
            drawY = TileMap.offsetY + startRow * tileHeight;
         }

         rowStartX = drawX;

         // Tiles are drawn before the actors, so the actors appear on top of them.
         for(row = startRow; row < endRow; ++row) {
            for(int col = startCol; col < endCol; ++col) {
               this.drawTile(this.tiles[row][col], drawX, drawY, g);
               drawX += tileWidth;
            }

            drawX = rowStartX;
            drawY += tileHeight;
         }

         this.sortVisibleObjects();

         for(int i = 0; i < this.visibleCount; ++i) {
            this.visibleObjects[i].draw(g);
         }

      }
   }

   public void drawTile(int tile, int x, int y, Graphics g) {
      if(tile != 0) {
         // Marked tiles are stored negated, so the sign is dropped before drawing.
         if(tile < 0) {
            tile = -tile;
         }

         --tile;
         g.drawImage(this.tileImages[tile], x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public byte getTile(int col, int row) {
      // Coordinates off the map, or no loaded map, read as 0, the empty tile.
      return this.tiles != null && col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight?this.tiles[row][col]:0;
   }

   public void markTile(int col, int row) {
      if(this.tiles != null && col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
         // Negates the value, so marking an already marked tile unmarks it, and tile 0 stays 0.
         this.tiles[row][col] = (byte)(-this.tiles[row][col]);
      }

   }

   public void unmarkTile(int col, int row) {
      // Flips only negative values, so calling it on an unmarked tile changes nothing.
      if(this.tiles != null && col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight && this.tiles[row][col] < 0) {
         this.tiles[row][col] = (byte)(-this.tiles[row][col]);
      }

   }

   public abstract Actor createObject(String animFile, int spriteType, int spriteIndex, int animation, int x, int y, int layer);

   public abstract void initObjects();

   public Actor findObject(int type, int spriteId, int tileX, int tileY) {
      if(this.objects != null) {
         for(int i = 0; i < this.objects.length; ++i) {
            // The actor's pixel x and y are each divided by tileWidth to compare against the tile
            // coordinates, and the first match is returned.
            if(this.objects[i] != null && this.objects[i].getKind() == type && this.objects[i].getSpriteId() == spriteId && tileX == this.objects[i].getX() / tileWidth && tileY == this.objects[i].getY() / tileWidth) {
               return this.objects[i];
            }
         }
      }

      return null;
   }

   public void addObject(Actor actor) {
      if(this.objects != null && actor != null) {
         for(int i = 0; i < this.objects.length; ++i) {
            // Fills the first free slot and raises objectCount when that slot lies past it, so the
            // actor gets drawn. If no slot is free, the actor is not added.
            if(this.objects[i] == null) {
               this.objects[i] = actor;
               if(i >= this.objectCount) {
                  this.objectCount = i + 1;
               }
               break;
            }
         }
      }

   }

   public void removeObjectsByType(int type, int spriteId) {
      if(this.objects != null) {
         for(int i = 0; i < this.objects.length; ++i) {
            if(this.objects[i] != null && this.objects[i].getKind() == type && this.objects[i].getSpriteId() == spriteId) {
               // Clears every matching slot but leaves objectCount as it is; sortVisibleObjects
               // skips the null slots.
               this.objects[i] = null;
            }
         }
      }

   }

   public void removeObject(int type, int spriteId, int tileX, int tileY) {
      if(this.objects != null) {
         for(int i = 0; i < this.objects.length; ++i) {
            if(this.objects[i] != null && this.objects[i].getKind() == type && this.objects[i].getSpriteId() == spriteId && tileX == this.objects[i].getX() / tileWidth && tileY == this.objects[i].getY() / tileWidth) {
               this.objects[i] = null;
            }
         }
      }

   }

   private void sortVisibleObjects() {
      Actor tmp = null;
      this.visibleCount = 0;

      int i;
      for(i = 0; i < this.objectCount; ++i) {
         // Keeps an object when its box, posX ± width by posY ± height, shifted by the offsets,
         // comes within 32 pixels of the screen.
         if(this.objects[i] != null && this.objects[i].posX + this.objects[i].width + TileMap.offsetX >= -32 && this.objects[i].posX - this.objects[i].width + TileMap.offsetX <= this.screenWidth + 32 && this.objects[i].posY + this.objects[i].height + TileMap.offsetY >= -32 && this.objects[i].posY - this.objects[i].height + TileMap.offsetY <= this.screenHeight + 32) {
            this.visibleObjects[this.visibleCount++] = this.objects[i];
         }
      }

      // bubble sort by y so lower objects are drawn on top
      for(i = this.visibleCount - 1; i > 0; --i) {
         for(int j = 0; j < i; ++j) {
            if(this.visibleObjects[j].posY > this.visibleObjects[j + 1].posY) {
               tmp = this.visibleObjects[j];
               this.visibleObjects[j] = this.visibleObjects[j + 1];
               this.visibleObjects[j + 1] = tmp;
            }
         }
      }

   }
}
