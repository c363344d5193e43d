import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameMap extends GameMap2
{

    public GameMap(int i, int j, boolean flag, int k, SpriteCache spritecache)
    {
        super(i, j, flag, k, spritecache);
        slots = new short[10];
    }

    /**
     * Fills the first free slot, marked by a negative value; when all ten are taken the id is
     * silently dropped.
     */
    public void putSlot(int i)
    {
        for(byte byte0 = 0; byte0 < slots.length; byte0++)
        {
            if(slots[byte0] < 0)
            {
                slots[byte0] = (short)i;
                break;
            }
        }

    }

    public boolean containsSlot(int i)
    {
        for(byte byte0 = 0; byte0 < slots.length; byte0++)
        {
            if(slots[byte0] == i)
                return true;
        }

        return false;
    }

    public void clearSlots()
    {
        // Every slot becomes -1, the free marker that putSlot looks for.
        for(byte byte0 = 0; byte0 < slots.length; byte0++)
            slots[byte0] = -1;

    }

    public void save(DataOutputStream dataoutputstream)
    {
        if(dataoutputstream == null)
            return;
        try
        {
            // The boolean count must match between save and load, so the box table has to be
            // loaded with the same size before either runs.
            for(int i = 0; i < boxOpened.length; i++)
                dataoutputstream.writeBoolean(boxOpened[i]);

            dataoutputstream.writeByte(getMapIndex());
            dataoutputstream.writeUTF(getName());
        }
        catch(Exception exception)
        {
            System.out.println("GameMap.save() error!");
            exception.printStackTrace();
        }
    }

    public void load(DataInputStream datainputstream)
    {
        if(datainputstream == null)
            return;
        try
        {
            for(int i = 0; i < boxOpened.length; i++)
                boxOpened[i] = datainputstream.readBoolean();

            setMapIndex(datainputstream.readByte());
            setName(datainputstream.readUTF());
        }
        catch(Exception exception)
        {
            System.out.println("GameMap.load() error!");
            exception.printStackTrace();
        }
    }

    public void loadBoxInfo(String s)
    {
        try
        {
            InputStream inputstream = ResourceLoader.anchor.getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // The file starts with a short count, then per box a short column, a short row and a
            // byte map id.
            short word0 = datainputstream.readShort();
            // The tables are written onto the shared card view map, not onto this instance.
            GameScreen.cardView.boxCoords = new short[word0][2];
            GameScreen.cardView.boxTypes = new byte[word0];
            GameScreen.cardView.boxOpened = new boolean[word0];
            for(int i = 0; i < word0; i++)
            {
                GameScreen.cardView.boxCoords[i][0] = datainputstream.readShort();
                GameScreen.cardView.boxCoords[i][1] = datainputstream.readShort();
                GameScreen.cardView.boxTypes[i] = datainputstream.readByte();
            }

            datainputstream.close();
            inputstream.close();
            datainputstream = null;
            inputstream = null;
        }
        catch(Exception exception)
        {
            System.out.println("read BoxInfo error!");
            exception.printStackTrace();
        }
    }

    public Actor createObject(String s, int i, int j, int k, int l, int i1, int j1)
    {
        Actor actor = null;
        switch(i)
        {
        case 2: // '\002'
            // Npcs are created by default; only a box already opened suppresses creation.
            boolean flag = true;
            if(j == 114)
            {
                int k1 = l / tileWidth;
                int l1 = i1 / tileWidth;
                for(int i2 = 0; i2 < boxOpened.length; i2++)
                {
                    // A box matches only when its tile column, tile row and owning map id all
                    // equal the stored entry; the first match ends the search.
                    if(k1 != boxCoords[i2][0] || l1 != boxCoords[i2][1] || getMapIndex() != boxTypes[i2])
                        continue;
                    if(!boxOpened[i2])
                    {
                        // Script names are one-based, so box index 0 runs /script/box1.sd.
                        addScript((new StringBuffer()).append("/script/box").append(i2 + 1).append(".sd").toString(), k1, l1);
                        markTile(k1, l1);
                    } else
                    {
                        // an already opened box is not created again
                        flag = false;
                    }
                    break;
                }

            }
            if(flag)
                actor = new Npc(i, j, k, l, i1, this);
            break;

        case 1: // '\001'
            // An enemy whose id was put in a slot this visit is not spawned again.
            if(!containsSlot(j1))
                actor = new Enemy(i, j, k, l, i1, this);
            break;

        case 3: // '\003'
            actor = new SpriteEntity(i, j, k, l, i1, this);
            break;
        }
        return actor;
    }

    public void initObjects()
    {
        // Slots survive a reset only when the map was restored, so restored enemies stay removed.
        if(!restored)
            clearSlots();
        GameScreen.audioPlayer.controlMedia((byte)1, (byte)0);
    }

    public void paint(Graphics g)
    {
        g.drawImage(GameResources.miniWorldImage, 0, 0, 20);
        for(byte byte0 = 0; byte0 < GameResources.mapNames.length; byte0++)
        {
            // Each name is drawn twice, black offset one pixel down and right, then white, giving
            // a drop shadow; both sit six pixels left of the table position.
            GameScreen.fontData.drawString(GameResources.mapNames[byte0], BOX_POSITIONS[byte0][0] + 1 - 6, BOX_POSITIONS[byte0][1] + 1, 0xff000000, g);
            GameScreen.fontData.drawString(GameResources.mapNames[byte0], BOX_POSITIONS[byte0][0] - 6, BOX_POSITIONS[byte0][1], 0xffffffff, g);
        }
        // The chosen region is marked with the selection image at its offset.
        g.drawImage(GameResources.worldSelectImage, BOX_OFFSETS[level][0], BOX_OFFSETS[level][1], 20);

        // The clip limits the background image to a 14 by 16 corner region; it is reset to the
        // full screen afterwards.
        ImageRenderer.graphics.setClip(GameScreen.screenWidth - 14, GameScreen.screenHeight - 16, 14, 16);
        ImageRenderer.graphics.drawImage(GameResources.fightBackground, GameScreen.screenWidth - 14, (GameScreen.screenHeight - 16 - 49) + 0, 20);
        ImageRenderer.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    private static final short BOX_POSITIONS[][] = {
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
    public short slots[];
    public byte level;
    public boolean active;
    private static final short BOX_OFFSETS[][] = {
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
    public boolean restored;
    public short boxCoords[][];
    public byte boxTypes[];
    public boolean boxOpened[];

}
