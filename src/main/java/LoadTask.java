class LoadTask implements Runnable
{
	private final GameScreen game;

	LoadTask(GameScreen screen) {
		game = screen;
	}

	/**
	 * Runs off the UI thread, and setTransitioning(false) must come last so the screen waits until
	 * loading is finished.
	 */
	public void run() {
		if (GameScreen.audioPlayer != null) {
			GameScreen.audioPlayer.controlMedia((byte) 1, (byte) 0);
		}
		// Kinds: 0 init, 2 and 4 map, 1 fight, 3 mini-world, 5 return to the start script.
		if (GameScreen.getTransitionKind(game) == 0) {
			System.out.println("loading init...");
			game.loadAssets();
		} else if (GameScreen.getTransitionKind(game) == 2 || GameScreen.getTransitionKind(game) == 4) {
			System.out.println("loading map...");
			GameScreen.cardView.reset();
			GameScreen.cardView.inBattle = false;
			GameScreen.cardView.changeMode(GameScreen.gameWorld.mapMode);
			GameResources.loadTalkImages(true);
			GameResources.loadAwardImages(true);
			GameScreen.partyTrack.actors[0].setSprite(GameScreen.resourceLoader.loadSprite(null, 0, 0));
		} else if (GameScreen.getTransitionKind(game) == 1) {
			System.out.println("loading fight...");
			GameScreen.cardView.inBattle = true;
			GameScreen.partyTrack.actors[0].stop();
			GameScreen.partyTrack.actors[0].releaseResources();
			GameScreen.cardView.reset();
			GameResources.loadTalkImages(false);
			GameResources.loadAwardImages(false);
			GameResources.loadWorldImages(false);
			if (GameScreen.cardView.inMiniWorld) {
				// Mini-world battles make a fresh enemy whose level is region + 1 and whose slot
				// is 0-3. This supplies the level and slot that setTargets reads from spawnGroups.
				GameScreen.gameWorld.enemy = new Enemy(1, 1, 0, 0, 0, GameScreen.cardView);
				GameScreen.gameWorld.enemy.level = (byte) (GameScreen.cardView.regionIndex + 1);
				GameScreen.gameWorld.enemy.spawnSlot = (byte) GeneralUtils.randomInt(0, 3);
			}
			GameScreen.battleUi.startBattle(GameScreen.gameWorld.enemy);
		} else if (GameScreen.getTransitionKind(game) == 3) {
			System.out.println("loading miniworld...");
			GameScreen.cardView.inMiniWorld = true;
			GameScreen.partyTrack.actors[0].stop();
			GameScreen.partyTrack.actors[0].releaseResources();
			GameScreen.cardView.reset();
			GameResources.loadWorldImages(true);
		} else if (GameScreen.getTransitionKind(game) == 5) {
			System.out.println("loading return...");
			GameScreen.partyTrack.actors[0].stop();
			GameScreen.partyTrack.actors[0].releaseResources();
			GameScreen.cardView.clearState();
			GameScreen.cardView.reset();
			GameResources.loadTalkImages(false);
			GameResources.loadLogo(true);
			GameScreen.eventQueue.add("/script/start.sd");
			GameScreen.callInitMenus(game);
		}
		GameScreen.setTransitioning(game, false);
	}
}
