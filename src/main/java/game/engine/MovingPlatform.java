/*
 * Drives platform sprites whose behaviour comes from the mode byte read in readHeader. Mode 0
 * platforms form a linked group that spreads its targets around the platforms carrying riders.
 * Mode 1 falls after being touched, mode 2 launches or slides once sensed, mode 3 oscillates, and
 * mode 4 oscillates while carrying a missile. Each frame onIdle picks velocities or targets for
 * the mode, and step applies them to the position. Mode 0 platforms share the static platforms
 * array: buildGroup fills it once, then updateGroup and arrangeGroup rewrite every member's
 * targetY and maxSpeed, which step follows.
 */
package game.engine;

public class MovingPlatform extends Sprite implements Collidable
{
  /**
   * Home position captured in readHeader; oscillation bounds, the launcher reset and all group
   * targets are measured from it, and buildGroup overwrites homeY so a group shares one home line.
   */
  private int homeX;
  private int homeY;
  /**
   * Absolute Y a mode 0 platform moves toward in step, set through setTargetY as homeY plus an
   * offset.
   */
  public int targetY;
  /**
   * Base spread for this platform, set by buildGroup from its distance to the nearer end of the
   * group.
   */
  public int spacing;
  public int phase = 0;
  /**
   * Y before the latest step; overlaps uses posY - lastY to stretch its box for a carried sprite.
   */
  public int lastY = 0;
  private Missile missile = null;
  /**
   * Set by attachRider; arrangeGroup counts platforms whose hasRider is set, and moveRiders
   * notifies their riders.
   */
  public Sprite rider = null;
  public boolean hasRider = false;
  public int mode;
  private int kind; //Tipo del moving platform especial
  /**
   * Set when a falling platform is touched or notified by a neighbour; while set with positive
   * velY, overlaps reports nothing.
   */
  public boolean triggered;
  /**
   * Frame counter shared by the launcher wait, the falling delay and the mode 4 pause.
   */
  private int timer;
  private int range;
  private int targetX;
  private boolean wasOnScreen;
  boolean linked = false; //Identifica si debe linkear con otros MovingPlatforms.
  private int maxSpeed; //Velocidad para ir a seguir coordenadas objetivos.
  private boolean armed;
  private boolean sensed = false;
  /**
   * Shared by all mode 0 platforms: resetGroup clears it and buildGroup sets it, so the group is
   * built once per reset.
   */
  public static boolean groupReady = false;
  public static boolean allStopped = true;
  public static int numPlatforms = 0;
  /**
   * Group members in ascending slot order; only indices below numPlatforms are valid.
   */
  public static MovingPlatform[] platforms = new MovingPlatform[30];
  public static boolean needsPlent = false;
  private static int PLATFORM_LIMIT = 4;
  public static int[] riderPlatforms = new int[PLATFORM_LIMIT+1];
  public static int bounceStage = 0;
  /**
   * Group index that spreadFromBounce centres on; it must be set before bounceStage leaves 0.
   */
  public static int bounceIndex = -1;
  public static int bounceDepth = 0;
  static int lastSuccessPoint = 0;
  public static int riderCount = 0;
  public static int groupStartSlot = 0;
  /**
   * Counts arrangeGroup calls made while no platform has a rider.
   */
  private static byte idleCounter = 0;

  public MovingPlatform(int id, SpriteSet set) {
    super(id, set);
  }

  protected boolean readHeader(byte[] bArray)
  {
    boolean hasSerial = super.readHeader(bArray);
    // Bytes 7 to 9 of the header hold mode, kind and range.
    mode = bArray[7];
    kind = bArray[8];
    range = bArray[9];
    // bArray[9] is signed, so range ranges from -1048576 to 1040384.
    range <<= 13; //Esto hace que se multiplique por 8192.
    triggered = false;
    linked = false;
    timer = 0;
    // Targets and home start at the spawn position, so a mode 0 platform stands still until the
    // group sets a target.
    targetY = posY;
    targetX = posX;
    phase = 0;
    hasRider = false;
    lastY = 0;
    rider = null;
    homeX = posX;
    homeY = posY;
    // Each mode 0 platform that loads clears the shared group, so the next onIdle rebuilds it with
    // every loaded member.
    if (mode == 0)
      resetGroup();
    if (kind == 1)
      needsRefresh = true;
    else
      needsRefresh = false;
    sensed = false;
    return hasSerial;
  }

  static void resetGroup()
  {
    groupReady = false;
    numPlatforms = 0;
    needsPlent = false;
    bounceIndex = -1;
    bounceDepth = 0;
    bounceStage = 0;
    lastSuccessPoint = 0;
  }

  // Collects the run of adjacent platforms around this one and aligns them on the first one's Y.
  private void buildGroup()
  {
    Sprite sprite = null;
    groupStartSlot = slot;
    // Walks back over adjacent slots whose sprite reports isLinkedPlatform, so the group starts at its
    // lowest slot. The bound of platforms.length keeps the walk finite.
    for (int attempt = 0; attempt < MovingPlatform.platforms.length; attempt++)
    {
      sprite = scene.findActor(groupStartSlot - 1);
      if ((sprite != null) && (sprite.isLinkedPlatform()))
        groupStartSlot -= 1;
      else
        break;
    }
    numPlatforms = 0;
    int cursor;
    // At most platforms.length (30) entries are collected, so the shared array never overflows.
    // Any sprite here that reports isLinkedPlatform is cast to MovingPlatform.
    for (cursor = groupStartSlot; cursor < groupStartSlot + MovingPlatform.platforms.length; cursor++)
    {
      sprite = scene.findActor(cursor);
      if ((sprite == null) || (!sprite.isLinkedPlatform()))
        break;
      MovingPlatform.platforms[(numPlatforms++)] = ((MovingPlatform)sprite);
    }
    int level;
    for (cursor = 0; cursor < numPlatforms; cursor++)
    {
      // Level is the 1-based distance to the nearer end of the group, capped at PLATFORM_LIMIT.
      // For 5 platforms the levels are 1, 2, 3, 2, 1, giving spacing 4092, 8184, 12276, 8184,
      // 4092.
      level = cursor + 1;
      int remaining = numPlatforms - cursor;
      if (level > remaining)
        level = remaining;
      if (level > PLATFORM_LIMIT)
        level = PLATFORM_LIMIT;
      MovingPlatform.platforms[cursor].spacing = (level * 4092);
    }
    // cursor now holds the first member's Y; every member moves there and takes it as homeY, so
    // offsets from home compare directly across the group.
    cursor = platforms[0].posY;
    for (level = 0; level < numPlatforms; level++)
    {
      MovingPlatform platform = platforms[level];
      platforms[level].homeY = cursor;
      platform.posY = cursor;
    }
    groupReady = true;
  }

  public void fillState(int[] motion)
  {
    // Index 1 gets the rider Y, index 2 accumulates velX, and index 3 gets the same clamped
    // vertical move that step makes in mode 0. With targetY - posY of 1500 and maxSpeed 4000,
    // motion[3] is 1500.
    motion[7] = 0;
    motion[5] = 0;
    motion[2] += this.velX;
    motion[1] = getRiderY();
    if (mode == 0)
    {
      if (targetY > posY)
      {
        if (targetY - posY <= maxSpeed)
          motion[3] = (targetY - posY);
        else
          motion[3] = maxSpeed;
      }
      else if (posY - targetY <= maxSpeed)
        motion[3] = (targetY - posY);
      else
        motion[3] = (-maxSpeed);
    }
    else
      motion[3] = velY;
  }

  protected final int getRiderY()
  {
    // 2048 is two units after the >> 10 scaling used in overlaps.
    return posY + 2048;
  }

  public void step()
  {
    this.lastY = posY;
    if (mode == 0)
    {
      // Moves toward targetY by at most maxSpeed, landing exactly. Setting velY to 0 on arrival is
      // what updateGroup reads as stopped.
      if (targetY > posY)
      {
        if (targetY - posY <= maxSpeed)
        {
          prevY = ((targetY - posY));
          velY = 0;
        }
        else
        {
          prevY = (velY = maxSpeed);
        }
      }
      else if (posY - targetY <= maxSpeed)
      {
        prevY = ((targetY - posY));
        velY = 0;
      }
      else
      {
        prevY = (velY = -maxSpeed);
      }
    }
    else if ((mode == 4) || (mode == 2) || (mode == 3) || (mode == 1))
    {
      // Modes 1 to 4 take the velocity their onIdle routine set, and it is applied through prevX
      // and prevY below.
      prevX = velX;
      prevY = velY;
    }
    posX += prevX;
    posY += prevY;
  }

  public void onIdle()
  {
    switch (mode)
    {
    case 0:
      // The first mode 0 platform to idle after resetGroup builds the group for all of them.
      if (!groupReady)
        buildGroup();
      break;
    case 1:
      updateFalling();
      break;
    case 2:
      if (kind == 1)
        updateLauncher();
      else
        updateSensor();
      break;
    case 4:
      updateWithMissile();
      break;
    case 3:
      updateOscillation();
    }
  }

  private void updateLauncher()
  {
    if (armed)
    {
      // The platform, started moving by activate, stops past homeY + range and counts frames
      // there. On the 21st frame it lifts a touching type 0 player by 8200, ungrounds it and heads
      // back at -6000 per step.
      if (posY > homeY + range)
      {
        velY = 0;
        timer += 1;
      }
      if (timer > 20)
      {
        Sprite sprite = scene.getPlayer();
        if ((sprite.type == 0) && 
          (collidesWith(sprite)))
        {
          sprite.posY -= 8200;
          sprite.grounded = false;
        }
        timer = 0;
        velY = -6000;
      }
      // Once back above homeY it snaps home and disarms, so activate can start another cycle.
      if (posY < homeY)
      {
        needsRefresh = true;
        timer = 0;
        velY = 0;
        armed = false;
        posY = homeY;
      }
    }
  }

  private void updateOscillation()
  {
    // kind picks the path: 4 moves between homeY and homeY + range, 1 between homeX - range and
    // homeX, and 2 between homeX and homeX + range; other kinds leave the velocity unchanged.
    if (kind == 4)
      moveVertical();
    else if (kind == 1)
      moveBelowHome();
    else if (kind == 2)
      moveAboveHome();
  }

  private void updateWithMissile()
  {
    if ((missile == null) || (!missile.inScene))
    {
      // wasOnScreen holds last frame's onScreen, so a missile is spawned only on the frame the
      // platform comes on screen.
      if ((!wasOnScreen) && (onScreen))
      {
        missile = (Missile) scene.spawnActor(16, -1);
        if (missile != null)
          missile.setPhase(5);
      }
    }
    else
    {
      // While the missile is in the scene it is pinned to the platform's position every frame.
      missile.posX = posX;
      missile.posY = posY;
    }
    this.wasOnScreen = onScreen;
    updateOscillation();
  }

  private void updateSensor()
  {
    if (!sensed)
    {
      Sprite sprite = scene.getCurrent();
      // Fires once, when the current sprite overlaps and its X plus 4096 passes posX; the platform
      // then slides toward homeX + range at 3096 per step.
      if (overlaps(sprite))
        if (sprite.posX + 4096 > posX)
        {
          targetX = (range + homeX);
          velX = 3096;
          sensed = true;
        }
    } else if ((kind == 2) && 
      (targetX - posX < 3096))
    {
      posX = targetX;
      velX = 0;
    }
  }

  public void setMaxSpeed(int speed)
  {
    // maxSpeed is two thirds of the remaining distance, so a distance of 6000 gives 4000.
    this.maxSpeed = (Math.abs(this.targetY - posY) * 2 / 3);
  }

  public void setTargetY(int offset)
  {
    // The offset is taken from homeY, not from the current position.
    this.targetY = (this.homeY + offset);
  }

  private void updateFalling()
  {
    // The current sprite is cast to Collectible, so it must be one whenever a mode 1 platform
    // idles.
    Collectible collectible = (Collectible) scene.getCurrent();
    if (triggered)
    {
      timer += 1;
      // The fall starts on the third idle call after triggered is set.
      if (this.timer > 2)
      {
        if (!linked)
        {
          boolean hasPrevious = false;
          boolean hasNext = false;
          Sprite neighbour = scene.findActor(slot + 1);
          if (neighbour != null)
          {
            neighbour.onContact(this);
            hasNext = true;
          }
          neighbour = scene.findActor(slot - 1);
          if (neighbour != null)
          {
            neighbour.onContact(this);
            hasPrevious = true;
          }
          if ((hasPrevious) && (hasNext))
            linked = true;
        }
        velY = 5120;
        // Once resolveFloor reports true, the platform gives up its slot.
        if (resolveFloor())
          releaseSlot();
      }
    }
    else if (overlaps(collectible))
      triggered = true;
  }

  private void moveVertical()
  {
    // A zero velocity restarts at +3072, and the two bounds then flip the sign at homeY and homeY
    // + range.
    if (velY == 0)
      velY = 3072;
    if (posY < homeY)
      velY = 3072;
    if (posY > homeY + range)
      velY = -3072;
  }

  private void moveBelowHome()
  {
    if (velX == 0)
      this.velX = -3072;
    if (posX > homeX)
      this.velX = -3072;
    if (posX < homeX - range)
    {
      // At the far end a mode 4 platform pauses, with needsRefresh following whether its missile
      // is in the scene. When the counter passes 60, on the 62nd frame, the platform is nudged
      // 1024 back inside the bound so the pause test does not fire again, and it heads back.
      if (mode == 4)
      {
        if ((missile == null) || (!missile.inScene))
          needsRefresh = false;
        else
          needsRefresh = true;
        if (timer++ > 60)
        {
          needsRefresh = false;
          timer = 0;
          posX += 1024;
          this.velX = 3072;
        }
        else
        {
          this.velX = 0;
        }
      }
      else
      {
        this.velX = 3072;
      }
    }
  }

  private void moveAboveHome()
  {
    if (this.velX == 0)
      this.velX = 3072;
    if (posX < homeX)
    {
      if (mode == 4)
      {
        if ((missile == null) || (!missile.inScene))
          needsRefresh = false;
        else
          needsRefresh = true;
        if (timer++ > 60)
        {
          needsRefresh = false;
          timer = 0;
          posX += 1024;
          this.velX = 3072;
        }
        else
        {
          this.velX = 0;
        }
        // The early return skips the upper bound check during the mode 4 pause.
        return;
      }
      else
      {
        this.velX = 3072;
      }
    }
    if (posX > homeX + range)
      this.velX = -3072;
  }

  // Advances the group's state machine once every platform has stopped moving.
  public static void updateGroup()
  {
    allStopped = true;
    for (int i = 0; i < numPlatforms; i++)
      if (platforms[i].velY != 0)
      {
        allStopped = false;
        break;
      }
    // Stages 1 to 3 advance only once every platform's velY is 0, which step() sets on arrival.
    // bounceIndex must be valid while bounceStage is nonzero, because resetGroup leaves it at
    // -1.
    switch (bounceStage)
    {
    case 1:
      if (allStopped)
      {
        bounceStage = 2;
        spreadFromBounce(-2);
      }
      break;
    case 2:
      if (allStopped)
      {
        bounceStage = 3;
        spreadFromBounce(1);
      }
      break;
    case 3:
      if (allStopped)
      {
        bounceStage = 0;
        arrangeGroup(allStopped);
      }
      break;
    case 0:
      arrangeGroup(allStopped);
    }
  }

  static void moveRiders(int skipSlot)
  {
    // Passes bounceDepth to every attached rider except the one whose slot equals skipSlot.
    for (int i = 0; i < numPlatforms; i++)
      if ((platforms[i].rider != null) && (platforms[i].hasRider) && 
        (skipSlot != platforms[i].rider.slot))
        platforms[i].rider.onFrameChanged(bounceDepth);
  }

  static void spreadFromBounce(int factor)
  {
    // The product is taken before dividing by 3. Spacing 8184, bounceDepth 3000 and factor -2 give
    // 8184 - 2000 = 6184.
    int i = platforms[bounceIndex].spacing + bounceDepth * factor / 3;
    // Both calls write bounceIndex's own target; spreadAfter runs second, so its value stands for
    // that platform.
    spreadBefore(bounceIndex, i, 2046);
    spreadAfter(bounceIndex, i, 2046);
  }

  static void arrangeGroup(boolean stopped)
  {
    int count = 0;
    riderCount = 0;
    int j;
    for (j = 0; j < numPlatforms; j++)
      if (platforms[j].hasRider)
      {
        riderCount += 1;
        // riderPlatforms has PLATFORM_LIMIT+1 = 5 slots. It is filled in ascending platform
        // order, so from < to holds for interpolateBetween.
        riderPlatforms[(count++)] = j;
      }
    if ((riderCount == 0) && (bounceStage == 0))
    {
      // After a while without riders the platforms return to their home positions.
      if (idleCounter++ >= 15)
      {
        idleCounter = 0;
        for (j = 0; j < numPlatforms; j++)
        {
          platforms[j].targetY = platforms[j].homeY;
          // Going home uses a third of the distance as speed, while the mirrored swing below uses
          // a fifth.
          platforms[j].maxSpeed = (Math.abs(platforms[j].targetY - platforms[j].posY) / 3);
        }
      }
      else if (stopped)
      {
        for (j = 0; j < numPlatforms; j++)
        {
          // Targets the mirror of the current position about home, 2*homeY - posY. With homeY
          // 10000 and posY 14000 the target is 6000.
          int k = -(platforms[j].posY - platforms[j].homeY);
          platforms[j].setTargetY(k);
          platforms[j].maxSpeed = (Math.abs(platforms[j].targetY - platforms[j].posY) / 5);
        }
      }
    }
    else if (riderCount % 2 == 1)
    {
      // An odd count centres the spread on the median rider's platform and uses its spacing; with
      // riders on platforms 0, 2 and 4, platform 2 is the centre.
      j = platforms[riderPlatforms[(riderCount / 2)]].spacing;
      spreadBefore(riderPlatforms[(riderCount / 2)], j, 2046);
      spreadAfter(riderPlatforms[(riderCount / 2)], j, 2046);
    }
    else
    {
      // An even count splits at the two middle riders: the one with the smaller index shapes the
      // platforms before it, the other shapes those after it, and interpolateBetween fills the gap
      // between them.
      j = platforms[riderPlatforms[(riderCount / 2 - 1)]].spacing;
      spreadBefore(riderPlatforms[(riderCount / 2 - 1)], j, 2046);
      j = platforms[riderPlatforms[(riderCount / 2)]].spacing;
      spreadAfter(riderPlatforms[(riderCount / 2)], j, 2046);
      if (riderPlatforms[(riderCount / 2 - 1)] != riderPlatforms[(riderCount / 2)])
        interpolateBetween(riderPlatforms[(riderCount / 2 - 1)], riderPlatforms[(riderCount / 2)]);
    }
  }

  static void spreadBefore(int index, int offset, int extra)
  {
    // Platform k in 0..index targets homeY + i*(k+1) + k*j, so index gets about offset and
    // platform 0 gets offset/(index+1). With index 2 and offset 8184 the targets are +2728, +5456
    // and +8184. j adds extra only when index exceeds PLATFORM_LIMIT, and it takes i's sign.
    int i = offset / (index + 1);
    int j = 0;
    if (index > PLATFORM_LIMIT)
      j = extra / (index + 1);
    if (i < 0)
      j = -j;
    for (int k = index; k >= 0; k--)
    {
      platforms[k].setTargetY(i * (k + 1) + k * j);
      platforms[k].setMaxSpeed(3);
    }
  }

  static void interpolateBetween(int from, int to)
  {
    int index = 0;
    // diff compares absolute targets while base compares offsets from home; they agree because
    // buildGroup gave every member one homeY. With from 1 at offset 4000 and to 4 at 10000, step
    // is 2000, and platforms 2 and 3 get 6000 and 8000.
    int diff = platforms[from].targetY - platforms[to].targetY;
    int step = Math.abs(diff) / (to - from);
    int base = Math.min(platforms[from].targetY - platforms[from].homeY, platforms[to].targetY - platforms[to].homeY);
    int count = 1;
    if (diff < 0)
    {
      for (index = from + 1; index < to; index++)
      {
        platforms[index].setTargetY(base + count++ * step);
        platforms[index].setMaxSpeed(3);
      }
    }
    else
      for (index = to - 1; index > from; index--)
      {
        platforms[index].setTargetY(base + count++ * step);
        platforms[index].setMaxSpeed(3);
      }
  }

  static void spreadAfter(int index, int offset, int extra)
  {
    // Mirror of spreadBefore for platforms index..numPlatforms-1: i*(numPlatforms-k) is largest at
    // index and falls to i at the last platform. With 5 platforms, index 2 and offset 12276, i is
    // 4092 and the targets are +12276, +8184 and +4092.
    int i = offset / (numPlatforms - index);
    int j = 0;
    if (numPlatforms - index > PLATFORM_LIMIT + 1)
      j = extra / (numPlatforms - index);
    if (i < 0)
      j = -j;
    for (int k = index; k < numPlatforms; k++)
    {
      platforms[k].setTargetY(i * (numPlatforms - k) + (numPlatforms - k - 1) * j);
      platforms[k].setMaxSpeed(3);
    }
  }

  public void onContact(Sprite sprite)
  {
    // Only a sender of type 27 triggers the fall; other contacts are ignored.
    if (sprite.type == 27)
      triggered = true;
  }

  public void activate()
  {
    // Only kind 1 responds: it starts moving at 3072 per step, and updateLauncher takes over while
    // armed.
    if (kind == 1)
    {
      velY = 3072;
      armed = true;
      needsRefresh = false;
    }
  }

  public void attachRider(Sprite sprite)
  {
    hasRider = true;
    rider = sprite;
  }

  public int getVelocityX() {
    return this.velX;
  }
  public int getVelocityY() {
    return this.velY;
  }
  public int getIndex() {
    return this.slot;
  }
  public int getMode() {
    return this.mode;
  }
  public final boolean overlaps(Sprite other)
  {
    // A platform falling after its trigger no longer catches sprites.
    if ((triggered) && (velY > 0))
      return false;
    // other must be a MovingSprite, or the cast throws ClassCastException.
    MovingSprite moving = (MovingSprite)other;
    // Positions are scaled by >> 10 to the units of the bound offsets.
    int left = boundLeft + (posX >> 10);
    int right = boundRight + (posX >> 10);
    int top = boundTop + (posY >> 10);
    int bottom = boundBottom+ (posY >> 10);
    // Widen the vertical range by this frame's movement when the sprite is carried by this platform.
    if ((moving.carrier != null) && (moving.carrier.getIndex() == slot) && (slot < moving.slot))
    {
      // The edge on the side the platform came from is stretched by this frame's move, so the box
      // covers both the last and the current position.
      int shift = posY - lastY;
      if (shift < 0)
        bottom -= (shift >> 10);
      else
        top -= (shift >> 10);
    }
    // Shift binds looser than +, so this is (posX + prevX) >> 10: the tested point is the sprite's
    // bottom edge after its pending move.
    int x = other.posX + other.prevX >> 10;
    int y = (other.posY + other.prevY >> 10) + other.boundBottom;
    if ((x < left) || (x > right) || (y < top) || (y > bottom))
      return false;
    return true;
  }
  @Override
  public boolean isLinkedPlatform() {
    return true;
  }

  public void detachRider()
  {
    // Clearing both fields keeps arrangeGroup and moveRiders from using a stale rider.
    this.hasRider = false;
    this.rider = null;
  }
}
