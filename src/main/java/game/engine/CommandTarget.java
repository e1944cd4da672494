package game.engine;

/**
 * A sprite that a linked Enemy can command (Turret): the Enemy looks it up by slot and asks it to
 * aim with the given variant.
 */
interface CommandTarget {
	/**
	 * requester is the Enemy giving the command, typed as Collectible.
	 */
	void configureAim(int variant, int shotAngle, Collectible requester);
}
