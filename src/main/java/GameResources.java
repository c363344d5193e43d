/*
 * Holds the game's fixed text tables and its shared static images, loading each image group
 * through ResourceLoader.loadImage on request and releasing it by setting the fields to null. Most
 * loaders take a flag: true loads the group, false drops it, and some of them also call System.gc
 * so the memory can be reclaimed before the next group is loaded. loadUiImages also loads the
 * dialog images. loadFightImages picks its background from the map index of GameScreen.gameMap and
 * reloads the dialog images when GameScreen.demoMode is set. getEmotionImage loads its image on
 * first use, and getLevelTier sorts level ids into three tiers.
 */
import javax.microedition.lcdui.Image;

public class GameResources {
   /**
    * Classpath paths of MIDI resources, in the form that MidiPlayer.playMidi takes.
    */
   public static final String[] musicPaths = new String[]{"/music/1.mid", "/music/2.mid", "/music/3.mid", "/music/4.mid"};
   public static final String[] rewardNames = new String[]{"买断游戏", "双倍经验", "双倍金钱", "金钱２万两", "坐骑亡灵战驹", "全体升２级", "乐透大抽奖"};
   public static final String[] titleNames = new String[]{"初级战士", "初级刺客", "驱魔新手", "新手", "初出茅庐", "上位战士", "百战勇士", "狂战士", "亡魂之心", "猎骨者", "冥斗士", "驱魔人", "裂魂者", "魔兽猎人", "好战者", "百战金刚", "超级战士", "天下无双", "终焉武者", "舍身", "鬼门", "善战者", "善谋者", "锻造师", "收集者", "爱钱者", "富人", "富豪"};
   /**
    * Parallel to titleNames: both arrays have 28 entries, so titleEffects[i] describes
    * titleNames[i]. Inside each entry, '@' separates the unlock condition from each bonus line.
    */
   public static final String[] titleEffects = new String[]{"关羽的天生称号@攻击＋５", "荆轲的天生称号@攻击＋３，防御＋２", "钟馗的天生称号@生命＋１５@魔力＋１５", "秦琼和项羽的天生称号@生命＋２５", "打败第１关头目怨灵武士@生命＋４０@魔力＋４０", "打败第２关头目恶灵骑士@生命＋６０@魔力＋６０", "打败第３关头目冥界判官@生命＋８０@魔力＋８０", "打败第４关头目秦琼@生命＋１００@魔力＋１００", "全体角色死亡超过５次@防御＋８０@生命＋１００", "打败骷髅１０个@攻击＋１０", "打败怨灵武士１０个@攻击＋１５", "打败冥界判官１０个@攻击＋２０", "打败噬魂１０个@攻击＋２５", "打败梦魇２０个@攻击＋３０", "战斗胜利超过３０场@怒气＋３@１％几率冻结敌人", "战斗胜利超过６０场@怒气＋１@爆击伤害加８％\t", "战斗胜利超过１１０场@怒气＋１@２％几率冻结敌人", "战斗胜利超过１５０场@决技伤害＋１０％", "战斗胜利超过２００场@１％几率冻结敌人@爆击伤害＋５％", "拥有称号初级战士，冥斗士，@百战金刚@攻击＋５０@防御－１００", "拥有称号百战勇士，驱魔人，@天下无双，攻击＋１００@防御－２００@决技伤害－３０％", "累计使用恢复道具３０个@爆击几率＋３％", "累积合击次数超过３０次@爆击几率＋６％", "拥有装备超过５件@闪避几率＋３％", "拥有装备超过１５件@闪避几率＋６％", "所持金钱超过５千两@防御＋１５@爆击几率＋２％@闪避几率＋２％", "所持金钱超过１万@攻击＋１５@爆击几率＋４％@闪避几率＋４％", "所持金钱超过１０万@３％几率冻结敌人@爆击几率＋６％@闪避几率＋６％"};
   public static final String[] mapNames = new String[]{"鬼门关", "冥府", "奈何桥", "白骨山", "枉死城"};
   public static final String[] characterNames = new String[]{"钟馗", "关羽", "荆轲", "秦琼", "项羽"};
   public static final String[] tipTexts = new String[]{"钟馗具有与人和鬼怪沟通的能力，多问问村里的人和鬼怪找找线索。", "每个角色的招式都不同，互相配合才能形成最强的攻击。", "多在炼妖壶打怪练级，能提升实力。", "锻造素材不够了？多去炼妖壶打打怪物吧。", "恶灵骑士的马能穿越所有障碍，可以拿到隐藏的宝箱哦！", "多打打怪物，能获得成就称号，加强自身的能力！"};
   /**
    * skillNames[i][j] is the skill that skillEffects[i][j] describes; both tables have five rows
    * of three entries.
    */
   public static final String[][] skillNames = new String[][]{{"剑雨", "七星灯", "天火阵"}, {"半月斩", "冲击波", "破龙斩"}, {"招魂", "匕首雨", "回光返照"}, {"赐福", "天神庇佑", "回光返照"}, {"振奋", "冰雨", "霸魂"}};
   public static final String[][] skillEffects = new String[][]{{"对敌人造成１８０％的伤害", "恢复全部角色６０％的体力", "对敌人造成５００％的伤害"}, {"对敌人造成１８０％的伤害", "对敌人造成３２０％的伤害", "对敌人造成５００％的伤害"}, {"恢复全部角色４０％的体力", "对敌人造成３２０％的伤害", "恢复全部角色８０％的体力"}, {"恢复全部角色５０％的体力", "恢复全部角色７０％的体力", "恢复全部角色９０％的体力"}, {"施放后３回合内全部角色攻击力＋３０％", "对敌人造成３２０％的伤害", "施放后３回合内全部角色攻击力＋５０％"}};
   /**
    * The label arrays from here on are picked by index, e.g. musicToggleNames[0] is the "off"
    * label and musicToggleNames[1] is the "on" label.
    */
   public static final String[] musicToggleNames = new String[]{"音乐关", "音乐开"};
   public static final String[] achievementStatusNames = new String[]{"未达成", "达成"};
   public static final String[] usageNames = new String[]{"使用", "卖出"};
   public static final String[] yesNoNames = new String[]{"是", "否"};
   public static final String[] battleStatusNames = new String[]{"参战", "休息", "未加入"};
   /**
    * Six portrait paths. Unlike the tables above, this array is not final, so the reference can be
    * reassigned.
    */
   public static String[] playerImagePaths = new String[]{"/player/1.png", "/player/2.png", "/player/3.png", "/player/4.png", "/player/5.png", "/player/6.png"};
   public static Image logoImage = null;
   public static Image loadImage1;
   public static Image loadImage2;
   public static Image leftSoftKeyImage;
   public static Image rightSoftKeyImage;
   public static Image waitImage;
   public static Image emotionImage;
   public static Image comboImage;
   public static Image scoreImage;
   public static Image selectImage;
   public static Image flipPageImage;
   public static Image numberImage;
   public static Image faceImage;
   public static Image nameImage;
   public static Image talkImage;
   public static Image fightBackground;
   public static Image zeroImage;
   public static Image fightScene;
   public static Image touchMenuImage;
   public static Image number2Image;
   public static Image bombAttackImage;
   public static Image missImage;
   public static Image fightFrameImage;
   public static Image powerFrameImage;
   public static Image buttonImage;
   public static Image helpImage;
   public static Image nuImage;
   public static Image skillImage;
   public static Image magicImage;
   public static Image enemySkillImage;
   public static Image miniWorldImage;
   public static Image worldSelectImage;
   /**
    * Allocated only by loadAwardImages(true), with six slots.
    */
   public static Image[] awardImages;

   /**
    * Passing false drops the logo reference and requests garbage collection, so the logo's memory
    * can be freed once it is no longer drawn.
    */
   public static void loadLogo(boolean load) {
      if (load) {
         logoImage = ResourceLoader.loadImage("/logo.png");
      } else {
         logoImage = null;
         System.gc();
      }

   }

   /**
    * There is no unload branch here; each call loads both loading-screen images again.
    */
   public static void loadLoadingImages() {
      loadImage1 = ResourceLoader.loadImage("/load1.png");
      loadImage2 = ResourceLoader.loadImage("/load2.png");
   }

   /**
    * Unloading here only clears the references and does not request garbage collection.
    */
   public static void loadWorldImages(boolean load) {
      if (load) {
         miniWorldImage = ResourceLoader.loadImage("/miniworld.png");
         worldSelectImage = ResourceLoader.loadImage("/worldselect.png");
      } else {
         miniWorldImage = null;
         worldSelectImage = null;
      }

   }

   /**
    * Because this ends with loadTalkImages(true), calling it again restores the dialog images
    * after loadTalkImages(false). number2Image comes from the fight folder but is kept with the
    * general UI images.
    */
   public static void loadUiImages() {
      selectImage = ResourceLoader.loadImage("/ui/select.png");
      flipPageImage = ResourceLoader.loadImage("/ui/flippage.png");
      faceImage = ResourceLoader.loadImage("/ui/face.png");
      numberImage = ResourceLoader.loadImage("/ui/number.png");
      nameImage = ResourceLoader.loadImage("/ui/name.png");
      number2Image = ResourceLoader.loadImage("/fight/number2.png");
      zeroImage = ResourceLoader.loadImage("/ui/zero.png");
      loadTalkImages(true);
   }

   public static void loadTalkImages(boolean load) {
      if (load) {
         talkImage = ResourceLoader.loadImage("/ui/talk.png");
         waitImage = ResourceLoader.loadImage("/ui/wait.png");
         leftSoftKeyImage = ResourceLoader.loadImage("/ui/leftsoftkey.png");
         rightSoftKeyImage = ResourceLoader.loadImage("/ui/rightsoftkey.png");
      } else {
         talkImage = null;
         waitImage = null;
         leftSoftKeyImage = null;
         rightSoftKeyImage = null;
         System.gc();
      }

   }

   /**
    * Passing true loads every fight image, with the background chosen by map index; passing false
    * clears them. The dialog images loaded in demo mode are left alone on unload, and unloading
    * does not call System.gc.
    */
   public static void loadFightImages(boolean load) {
      if (load) {
         // The fight background depends on the current scene id
         if (GameScreen.gameMap.getMapIndex() != 6 && GameScreen.gameMap.getMapIndex() != 33 && GameScreen.gameMap.getMapIndex() != 34) {
            // Worked cases: map index 6, 33 or 34 gives fightscene2; 7, 8 or any index of 41 or
            // more gives fightscene3; anything else gives fightscene1, so 12 uses fightscene1 and
            // 45 uses fightscene3.
            if (GameScreen.gameMap.getMapIndex() != 7 && GameScreen.gameMap.getMapIndex() != 8 && GameScreen.gameMap.getMapIndex() < 41) {
               fightScene = ResourceLoader.loadImage("/fight/fightscene1.png");
            } else {
               fightScene = ResourceLoader.loadImage("/fight/fightscene3.png");
            }
         } else {
            fightScene = ResourceLoader.loadImage("/fight/fightscene2.png");
         }

         bombAttackImage = ResourceLoader.loadImage("/fight/bombattack.png");
         missImage = ResourceLoader.loadImage("/fight/miss.png");
         fightFrameImage = ResourceLoader.loadImage("/fight/fightframe.png");
         powerFrameImage = ResourceLoader.loadImage("/fight/powerframe.png");
         buttonImage = ResourceLoader.loadImage("/fight/button.png");
         helpImage = ResourceLoader.loadImage("/fight/help.png");
         nuImage = ResourceLoader.loadImage("/fight/nu.png");
         skillImage = ResourceLoader.loadImage("/fight/skill.png");
         magicImage = ResourceLoader.loadImage("/fight/magic.png");
         touchMenuImage = ResourceLoader.loadImage("/fight/touchmenu.png");
         enemySkillImage = ResourceLoader.loadImage("/enemy/enemy_skill.png");
         // When demoMode is set, the dialog images are reloaded so they are available during the
         // fight.
         if (GameScreen.demoMode) {
            loadTalkImages(true);
         }
      } else {
         fightScene = null;
         bombAttackImage = null;
         missImage = null;
         fightFrameImage = null;
         powerFrameImage = null;
         buttonImage = null;
         helpImage = null;
         nuImage = null;
         skillImage = null;
         magicImage = null;
         touchMenuImage = null;
         enemySkillImage = null;
      }

   }

   /**
    * Each load makes a new six-slot array. Unloading only nulls the slots of the existing array,
    * so the first call must pass true, or the false branch will index a null array.
    */
   public static void loadAwardImages(boolean load) {
      if (load) {
         awardImages = new Image[6];
         awardImages[0] = ResourceLoader.loadImage("/ui/award1.png");
         awardImages[1] = ResourceLoader.loadImage("/ui/award2.png");
         awardImages[2] = ResourceLoader.loadImage("/ui/award3.png");
         awardImages[3] = ResourceLoader.loadImage("/ui/award4.png");
         awardImages[4] = ResourceLoader.loadImage("/ui/award5.png");
         awardImages[5] = ResourceLoader.loadImage("/ui/award6.png");
      } else {
         awardImages[0] = null;
         awardImages[1] = null;
         awardImages[2] = null;
         awardImages[3] = null;
         awardImages[4] = null;
         awardImages[5] = null;
         System.gc();
      }

   }

   /**
    * The image is loaded on the first call and cached in emotionImage; later calls return the same
    * instance, and no method here clears it.
    */
   public static Image getEmotionImage() {
      if (emotionImage == null) {
         emotionImage = ResourceLoader.loadImage("/npc/emotion.png");
         return emotionImage;
      } else {
         return emotionImage;
      }
   }

   // Maps a level id to one of three tiers (0, 1 or 2)
   public static int getLevelTier(int level) {
      // Levels below 11, and levels 31 through 41, fall to tier 1. Within the remaining range,
      // 11–20 give 0, while 21–30 and above 41 give 2. Examples: 5→1, 15→0, 25→2, 31→1, 35→1,
      // 41→1, 50→2.
      if (level >= 11 && (level < 31 || level > 41)) {
         return level >= 21 && level <= 31 || level >= 41 ? 2 : 0;
      } else {
         return 1;
      }
   }
}
