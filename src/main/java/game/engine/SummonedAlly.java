/*
 * An ally actor that enterScene places relative to the player and the visible scroll window, then
 * drives each frame from onIdle through per-type update methods. It overrides the MovingSprite
 * collision hooks so that each type reacts to walls, floors and falls in its own way. Type 4
 * spawns PlatformEnemy shots, counted in the static shotCount, and drawExtra draws the health bar,
 * icons and coin count.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Behaviour depends on type (2, 3 or 4). Within each type, stage is used as the step of a small
 * state machine.
 */
public final class SummonedAlly extends Collectible {
	/**
	 * Grip x position from findGrip where type 2 stops in stage 0 and starts aiming.
	 */
	private int targetX;
	/**
	 * Set by ignores during stage 0; type 3 then goes back to aiming instead of falling.
	 */
	private boolean bumped;
	/**
	 * This is static, so it is shared by every SummonedAlly instance. targetUp resets it to zero.
	 */
	private static int shotCount;
	/**
	 * fireShot spawns only on every fourth call; for example, calls 1 to 3 return early and call 4
	 * fires.
	 */
	private int shootTimer;
	/**
	 * Fixed spawn point for shots, set by targetUp to the entry x and the grip y.
	 */
	private int shotX, shotY;

	/**
	 * Horizontal speed that updateCharge copies back to velX in states 2 to 4, so the speed stays
	 * constant through a jump.
	 */
	private int savedVelX;

	// mode read from header byte 7
	private int phase;
	/**
	 * Set by a wall knock-back in onWallRight and cleared by idleGround on landing.
	 */
	boolean knockedBack;

	public SummonedAlly(int id, SpriteSet set) {
		super(id, set);
		switch (type) {
			case 2: {
				// These masks are tested against groupBits in bumpEntities. Enemy's groupBits of 2
				// is in all three masks.
				collisionMask = 6;   // collision group 2+4
				break;
			}
			case 3: {
				collisionMask = 2;   // collision group 2
				break;
			}
			case 4: {
				feetOffset = 10;
				collisionMask = 3;   // collision group 1+2
				knockedBack = false;
				break;
			}
		}
	}

	@Override
	protected boolean readHeader(byte[] header) {
		super.readHeader(header);
		// Health starts full at maxHitPoints, and the status bar scales against that value.
		maxHitPoints = 10;
		hitPoints = maxHitPoints;
		phase = header[7];
		// Bit 1 makes this ally reachable by type 4 allies, whose mask 3 includes it.
		groupBits = 1;
		onScreen = true;
		return true;
	}

	@Override
	public void step() {
		// Stops type 4 near the right map edge. With a map width of 300, posX >> 10 of 221 gives
		// 301 > 300 and halts the ally.
		if ((type == 4) && ((posX >> 10) + 80 > tileMap.getWidth())) {
			applyFlags(0);
			velX = 0;
		}
		super.step();
	}

	public void onIdle() {
		switch (type) {
			case 2: {
				updateAiming();
				break;
			}
			case 3: {
				updateJumping();
				break;
			}
			case 4: {
				updateSwinging();
				break;
			}
		}
	}

	private void updateAiming() {
		switch (stage) {
			case 0: {
				// Snaps to targetX once the remaining distance is less than one frame's speed, for
				// example 5000 left with velX 12288.
				if (Math.abs(posX - targetX) < Math.abs(velX)) {
					posX = targetX;
					velX = 0;
					startAiming();
				}
				break;
			}
			case 1: {
				if (isAnimEnded()) {
					startSwing();
					break;
				}
				collideWithOthers();
				break;
			}
			case 2: {
				if (!onScreen) {
					applyFlags(0);
					releaseSlot();
				}
				break;
			}
			case 3: {
				if (isAnimEnded()) {
					startSwing();
				}
				break;
			}
		}
	}

	private void updateJumping() {
		// The shake starts in any stage once the ally is grounded and no shake is running.
		if (grounded && !level.isShaking()) {
			level.startShake();
		}

		switch (stage) {
			case 0: {
				activateTouchedPlatform();
				if (bumped) {
					resetAim();
				} else if (grounded) {
					startFall();
				}
				break;
			}
			case 1: {
				collideWithOthers();
				activateTouchedPlatform();
				if (grounded && isAnimEnded()) {
					GameUtils.playSound(2, 1);
					startJump();
				}
				break;
			}
			case 2: {
				if (!onScreen) {
					releaseSlot();
				} else {
					// velY is reset every call while on screen, so stage 2 keeps rising until it
					// leaves the screen.
					velY = -14 << 10;
				}
				break;
			}
			case 3: {
				if (isAnimEnded()) {
					startJump();
				}
				break;
			}
		}
	}

	private void activateTouchedPlatform() {
		int[] countBuf = new int[1];
		Sprite[] scenery = scene.fillActors(countBuf);
		for (int i = 0; i < countBuf[0]; i++) {
			Sprite ene = scenery[i];

			// Only the first touched type-27 actor is activated in each call.
			if (ene.inScene
					&& ene.type == 27
					&& collidesWith(ene)) {
				((MovingPlatform) ene).activate();
				break;
			}
		}
	}

	private void updateSwinging() {
		// updateCharge runs for every phase before the phase checks.
		updateCharge();
		if (phase == 0) {
			collideWithOthers();
			// fire shots until the level edge is passed

			if (mirrored) {
				// Keeps firing while the ally is inside the view on its travel side; once past the
				// edge and off screen, it frees its slot.
				if (posX > level.scrollX) {
					fireShot();
				} else if (!onScreen) {
					releaseSlot();
				}
			} else {
				if (posX < level.scrollX + level.viewWidth) {
					fireShot();
				} else if (!onScreen) {
					releaseSlot();
				}
			}
		} else if (phase != 3) {
			if (isActive()) {
				adjustFlight();
			}
		}
	}

	private void adjustFlight() {
		if (!grounded) {
			return;
		}
		int l1 = level.getKeyState();
		if (phase != 1 || !grounded) {
			return;
		}

		// Key state 4 or 128 starts a jump: velX 8 << 10, velY -12 << 10, with the speed kept in
		// savedVelX. Otherwise, in state 1, key 1 gives speed 5, key 2 gives 10 and any other key
		// 8 (each << 10).
		if ((l1 != 4) && (l1 != 128)) {
			if (tileIndex == 1) {
				if (l1 == 1) {
					velX = 5 << 10;
				} else if (l1 == 2) {
					velX = 10 << 10;
				} else {
					velX = 8 << 10;
				}

				switch (l1) {
					case 8:
						l1 = 345;
						break;
				}

			}
		} else {
			velX = 8 << 10;
			velY = -12 << 10;
			savedVelX = velX;
			applyFlags(2 | edgeFlags);
			looping = false;
		}
	}

	private void updateCharge() {
		collideWithOthers();
		// The air chain runs state 2 to 3 when its animation ends, then 3 to 4 once velY turns
		// positive.
		if (tileIndex == 2) {
			if (isAnimEnded()) {
				applyFlags(3 | edgeFlags);
				looping = false;
			}
			velX = savedVelX;
		} else if (tileIndex == 3) {
			if (velY > 0) {
				applyFlags(4 | edgeFlags);
				looping = false;
			}
			velX = savedVelX;
		} else if (tileIndex == 4) {
			velX = savedVelX;
		}
	}

	private void fireShot() {
		PlatformEnemy bullet;
		if (++shootTimer % 4 != 0) {
			return;
		}

		// A null spawn skips the shot, but shootTimer has already advanced.
		bullet = (PlatformEnemy) scene.spawnActor(5, -1);
		if (bullet != null) {
			bullet.launchAt(1 | edgeFlags, shotX, shotY, this, ++shotCount);
		}
	}

	public int getShotCount() {
		return shotCount;
	}

	private void startAiming() {
		stage = 1;
		GameUtils.playSound(2, 1);
		applyFlags(2 | edgeFlags);
	}

	private void startSwing() {
		stage = 2;
		// Mirrored allies move toward positive x.
		velX = mirrored ? 12 << 10 : -12 << 10;
		applyFlags(1 | edgeFlags);
	}

	private void resetAim() {
		stage = 1;
		applyFlags(2 | edgeFlags);
	}

	private void startFall() {
		stage = 3;
		applyFlags(3 | edgeFlags);
	}

	private void startJump() {
		// jump in the facing direction
		stage = 2;
		velY = -14 << 10;
		if (mirrored) {
			velX = 14 << 10;
		} else {
			velX = -14 << 10;
		}
		applyFlags(1 | edgeFlags);
	}

	protected boolean enterScene() {
		switch (type) {
			case 2: {
				return targetLeft();
			}
			case 3: {
				return targetRight();
			}
			case 4: {
				return targetUp();
			}
		}
		// Types other than 2, 3 and 4 are not placed.
		return false;
	}

	private boolean targetLeft() {
		int i;

		Sprite player = scene.getPlayer();

		// The entry point is 16 << 10 beyond the view edge behind the player, at the player's y,
		// moving in at 12 << 10. This method always returns true.
		int leftLimit = level.scrollX - (16 << 10);
		int rightLimit = level.scrollX + level.viewWidth + (16 << 10);
		i = player.posY;
		int targetIdx = 0;
		int targetPos;
		int targetSpeed;

		int idx = targetIdx | player.edgeFlags;
		if (player.mirrored) {
			targetPos = rightLimit;
			targetSpeed = -12 << 10;
		} else {
			targetPos = leftLimit;
			targetSpeed = 12 << 10;
		}
		targetX = findGrip();
		initWithVelocity(0, idx, targetPos, i, targetSpeed, 0);
		i = 1;
		return i != 0;
	}

	private boolean targetRight() {
		int i;

		Sprite player = scene.getPlayer();

		int l1 = player.posX >> 10;
		// Checks a row 6 tiles above the top of the view, starting 20 columns from the player. For
		// example, with the player at column 50 and not mirrored, columns 70, 69 and so on are
		// checked down to 51.
		int s1 = (level.scrollY >> 10) - 6;
		int i1;
		int j1;
		if (player.mirrored) {
			i1 = l1 - 20;
			j1 = 1;
		} else {
			i1 = l1 + 20;
			j1 = -1;
		}
		// walk towards the player until a free tile is found
		for (; i1 != l1 && tileMap.getTile(i1, s1) != 0; i1 += j1) {
		}
		// Reaching the player's column means no free tile was found: the slot is freed and false
		// returned. Otherwise the ally drops from the free tile at 14 << 10.
		if (i1 != l1) {
			int j = 0;
			i = player.edgeFlags;
			int k = j | i;
			i = 0;
			j = i1 << 10;
			int l = s1 << 10;
			int k1 = 0;
			int velYStart = 14 << 10;
			initWithVelocity(0, k, j, l, k1, velYStart);
			bumped = false;
			i = 1;
		} else {
			releaseSlot();
			i = 0;
		}
		return i != 0;
	}

	private boolean targetUp() {
		int i;

		Sprite player = scene.getPlayer();

		int leftLimit = level.scrollX - (40 << 10);
		int rightLimit = level.scrollX + level.viewWidth + (40 << 10);
		int targetIdx = 1;
		int targetPos;
		int targetSpeed;
		if (player.mirrored) {
			targetPos = leftLimit;
			targetSpeed = 8 << 10;
		} else {
			targetPos = rightLimit;
			targetSpeed = -8 << 10;
			// Facing left is requested through bit 0x80000000 when the ally enters from the right.
			targetIdx |= 0x80000000;
		}
		i = findGrip();
		if (i >= 0) {
			initWithVelocity(0, targetIdx, targetPos, i, targetSpeed, 0);
			level.saveScroll();
			shootTimer = 0;
			shotCount = 0;
			shotX = targetPos;
			shotY = i;
			phase = 0;
			i = 1;
		} else {
			releaseSlot();
			i = 1;
		}
		return i != 0;
	}

	private int findGrip() {
		switch (type) {
			case 4: {
				return scanDown();
			}
			case 2: {
				return scanLeft();
			}
			default: {
				return 0;
			}
		}
	}

	private int scanDown() {
		int i;
		int j;
		int l;
		int k;
		Sprite player = scene.getPlayer();
		int minTileX = level.scrollX;
		minTileX >>= 10;
		minTileX -= 40;
		k = level.scrollX;
		k += level.viewWidth;
		k >>= 10;
		k += 40;
		// Searches the entry column 40 tiles outside the view, scanning from the top of the view
		// 208 tiles downward. The found coordinate comes back through _tmpCoord[0] and is shifted
		// back into position units; -1 means no grip.
		int startX = player.mirrored ? minTileX : k;
		int startY = level.scrollY;
		startY >>= 10;
		if (startX < 0) {
			startX = 0;
		} else if (startX > tileMap.getWidth()) {
			startX = tileMap.getWidth() - 1;
		}
		if (startY < 0) {
			startY = 0;
		} else if (startY > tileMap.getHeight()) {
			startY = tileMap.getHeight() - 1;
		}
		l = startX;
		i = startY;
		j = startX;
		k = startY + 208;
		int[] _tmpCoord = {1, 0};
		return scanTiles(l, i, j, k, 0, 1, _tmpCoord) ? _tmpCoord[0] << 10 : -1;
	}

	private int scanLeft() {
		int startX;
		Sprite player = scene.getPlayer();
		int tileX = player.posX >> 10;
		int topTileY = (player.posY >> 10) + 2;
		int direction;
		if (player.mirrored) {
			startX = tileX - 16;
			direction = 1;
		} else {
			startX = tileX + 16;
			direction = -1;
		}
		int[] _tmpCoord = {1, 0};
		// Scans the row two tiles below the player from 16 tiles away toward the player's column;
		// if that fails, the player's column is used.
		if (!scanTiles(startX, topTileY, tileX, topTileY, direction, 0, _tmpCoord)) {
			_tmpCoord[0] = tileX;
		}
		return _tmpCoord[0] << 10;
	}

	protected boolean canMoveTo(int targetTX, int targetTY) {
		int i;

		// Within 8 tiles the ally snaps to the target, stops, returns to state 0 and reports
		// arrival.
		if (Math.abs((posX >> 10) - targetTX) < 8) {
			posX = targetTX << 10;
			velX = 0;
			applyFlags(0 | edgeFlags);
			i = 1;
		} else {
			i = 0;
		}
		return i != 0;
	}

	protected boolean resolveWallLeft() {
		// Only type 4 tests walls. Type 2 never lands and no type hits a ceiling, so type 2 always
		// takes the grab or airborne path in step.
		if (type == 4) {
			return super.resolveWallLeft();
		}
		return false;
	}

	protected boolean resolveWallRight() {
		if (type == 4) {
			return super.resolveWallRight();
		}
		return false;
	}

	protected boolean resolveFloor() {
		if (type == 2) {
			return false;
		}
		return super.resolveFloor();
	}

	protected boolean resolveCeiling() {
		return false;
	}

	protected void onWallLeft() {
		if (phase == 3) {
			return;
		}
		if (type == 4 && grounded) {
			applyFlags(0x80000000);
		}
	}

	protected void onWallRight() {
		if (phase == 3) {
			return;
		}
		if (type == 4 && grounded && phase == 1) {
			// Each knock-back costs 2 of 10 hit points, so the fifth one reaches 0 and ends
			// through onContinue.
			hitPoints -= 2;
			if (hitPoints <= 0) {
				scene.onContinue();
				return;
			}

			knockedBack = true;
			velX = -8 << 10;
			// savedVelX holds a horizontal speed that updateCharge copies back to velX. Setting
			// prevX/prevY makes the knock-back this frame's displacement.
			savedVelX = velX;
			prevX = velX;
			velY = -5 << 10;
			prevY = velY;
		}
	}

	protected void onLanded() {
		// Types 2 and 3 clear vertical motion so they rest on the floor or carrier.
		if (type == 2) {
			resetMotion();
		} else if (type == 3) {
			stopMotion();
		} else {
			idleGround();
		}
	}

	protected void onAirborne() {
		if (type == 2) {
			resetIdle();
		} else if (type == 3) {
			stopSideways();
		} else {
			idleAir();
		}
	}

	private void idleGround() {
		knockedBack = false;
		// Only the first grounded frame sets the phase-1 run speed and the looping run state.
		if (wasGrounded) {
			return;
		}

		if (phase == 1) {
			velX = mirrored ? -8 << 10 : 8 << 10;
			if (tileIndex != 1) {
				applyFlags(1 | edgeFlags);
				looping = true;
			}
		}
	}

	private void idleAir() {
		if (phase == 1) {
			// In phase 1, leaving the screen ends through onContinue; the first airborne frame
			// switches to non-looping state 2.
			if (!onScreen) {
				scene.onContinue();
			} else if (wasGrounded) {
				applyFlags(2 | edgeFlags);
				looping = false;
			}
			if (stuck) {
				stuck = false;
			}
		}
	}

	private void stopMotion() {
		velY = 0;
		accelY = 0;
	}

	private void stopSideways() {
		accelY = 0;
	}

	private void resetMotion() {
		velY = 0;
		accelY = 0;
	}

	private void resetIdle() {
		velY = 0;
		accelY = 0;
	}

	// status overlay: health bar, icons and coin count
	public void drawExtra(Graphics g) {
		GameScene.frameSprite.paint(g, 0, 0, 0);
		int iconPaletteA = 20;
		int iconY = 26;
		int iconPaletteB = 31;
		Collectible.drawIcon(g, iconPaletteB, iconY, iconPaletteA);
		// The clip is reset to the full 176 by 208 area before the bars and icons are drawn.
		g.setClip(0, 0, 176, 208);
		// Bar width is hitPoints * 111 / maxHitPoints. For example, hitPoints 5 of 10 gives 55. maxHitPoints
		// must not be zero.
		GameUtils.drawGradientBars(g, 44, 3, hitPoints * 111 / maxHitPoints, 3, Collectible.healthColors);
		SpriteSheet icons = SpriteSheet.getCache(10);
		icons.paint(g, 82, 15, 2);
		icons.paint(g, 100, 20, 6);
		GameUtils.drawNumber(g, 130, 18, Collectible.coins, true, false);
	}

	public boolean ignores(Sprite con) {
		// Called from bumpEntities when the other sprite blocks; only a stage-0 bump is recorded,
		// and it always returns true.
		if (stage == 0) {
			bumped = true;
		}
		return true;
	}

	public int getCategory() {
		switch (type) {
			case 2: {
				return 6;
			}
			case 3: {
				return 7;
			}
			case 4: {
				// The sound plays on every call for type 4. Falling in state 4 reports 7,
				// otherwise 8; unknown types report -1.
				GameUtils.playSound(2, 1);
				if (tileIndex == 4 && velY > 0) {
					return 7;
				}
				return 8;
			}
		}
		return -1;
	}

	protected boolean checkState(int level) {
		// The parameter level hides the level field within these two methods.
		switch (level) {
			case 1:
			case 2:
			case 5: {
				return true;
			}
			default: {
				return false;
			}
		}
	}

	protected boolean checkAltState(int level) {
		return level == 1;
	}

	protected void onEvent(int targetTX, int targetTY) {
		// Walks toward the target tile at 8 << 10. -2147483647 is 1 | 0x80000000, and only the
		// leftward branch sets looping.
		if ((posX >> 10) < targetTX) {
			velX = 8 << 10;
			applyFlags(1);
		} else {
			velX = -8 << 10;
			applyFlags(-2147483647);
			looping = true;
		}
	}

	protected void onInit(int hitType, int tileIdx, int param) {
		if (hitType == 0) {
			scene.onContinue();
		}
	}

	public void onReset() {
		velX = 0;
		applyFlags(0 | edgeFlags);
	}
}
