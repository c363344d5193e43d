/*
 * Extends the tile map with game state: a ten-slot list of met enemy ids, a table of boxes read
 * from a resource, and save and load of box flags, map index and name. createObject turns map
 * entries into Npc, Enemy or SpriteEntity actors, skipping opened boxes and met enemies.
 * loadBoxInfo must run before save, load or createObject, since it allocates the box arrays they
 * walk. paint draws a five-region world selection view with shadowed labels.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameMap extends TileMap
{

    public GameMap(int screenWidth, int screenHeight, boolean useBuffer, int reserved, SpriteCache context)
    {
        super(screenWidth, screenHeight, useBuffer, reserved, context);
        // The array starts filled with zeros, so addMetEnemy finds a free slot only after
        // clearMetEnemies has set them to -1.
        metEnemies = new short[10];
    }

    /**
     * Stores the id in the first negative slot; when all ten slots are taken the id is dropped
     * without notice.
     */
    public void addMetEnemy(int id)
    {
        for(byte i = 0; i < metEnemies.length; i++)
        {
            if(metEnemies[i] < 0)
            {
                metEnemies[i] = (short)id;
                break;
            }
        }

    }

    public boolean isMetEnemy(int id)
    {
        for(byte i = 0; i < metEnemies.length; i++)
        {
            if(metEnemies[i] == id)
                return true;
        }

        return false;
    }

    public void clearMetEnemies()
    {
        // Every slot becomes -1, the free marker that addMetEnemy looks for.
        for(byte i = 0; i < metEnemies.length; i++)
            metEnemies[i] = -1;

    }

    /**
     * Writes one boolean per box, then the map index as a byte, then the name as UTF; a null
     * stream is ignored and errors are printed, not thrown.
     */
    public void save(DataOutputStream out)
    {
        if(out == null)
            return;
        try
        {
            for(int i = 0; i < boxOpened.length; i++)
                out.writeBoolean(boxOpened[i]);

            out.writeByte(getMapIndex());
            out.writeUTF(getName());
        }
        catch(Exception exception)
        {
            System.out.println("GameMap.save() error!");
            exception.printStackTrace();
        }
    }

    /**
     * Reads in the order save writes, so boxOpened must already hold as many entries as when the
     * data was saved.
     */
    public void load(DataInputStream in)
    {
        if(in == null)
            return;
        try
        {
            for(int i = 0; i < boxOpened.length; i++)
                boxOpened[i] = in.readBoolean();

            setMapIndex(in.readByte());
            setName(in.readUTF());
        }
        catch(Exception exception)
        {
            System.out.println("GameMap.load() error!");
            exception.printStackTrace();
        }
    }

    /**
     * The resource holds a short count, then for each box two shorts for its tile x and y and a
     * byte map id; the arrays go to GameScreen.gameMap rather than this instance, with every
     * opened flag false.
     */
    public void loadBoxInfo(String path)
    {
        try
        {
            InputStream stream = ResourceLoader.anchor.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(stream);
            short boxCount = in.readShort();
            GameScreen.gameMap.boxCoords = new short[boxCount][2];
            GameScreen.gameMap.boxMapIds = new byte[boxCount];
            GameScreen.gameMap.boxOpened = new boolean[boxCount];
            for(int i = 0; i < boxCount; i++)
            {
                GameScreen.gameMap.boxCoords[i][0] = in.readShort();
                GameScreen.gameMap.boxCoords[i][1] = in.readShort();
                GameScreen.gameMap.boxMapIds[i] = in.readByte();
            }

            in.close();
            stream.close();
            in = null;
            stream = null;
        }
        catch(Exception exception)
        {
            System.out.println("read BoxInfo error!");
            exception.printStackTrace();
        }
    }

    /**
     * Type 2 gives an Npc, 1 an Enemy, 3 a SpriteEntity, and any other type returns null; for
     * enemies the layer value serves as the id checked against met enemies.
     */
    public Actor createObject(String animFile, int spriteType, int spriteIndex, int animation, int x, int y, int layer)
    {
        Actor actor = null;
        switch(spriteType)
        {
        case 2: // '\002'
            boolean create = true;
            // Sprite 114 is matched to a box by tile position and map index, with both axes
            // divided by tileWidth; for example x 64 with tileWidth 16 gives tileX 4.
            if(spriteIndex == 114)
            {
                int tileX = x / tileWidth;
                int tileY = y / tileWidth;
                for(int i = 0; i < boxOpened.length; i++)
                {
                    if(tileX != boxCoords[i][0] || tileY != boxCoords[i][1] || getMapIndex() != boxMapIds[i])
                        continue;
                    if(!boxOpened[i])
                    {
                        // An unopened box at index 0 gets the script "/script/box1.sd" bound to
                        // its tile, which is then marked.
                        addScript((new StringBuffer()).append("/script/box").append(i + 1).append(".sd").toString(), tileX, tileY);
                        markTile(tileX, tileY);
                    } else
                    {
                        // an already opened box is not created again
                        create = false;
                    }
                    break;
                }

            }
            if(create)
                actor = new Npc(spriteType, spriteIndex, animation, x, y, this);
            break;

        case 1: // '\001'
            // An enemy whose layer id is already recorded is not created, so it stays gone.
            if(!isMetEnemy(layer))
                actor = new Enemy(spriteType, spriteIndex, animation, x, y, this);
            break;

        case 3: // '\003'
            actor = new SpriteEntity(spriteType, spriteIndex, animation, x, y, this);
            break;
        }
        return actor;
    }

    public void initObjects()
    {
        // Met enemies are kept only when the map was restored, so restored enemies stay removed.
        if(!restored)
            clearMetEnemies();
        GameScreen.audioPlayer.controlMedia((byte)1, (byte)0);
    }

    public void paint(Graphics g)
    {
        // Each label is drawn black one pixel down and right, then white on top, giving a shadow;
        // both are shifted 6 pixels left.
        g.drawImage(GameResources.miniWorldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for(byte i = 0; i < GameResources.mapNames.length; i++)
        {
            GameScreen.font.drawString(GameResources.mapNames[i], REGION_LABEL_POSITIONS[i][0] + 1 - 6, REGION_LABEL_POSITIONS[i][1] + 1, 0xff000000, g);
            GameScreen.font.drawString(GameResources.mapNames[i], REGION_LABEL_POSITIONS[i][0] - 6, REGION_LABEL_POSITIONS[i][1], 0xffffffff, g);
        }
        // The chosen region is marked with the selection image at its offset.
        g.drawImage(GameResources.worldSelectImage, REGION_MARK_POSITIONS[region][0], REGION_MARK_POSITIONS[region][1], Graphics.TOP | Graphics.LEFT);

        // The clip limits the background image to a 14 by 16 corner region; it is reset to the
        // full screen afterwards.
        ImageRenderer.graphics.setClip(GameScreen.screenWidth - 14, GameScreen.screenHeight - 16, 14, 16);
        // The image top sits 49 pixels above the clip, so only its rows 49 to 64 show in the
        // corner.
        ImageRenderer.graphics.drawImage(GameResources.fightBackground, GameScreen.screenWidth - 14, (GameScreen.screenHeight - 16 - 49) + 0, Graphics.TOP | Graphics.LEFT);
        ImageRenderer.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * One label anchor per region; paint indexes this by mapNames, so mapNames may hold at most
     * five entries.
     */
    private static final short REGION_LABEL_POSITIONS[][] = {
        {
            74, 12
        }, {
            148, 37
        }, {
            203, 128
        }, {
            166, 228
        }, {
            70, 130
        }
    };
    public short metEnemies[];
    public byte region;
    public boolean active;
    /**
     * Selection image offsets, indexed by region, which must be 0 to 4.
     */
    private static final short REGION_MARK_POSITIONS[][] = {
        {
            74, 0
        }, {
            148, 25
        }, {
            203, 76
        }, {
            166, 216
        }, {
            70, 118
        }
    };
    /**
     * Read by initObjects to decide whether met enemies are cleared.
     */
    public boolean restored;
    /**
     * Parallel arrays indexed by box number: tile coordinates, map id and opened flag.
     */
    public short boxCoords[][];
    public byte boxMapIds[];
    public boolean boxOpened[];

}
