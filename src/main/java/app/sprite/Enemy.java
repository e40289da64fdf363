/*
 * Runs every enemy kind, picked by an integer type code from 50 to 65, through a per-tick update
 * and a paint call. update advances the frame counter and moves the enemy in its type's pattern:
 * walking back and forth, hopping, leaping straight up and down, bobbing, or diving once
 * triggered. For types 59 and 61 it also spawns a Projectile. paint turns frame, state and
 * direction into a cache frame, a flip mode and a draw position, then culls, retires and draws the
 * projectile. setType must run before setSpeeds, resetHealth, loadFrame, reset and updateBounds,
 * since each reads type, and loadFrame must run before updateBounds, which uses the size and
 * anchor it caches.
 */
package app.sprite;

import app.map.SpriteCache;
import javax.microedition.lcdui.Graphics;

/**
 * Enemy sprite. Picks per-type animation frames, applies type-specific movement
 * (patrol, hop, bob, swing) and fires projectiles through Projectile.
 */
public final class Enemy extends Sprite
{
    /**
     * Behaviour code from 50 to 65, read by every switch in this class. Any other code falls to
     * the default branches (speed 3, 4 health, 100 points, full hit box) and matches no case in
     * paint or update.
     */
    private int type;
    /**
     * Horizontal step per tick. Type 50 moves by it directly. Types 60 and 61 zero velX while
     * invincible, and when invincibility ends they copy this value back into velX with a sign
     * taken from direction. setSpeeds fills it from the type.
     */
    public int  speed;
    /**
     * Turn counter whose meaning depends on type: pixels walked toward getRunLength for the
     * patrolling types, ticks toward 20 for type 59, hops finished on the current side for 51 and
     * 65, and ticks since triggering for 64.
     */
    private int stepCount    = 0;
    /**
     * Vertical pixels per tick for the bobbing of types 50 and 63. setSpeeds sets it to 3 for 50,
     * 62, 63 and 64, and to 0 for every other type.
     */
    public int  verticalSpeed;
    /**
     * Vertical distance covered in the current bob. Type 50 keeps it signed and never resets it at
     * a turn. Types 62 and 63 reset it to 0 at each turn, so each of their legs runs the full
     * getVerticalRange from the turning point.
     */
    private int travelled    = 0;
    /**
     * originX and originY hold the position saved by markOrigin, and type 62 draws its line from
     * this point in paint.
     */
    private int originX;
    private int originY;
    /**
     * World y of the line below which paint hides a type 52 enemy through the clip; it is set
     * through setSurfaceY.
     */
    private int surfaceY;

    // Projectile fired by the shooting enemy types
    public Projectile projectile;
    /**
     * Vertical heading flag. For 50 and 63 it picks the bob direction. For 52 it is true from the
     * start of a leap until velY turns positive, and it drives direction 2 or 3. For 62 it is only
     * toggled every 100 pixels. reset sets it false for 62 and true for every other type.
     */
    public boolean movingUp = true;
    /**
     * Only read in this class: while it is true, a type 64 enemy in state 1 dives as shown in
     * update.
     */
    public boolean triggered;

    /**
     * Keeps the SpriteCache used to pick and draw this enemy's frames and, for types 59 and 61, to
     * build their projectile. Type, health and bounds stay at their defaults until setType and the
     * setup methods run.
     */
    public Enemy(SpriteCache animation)
    {
        this.animation = animation;
    }

    /**
     * Draws on a 240x320 screen, where screen position is world position minus the offset. A
     * per-type switch first maps the frame counter, state and invincibility to a cache frame
     * index. Flip mode and anchor placement then follow from direction and state, and finally the
     * projectile is culled, retired or drawn. paint also changes frame and projectile, so it takes
     * part in game logic and is not only drawing.
     */
    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        switch(this.type)
        {
            case 50:
                // update cycles frame through 0..5, so frames 0-2 show cache frame 0 and frames
                // 3-5 show frame 1. The same two-pose split is used by 53, 57, 58 and the idle
                // pose of 59.
                this.animation.setFrame(0 + (this.frame < 3 ? 0 : 1));
                break;
            case 51:
            case 65:
                // Frame 3 covers the whole airborne arc, so cache frame 142 shows for the entire
                // jump. Frame 7 lasts one tick before update wraps the counter to 0 and shows 140,
                // the same frame loadFrame uses.
                switch(this.frame)
                {
                    case 0:
                    case 6:
                        this.animation.setFrame(141);
                        break;
                    case 1:
                    case 3:
                    case 5:
                        this.animation.setFrame(142);
                        break;
                    case 2:
                    case 4:
                        this.animation.setFrame(143);
                        break;
                    case 7:
                        this.animation.setFrame(140);
                }
                break;
            case 52:
                this.animation.setFrame(102);
                // Type 52 clips drawing to rows above surfaceY in screen space, so the part of
                // the sprite below that line is hidden. The clip is put back to the full 240x320
                // screen only after drawAt, further down in this method.
                g.setClip(0, 0, 240, this.surfaceY - offsetY);
                break;
            case 53:
            case 63:
            case 64:
                // Shared by types 53, 63 and 64, which all cycle frame through 0..5.
                this.animation.setFrame(2 + (this.frame < 3 ? 0 : 1));
                break;
            case 54:
                // In state 9 the counter runs 0..10 before update returns to state 1, and frame %
                // 10 / 2 maps 0..9 to 104..108 and 10 back to 104. While walking, frames 0..7 pair
                // up: 0-1 and 4-5 show 103, 2-3 show 109 and 6-7 show 110.
                if(this.state == 9)
                {
                    this.animation.setFrame(104 + this.frame % 10 / 2);
                }
                else
                {
                    switch(this.frame / 2)
                    {
                        case 0:
                        case 2:
                            this.animation.setFrame(103);
                            break;
                        case 1:
                            this.animation.setFrame(109);
                            break;
                        case 3:
                            this.animation.setFrame(110);
                    }
                }
                break;
            case 55:
                // frame runs 0..5 here, so frame / 2 gives 111, 112 and 113 for two ticks each.
                this.animation.setFrame(111 + this.frame / 2);
                break;
            case 56:
                // frame cycles 0..7 for this type, giving 114..117 for two ticks each.
                this.animation.setFrame(114 + this.frame / 2);
                break;
            case 57:
                this.animation.setFrame(118 + (this.frame < 3 ? 0 : 1));
                break;
            case 58:
                this.animation.setFrame(120 + (this.frame < 3 ? 0 : 1));
                break;
            case 59:
                // While firing, frames 2-3 show 122 and frames 4-5 show 123. Frames 0-1 and every
                // frame from 6 on show the idle 126, and that includes the whole time the
                // projectile is in flight.
                if(this.state == 9)
                {
                    switch(this.frame / 2)
                    {
                        case 1:
                            this.animation.setFrame(122);
                            break;
                        case 2:
                            this.animation.setFrame(123);
                            break;
                        default:
                            this.animation.setFrame(126);
                    }
                }
                else
                {
                    // Outside state 9, the two poses 126 and 127 split the 0..5 cycle in half.
                    this.animation.setFrame(126 + (this.frame < 3 ? 0 : 1));
                }
                break;
            case 60:
                // State 9 shows 144..147 from frame % 8 / 2; the counter runs 0..8, so frame 8
                // repeats 144. Otherwise invincibility or state 8 shows 148, and the 0..7 walk
                // maps 0-1 and 4-5 to 149, 2-3 to 150 and 6-7 to 151.
                if(this.state == 9)
                {
                    this.animation.setFrame(144 + this.frame % 8 / 2);
                }
                else if(!this.invincible && this.state != 8)
                {
                    switch(this.frame / 2)
                    {
                        case 0:
                        case 2:
                            this.animation.setFrame(149);
                            break;
                        case 1:
                            this.animation.setFrame(150);
                            break;
                        case 3:
                            this.animation.setFrame(151);
                            break;
                    }
                }
                else
                {
                    this.animation.setFrame(148);
                }
                break;
            case 61:
                // Type 61 reuses 59's firing timing with frames 152, 153 and otherwise 156, and
                // 60's walk timing with frames 156, 157 and 158. Invincibility shows 155 in both
                // states, and so does state 8.
                if(this.state == 9)
                {
                    if(!this.invincible && this.state != 8)
                    {
                        switch(this.frame / 2)
                        {
                            case 1:
                                this.animation.setFrame(152);
                                break;
                            case 2:
                                this.animation.setFrame(153);
                                break;
                            default:
                                this.animation.setFrame(156);
                        }
                    }
                    else
                    {
                        this.animation.setFrame(155);
                    }
                }
                else if(!this.invincible && this.state != 8)
                {
                    switch(this.frame / 2)
                    {
                        case 0:
                        case 2:
                            this.animation.setFrame(156);
                            break;
                        case 1:
                            this.animation.setFrame(157);
                            break;
                        case 3:
                            this.animation.setFrame(158);
                    }
                }
                else
                {
                    this.animation.setFrame(155);
                }
                break;
            case 62:
                // Type 62 also draws a white line from the point saved by markOrigin to its
                // current position, shifted one pixel left at both ends. The line is drawn before
                // the sprite, so the sprite covers its end, and it is not drawn in state 8.
                this.animation.setFrame(131);
                if(this.state != 8)
                {
                    g.setColor(0xFFFFFF);
                    g.drawLine(this.originX - offsetX - 1, this.originY - offsetY, this.x - offsetX - 1, this.y - offsetY);
                }
        }

        // flipMode goes straight to drawAt. Direction 0 gives 2, except that state 8 gives 1 for
        // every type but 60 and 61. Direction 1 gives 0, except that state 8 gives 3 for every
        // type but 60 and 61. Any other direction gives 0 here.
        int flipMode = 0;
        if(this.direction == 0)
        {
            if(this.state == 8)
            {
                if(this.type != 60 && this.type != 61)
                {
                    flipMode = 1;
                }
                else
                {
                    flipMode = 2;
                }
            }
            else
            {
                flipMode = 2;
            }
        }
        else if(this.direction == 1 && this.state == 8 && this.type != 60 && this.type != 61)
        {
            flipMode = 3;
        }

        if(this.type == 52)
        {
            // Type 52 uses direction 3 while falling, which overrides flipMode with 3; direction 2
            // while rising keeps 0.
            if(this.direction == 3)
            {
                flipMode = 3;
            }

            // For a mirrored draw the anchor is measured from the right edge of the frame. With
            // width 40, anchorX 10 and a screen x of 100, direction 2 draws from x 90 and
            // direction 3 draws from x 70.
            this.animation.drawAt(this.x - offsetX - (this.direction == 3 ? this.animation.getWidth() - this.animation.getAnchorX() : this.animation.getAnchorX()), this.y - offsetY - this.animation.getAnchorY(), flipMode, false);
        }
        else
        {
            // Other types mirror on direction 0 instead, with the same right-edge anchor rule.
            // Every type places the frame so that its anchorY lands on y.
            this.animation.drawAt(this.x - offsetX - (this.direction == 0 ? this.animation.getWidth() - this.animation.getAnchorX() : this.animation.getAnchorX()), this.y - offsetY - this.animation.getAnchorY(), flipMode, false);
        }

        if(this.type == 52)
        {
            // This restores the full-screen clip set for type 52 above. Without it, every sprite
            // drawn later in the frame would also be cut off at surfaceY.
            g.setClip(0, 0, 240, 320);
        }

        // Culling only marks the projectile dead so it is no longer drawn. The object stays
        // attached until its tick passes 30.
        if(this.projectile != null)
        {
            // A direction 0 projectile flies right, because update gives it velX +10. It is culled
            // once its left edge, x minus anchorX minus the offset, is past 240. A direction 1
            // projectile is culled once its right edge drops below 0.
            switch(this.projectile.direction)
            {
                case 0:
                    if(this.projectile.x - this.projectile.anchorX - offsetX > 240)
                    {
                        this.projectile.alive = false;
                    }
                    break;
                case 1:
                    if(this.projectile.x + this.projectile.anchorX - offsetX < 0)
                    {
                        this.projectile.alive = false;
                    }
            }

            // A projectile is also culled, in either direction, once its top edge is below the
            // 320-pixel screen bottom.
            if(this.projectile.y - this.projectile.anchorY - offsetY > 320)
            {
                this.projectile.alive = false;
            }

            // Dropping the projectile and setting frame back to 0 lets types 59 and 61 fire again.
            // They only create a new Projectile while projectile is null.
            if(this.projectile.tick > 30)
            {
                this.projectile = null;
                this.frame = 0;
            }

            // projectile is checked again because the block above may have just set it to null.
            if(this.projectile != null && this.projectile.alive)
            {
                this.projectile.draw(g, offsetX, offsetY);
            }
        }
    }

    /**
     * Advances one game tick. State 1 is each type's normal behaviour. State 8 freezes the
     * animation and drifts by velX and velY for every type. State 9 runs a timed sequence for 54
     * and 60 and a firing sequence for 59 and 61. After the switch, invincibility counts down on
     * tick and any projectile is updated.
     */
    public final void update()
    {
        switch(this.type)
        {
            case 50:
                switch(this.state)
                {
                    case 1:
                        // Type 50 patrols horizontally by speed instead of velX, so state 1 never
                        // touches velX for this type.
                        ++this.frame;
                        this.frame %= 6;
                        switch(this.direction)
                        {
                            case 0:
                                this.x += this.speed;
                                this.stepCount += this.speed;
                                // getRunLength is 240 for type 50. With speed 3, stepCount reaches
                                // 240 after 80 ticks, so each leg is exactly 240 pixels.
                                if(this.stepCount >= this.getRunLength())
                                {
                                    this.direction = 1;
                                    this.stepCount = 0;
                                }
                                break;
                            case 1:
                                this.x -= this.speed;
                                this.stepCount += this.speed;
                                if(this.stepCount >= this.getRunLength())
                                {
                                    this.direction = 0;
                                    this.stepCount = 0;
                                }
                        }

                        // Horizontal and vertical motion happen in the same tick, so the path is a
                        // zigzag. With verticalSpeed 3 the count goes 3, 6, ..., 42 and then down
                        // to -42, so the turns land at 42 and -42 instead of exactly 40.
                        if(this.movingUp)
                        {
                            this.y -= this.verticalSpeed;
                            this.travelled += this.verticalSpeed;
                            // travelled goes from 0 up to getVerticalRange (40) and then down to -40.
                            // The bob therefore spans 80 pixels in total, centred on where it
                            // started.
                            if(this.travelled >= this.getVerticalRange())
                            {
                                this.movingUp = false;
                            }
                        }
                        else
                        {
                            this.y += this.verticalSpeed;
                            this.travelled -= this.verticalSpeed;
                            if(this.travelled <= -this.getVerticalRange())
                            {
                                this.movingUp = true;
                            }
                        }
                        break;
                    // frame is forced to 0 and the enemy drifts by velX and velY, which this
                    // branch never changes. Every type repeats this same state 8 branch.
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
                break;
            case 51:
            case 65:
                switch(this.state)
                {
                    case 1:
                        // Velocity is applied before the frame switch, so velocities set at frame
                        // 2 take effect on the next tick.
                        this.x += this.velX;
                        this.y += this.velY;
                        switch(this.frame)
                        {
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                            case 6:
                                ++this.frame;
                                break;
                            case 2:
                                // A hop launches with velY -18, or -26 on type 65's third hop
                                // (stepCount 2), and velX of +5 or -5 by direction.
                                this.velY = this.type == 65 && this.stepCount == 2 ? -26 : -18;
                                this.velX = this.direction == 0 ? 5 : -5;
                                ++this.frame;
                                break;
                            case 3:
                                // Gravity adds 4 per tick until velY reaches the launch speed. For
                                // -18 the applied values are -18, -14, ..., 14, 18. That is ten
                                // ticks summing to 0, so the enemy lands at its take-off height,
                                // 50 pixels up at the peak and 50 pixels further along. The -26
                                // hop takes 14 ticks, peaks 98 pixels up and covers 70 pixels.
                                if(this.velY >= (this.type == 65 && this.stepCount == 2 ? 26 : 18))
                                {
                                    this.velY = 0;
                                    this.velX = 0;
                                    ++this.frame;
                                }
                                else
                                {
                                    this.velY += 4;
                                }
                                break;
                            case 7:
                                this.frame = 0;
                                // Each finished hop raises stepCount. After the third hop
                                // (stepCount 0, 1, 2) it resets and the enemy turns, so it makes
                                // three hops on each side.
                                ++this.stepCount;
                                if(this.stepCount > 2)
                                {
                                    this.stepCount = 0;
                                    this.direction = (byte)(this.direction == 0 ? 1 : 0);
                                }
                                break;
                            default:
                                ++this.frame;
                        }
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
                break;
            case 52:
                switch(this.state)
                {
                    case 1:
                        // direction is taken from movingUp at the start of the tick, so it trails
                        // the flag by one tick: 2 while rising, 3 while falling. paint mirrors the
                        // sprite on 3.
                        if(this.direction == 2)
                        {
                            if(!this.movingUp)
                            {
                                this.direction = 3;
                            }
                        }
                        else if(this.movingUp)
                        {
                            this.direction = 2;
                        }

                        this.y += this.velY;
                        switch(this.frame)
                        {
                            case 0:
                                // A leap starts at velY -25 and adds 2 per tick up to 25. It
                                // applies -25, -23, ..., 25 over 26 ticks, which sum to 0, so it
                                // lands where it started. The peak is 169 pixels up, from 1 + 3 +
                                // ... + 25.
                                this.velY = -25;
                                this.movingUp = true;
                                ++this.frame;
                                break;
                            case 1:
                                if(this.velY >= 25)
                                {
                                    this.velY = 0;
                                    ++this.frame;
                                    this.tick = 0;
                                }
                                else
                                {
                                    this.velY += 2;
                                }

                                // movingUp turns false on the first tick velY is positive, and
                                // that flips direction to 3 on the following tick.
                                if(this.velY > 0 && this.movingUp)
                                {
                                    this.movingUp = false;
                                }
                                break;
                            case 2:
                                // The pause ends once tick passes 20. The invincibility countdown
                                // at the end of update also advances and resets tick, so both
                                // change the same counter.
                                ++this.tick;
                                if(this.tick > 20)
                                {
                                    this.frame = 0;
                                }
                                break;
                            default:
                                ++this.frame;
                        }
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
                break;
            case 53:
                switch(this.state)
                {
                    case 1:
                        // Walkers add velX and then let moveAndTurn count its magnitude toward the
                        // run length. update never sets velX for this type.
                        ++this.frame;
                        this.frame %= 6;
                        this.x += this.velX;
                        this.y += this.velY;
                        this.moveAndTurn();
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
                break;
            case 54:
                switch(this.state)
                {
                    case 1:
                        ++this.frame;
                        this.frame %= 8;
                        this.x += this.velX;
                        this.y += this.velY;
                        this.moveAndTurn();
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                        break;
                    case 9:
                        // Eleven ticks, frames 0..10, pass in this sequence before state 1 resumes
                        // with frame 0.
                        ++this.frame;
                        if(this.frame > 10)
                        {
                            this.frame = 0;
                            this.state = 1;
                        }
                }

                // attacking clears itself after 20 ticks. tick is shared with the hurt timer below.
                if(this.attacking)
                {
                    ++this.tick;
                    if(this.tick > 20)
                    {
                        this.attacking = false;
                    }
                }
                break;
            case 55:
                switch(this.state)
                {
                    case 1:
                        ++this.frame;
                        this.frame %= 6;
                        this.x += this.velX;
                        this.y += this.velY;
                        this.moveAndTurn();
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
                break;
            case 56:
                switch(this.state)
                {
                    case 1:
                        ++this.frame;
                        // Type 56 only animates in state 1 and moves only in state 8.
                        this.frame %= 8;
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
                break;
            case 57:
                switch(this.state)
                {
                    case 1:
                        ++this.frame;
                        this.frame %= 6;
                        this.x += this.velX;
                        this.y += this.velY;
                        this.moveAndTurn();
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
                break;
            case 58:
                switch(this.state)
                {
                    case 1:
                        ++this.frame;
                        this.frame %= 6;
                        this.x += this.velX;
                        this.y += this.velY;
                        this.moveAndTurn();
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
                break;
            case 59:
                switch(this.state)
                {
                    case 1:
                        ++this.frame;
                        this.frame %= 6;

                        // Type 59 does not move in state 1. It turns around every 20 ticks, which
                        // changes the side it faces and so the side it fires toward.
                        switch(this.direction)
                        {
                            case 0:
                                ++this.stepCount;
                                if(this.stepCount >= 20)
                                {
                                    this.direction = 1;
                                    this.stepCount = 0;
                                }
                                break;
                            case 1:
                                ++this.stepCount;
                                if(this.stepCount >= 20)
                                {
                                    this.direction = 0;
                                    this.stepCount = 0;
                                }
                        }
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                        break;
                    case 9:
                        ++this.frame;
                        // The projectile is created on the first tick that frame passes 3 while
                        // none exists. It starts 30 pixels ahead on the facing side with velX of
                        // +10 or -10. frame keeps counting while the shot is in flight.
                        if(this.projectile == null)
                        {
                            if(this.frame > 3)
                            {
                                this.projectile = new Projectile(this.animation, (byte)0);
                                this.projectile.tick = 0;
                                this.projectile.x = this.direction == 1 ? this.x - 30 : this.x + 30;
                                this.projectile.y = this.y;
                                this.projectile.velX = this.direction == 1 ? -10 : 10;
                                this.projectile.direction = this.direction;
                                this.projectile.loadFrameSize();
                            }
                        }
                }
                break;
            case 60:
                switch(this.state)
                {
                    case 1:
                        ++this.frame;
                        this.frame %= 8;
                        // While invincible, velX is forced to 0 so the enemy stands still. The
                        // countdown after the switch restores it to plus or minus speed.
                        if(this.invincible)
                        {
                            this.velX = 0;
                        }

                        this.x += this.velX;
                        this.y += this.velY;

                        this.moveAndTurn();
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                        break;
                    case 9:
                        ++this.frame;
                        // The state-9 sequence covers frames 0..8, nine ticks, before walking
                        // resumes.
                        if(this.frame > 8)
                        {
                            this.frame = 0;
                            this.state = 1;
                        }
                }

                if(this.attacking)
                {
                    ++this.tick;
                    if(this.tick > 20)
                    {
                        this.attacking = false;
                    }
                }
                break;
            case 61:
                switch(this.state)
                {
                    case 1:
                        ++this.frame;
                        // Same walk as type 60 but on a 0..5 cycle. State 9 fires like 59, passing
                        // 1 instead of 0 as the second Projectile argument.
                        this.frame %= 6;
                        if(this.invincible)
                        {
                            this.velX = 0;
                        }

                        this.x += this.velX;
                        this.y += this.velY;
                        this.moveAndTurn();
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                        break;
                    case 9:
                        ++this.frame;
                        if(this.projectile == null)
                        {
                            if(this.frame > 3)
                            {
                                this.projectile = new Projectile(this.animation, (byte)1);
                                this.projectile.tick = 0;
                                this.projectile.x = this.direction == 1 ? this.x - 30 : this.x + 30;
                                this.projectile.y = this.y;
                                this.projectile.velX = this.direction == 1 ? -10 : 10;
                                this.projectile.direction = this.direction;
                                this.projectile.loadFrameSize();
                            }
                        }
                }
                break;
            case 62:
                switch(this.state)
                {
                    case 1:
                        // Type 62 moves only by velY, which this branch never changes. It counts
                        // the magnitude of velY, toggles movingUp and resets travelled every
                        // getVerticalRange (100) pixels.
                        this.y += this.velY;
                        if(this.movingUp)
                        {
                            this.travelled += Math.abs(this.velY);
                            if(this.travelled >= this.getVerticalRange())
                            {
                                this.movingUp = false;
                                this.travelled = 0;
                            }
                        }
                        else
                        {
                            this.travelled += Math.abs(this.velY);
                            if(this.travelled >= this.getVerticalRange())
                            {
                                this.movingUp = true;
                                this.travelled = 0;
                            }
                        }
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
                break;
            case 63:
                switch(this.state)
                {
                    case 1:
                        ++this.frame;
                        this.frame %= 6;
                        // With verticalSpeed 3 and range 100, the turn comes after 34 ticks (102
                        // pixels). Because travelled resets at each turn, the enemy goes up 102
                        // pixels and then back down 102 to its starting height.
                        if(this.movingUp)
                        {
                            this.y -= this.verticalSpeed;
                            this.travelled += this.verticalSpeed;
                            if(this.travelled >= this.getVerticalRange())
                            {
                                this.travelled = 0;
                                this.movingUp = false;
                            }
                        }
                        else
                        {
                            this.y += this.verticalSpeed;
                            this.travelled += this.verticalSpeed;
                            if(this.travelled >= this.getVerticalRange())
                            {
                                this.travelled = 0;
                                this.movingUp = true;
                            }
                        }
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
                break;
            case 64:
                switch(this.state)
                {
                    case 1:
                        ++this.frame;
                        this.frame %= 6;
                        // Once triggered, the enemy moves 10 pixels sideways every tick. For the
                        // first 4 ticks it also drops 10 pixels, 40 in all. From the fifth tick
                        // on, the extra -10 cancels the drop, so it travels level.
                        if(this.triggered)
                        {
                            this.y += 10;
                            switch(this.direction)
                            {
                                case 0:
                                    this.x += 10;
                                    ++this.stepCount;
                                    if(this.stepCount >= 5)
                                    {
                                        this.y -= 10;
                                    }
                                    break;
                                case 1:
                                    this.x -= 10;
                                    ++this.stepCount;
                                    if(this.stepCount >= 5)
                                    {
                                        this.y -= 10;
                                    }
                            }
                        }
                        break;
                    case 8:
                        this.frame = 0;
                        this.x += this.velX;
                        this.y += this.velY;
                }
        }

        // Invincibility lasts six ticks: tick counts up to 6 and then clears the flag. Because
        // tick is shared, this also resets the counter used by the attack timeout and by type 52's
        // pause.
        if(this.invincible)
        {
            ++this.tick;
            if(this.tick > 5)
            {
                this.tick = 0;
                this.invincible = false;
                // Types 60 and 61 zeroed velX while invincible, so it is rebuilt from direction:
                // plus speed for 0, minus speed for 1.
                if(this.type == 60 || this.type == 61)
                {
                    switch(this.direction)
                    {
                        case 0:
                            this.velX = this.speed;
                            break;
                        case 1:
                            this.velX = 0 - this.speed;
                    }
                }
            }
        }

        // The projectile keeps being updated after paint marks it dead, until paint drops it once
        // its tick passes 30.
        if(this.projectile != null)
        {
            this.projectile.update();
        }
    }


    /**
     * Adds the horizontal distance moved and reverses direction once the run length is covered.
     */
    private void moveAndTurn()
    {
        switch(this.direction)
        {
            case 0:
                // Only the magnitude of velX counts, so direction, not the sign of velX, decides
                // when to turn. An absolute velX of 4 with type 57's run of 192 turns after 48
                // ticks, and a velX of 0 never turns.
                this.stepCount += Math.abs(this.velX);
                if(this.stepCount >= this.getRunLength())
                {
                    this.direction = 1;
                    this.stepCount = 0;
                }
                break;
            case 1:
                this.stepCount += Math.abs(this.velX);
                if(this.stepCount >= this.getRunLength())
                {
                    this.direction = 0;
                    this.stepCount = 0;
                }
        }

    }

    /**
     * Walk distance in pixels before a turn, read by moveAndTurn and by type 50's own patrol.
     * Every type that calls moveAndTurn has a nonzero value here. All others get 0.
     */
    private int getRunLength()
    {
        switch(this.type)
        {
            case 50:
                return 240;
            case 51:
            case 52:
            case 56:
            case 59:
            case 62:
            case 63:
            default:
                return 0;
            case 53:
                return 100;
            case 54:
                return 120;
            case 55:
                return 120;
            case 57:
                return 192;
            case 58:
                return 96;
            case 60:
                return 144;
            case 61:
                return 192;
        }
    }

    /**
     * Vertical leg length in pixels: 40 for type 50's bob, 100 for types 62 and 63, and 240 for
     * 52. Every other type gets 0.
     */
    private int getVerticalRange()
    {
        switch(this.type)
        {
            case 50:
                return 40;
            case 51:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 64:
            default:
                return 0;
            case 52:
                return 240;
            case 62:
                return 100;
            case 63:
                return 100;
        }
    }

    /**
     * Call after setType. Types that stand still or move only vertically get speed 0, 57 gets 4
     * and 58 gets 2. Every other type, including 50, 51, 64 and 65, gets 3 through the default.
     */
    public final void setSpeeds()
    {
        switch(this.type)
        {
            case 52:
            case 56:
            case 59:
            case 62:
            case 63:
                this.speed = 0;
                break;
            case 53:
            case 54:
            case 55:
            case 60:
            case 61:
            default:
                this.speed = 3;
                break;
            case 57:
                this.speed = 4;
                break;
            case 58:
                this.speed = 2;
        }

        switch(this.type)
        {
            case 50:
            case 62:
            case 63:
            case 64:
                this.verticalSpeed = 3;
                return;
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            default:
                this.verticalSpeed = 0;
        }
    }

    /**
     * Sets maxHealth from the type and then fills health to
     * that value.
     */
    public final void resetHealth()
    {
        // Values range from 2 for 52, 62 and 64 up to 8 for 57, 60 and 61. Codes not listed get 4.
        switch(this.type)
        {
            case 50:
                this.maxHealth = 4;
                break;
            case 51:
                this.maxHealth = 4;
                break;
            case 52:
                this.maxHealth = 2;
                break;
            case 53:
                this.maxHealth = 6;
                break;
            case 54:
                this.maxHealth = 6;
                break;
            case 55:
                this.maxHealth = 6;
                break;
            case 56:
                this.maxHealth = 6;
                break;
            case 57:
                this.maxHealth = 8;
                break;
            case 58:
                this.maxHealth = 6;
                break;
            case 59:
                this.maxHealth = 6;
                break;
            case 60:
                this.maxHealth = 8;
                break;
            case 61:
                this.maxHealth = 8;
                break;
            case 62:
                this.maxHealth = 2;
                break;
            case 63:
                this.maxHealth = 6;
                break;
            case 64:
                this.maxHealth = 2;
                break;
            case 65:
                this.maxHealth = 6;
                break;
            default:
                this.maxHealth = 4;
        }

        this.health = this.maxHealth;
    }

    /**
     * Points for this type: 100 for 52, 62, 64 and unlisted codes, 200 for 50 and 51, 400 for 57,
     * 60 and 61, and 300 for the rest.
     */
    public final int getScore()
    {
        switch(this.type)
        {
            case 50:
                return 200;
            case 51:
                return 200;
            case 52:
                return 100;
            case 53:
                return 300;
            case 54:
                return 300;
            case 55:
                return 300;
            case 56:
                return 300;
            case 57:
                return 400;
            case 58:
                return 300;
            case 59:
                return 300;
            case 60:
                return 400;
            case 61:
                return 400;
            case 62:
                return 100;
            case 63:
                return 300;
            case 64:
                return 100;
            case 65:
                return 300;
            default:
                return 100;
        }
    }

    public final int getType()
    {
        return this.type;
    }

    /**
     * Only stores the code. Speeds, health, frame size and bounds keep their old values until
     * setSpeeds, reset and loadFrame run again.
     */
    public final void setType(int type)
    {
        this.type = type;
    }

    /**
     * Call once the enemy is positioned. It saves the current position as the start of type 62's
     * line, then moves the enemy 10 pixels down, so the line begins 10 pixels long. It also sets
     * movingUp false.
     */
    public final void markOrigin()
    {
        this.originX = this.x;
        this.originY = this.y;
        this.y += 10;
        this.movingUp = false;
    }

    public final int getSurfaceY()
    {
        return this.surfaceY;
    }

    /**
     * Clip line for type 52. paint limits drawing to screen rows above surfaceY minus the camera y
     * offset; for example, surfaceY 300 with offsetY 100 leaves 200 rows.
     */
    public final void setSurfaceY(int surfaceY)
    {
        this.surfaceY = surfaceY;
    }

    public final int getOriginY()
    {
        return this.originY;
    }

    /**
     * Selects the type's first frame and stores its size and anchor. updateBounds uses these for
     * the hit box.
     */
    public final void loadFrame()
    {
        switch(this.type)
        {
            case 50:
                this.animation.setFrame(0);
                break;
            case 51:
            case 65:
                this.animation.setFrame(140);
                break;
            case 52:
                this.animation.setFrame(102);
                break;
            case 53:
            case 63:
            case 64:
                this.animation.setFrame(2);
                break;
            case 54:
                this.animation.setFrame(103);
                break;
            case 55:
                this.animation.setFrame(111);
                break;
            case 56:
                this.animation.setFrame(114);
                break;
            case 57:
                this.animation.setFrame(118);
                break;
            case 58:
                this.animation.setFrame(120);
                break;
            case 59:
                this.animation.setFrame(126);
                break;
            case 60:
                this.animation.setFrame(149);
                break;
            case 61:
                this.animation.setFrame(156);
                break;
            case 62:
                this.animation.setFrame(131);
        }

        // Size and anchor come from whichever frame is current, so a code outside 50..65 keeps the
        // frame left by the last call on the cache. updateBounds keeps using these cached values
        // even when paint later shows frames of another size.
        this.width = this.animation.getWidth();
        this.height = this.animation.getHeight();
        this.anchorX = this.animation.getAnchorX();
        this.anchorY = this.animation.getAnchorY();
    }

    /**
     * Builds the hit box from the cached frame size. The left edge uses the mirrored anchor
     * whenever direction is not 1, and several types trim the top. For example, type 60 with
     * height 60, anchorY 50 and y 200 gets a box starting at 170 and 40 tall.
     */
    public final void updateBounds()
    {
        switch(this.type)
        {
            case 50:
                this.setHitBox(this.x - (this.direction == 1 ? this.anchorX : this.width - this.anchorX), this.y - this.anchorY + 10, this.width, this.height - 10);
                return;
            case 53:
            case 63:
            case 64:
                this.setHitBox(this.x - (this.direction == 1 ? this.anchorX : this.width - this.anchorX), this.y - this.anchorY + 5, this.width, this.height - 5);
                return;
            case 54:
                this.setHitBox(this.x - (this.direction == 1 ? this.anchorX : this.width - this.anchorX), this.y - this.anchorY + 10, this.width, this.height - 10);
                return;
            case 55:
            case 57:
            case 58:
            case 59:
            default:
                // Types with no trim, including 51, 52, 62 and 65 through the default, use the
                // full frame.
                this.setHitBox(this.x - (this.direction == 1 ? this.anchorX : this.width - this.anchorX), this.y - this.anchorY, this.width, this.height);
                return;
            case 56:
                // Type 56 starts the box 10 pixels lower and makes it 20 shorter, which removes 10
                // pixels from each end.
                this.setHitBox(this.x - (this.direction == 1 ? this.anchorX : this.width - this.anchorX), this.y - this.anchorY + 10, this.width, this.height - 20);
                return;
            case 60:
            case 61:
                this.setHitBox(this.x - (this.direction == 1 ? this.anchorX : this.width - this.anchorX), this.y - this.anchorY + 20, this.width, this.height - 20);
        }
    }

    /**
     * Resets health, direction, velocity and animation counters to their initial values.
     */
    public final void reset()
    {
        this.resetHealth();

        // Every enemy starts facing direction 1. paint draws that unmirrored, and for types 59 and
        // 61 it means shots go left.
        this.direction = 1;
        this.velX      = 0;
        this.velY      = 0;
        this.frame     = 0;
        this.travelled = 0;
        this.stepCount = 0;

        // Type 62 starts with movingUp false, matching markOrigin. For type 52 the true value
        // makes the first update set direction 2.
        this.movingUp  = this.type == 62 ? false : true;
    }
}
