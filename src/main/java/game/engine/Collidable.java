package game.engine;

/**
 * A carrier that other sprites can ride (MovingPlatform type 27, Flyer type 9). MovingSprite.tryGrab
 * casts every in-scene big-type sprite to it.
 */
interface Collidable {
	/** Whether the rider's feet, at its next position, land inside this carrier. */
	boolean overlaps(Sprite rider);

	/**
	 * Flyer only records here that it is ridden; detachRider clears that and lets it fire again.
	 */
	void attachRider(Sprite rider);

	void detachRider();

	/** Identity of the carrier (its slot), used to compare carriers. */
	int getIndex();

	/** m = {x, y, dx, dy, vx, vy, ax, ay}; the carrier overwrites the rider's y, dx, dy and vy. */
	void fillState(int[] m);

	/** The carrier's horizontal speed (velX). */
	int getVelocityX();

	/** The carrier's vertical speed (velY). */
	int getVelocityY();

	/** 0 = grouped see-saw platform. */
	int getMode();

	/**
	 * Flyer always returns false.
	 */
	boolean isLinkedPlatform();
}
