/*
 * Base class for sprites that move each frame. step advances the animation, applies acceleration,
 * runs the collision tests in a fixed order, calls the matching hook and then moves by
 * prevX/prevY. tryGrab and rideCarrier attach the sprite to a Collidable carrier that then
 * supplies its position. bumpEntities and blockPlayer resolve contact with other actors and with
 * the player. Subclasses change behaviour by overriding the resolve and on* hooks.
 */
package game.engine;

abstract class MovingSprite extends Sprite {
	public int health;
	/**
	 * Collidable currently carrying this sprite. It is detached before another carrier is taken
	 * and when the sprite is removed.
	 */
	public Collidable carrier;
	protected int frameIndex;
	public int weight = 50;

	protected int waypointLeg;

	protected int[] waypoints;

	protected boolean onPath;

	protected MovingSprite(int id, SpriteSet set) {
		super(id, set);
	}

	protected boolean readHeader(byte[] header) {
		carrier = null;
		return super.readHeader(header);
	}

	public void step() {
		advanceFrame();

		// remember the velocity before acceleration is applied
		prevX = velX;
		prevY = velY;

		velX += accelX;
		// The clamp only acts in the direction of the acceleration. For example, accelX 500 with
		// maxVelX 8192 takes velX from 8000 to 8500 and then clamps it to 8192.
		if (accelX > 0 && velX > maxVelX) velX = maxVelX;
		if (accelX < 0 && velX < -maxVelX) velX = -maxVelX;

		velY += accelY;
		if (accelY > 0 && velY > maxVelY) velY = maxVelY;
		if (accelY < 0 && velY < -maxVelY) velY = -maxVelY;

		// -- collision detection --
		if (resolveWallLeft()) onWallLeft();
		if (resolveWallRight()) onWallRight();
		if (resolveFloor()) {
			onFloorHit();
			onLanded();
		} else if (tryGrab()) {
			rideCarrier();
			onLanded();
		} else {
			if (patrolling) {
				// take the velocity set by onPatrol() as this frame's displacement
				onPatrol();
				prevY = velY;
				prevX = velX;
			} else {
				if (resolveCeiling()) {
					onHitCeiling();
				} else {
					onAirborne();
				}
			}
		}

		// -- move --
		posX += prevX;
		posY += prevY;
	}

	protected void onFloorHit() {
	}

	protected void onWallLeft() {
	}

	protected void onWallRight() {
	}

	protected void onLanded() {
	}

	protected void onAirborne() {
	}

	protected void onHitCeiling() {
	}

	protected void onPatrol() {
	}

	protected boolean tryGrab() {
		// While moving upward the sprite never grabs and lets go of any carrier.
		if (prevY < 0) {
			if (carrier != null) {
				carrier.detachRider();
				carrier = null;
			}
			return false;
		}

		int[] countBuf = new int[1];
		Sprite[] targets = scene.fillActors(countBuf);

		for (int i = 0; i < countBuf[0]; i++) {
			Sprite con = targets[i];
			// Only in-scene big types other than this sprite are candidates; the first one that
			// overlaps becomes the carrier.
			if (!con.inScene || con == this || !con.isBigType()) {
				continue;
			}
			Collidable t = (Collidable) con;
			if (t.overlaps(this)) {
				// A different carrier is detached before the new one attaches; the same carrier is
				// simply attached again.
				if (carrier != null && t.getIndex() != carrier.getIndex()) {
					carrier.detachRider();
				}
				t.attachRider(this);
				carrier = t;
				return true;
			}
		}

		if (carrier != null) {
			carrier.detachRider();
			carrier = null;
		}
		return false;
	}

	protected void rideCarrier() {
		// fillState receives the state in this fixed order. Only position, prevX/prevY and velY
		// are copied back, so velX and the accelerations are kept.
		int[] out = {posX, posY, prevX, prevY, velX, velY, accelX, accelY};
		carrier.fillState(out);
		posX = out[0];
		posY = out[1];
		prevX = out[2];
		prevY = out[3];
		velY = out[5];
		grounded = true;
	}

	protected boolean bumpEntities() {
		int i;
		Sprite con;

		int[] countBuf = new int[1];
		countBuf[0] = 0;
		boolean contact = false;

		Sprite[] targets = scene.fillActors(countBuf);
		for (i = 0; i < countBuf[0]; i++) {
			con = targets[i];

			// Skips sprites outside the scene, this sprite, and those whose groupBits share no bit
			// with collisionMask. When mirrored only sprites at or left of posX pass; otherwise
			// only those at or right of it.
			if (!con.inScene
					|| con == this
					|| (collisionMask & con.groupBits) == 0
					|| (con.posX > posX && mirrored)
					|| (con.posX < posX && !mirrored)
			)
				continue;

			if (!collidesWith(con)) continue;

			contact = true;
			// contact is reported for every collision. When the other sprite's isBlockedBy returns
			// true, this sprite's ignores is also called.
			if (con.isBlockedBy(this)) {
				ignores(con);
			}
		}
		return contact;
	}

	protected final void blockPlayer() {
		Sprite player = scene.getPlayer();
		if ((player.type == 0) && checkCollision(player, 0 | edgeFlags)) {
			int fbx = atlas.frameBoxLeft[0];
			int fby = atlas.frameBoxRight[0];
			int fbw = atlas.frameBoxTop[0];
			int fbh = atlas.frameBoxBottom[0];
			// Flag 0x80000000 mirrors the box horizontally: left -4 and right 12 become left -12
			// and right 4. Flag 0x40000000 does the same to top and bottom.
			if ((flags & 0x80000000) != 0) {
				fbx = -fby;
				fby = -atlas.frameBoxLeft[0];
			}
			if ((flags & 0x40000000) != 0) {
				fbw = -fbh;
				fbh = -atlas.frameBoxTop[0];
			}
			((PlayerSprite) player).pushOutside(this, fbx, fbw, fby, fbh);
		}
	}

	public void removeSelf() {
		// carrier is not cleared here, only detached.
		if (carrier != null) {
			carrier.detachRider();
		}
		super.removeSelf();
	}
}
