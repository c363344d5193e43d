/**
 * Runs the heavy loading for a screen transition, choosing the work by
 * GameScreen.getTransitionKind(game): 0 loads initial assets, 2 and 4 load a map, 1 enters battle,
 * 3 enters the mini world and 5 returns to the start script. Background audio is controlled first,
 * and every path ends by clearing the transitioning flag. The battle path either reuses the enemy
 * already set on gameWorld or builds a fresh one.
 */
class LoadTask implements Runnable
{
	private final GameScreen game;

	LoadTask(GameScreen screen) {
		game = screen;
	}

	public void run() {
		if (GameScreen.audioPlayer != null) {
			GameScreen.audioPlayer.controlMedia((byte) 1, (byte) 0);
		}
		if (GameScreen.getTransitionKind(game) == 0) {
			System.out.println("loading init...");
			game.loadAssets();
		} else if (GameScreen.getTransitionKind(game) == 2 || GameScreen.getTransitionKind(game) == 4) {
			System.out.println("loading map...");
			GameScreen.gameMap.release();
			// The map path clears restored while the battle path sets it, so the two transitions
			// pair up.
			GameScreen.gameMap.restored = false;
			GameScreen.gameMap.loadConfig(GameScreen.gameWorld.mapPath);
			GameResources.loadTalkImages(true);
			GameResources.loadAwardImages(true);
			// The leader's animation is reattached after the map reloads, because other paths
			// release the leader.
			GameScreen.party.units[0].setAnimationData(GameScreen.spriteCache.getSlotAnimation(null, 0, 0));
		} else if (GameScreen.getTransitionKind(game) == 1) {
			System.out.println("loading fight...");
			GameScreen.gameMap.restored = true;
			GameScreen.party.units[0].release();
			GameScreen.party.units[0].clearHud();
			GameScreen.gameMap.release();
			GameResources.loadTalkImages(false);
			GameResources.loadAwardImages(false);
			GameResources.loadWorldImages(false);
			// In the mini world (active is set by kind 3), the enemy is built here with level
			// region+1 and spawnSlot 0-3, so setTargets picks from spawnGroups.
			if (GameScreen.gameMap.active) {
				GameScreen.gameWorld.battleEnemy = new Enemy(1, 1, 0, 0, 0, GameScreen.gameMap);
				GameScreen.gameWorld.battleEnemy.level = (byte) (GameScreen.gameMap.region + 1);
				GameScreen.gameWorld.battleEnemy.spawnSlot = (byte) GeneralUtils.randomInt(0, 3);
			}
			GameScreen.battle.startBattle(GameScreen.gameWorld.battleEnemy);
		} else if (GameScreen.getTransitionKind(game) == 3) {
			System.out.println("loading miniworld...");
			GameScreen.gameMap.active = true;
			GameScreen.party.units[0].release();
			GameScreen.party.units[0].clearHud();
			GameScreen.gameMap.release();
			GameResources.loadWorldImages(true);
		} else if (GameScreen.getTransitionKind(game) == 5) {
			System.out.println("loading return...");
			GameScreen.party.units[0].release();
			GameScreen.party.units[0].clearHud();
			GameScreen.gameMap.clearMetEnemies();
			GameScreen.gameMap.release();
			GameResources.loadTalkImages(false);
			GameResources.loadLogo(true);
			GameScreen.interpreter.loadProgram("/script/start.sd");
			GameScreen.callInitMenus(game);
		}
		// Reached after every branch, including an unmatched kind.
		GameScreen.setTransitioning(game, false);
	}
}
