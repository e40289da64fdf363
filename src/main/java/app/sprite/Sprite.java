/*
 * Holds the state shared by game objects: position, velocity, frame, health and flags. It also
 * keeps two rectangles: a hit box where the sprite can be struck and an attack box with which it
 * strikes. Subclasses set both boxes. Each overlap test compares one sprite's box with another's
 * and treats any box with zero or negative width or height as empty.
 */
package app.sprite;

import app.map.SpriteCache;

public abstract class Sprite {
    public int x;
    public int y;
    public int velX;
    public int velY;
    public int frame;
    public int anchorX;
    public int anchorY;
    public int health = 0;
    public int maxHealth = 0;
    public boolean alive = true;
    public boolean attacking;
    public boolean invincible;
    public boolean[] hitMarkActive = new boolean[4];
    public boolean visible;
    public boolean flipped;
    public boolean onGround;
    public boolean gliding;
    public boolean glideUsed;
    public boolean jumping, falling;
    /**
     * A tick counter that subclass update methods advance.
     */
    protected int tick;
    public int width;
    public int height;
    public int[][] hitMarkPositions = new int[4][2];
    public int[] hitMarkTimers = new int[4];
    // box in which this sprite can be hit
    private int hitX;
    private int hitY;
    private int hitW;
    private int hitH;
    // box with which this sprite hits others
    private int attackX;
    private int attackY;
    private int attackW;
    private int attackH;
    public byte direction;
    public byte facing;
    public byte state;
    /**
     * Package-private, so subclasses in app.sprite such as Projectile can assign it in their
     * constructors.
     */
    SpriteCache animation;

    /**
     * Subtracts dmg with no lower clamp. Health at or below zero sets state to 8; otherwise the
     * sprite becomes invincible, and nothing in this class clears that flag.
     */
    public final void hit(int dmg) {
        this.health -= dmg;
        if (this.health <= 0) {
            this.state = 8;
        } else {
            this.invincible = true;
        }
    }

    /**
     * Clamps at maxHealth, so with both at their default of 0 any heal leaves health at 0. A
     * negative amount is not clamped.
     */
    public final void heal(int amount) {
        this.health += amount;
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
    }

    public final void setHitBox(int left, int top, int width, int height) {
        this.hitX = left;
        this.hitY = top;
        this.hitW = width;
        this.hitH = height;
    }

    public final void setAttackBox(int left, int top, int width, int height) {
        this.attackX = left;
        this.attackY = top;
        this.attackW = width;
        this.attackH = height;
    }

    /**
     * Compares hit box with hit box using strict comparisons, so boxes that only share an edge do
     * not touch: hitX 0 with width 10 against hitX 10 gives 10 < 10, which is false.
     */
    public final boolean touches(Sprite other) {
        if (this.hitW <= 0 || this.hitH <= 0 || other.hitW <= 0 || other.hitH <= 0) {
            return false;
        }
        return this.hitX < other.hitX + other.hitW &&
               other.hitX < this.hitX + this.hitW &&
               this.hitY < other.hitY + other.hitH &&
               other.hitY < this.hitY + this.hitH;
    }

    /**
     * Compares this sprite's attack box with the other's hit box, so a.attackHits(b) gives the
     * same result as b.isHitBy(a).
     */
    public final boolean attackHits(Sprite other) {
        if (this.attackW <= 0 || this.attackH <= 0 || other.hitW <= 0 || other.hitH <= 0) {
            return false;
        }
        return this.attackX < other.hitX + other.hitW &&
               other.hitX < this.attackX + this.attackW &&
               this.attackY < other.hitY + other.hitH &&
               other.hitY < this.attackY + this.attackH;
    }

    /**
     * Mirror of attackHits with the two sprites' roles swapped.
     */
    public final boolean isHitBy(Sprite other) {
        if (this.hitW <= 0 || this.hitH <= 0 || other.attackW <= 0 || other.attackH <= 0) {
            return false;
        }
        return this.hitX < other.attackX + other.attackW &&
               other.attackX < this.hitX + this.hitW &&
               this.hitY < other.attackY + other.attackH &&
               other.attackY < this.hitY + this.hitH;
    }
}
