/*
 * Enemy is both a roaming map actor and a battle opponent, and its timeout value serves as the
 * state for both roles. On the map, updateAnimation walks it in state -2 and, once the leader
 * comes within 24 pixels on both axes, hands it to gameWorld.setBattleEnemy. For battle,
 * setTargets picks a sprite id, loads stats and the battle sprite, and sets state 0. From there
 * decideAction chooses state 2 (normal attack) or 3 (skill cast), and updateAction resolves it;
 * finishAttack applies skill damage once attackStarted is set. takeDamage moves to state 1, and
 * tryAttack then picks state 4 when hp runs out, 6 or 0 otherwise, while spawnEffect and
 * drawEffects animate the damage numbers.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor
{
	
	/**
	 * Per sprite id, {hp, attack, damageVariance}; ids 0-19 are regular enemies and ids 20-29 use
	 * behaviorTable.
	 */
	public final static int enemyStats[][]={
		{1700,26,3},{2100,25,3},{3600,32,2},{5500,56,3},{3600,55,2},{ 4300,50,2},{ 7000,70,4},
		{8000,75,4},{20000,85,3},{24000,95,2},{29000,115,10},{ 33000,105,10},{ 40000,100,10},
		{ 38000,110,10},{ 55000,144,20},{ 51000,152,20},{190000,135,20},{ 200000,133,20},
		{ 230000,120,20},{ 260000,130,20},{ 14000,42,3},{ 18000,60,5},{ 18000,66,5},{ 40000,85,5},
		{ 43000,85,5},{ 100000,120,10},{ 140000,130,10},{ 200000,150,20},{ 260000,170,20},{ 340000,200,20}};
             
	/**
	 * Rows are indexed by sprite ids 0-19; decideAction does a normal attack when its 1-100 roll
	 * is at least the threshold, and otherwise casts the skill, hitting all targets when
	 * allTargets is 1. Example: id 0 with roll 12 casts skill 10 on one target.
	 */
	public final static byte attackTable[][]={
		//skill,allTargets,threshold
	{10,0,30},{6,1,25},{12,0,10},{8,0,40},{0,1,60},{7,0,50},{12,0,40},
	{8,0,20},{0,1,30},{3,1,30},{7,0,30},{12,0,50},{2,1,60},{11,0,50},
	{11,0,50},{7,0,20},{0,1,60},{3,1,60},{7,0,20},{1,1,60}};
	
	/**
	 * Rows are indexed by sprite id minus 20, and a roll below thres_1 is a normal attack;
	 * otherwise [thres_1,thres_2) uses id_1/style_1, [thres_2,thres_3) id_2/style_2 and
	 * [thres_3,thres_4) id_3/style_3, where style 1 hits all targets. Example: row 0 with roll 50
	 * casts skill 3 on everyone.
	 */
	public final static byte behaviorTable[][]={
		//id_1,id_2,id_3,
		//style_1,style_2,style_3
		//thres_1,thres_2,thres_3,thres_4,
	{3,7,4,1,1,1,30,65,80,100},{5,6,1,1,1,1,40,65,85,100},
	{3,0,1,1,1,1,30,55,85,100},	{3,7,4,1,1,1,30,65,80,100},
	{5,6,7,1,1,0,25,60,80,100},{6,7,1,1,0,1,25,55,70,100},
	{6,10,0,1,0,1,20,55,65,100},{7,11,2,0,0,1,20,55,65,100},
	{3,2,10,1,1,0,20,50,70,100},{3,0,1,1,1,1,25,50,80,100}};
   
	/**
	 * Indexed by skillIndex (the tables use 0-12); calcDamage mode 1 multiplies by this and
	 * divides by 10, so 15 means one and a half times the base.
	 */
	public final static byte damagePercent[]={
		15,18,15,12,15,12,15,18,15,18,12,18,15
	};


	/**
	 * Indexed by sprite id in step with enemyStats; several ids share an animation file.
	 */
	private final static String animationPaths[] ={
	 "/enemy/fight_enemy1.anu", 
	"/enemy/fight_enemy2.anu", "/enemy/fight_enemy3.anu", 
	"/enemy/fight_enemy4.anu", "/enemy/fight_enemy5.anu",
	  "/enemy/fight_enemy6.anu", "/enemy/fight_enemy7.anu", 
	  "/enemy/fight_enemy8.anu", "/enemy/fight_enemy9.anu",
	   "/enemy/fight_enemy10.anu", "/enemy/fight_enemy11.anu", 
	   "/enemy/fight_enemy12.anu", "/enemy/fight_enemy13.anu",
	    "/enemy/fight_enemy14.anu", "/enemy/fight_enemy15.anu",
	     "/enemy/fight_enemy16.anu", "/enemy/fight_enemy13.anu", 
	     "/enemy/fight_enemy14.anu", "/enemy/fight_enemy15.anu",
	      "/enemy/fight_enemy16.anu", "/enemy/fight_boss1.anu",
	       "/enemy/fight_enemy6.anu", "/enemy/fight_boss2.anu", 
	       "/enemy/fight_boss3.anu", "/enemy/fight_enemy10.anu", 
	       "/enemy/fight_boss4.anu", "/enemy/fight_enemy11.anu",
	        "/enemy/fight_boss5.anu", "/enemy/fight_enemy14.anu",
	         "/enemy/fight_boss6.anu"};

	/**
	 * Row is level - 1 and column is spawnSlot, as read by setTargets; each (byte) 255 entry is
	 * stored as -1.
	 */
	public static final byte[][] spawnGroups = {
        {0, 1, 2, 3, 20, 21, (byte) 255},
        {4, 5, 6, 7, 22, 23, 24},
        {8, 9, 10, 11, 25, 26, (byte) 255},
        {12, 13, 14, 15, 27, 28, 29},
        {16, 17, 18, 19, 24, 25, (byte) 255}
    };
	/**
	 * Created in setTargets and released in releaseResources; battle methods dereference it
	 * without a null check.
	 */
	public Sprite sprite;
	/**
	 * Set when the current action has resolved: after a normal attack lands, in finishAttack, or
	 * in state 6.
	 */
	public boolean actionDone;
	public int attack;
	public int hp;
	public int damageVariance;
	public byte level;
	/**
	 * Ten popup slots holding {active flag, age in frames}; effectPositions holds {x, y} and
	 * effectSprites holds {amount, critical flag} for the same slot.
	 */
	private byte effectState[][];
	private short effectPositions[][];
	private short effectSprites[][];
	public int defense;
	public boolean attackStarted;
	public byte turnCounter;
	/**
	 * A negative value makes setTargets choose the sprite by map index instead of from
	 * spawnGroups.
	 */
	public byte spawnSlot;
	/**
	 * Consumed by updateAction in state 0 so that decideAction runs once per request.
	 */
	public boolean aiPending;
	private byte targetSlot; // 怪物的目标索引 (-1=全体攻击)
	public byte skillIndex;
	/**
	 * targetSlot comes from findTarget, which scans GameScreen.party.equipped, so this array must
	 * match that one slot for slot.
	 */
	private Fighter[] targets;
	/**
	 * Set to the centre of the target's hit box when a skill cast animation ends.
	 */
	public int targetY; // 技能命中点的 Y 坐标
	public int targetX; // 技能命中点的 X 坐标
	
	
	/**
	 * Starts in state -1 so the first updateAnimation call switches to walking, facing a random
	 * direction from 10-13.
	 */
	public Enemy(int type, int spriteId, int reserved, int x, int y, TileMap map)
	{
		// 调用父类 Actor 的构造函数
		super(type, spriteId, reserved, x, y, map);
		setSpriteId(spriteId);
		setDirection(GeneralUtils.randomInt(10, 13));
		setTimeout(-1);
		setSpeed(2);
	}
	
	
	// 当前坐标是否被阻塞
	public boolean canEnter(int tileX,int tileY)
	{
		// Only tiles whose value is -1 or lower block the enemy.
		if(GameScreen.gameMap.getTile(tileX, tileY)>-1)
			return true;
		else
			return false;
	}
	
	
	
	public void updateAnimation() 
	{
		// -1 正常状态
		if(getTimeout()==-1)
		{
			// The switch to -2 happens once, so animation 0 is not restarted on every frame.
			setTimeout(-2);
			setAnimation(0);
		}
		
		// -2 移动
		else
		if(getTimeout()==-2)
		{
			step();
			// 如果当前怪物距离勇者不超过 24 像素 并且 勇者不处于免遇敌状态 并且事件队列少于 2 个
			if(Math.abs(GameScreen.party.units[0].getX()-getX())<=24 && Math.abs(GameScreen.party.units[0].getY()-getY())<=24
					&& !GameScreen.party.units[0].isPlayerSide && GameScreen.interpreter.getStatus()<2 )
			{
				// A negative spawnSlot tells setTargets to pick the sprite from the map index.
				spawnSlot=-1;
				
				// 怪物的等级
				int mapIndex=GameScreen.gameMap.getMapIndex();
				
				// Example: map 33 gives level 3; maps 51 and above keep whatever level was already
				// set.
				if(mapIndex<21)
					level=1;
				else
				if(mapIndex>=21 && mapIndex<31)
					level=2;
				else
				if(mapIndex>=31 && mapIndex<41)
					level=3;
				else
				if(mapIndex>=41 && mapIndex<51)
					level=4;
				
				// GameScreen 里的 GameWorld 
				GameScreen.gameWorld.setBattleEnemy(this);
				// 设置超时
				setTimeout(100);
				// Timeout 100 is neither -1 nor -2, so the enemy stops walking and no second
				// encounter starts.
				GameScreen.gameMap.addMetEnemy(getLayer());
				
				
			}
			
		}
	}
	
	public void update() {
		// When tryMove(false) returns false, the enemy stays in the walking state and turns to a
		// new random direction.
		if (!tryMove(false)) {
			setTimeout(-2);
			resetPose();
		}
	}
	
	private void resetPose() {
		setDirection(GeneralUtils.randomInt(10, 13));
	}
	
	public void setTargets(Fighter targets[]) {
		int spriteID;
		this.targets = targets;
		if (spawnSlot < 0) {
			int max = 0;
			int roll;
			// Maps without a branch here keep the sprite id given to the constructor.
			if (GameScreen.gameMap.getMapIndex() == 3 || GameScreen.gameMap.getMapIndex() == 4 || GameScreen.gameMap.getMapIndex() == 5) {
				setSpriteId(GeneralUtils.randomInt(0, 2));
			} else {
				if (GameScreen.gameMap.getMapIndex() == 7 || GameScreen.gameMap.getMapIndex() == 8) {
					spriteID = GeneralUtils.randomInt(1, 3);
					if (spriteID == 1) {
						setSpriteId(0);
					} else if (spriteID == 2) {
						setSpriteId(2);
					} else if (spriteID == 3) {
						setSpriteId(3);
					}
				} else if (GameScreen.gameMap.getMapIndex() == 24) {
					roll = GeneralUtils.randomInt(1, 2);
					if (roll == 1) {
						setSpriteId(4);
					} else {
						setSpriteId(5);
					}
				} else if (GameScreen.gameMap.getMapIndex() == 25) {
					if (max == 1) {
						setSpriteId(6);
					} else {
						setSpriteId(7);
					}
				} else if (GameScreen.gameMap.getMapIndex() == 33) {
					roll = GeneralUtils.randomInt(1, 2);
					if (roll == 1) {
						setSpriteId(8);
					} else {
						setSpriteId(9);
					}
				} else if (GameScreen.gameMap.getMapIndex() == 34 || GameScreen.gameMap.getMapIndex() == 35) {
					spriteID = GeneralUtils.randomInt(1, 3);
					if (spriteID == 1) {
						setSpriteId(8);
					} else if (spriteID == 2) {
						setSpriteId(10);
					} else if (spriteID == 3) {
						setSpriteId(11);
					}
				} else if (GameScreen.gameMap.getMapIndex() == 42 || GameScreen.gameMap.getMapIndex() == 43) {
					roll = GeneralUtils.randomInt(1, 2);
					if (roll == 1) {
						setSpriteId(12);
					} else {
						setSpriteId(13);
					}
				} else if (GameScreen.gameMap.getMapIndex() == 45 || GameScreen.gameMap.getMapIndex() == 46) {
					roll = GeneralUtils.randomInt(1, 2);
					if (roll == 1) {
						setSpriteId(14);
					} else {
						setSpriteId(15);
					}
				}
			}
		} else {
			// level must be 1-5 and spawnSlot must index the row, or the lookup goes out of
			// bounds.
			setSpriteId(spawnGroups[level - 1][spawnSlot]);
		}
		// State 0 is the idle battle state that lets updateAction call decideAction.
		setTimeout(0);
		spriteID = getSpriteId();
		hp = enemyStats[spriteID][0];
		attack = enemyStats[spriteID][1];
		damageVariance = enemyStats[spriteID][2];
		// Popup buffers are rebuilt for each battle because releaseResources sets them to null.
		effectState = new byte[10][2];
		effectPositions = new short[10][2];
		effectSprites = new short[10][2];
		sprite = new Sprite(GameScreen.spriteCache.loadSprite(animationPaths[spriteID]), 0, 0);
		width = sprite.getWidth();
		height = sprite.getHeight();
		// Puts the sprite's bottom edge at y 166, whatever its height.
		sprite.setPosition(20, 166 - height);
	}
	
	/**
	 * After this call, any draw, takeDamage or drawEffects call would dereference null until
	 * setTargets runs again.
	 */
	public void releaseResources() {
		sprite.release();
		sprite = null;
		effectState = (byte[][]) null;
		effectPositions = (short[][]) null;
		effectSprites = (short[][]) null;
	}

	/**
	 * 受击动画播完后的处理 血量为零则倒下 否则按几率进入状态 6
	 * @return 是否倒下
	 */
	public boolean tryAttack() {
		// The sprite is drawn on every call, so this also serves as the enemy's per-frame render.
		sprite.draw(ImageRenderer.graphics);
		// Only acts in hit state 1, and only once the hit animation reports it has finished.
		if (getTimeout() == 1 && sprite.consumeFinished()) {
			if (hp < 1) {
				hp = 0;
				// State 4 means fallen; findTarget ignores party members in the same state.
				setTimeout(4);
				sprite.setAnimation(3);
				// Stepping back one frame makes consumeFinished fire again once the new animation
				// advances.
				sprite.setLoopStart(sprite.getStepCount() - 1);
				return true;
			}
			// Only regular enemies (ids below 20) can enter state 6.
			if (GeneralUtils.randomInt(1, 100) < GameScreen.battle.freezeChance && getSpriteId() < 20) {
				setTimeout(6);
				sprite.setAnimation(5);
				sprite.setLoopStart(sprite.getStepCount() - 1);
			} else {
				setTimeout(0);
				sprite.setAnimation(0);
			}
		}
		return false;
	}
	public void updateAction() {
		if (getTimeout() == 0) {
			if (!attackStarted && !actionDone && aiPending) {
				aiPending = false;
				decideAction();
			}
		} else if (getTimeout() == 2) {
			// A normal attack deals mode 0 damage only after its animation ends, then returns to
			// idle.
			if (sprite.consumeFinished()) {
				if (targetSlot >= 0) {
					targets[targetSlot].takeDamage(calcDamage(targetSlot, 0));
				} else {
					for (byte i = 0; i < targets.length; i++) {
						if (targets[i] != null) {
							targets[i].takeDamage(calcDamage(i, 0));
						}
					}
				}
				setTimeout(0);
				sprite.setAnimation(0);
				actionDone = true;
			}
		} else if (getTimeout() == 3) {
			if (sprite.consumeFinished()) {
				setTimeout(0);
				sprite.setAnimation(0);
				attackStarted = true;
				if (targetSlot < 0) {
					// An all-target skill aims at slot 0 using hit box type 0.
					targetX = Fighter.spriteOffsets[0][0] + Fighter.hitBoxSizes[0][0] / 2;
					targetY = Fighter.spriteOffsets[0][1] + Fighter.hitBoxSizes[0][1] / 2;
				} else {
					targetX = Fighter.spriteOffsets[targetSlot][0] + Fighter.hitBoxSizes[targets[targetSlot].fighterType][0] / 2;
					targetY = Fighter.spriteOffsets[targetSlot][1] + Fighter.hitBoxSizes[targets[targetSlot].fighterType][1] / 2;
				}
			}
		} else if (getTimeout() == 6) {
			// State 6 ends the enemy's turn without acting.
			actionDone = true;
		}
	}
	/**
	 * This applies skill damage (mode 1) to one target or to every non-null target; it must follow
	 * state 3 so that targetSlot and skillIndex are set.
	 */
	public void finishAttack() {
		// Clearing this first lets the next cast start a fresh sequence.
		attackStarted = false;
		if (targetSlot >= 0) {
			targets[targetSlot].takeDamage(calcDamage(targetSlot, 1));
		} else {
			for (byte i = 0; i < targets.length; i++) {
				if (targets[i] != null) {
					targets[i].takeDamage(calcDamage(i, 1));
				}
			}
		}
		actionDone = true;
	}
	
	private void decideAction() {
		System.out.println("run AI...");
		int roll = GeneralUtils.randomInt(1, 100);
		short enemyType = getSpriteId();
		// A target is chosen first; a skill that hits all targets then replaces it with -1.
		targetSlot = (byte) findTarget();
		if (enemyType < 20) {
			if (roll >= attackTable[enemyType][2]) {
				setTimeout(2);
				sprite.setAnimation(2);
			} else {
				setTimeout(3);
				sprite.setAnimation(4);
				if (attackTable[enemyType][1] == 1) {
					targetSlot = -1;
				}
				skillIndex = attackTable[enemyType][0];
			}
		} else {
			// Example: id 25 uses behaviorTable row 5.
			int idx = enemyType - 20;
			if (roll < behaviorTable[idx][6]) {
				setTimeout(2);
				sprite.setAnimation(2);
			} else {
				setTimeout(3);
				sprite.setAnimation(4);
				if (roll >= behaviorTable[idx][6] && roll < behaviorTable[idx][7]) {
					if (behaviorTable[idx][3] == 1) {
						targetSlot = -1;
					}
					skillIndex = behaviorTable[idx][0];
				} else if (roll >= behaviorTable[idx][7] && roll < behaviorTable[idx][8]) {
					if (behaviorTable[idx][4] == 1) {
						targetSlot = -1;
					}
					skillIndex = behaviorTable[idx][1];
				} else if (roll >= behaviorTable[idx][8] && roll < behaviorTable[idx][9]) {
					if (behaviorTable[idx][5] == 1) {
						targetSlot = -1;
					}
					skillIndex = behaviorTable[idx][2];
				}
			}
		}
	}
	
	/**
	 * Scans living members (timeout not 4), raising maxHp whenever a member's hp is higher and
	 * otherwise marking that member. Example: hp 50, 80, 30 gives slot 2. Rising hp such as 30,
	 * 50, 80 never marks anyone, so the fallback returns the first living slot; with no living
	 * member it returns -1.
	 */
	private int findTarget() {
		byte target = -1;
		short maxHp = 0;
		for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
			if (GameScreen.party.equipped[i] != null && GameScreen.party.equipped[i].getTimeout() != 4) {
				if (GameScreen.party.equipped[i].currentHp > maxHp) {
					maxHp = GameScreen.party.equipped[i].currentHp;
				} else {
					target = i;
				}
			}
		}
		if (target == -1) {
			for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
				if (GameScreen.party.equipped[i] != null && GameScreen.party.equipped[i].getTimeout() != 4) {
					return i;
				}
			}
		}
		return target;
	}

	public void takeDamage(int damage) {
		boolean isCritical = false;
		// Values below -1 mark a critical hit with magnitude -damage. The value -1 is a dodge and
		// reaches the popup as a non-positive amount.
		if (damage < -1) {
			damage = -damage;
			isCritical = true;
		}
		GameFlags.shakeActive = true;
		// The amount is capped at the remaining hp. Example: hp 30 and damage 50 gives 30 and hp
		// 0.
		int dealt = damage;
		if (dealt > hp) {
			dealt = hp;
		}
		// A zero or negative amount leaves hp unchanged, and drawEffects shows it as a miss.
		if (dealt > 0) {
			hp -= dealt;
		}
		spawnEffect(dealt, isCritical);
		// State 1 hands the aftermath to tryAttack once the hit animation ends.
		setTimeout(1);
		sprite.setAnimation(1);
	}
	
	/**
	 * Returns -1 on a dodge. Variance is plus or minus damageVariance. Example for mode 1: attack
	 * 100, defense 40, percent 15 and range 10 gives 60*15/10 ± 10 = 80 or 100.
	 */
	private int calcDamage(int targetIndex, int mode) {
		int damage = 0;
		// This local shadows the field defense and sums four values from the target.
		int defense = targets[targetIndex].defense + targets[targetIndex].buffValue + targets[targetIndex].comboBonusDamage + targets[targetIndex].guardCount;
		if (GeneralUtils.randomInt(1, 100) <= Fighter.dodgeChances[targets[targetIndex].fighterType][0]) {
			return -1;
		}
		// Example for mode 0: attack 26, defense 10 and variance 3 give 13 or 19.
		int variance = GeneralUtils.randomInt(1, 10) >= 5 ? -damageVariance : damageVariance;
		if (mode == 0) {
			damage = attack - defense + variance;
		} else if (mode == 1) {
			// Multiplication comes before integer division, so 60*15/10 gives 90 with no rounding
			// loss.
			damage = (attack - defense) * damagePercent[skillIndex] / 10 + variance;
		}
		return damage;
	}
	
	/**
	 * Returns true on every second call: 0 to 1 returns false, 1 to 2 resets and returns true.
	 */
	public boolean advanceTurn() {
		turnCounter++;
		if (turnCounter > 1) {
			turnCounter = 0;
			return true;
		}
		return false;
	}
	
	private void spawnEffect(int amount, boolean isCritical) {
		// Uses the first free slot; when all ten are active, the popup is dropped.
		for (byte i = 0; i < 10; i++) {
			if (effectState[i][0] == 0) {
				effectState[i][0] = 1;
				effectState[i][1] = 0;
				// Centres the digits, which are 11 pixels wide. Example: width 60 and amount 150
				// give an offset of (60-33)/2 = 13.
				effectPositions[i][0] = (short) (sprite.getX() + (sprite.getWidth() - GeneralUtils.digitCount(amount) * 11) / 2);
				effectPositions[i][1] = (short) sprite.getY();
				effectSprites[i][0] = (short) amount;
				if (isCritical) {
					effectSprites[i][1] = 1;
				} else {
					effectSprites[i][1] = 0;
				}
				return;
			}
		}
	}
	public void drawEffects() {
		int badgeShift = 0;
		for (byte i = 0; i < 10; i++) {
			if (effectState[i][0] == 1) {
				if (effectSprites[i][0] > 0) {
					if (effectSprites[i][1] == 1) {
						// Centres the 57-pixel-wide critical badge over the digits, 14 pixels
						// above them.
						badgeShift = (57 - GeneralUtils.digitCount(effectSprites[i][0]) * 11) / 2;
						ImageRenderer.graphics.drawImage(GameResources.bombAttackImage, effectPositions[i][0] - badgeShift, effectPositions[i][1] - 14, Graphics.TOP | Graphics.LEFT);
					}
					ImageRenderer.drawNumber(effectSprites[i][0], effectPositions[i][0], effectPositions[i][1], GameResources.number2Image);
				} else {
					ImageRenderer.drawMiss(effectPositions[i][0], effectPositions[i][1]);
				}
				// Each frame moves the popup up and to the right; once its age passes 10, after 11
				// frames, the slot is freed.
				effectPositions[i][0] = (short) (effectPositions[i][0] + 3);
				effectPositions[i][1] = (short) (effectPositions[i][1] - 4);
				effectState[i][1] = (byte) (effectState[i][1] + 1);
				if (effectState[i][1] > 10) {
					effectState[i][0] = 0;
					effectState[i][1] = 0;
				}
			}
		}
	}
	public void onStep() {
		setAnimation(0);
	}
}
