/**
 * A map actor that may carry a contact script. In state -1, updateAnimation runs the script when
 * the leader stands on an orthogonally adjacent tile within a ten-tile window. State -2 steps the
 * NPC, and state 0 removes it from the map once its animation finishes. selectOption, setState and
 * updateMovement choose animation indices by sprite id.
 */
public class Npc extends Actor {
	
	private boolean moving;
	private SlotData contactScript;

	public Npc(int type, int spriteId, int reserved, int x, int y, TileMap map) {
		super(type, spriteId, reserved, x, y, map);
	}
	
	/**
	 * 所有坐标都可以进入
	 */
	public boolean canEnter(int tileX, int tileY) {
		// Tiles never block an NPC.
		return true;
	}
	
	public void updateAnimation() {
		if (getTimeout() == -1) {
			if (contactScript != null) {
				int npcGridX = getX() / TileMap.tileWidth;
				// Both axes are divided by tileWidth.
				int npcGridY = getY() / TileMap.tileWidth;
				int playerGridX = GameScreen.party.units[0].getX() / TileMap.tileWidth;
				int playerGridY = GameScreen.party.units[0].getY() / TileMap.tileWidth;
				// 排查半径大于10 则跳过 不作处理
				if (Math.abs(npcGridX - playerGridX) < 10 && Math.abs(npcGridY - playerGridY) < 10 && !moving) {
					updateMovement();
					// Only orthogonal neighbours trigger the script; a diagonal or the same tile
					// does not.
					if (npcGridX == playerGridX && Math.abs(npcGridY - playerGridY) == 1 || npcGridY == playerGridY && Math.abs(npcGridX - playerGridX) == 1) {
						// Once moving is set, the outer condition stops this check from firing
						// again.
						moving = true;
						GameScreen.interpreter.setProgram(contactScript.script); // 添加到事件队列
						GameScreen.interpreter.setStatus(3);
					}
				}
			}
		} else if (getTimeout() == -2) {
			step();
		} else if (getTimeout() == 0 && isFinished()) {
			GameScreen.gameMap.removeObject(2, 114, getX() / TileMap.tileWidth, getY() / TileMap.tileWidth);
		}
	}
	
	public void update() {
		
		setTimeout(-1);
		setAnimation(0);
		
		
	}
	
	public void onStep() {
		setAnimation(0);
	}
	
	/**
	 * Directions 10-13 map to animations 2-5 for sprite 115 and 4-7 for other sprites; nothing
	 * changes when tryMove returns false.
	 */
	public void selectOption(int direction) {
		setDirection(direction);
		if (tryMove(false)) {
			setTimeout(-2);
			if (getSpriteId() == 115) {
				if (direction == 10) {
					setAnimation(2);
				} else if (direction == 11) {
					setAnimation(3);
				} else if (direction == 12) {
					setAnimation(4);
				} else if (direction == 13) {
					setAnimation(5);
				}
			} else if (direction == 10) {
				setAnimation(4);
			} else if (direction == 11) {
				setAnimation(5);
			} else if (direction == 12) {
				setAnimation(6);
			} else if (direction == 13) {
				setAnimation(7);
			}
		}
	}
	
	public void setState(int state) {
		setTimeout(state);
		if (getSpriteId() == 100 || getSpriteId() == 102 || getSpriteId() == 112 || (getSpriteId() >= 128 && getSpriteId() <= 137)) {
			setAnimation(1);
		} else if (getSpriteId() == 111) {
			setAnimation(4);
		} else if (getSpriteId() == 115) {
			setAnimation(7);
		} else {
			setAnimation(2);
		}
	}
	
	public void updateMovement() {
		if (getSpriteId() == 111) {
			// The animation is set only when the current value differs, so an animation already
			// playing is not restarted.
			if (getAnimationFrame() != 8) {
				setAnimation(8);
			}
		} else if (getSpriteId() == 112) {
			if (getAnimationFrame() != 2) {
				setAnimation(2);
			}
		} else if (getAnimationFrame() != 4) {
			setAnimation(4);
		}
	}
	
	/**
	 * The tile is taken from the current position, so the NPC must already be placed.
	 */
	public void setContactScript(String path) {
		contactScript = new SlotData();
		contactScript.tileX = getX() / TileMap.tileWidth;
		contactScript.tileY = getY() / TileMap.tileWidth;
		contactScript.script = ResourceLoader.loadScript(path);
	}
}
