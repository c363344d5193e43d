/*
 * Maps sprite file paths and image indices to images, and keeps per-slot Animation objects so
 * repeat requests reuse them. loadImage compares the path by exact string equality and then checks
 * the index. It either loads a PNG through ResourceLoader or returns an image held in a static
 * GameResources field, and gives null for any path or index it has no branch for. getSlotKind and
 * getSlotId read two parallel 41-entry tables, and that kind and id pair selects what
 * getSlotAnimation builds through the inherited loadSprite, storing most results in a field on
 * first use. release() nulls every field getSlotAnimation fills, so the next request loads again,
 * while images kept in GameResources stay there.
 */
import javax.microedition.lcdui.Image;

/**
 * Builds on SpriteLoader, which supplies the loadSprite that getSlotAnimation calls. The animation
 * caches here are instance fields, so two SpriteCache objects keep separate animations, but both
 * read and write the same static GameResources image fields.
 */
public class SpriteCache extends SpriteLoader {
    // slot kind per entry: 0 player, 1 enemy, 2 npc
    private byte[] slotTypes = new byte[]{
            0, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 1, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2
    };
    /**
     * Slot id per entry, passed to getSlotAnimation as its id together with the kind from
     * slotTypes. Example: entry 14 is kind 1, id 1, which resolves to the map enemy animation;
     * entry 40 is kind 2, id 139, which resolves to the player animation.
     */
    private short[] slotIds = new short[]{
            0, 100, 101, 102, 103, 104, 105, 106, 107, 108
            , 109, 110, 111, 112, 1, 114, 115, 116, 117, 118
            , 119, 120, 121, 122, 123, 124, 125, 126, 127, 128
            , 129, 130, 131, 132, 133, 134, 135, 136, 137, 138
            , 139
    };
    /**
     * npcNAnim holds the animation for kind 2 id 99+N: npc1Anim for id 100, npc13Anim for id 112
     * and npc39Anim for id 138, covering ids 100 to 112 and 114 to 138. getSlotAnimation fills a
     * field on the first request for its id and returns that object until release() sets it back
     * to null.
     */
    public Animation npc1Anim;
    public Animation npc2Anim;
    public Animation npc3Anim;
    public Animation npc4Anim;
    public Animation npc5Anim;
    public Animation npc6Anim;
    public Animation npc7Anim;
    public Animation npc8Anim;
    public Animation npc9Anim;
    public Animation npc10Anim;
    public Animation npc11Anim;
    public Animation npc12Anim;
    public Animation npc13Anim;
    public Animation npc14Anim;
    public Animation npc15Anim;
    public Animation npc16Anim;
    public Animation npc17Anim;
    public Animation npc18Anim;
    public Animation npc19Anim;
    public Animation npc20Anim;
    public Animation npc21Anim;
    public Animation npc22Anim;
    public Animation npc23Anim;
    public Animation npc24Anim;
    public Animation npc25Anim;
    public Animation npc26Anim;
    public Animation npc27Anim;
    public Animation npc28Anim;
    public Animation npc29Anim;
    public Animation npc30Anim;
    public Animation npc31Anim;
    public Animation npc32Anim;
    public Animation npc33Anim;
    public Animation npc34Anim;
    public Animation npc35Anim;
    public Animation npc36Anim;
    public Animation npc37Anim;
    public Animation npc38Anim;
    public Animation npc39Anim;
    /**
     * Filled only by kind 2 id 139, the id in the last slot entry. Kind 0 requests load the same
     * /player/player.anu file without reading or writing this field.
     */
    public Animation playerAnim;
    /**
     * Filled only for kind 1 id 1, which slot entry 14 supplies, from /enemy/map_enemy.anu.
     */
    public Animation mapEnemyAnim;
    /**
     * Holds the single kind 3 animation. Its path comes from the caller of getSlotAnimation, not
     * from the slot tables.
     */
    public Animation dynamicAnim;

    /**
     * Tests path against each known sprite file in turn with equals, so the string must match
     * exactly, including the leading slash and case. A null path throws NullPointerException at
     * the first comparison. Some branches return images kept in GameResources instead of loading
     * them, so their result depends on what was loaded or assigned earlier. Anything not matched
     * ends at the final return null.
     */
    public Image loadImage(String path, int index) {
        // This branch returns its image without looking at index, as do stage, select, map45,
        // npc15, fire and the three fight skill paths. For example, index 0 and index 7 give the
        // same file.
        if (path.equals("/colourful.anu")) {
            return ResourceLoader.loadImage("/colourful.png");
        } else if (path.equals("/open/fightstory.anu")) {
            // Indices 0, 1 and 3 load a new image on every call. Index 4 or any negative index
            // matches no branch and reaches the null at the end.
            if (index == 0) {
                return ResourceLoader.loadImage("/open/guanyu.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/open/qinqiong.png");
            } else if (index == 2) {
                // The emotion image comes from GameResources rather than a fresh load, so every
                // animation that uses it shares one instance.
                return GameResources.getEmotionImage();
            } else if (index == 3) {
                return ResourceLoader.loadImage("/open/deng.png");
            }
        } else if (path.equals("/open/yj.anu")) {
            // Only two images here, so index 2 and above return null.
            if (index == 0) {
                return ResourceLoader.loadImage("/open/yj1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/open/yj2.png");
            }
        } else if (path.equals("/stage.anu")) {
            return ResourceLoader.loadImage("/stage.png");
        } else if (path.equals("/menu/menu.anu")) {
            // Five menu images: index n loads /menu/(n+1).png for n from 0 to 4, so index 2 loads
            // /menu/3.png and index 5 returns null.
            if (index == 0) {
                return ResourceLoader.loadImage("/menu/1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/menu/2.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/menu/3.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/menu/4.png");
            } else if (index == 4) {
                return ResourceLoader.loadImage("/menu/5.png");
            }
        } else if (path.equals("/menu/cloud.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/menu/cloud1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/menu/cloud2.png");
            }
        } else if (path.equals("/menu/select.anu")) {
            return ResourceLoader.loadImage("/menu/select.png");
        } else if (path.equals("/player/player.anu")) {
            // Both player images are cached in GameResources on first request; later calls, from
            // any animation, get the same instance without reloading.
            if (index == 0) {
                if (GameResources.scoreImage != null) {
                    return GameResources.scoreImage;
                }
                return GameResources.scoreImage = ResourceLoader.loadImage("/player/player.png");
            } else if (index == 1) {
                if (GameResources.comboImage != null) {
                    return GameResources.comboImage;
                }
                // Index 1 stores its image as comboImage even though the file is in the npc
                // folder. The /npc/npc2.anu branch reads comboImage at its index 1 without
                // loading, so it only gets an image after this branch has run.
                return GameResources.comboImage = ResourceLoader.loadImage("/npc/npc2.png");
            }
        } else if (path.equals("/map/map1.anu")) {
            // Map branches list house images by index, with counts from one (map23) to nine
            // (map43). An index past a map's last branch returns null, and several maps load files
            // named after other maps.
            if (index == 0) {
                return ResourceLoader.loadImage("/map/map1house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map1house2.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map1house3.png");
            }
        } else if (path.equals("/map/map3.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/map/map3house1.png");
            } else if (index == 1) {
                // Index 1 loads map1's third house file. /map/map6.anu at index 2, /map/map22.anu
                // at index 2 and /map/map26.anu at index 1 load that file too.
                return ResourceLoader.loadImage("/map/map1house3.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map3house3.png");
            }
        } else if (path.equals("/map/map6.anu")) {
            if (index == 0) {
                // Index 2 is map1's third house file; the other three indices load files named for
                // map6.
                return ResourceLoader.loadImage("/map/map6house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map6house2.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map1house3.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/map/map6house4.png");
            }
        } else if (path.equals("/map/map7.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/map/map7house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map7house2.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map7house3.png");
            }
        } else if (path.equals("/map/map21.anu")) {
            // Six images, all named after map21. /map/map22.anu also loads map21house4, at its
            // index 4.
            if (index == 0) {
                return ResourceLoader.loadImage("/map/map21house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map21house2.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map21house3.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/map/map21house4.png");
            } else if (index == 4) {
                return ResourceLoader.loadImage("/map/map21house5.png");
            } else if (index == 5) {
                return ResourceLoader.loadImage("/map/map21house6.png");
            }
        } else if (path.equals("/map/map22.anu")) {
            // Indices 0 to 2 load the same files as /map/map1.anu at 0 to 2, index 4 loads a map21
            // file, and only index 3 loads a file named for map22.
            if (index == 0) {
                return ResourceLoader.loadImage("/map/map1house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map1house2.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map1house3.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/map/map22house4.png");
            } else if (index == 4) {
                return ResourceLoader.loadImage("/map/map21house4.png");
            }
        } else if (path.equals("/map/map23.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/map/map23house.png");
            }
        } else if (path.equals("/map/map26.anu")) {
            if (index == 0) {
                // Indices 0 to 2 match /map/map3.anu file for file, and index 3 adds a map26 file.
                return ResourceLoader.loadImage("/map/map3house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map1house3.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map3house3.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/map/map26house3.png");
            }
        } else if (path.equals("/map/map33.anu")) {
            // Seven images; index 5 is the only one whose file is named after another map.
            if (index == 0) {
                return ResourceLoader.loadImage("/map/map33house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map33house2.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map33house3.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/map/map33house4.png");
            } else if (index == 4) {
                return ResourceLoader.loadImage("/map/map33house5.png");
            } else if (index == 5) {
                // Index 5 loads a map35 file, the same one that /map/map35.anu and /map/map44.anu
                // both load at index 1.
                return ResourceLoader.loadImage("/map/map35house6.png");
            } else if (index == 6) {
                return ResourceLoader.loadImage("/map/map33house6.png");
            }
        } else if (path.equals("/map/map35.anu")) {
            if (index == 0) {
                // Indices 0 to 2 load the files that /map/map33.anu uses at indices 1, 5 and 6.
                // Indices 3 and 4 load map35's own files.
                return ResourceLoader.loadImage("/map/map33house2.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map35house6.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map33house6.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/map/map35house4.png");
            } else if (index == 4) {
                return ResourceLoader.loadImage("/map/map35house5.png");
            }
        } else if (path.equals("/map/map36.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/map/map36house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map36house2.png");
            }
        } else if (path.equals("/map/map37.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/map/map37house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map37house2.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map37house3.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/map/map37house4.png");
            }
        } else if (path.equals("/map/map42.anu")) {
            if (index == 0) {
                // Seven images, all named for map42, and /map/map43.anu loads every one of them as
                // well.
                return ResourceLoader.loadImage("/map/map42house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map42house2.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map42house3.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/map/map42house4.png");
            } else if (index == 4) {
                return ResourceLoader.loadImage("/map/map42house5.png");
            } else if (index == 5) {
                return ResourceLoader.loadImage("/map/map42house6.png");
            } else if (index == 6) {
                return ResourceLoader.loadImage("/map/map42house7.png");
            }
        } else if (path.equals("/map/map43.anu")) {
            if (index == 0) {
                // Indices 0 to 3 and 6 to 8 together load all seven /map/map42.anu files, with
                // map43's own two files at indices 4 and 5. For example, index 6 here gives the
                // file that map42 gives at index 4.
                return ResourceLoader.loadImage("/map/map42house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map42house2.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map42house3.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/map/map42house4.png");
            } else if (index == 4) {
                return ResourceLoader.loadImage("/map/map43house5.png");
            } else if (index == 5) {
                return ResourceLoader.loadImage("/map/map43house6.png");
            } else if (index == 6) {
                return ResourceLoader.loadImage("/map/map42house5.png");
            } else if (index == 7) {
                return ResourceLoader.loadImage("/map/map42house6.png");
            } else if (index == 8) {
                return ResourceLoader.loadImage("/map/map42house7.png");
            }
        } else if (path.equals("/map/map44.anu")) {
            if (index == 0) {
                // Indices 1 to 4 load the same four files as /map/map35.anu at indices 1 to 4, so
                // only indices 0 and 5 load files named for map44.
                return ResourceLoader.loadImage("/map/map44house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map35house6.png");
            } else if (index == 2) {
                return ResourceLoader.loadImage("/map/map33house6.png");
            } else if (index == 3) {
                return ResourceLoader.loadImage("/map/map35house4.png");
            } else if (index == 4) {
                return ResourceLoader.loadImage("/map/map35house5.png");
            } else if (index == 5) {
                return ResourceLoader.loadImage("/map/map44house6.png");
            }
        } else if (path.equals("/map/map45.anu")) {
            // Every index, including out-of-range and negative ones, loads map45house1.
            return ResourceLoader.loadImage("/map/map45house1.png");
        } else if (path.equals("/map/map47.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/map/map47house1.png");
            } else if (index == 1) {
                return ResourceLoader.loadImage("/map/map47house2.png");
            }
        } else if (path.equals("/npc/npc1.anu")) {
            // NPC paths from here share one layout: index 0 is the NPC's own image and index 1 is
            // the shared emotion image. npc2 and npc3 put the emotion image at index 0 instead.
            // npc12 adds a second own image at index 2, and npc15 returns one image for any index.
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc1.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc2.anu")) {
            if (index == 0) {
                return GameResources.getEmotionImage();
            } else if (index == 1) {
                // Nothing is loaded here: this returns whatever comboImage holds. That field is
                // null until the /player/player.anu branch has been asked for index 1, so the
                // player sprite must request that image before npc2 does for this index to yield
                // an image.
                return GameResources.comboImage;
            } else if (index == 2) {
                return ResourceLoader.loadImage("/npc/npc201.png");
            }
        } else if (path.equals("/npc/npc3.anu")) {
            if (index == 0) {
                return GameResources.getEmotionImage();
            } else if (index == 1) {
                return ResourceLoader.loadImage("/npc/npc3.png");
            }
        } else if (path.equals("/npc/npc4.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc4.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc5.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc5.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc6.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc6.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc7.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc7.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc8.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc8.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc9.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc9.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc10.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc10.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc11.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc11.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc12.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc12.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            } else if (index == 2) {
                return ResourceLoader.loadImage("/npc/npc121.png");
            }
        } else if (path.equals("/npc/npc13.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc13.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc15.anu")) {
            // Single image for npc15 whatever the index, unlike the two-image NPC paths around it.
            return ResourceLoader.loadImage("/npc/npc15.png");
        } else if (path.equals("/npc/npc16.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc16.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc17.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc17.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc18.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc18.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc19.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc19.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc20.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc20.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc21.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc21.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc22.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc22.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc23.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc23.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc24.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc24.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc25.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc25.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc26.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc26.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc27.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc27.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc28.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc28.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc29.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc29.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc30.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc30.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc31.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc31.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc32.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc32.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc33.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc33.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc34.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc34.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc35.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc35.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc36.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc36.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc37.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc37.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc38.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc38.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/npc/npc39.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/npc/npc39.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/ui/ui.anu")) {
            if (index == 0) {
                // Each call loads the image again and overwrites GameResources.fightBackground with
                // the new instance before returning it.
                return GameResources.fightBackground = ResourceLoader.loadImage("/ui/ui1.png");
            } else if (index == 1) {
                // Index 1 is returned without being stored in GameResources, unlike index 0 just
                // above.
                return ResourceLoader.loadImage("/ui/ui2.png");
            }
        } else if (path.equals("/enemy/map_enemy.anu")) {
            // Same two-image layout as most NPC paths: the enemy's own sheet at index 0 and the
            // shared emotion image at index 1.
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/map_enemy.png");
            } else if (index == 1) {
                return GameResources.getEmotionImage();
            }
        } else if (path.equals("/enemy/fight_enemy1.anu")) {
            if (index == 0) {
                // All twenty fight_enemy paths share this layout. Index 0 loads the path's own
                // sheet, which is the only image these branches load, and indices 1 and 2 come
                // from GameResources.
                return ResourceLoader.loadImage("/enemy/fight_enemy1.png");
            } else if (index == 1) {
                // Both skill images are returned as stored in GameResources, with no load; they are
                // null until something else assigns them.
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy2.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy2.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy3.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy3.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy4.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy4.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy5.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy5.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy6.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy6.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy7.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy7.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy8.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy8.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy9.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy9.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy10.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy10.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy11.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy11.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy12.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy12.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy13.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy13.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy14.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy14.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy15.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy15.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy16.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy16.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy17.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy17.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy18.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy18.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy19.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy19.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_enemy20.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_enemy20.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            } else if (index == 2) {
                return GameResources.skillImage;
            }
        } else if (path.equals("/enemy/fight_boss1.anu")) {
            if (index == 0) {
                // Boss paths stop at index 1. Index 2, which returns skillImage for the
                // fight_enemy paths, returns null here.
                return ResourceLoader.loadImage("/enemy/fight_boss1.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            }
        } else if (path.equals("/enemy/fight_boss2.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_boss2.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            }
        } else if (path.equals("/enemy/fight_boss3.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_boss3.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            }
        } else if (path.equals("/enemy/fight_boss4.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_boss4.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            }
        } else if (path.equals("/enemy/fight_boss5.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_boss5.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            }
        } else if (path.equals("/enemy/fight_boss6.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/enemy/fight_boss6.png");
            } else if (index == 1) {
                return GameResources.enemySkillImage;
            }
        } else if (path.equals("/player/zhongkui_fight.anu")) {
            if (index == 0) {
                // Indices 1 and 2 return the shared GameResources image when it is set. When it is
                // null, a new image is loaded and returned without being stored, so each such call
                // loads the file again. The guanyu, jingke, qinqiong and xiangyu fight paths
                // repeat this three-image layout with their own index 0 sheet.
                return ResourceLoader.loadImage("/player/zhongkui_fight.png");
            } else if (index == 1) {
                if (GameResources.skillImage != null) {
                    return GameResources.skillImage;
                }
                // Example: with skillImage null, index 1 calls from two fight sprites run two
                // separate loads of /player/skill.png. Once skillImage is assigned elsewhere, both
                // calls return that one instance.
                return ResourceLoader.loadImage("/player/skill.png");
            } else if (index == 2) {
                if (GameResources.magicImage != null) {
                    return GameResources.magicImage;
                }
                // Index 2 falls back to /player/magic.png, not the /fight/magic.png that the three
                // fight skill paths load.
                return ResourceLoader.loadImage("/player/magic.png");
            }
        } else if (path.equals("/player/guanyu_fight.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/player/guanyu_fight.png");
            } else if (index == 1) {
                if (GameResources.skillImage != null) {
                    return GameResources.skillImage;
                }
                return ResourceLoader.loadImage("/player/skill.png");
            } else if (index == 2) {
                if (GameResources.magicImage != null) {
                    return GameResources.magicImage;
                }
                return ResourceLoader.loadImage("/player/magic.png");
            }
        } else if (path.equals("/player/jingke_fight.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/player/jingke_fight.png");
            } else if (index == 1) {
                if (GameResources.skillImage != null) {
                    return GameResources.skillImage;
                }
                return ResourceLoader.loadImage("/player/skill.png");
            } else if (index == 2) {
                if (GameResources.magicImage != null) {
                    return GameResources.magicImage;
                }
                return ResourceLoader.loadImage("/player/magic.png");
            }
        } else if (path.equals("/player/qinqiong_fight.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/player/qinqiong_fight.png");
            } else if (index == 1) {
                if (GameResources.skillImage != null) {
                    return GameResources.skillImage;
                }
                return ResourceLoader.loadImage("/player/skill.png");
            } else if (index == 2) {
                if (GameResources.magicImage != null) {
                    return GameResources.magicImage;
                }
                return ResourceLoader.loadImage("/player/magic.png");
            }
        } else if (path.equals("/player/xiangyu_fight.anu")) {
            if (index == 0) {
                return ResourceLoader.loadImage("/player/xiangyu_fight.png");
            } else if (index == 1) {
                if (GameResources.skillImage != null) {
                    return GameResources.skillImage;
                }
                return ResourceLoader.loadImage("/player/skill.png");
            } else if (index == 2) {
                if (GameResources.magicImage != null) {
                    return GameResources.magicImage;
                }
                return ResourceLoader.loadImage("/player/magic.png");
            }
        } else if (path.equals("/fight/player_skill.anu")) {
            // The three fight skill paths ignore index. They all return magicImage when it is set,
            // else a newly loaded /fight/magic.png that is not stored.
            if (GameResources.magicImage != null) {
                return GameResources.magicImage;
            }
            return ResourceLoader.loadImage("/fight/magic.png");
        } else if (path.equals("/fight/enemy_skill.anu")) {
            if (GameResources.magicImage != null) {
                return GameResources.magicImage;
            }
            return ResourceLoader.loadImage("/fight/magic.png");
        } else if (path.equals("/fight/power_skill.anu")) {
            if (GameResources.magicImage != null) {
                return GameResources.magicImage;
            }
            return ResourceLoader.loadImage("/fight/magic.png");
        } else if (path.equals("/fight/fire.anu")) {
            return ResourceLoader.loadImage("/fight/fire.png");
        }
        // Reached by any unlisted path and by listed paths whose index has no branch, such as
        // /menu/menu.anu with index 5 or /map/map23.anu with index 1. Callers get null, not an
        // exception.
        return null;
    }

    /**
     * Kind of the given slot, read straight from slotTypes; a slot outside 0 to 40 throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte getSlotKind(int slot) {
        // Example: getSlotKind(0) is 0, getSlotKind(14) is 1, and every other slot from 1 to 40
        // gives 2.
        return slotTypes[slot];
    }

    /**
     * Id of the given slot, read straight from slotIds; same range as getSlotKind.
     */
    public short getSlotId(int slot) {
        // Example: getSlotId(1) is 100 and getSlotId(39) is 138. Entries 1 to 13 hold 100 to 112
        // and entries 15 to 40 hold 114 to 139, so slot n carries id 99+n except slots 0 and 14.
        return slotIds[slot];
    }

    // kind: 0 player, 1 enemy, 2 npc, 3 loaded from path
    public Animation getSlotAnimation(String path, int kind, int id) {
        // Kind 0 is not cached: each call runs loadSprite on /player/player.anu again. Kind 2 id
        // 139 loads the same file only once, into playerAnim.
        if (kind == 0) {
            return loadSprite("/player/player.anu");
        } else if (kind == 2) {
            // Example: slot 1 has kind 2 and id 100, so the first call loads /npc/npc1.anu into
            // npc1Anim. Later calls return that same object until release(). If loadSprite returns
            // null, the field stays null and the next call tries again.
            if (id == 100) {
                if (this.npc1Anim == null) {
                    this.npc1Anim = loadSprite("/npc/npc1.anu");
                }
                return this.npc1Anim;
            } else if (id == 101) {
                if (this.npc2Anim == null) {
                    this.npc2Anim = loadSprite("/npc/npc2.anu");
                }
                return this.npc2Anim;
            } else if (id == 102) {
                if (this.npc3Anim == null) {
                    this.npc3Anim = loadSprite("/npc/npc3.anu");
                }
                return this.npc3Anim;
            } else if (id == 103) {
                if (this.npc4Anim == null) {
                    this.npc4Anim = loadSprite("/npc/npc4.anu");
                }
                return this.npc4Anim;
            } else if (id == 104) {
                if (this.npc5Anim == null) {
                    this.npc5Anim = loadSprite("/npc/npc5.anu");
                }
                return this.npc5Anim;
            } else if (id == 105) {
                if (this.npc6Anim == null) {
                    this.npc6Anim = loadSprite("/npc/npc6.anu");
                }
                return this.npc6Anim;
            } else if (id == 106) {
                if (npc7Anim == null) {
                    npc7Anim = loadSprite("/npc/npc7.anu");
                }
                return npc7Anim;
            } else if (id == 107) {
                if (npc8Anim == null) {
                    npc8Anim = loadSprite("/npc/npc8.anu");
                }
                return npc8Anim;
            } else if (id == 108) {
                if (npc9Anim == null) {
                    npc9Anim = loadSprite("/npc/npc9.anu");
                }
                return npc9Anim;
            } else if (id == 109) {
                if (npc10Anim == null) {
                    npc10Anim = loadSprite("/npc/npc10.anu");
                }
                return npc10Anim;
            } else if (id == 110) {
                if (npc11Anim == null) {
                    npc11Anim = loadSprite("/npc/npc11.anu");
                }
                return npc11Anim;
            } else if (id == 111) {
                if (npc12Anim == null) {
                    npc12Anim = loadSprite("/npc/npc12.anu");
                }
                return npc12Anim;
            } else if (id == 112) {
                if (this.npc13Anim == null) {
                    this.npc13Anim = loadSprite("/npc/npc13.anu");
                }
                return this.npc13Anim;
            } else if (id == 114) {
                // Id 114 loads /npc/npc15.anu into npc15Anim. From here up to id 138, id 99+N
                // still uses file npcN and field npcNAnim.
                if (this.npc15Anim == null) {
                    this.npc15Anim = loadSprite("/npc/npc15.anu");
                }
                return this.npc15Anim;
            } else if (id == 115) {
                if (this.npc16Anim == null) {
                    this.npc16Anim = loadSprite("/npc/npc16.anu");
                }
                return this.npc16Anim;
            } else if (id == 116) {
                if (npc17Anim == null) {
                    npc17Anim = loadSprite("/npc/npc17.anu");
                }
                return npc17Anim;
            } else if (id == 117) {
                if (npc18Anim == null) {
                    npc18Anim = loadSprite("/npc/npc18.anu");
                }
                return npc18Anim;
            } else if (id == 118) {
                if (npc19Anim == null) {
                    npc19Anim = loadSprite("/npc/npc19.anu");
                }
                return npc19Anim;
            } else if (id == 119) {
                if (npc20Anim == null) {
                    npc20Anim = loadSprite("/npc/npc20.anu");
                }
                return npc20Anim;
            } else if (id == 120) {
                if (npc21Anim == null) {
                    npc21Anim = loadSprite("/npc/npc21.anu");
                }
                return npc21Anim;
            } else if (id == 121) {
                if (npc22Anim == null) {
                    npc22Anim = loadSprite("/npc/npc22.anu");
                }
                return npc22Anim;
            } else if (id == 122) {
                if (npc23Anim == null) {
                    npc23Anim = loadSprite("/npc/npc23.anu");
                }
                return npc23Anim;
            } else if (id == 123) {
                if (npc24Anim == null) {
                    npc24Anim = loadSprite("/npc/npc24.anu");
                }
                return npc24Anim;
            } else if (id == 124) {
                if (npc25Anim == null) {
                    npc25Anim = loadSprite("/npc/npc25.anu");
                }
                return npc25Anim;
            } else if (id == 125) {
                if (npc26Anim == null) {
                    npc26Anim = loadSprite("/npc/npc26.anu");
                }
                return npc26Anim;
            } else if (id == 126) {
                if (npc27Anim == null) {
                    npc27Anim = loadSprite("/npc/npc27.anu");
                }
                return npc27Anim;
            } else if (id == 127) {
                if (npc28Anim == null) {
                    npc28Anim = loadSprite("/npc/npc28.anu");
                }
                return npc28Anim;
            } else if (id == 128) {
                if (npc29Anim == null) {
                    npc29Anim = loadSprite("/npc/npc29.anu");
                }
                return npc29Anim;
            } else if (id == 129) {
                if (npc30Anim == null) {
                    npc30Anim = loadSprite("/npc/npc30.anu");
                }
                return npc30Anim;
            } else if (id == 130) {
                if (npc31Anim == null) {
                    npc31Anim = loadSprite("/npc/npc31.anu");
                }
                return npc31Anim;
            } else if (id == 131) {
                if (npc32Anim == null) {
                    npc32Anim = loadSprite("/npc/npc32.anu");
                }
                return npc32Anim;
            } else if (id == 132) {
                if (npc33Anim == null) {
                    npc33Anim = loadSprite("/npc/npc33.anu");
                }
                return npc33Anim;
            } else if (id == 133) {
                if (npc34Anim == null) {
                    npc34Anim = loadSprite("/npc/npc34.anu");
                }
                return npc34Anim;
            } else if (id == 134) {
                if (npc35Anim == null) {
                    npc35Anim = loadSprite("/npc/npc35.anu");
                }
                return npc35Anim;
            } else if (id == 135) {
                if (npc36Anim == null) {
                    npc36Anim = loadSprite("/npc/npc36.anu");
                }
                return npc36Anim;
            } else if (id == 136) {
                if (npc37Anim == null) {
                    npc37Anim = loadSprite("/npc/npc37.anu");
                }
                return npc37Anim;
            } else if (id == 137) {
                if (npc38Anim == null) {
                    npc38Anim = loadSprite("/npc/npc38.anu");
                }
                return npc38Anim;
            } else if (id == 138) {
                if (npc39Anim == null) {
                    npc39Anim = loadSprite("/npc/npc39.anu");
                }
                return npc39Anim;
            } else if (id == 139) {
                // Id 139, carried by the last slot entry, resolves to the player sprite rather
                // than an npc file. Its cache is kept apart from kind 0, which reloads on every
                // call.
                if (playerAnim == null) {
                    playerAnim = loadSprite("/player/player.anu");
                }
                return playerAnim;
            }
        } else if (kind == 1) {
            if (id == 1) {
                // Kind 1 recognises only id 1; slot 14 is the only entry with kind 1, and it
                // carries id 1.
                if (mapEnemyAnim == null) {
                    mapEnemyAnim = loadSprite("/enemy/map_enemy.anu");
                }
                return mapEnemyAnim;
            }
        } else if (kind == 3) {
            // Kind 3 caches one animation regardless of path: after the first load, calls with a
            // different path still return the first animation until release() clears it.
            if (dynamicAnim == null) {
                // Example: a kind 3 call with /enemy/fight_enemy1.anu and then one with
                // /enemy/fight_boss1.anu both return the animation built from fight_enemy1 until
                // release(). The id argument plays no part here.
                dynamicAnim = loadSprite(path);
            }
            return dynamicAnim;
        }

        // Reached for unknown kinds and unlisted ids; nothing is loaded or cached in that case.
        return null;
    }

    /**
     * Drops every cached animation so the next getSlotAnimation call reloads from file. Images
     * held in GameResources are not cleared here.
     */
    public void release() {
        // Fields are cleared one by one, so a new cache field added to this class needs its own
        // line here or it survives release().
        this.npc1Anim = null;
        this.npc2Anim = null;
        this.npc3Anim = null;
        this.npc4Anim = null;
        this.npc5Anim = null;
        this.npc6Anim = null;
        this.npc7Anim = null;
        this.npc8Anim = null;
        this.npc9Anim = null;
        this.npc10Anim = null;
        this.npc11Anim = null;
        this.npc12Anim = null;
        this.npc13Anim = null;
        this.npc14Anim = null;
        this.npc15Anim = null;
        this.npc16Anim = null;
        this.npc17Anim = null;
        this.npc18Anim = null;
        this.npc19Anim = null;
        this.npc20Anim = null;
        this.npc21Anim = null;
        this.npc22Anim = null;
        this.npc23Anim = null;
        this.npc24Anim = null;
        this.npc25Anim = null;
        this.npc26Anim = null;
        this.npc27Anim = null;
        this.npc28Anim = null;
        this.npc29Anim = null;
        this.npc30Anim = null;
        this.npc31Anim = null;
        this.npc32Anim = null;
        this.npc33Anim = null;
        this.npc34Anim = null;
        this.npc35Anim = null;
        this.npc36Anim = null;
        this.npc37Anim = null;
        this.npc38Anim = null;
        this.npc39Anim = null;
        this.playerAnim = null;
        this.mapEnemyAnim = null;
        this.dynamicAnim = null;
        // System.gc() only requests a collection. The cleared animations can be reclaimed only
        // once no other code still holds them, for example an Animation handed out earlier by
        // getSlotAnimation.
        System.gc();
    }
}
