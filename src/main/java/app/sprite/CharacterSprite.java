/*
 * Drives one enemy sprite that takes one of five forms. Each tick update advances the current
 * form's state machine: it moves the sprite, spawns Projectile effects into the single projectile
 * slot or the projectiles array, and rebuilds the hit box from the new position and facing. render
 * then picks the animation frame for that same state, draws it mirrored or plain, and draws and
 * culls the attached effects. Both methods read and write frame, tick, attack, state, attacking
 * and the two effect slots, and an attack can end in either one, so both have to run every game
 * tick. Setup order is setForm, then loadBounds for the idle size and anchors, then resetHealth
 * for the form's health cap.
 */
package app.sprite;

import app.game.GameState;
import app.map.SpriteCache;
import app.core.res.FrameBank;
import javax.microedition.lcdui.Graphics;

/**
 * Boss-style sprite whose drawing, movement and hit box all branch on form (0 to 4), then on the
 * inherited state, then on frame, tick or attack; frame, tick and attack are reused as sub-step
 * counters, so their meaning changes with each branch.
 */
public final class CharacterSprite extends Sprite {
    /**
     * Selects which of the five behaviour sets, 0 to 4, every switch in render, update,
     * resetHealth and loadBounds follows; any other value matches no case, so no frame is chosen,
     * nothing is drawn and the hit box is not rebuilt.
     */
    private int form;
    /**
     * Only passed on to the Projectile constructors that take a third argument; the sprite itself
     * draws through animation.
     */
    private FrameBank images;
    /**
     * Read only in form 0 state 2: 2 selects the leap, 0 the upward bob, and any other value the
     * reversed, downward bob.
     */
    private int route;
    /**
     * Single effect slot; several attacks spawn only while it is null, so nulling it in render or
     * update is what lets the next attack create a fresh effect.
     */
    public Projectile projectile;
    /**
     * Effect array whose entries are nulled one by one as they leave the view; the array itself is
     * dropped to null when an attack is released, and form 0's leap only builds new debris when it
     * is null.
     */
    public Projectile[] projectiles;
    /**
     * Recomputed by render from the array each frame: true when no entry still counts as active,
     * meaning non-null in forms 0 and 2, or non-null with a frame of 4 or less in form 4.
     */
    private boolean projectilesDone;
    /**
     * Per-frame y deltas for the state 2 bob. Summed they give -72, so route 0 ends 72 px higher
     * and the reversed walk used by other routes subtracts the same values in reverse, ending 72
     * px lower.
     */
    private static final byte[] bobOffsets = new byte[]{-25, -20, -15, -10, -5, -5, 8};
    /**
     * Per-frame y deltas for the form 3 jump; the first four zeros are a crouch with no
     * movement, then the rise and fall sum to 0, so the sprite lands at the height it left.
     */
    private static final byte[] jumpOffsets = new byte[]{0, 0, 0, 0, -30, -25, -20, -15, -10, -5, 5, 10, 15, 20, 25, 30};
    /**
     * Attack variant within state 9, read by forms 1, 2 and 4 in both render and update; forms 0
     * and 3 ignore it.
     */
    private int attack;

    /**
     * Only stores the two references; form, route and attack start at 0, and width, height and
     * anchors stay unset until loadBounds is called.
     */
    public CharacterSprite(SpriteCache animation, FrameBank images) {
        this.animation = animation;
        this.images = images;
    }

    /**
     * Picks the sprite frame for the current state, draws it, then draws and culls attached
     * projectiles. Culling here also clears attacking and tick, so render has to run every frame or an
     * attack never releases the sprite.
     */
    public final void render(Graphics graphics, int cameraX, int cameraY) {
        // Frame choice comes first because the draw call below uses whatever frame animation
        // holds, so a state with no case here, such as form 1 state 13 at frame 0, keeps the last
        // frame that was set.
        switch (this.form) {
            case 0:
                switch (this.state) {
                    case 0:
                        // frame / 3 % 2 switches pose every three ticks; update wraps frame at 6,
                        // so frames 0 to 2 show 90 and frames 3 to 5 show 91.
                        this.animation.setFrame(90 + this.frame / 3 % 2);
                        break;
                    case 2:
                        // Route 2 is the leap with six sub-steps, each frame number mapping to
                        // its own sprite; the other routes only use the first three bob poses,
                        // and every later frame holds sprite 88.
                        if (this.route == 2) {
                            switch (this.frame) {
                                case 0:
                                    this.animation.setFrame(86);
                                    break;

                                case 1:
                                    this.animation.setFrame(87);
                                    break;

                                case 2:
                                    this.animation.setFrame(88);
                                    break;

                                case 3:
                                    this.animation.setFrame(89);
                                    break;

                                case 4:
                                    this.animation.setFrame(93);
                                    break;

                                case 5:
                                    this.animation.setFrame(94);
                                    break;
                            }
                        } else {
                            switch (this.frame) {
                                case 0:
                                    this.animation.setFrame(86);
                                    break;

                                case 1:
                                    this.animation.setFrame(87);
                                    break;

                                default:
                                    this.animation.setFrame(88);
                                    break;
                            }
                        }
                        break;
                    case 8:
                        this.animation.setFrame(90);
                        break;
                    case 9:
                        // Frame 0 lands in default, where Java integer division gives (0 - 2) / 3
                        // = 0, so it shows 93; frame 1 shows 92, frames 2 to 4 show 93 and frames
                        // 5 to 7 show 94.
                        switch (this.frame) {
                            case 1:
                                this.animation.setFrame(92);
                                break;

                            default:
                                this.animation.setFrame(93 + (this.frame - 2) / 3 % 2);
                                break;
                        }
                }
                break;
            case 1:
                switch (this.state) {
                    case 0:
                        // Same two-pose idle as form 0, using sprites 33 and 34 for three ticks
                        // each.
                        this.animation.setFrame(33 + this.frame / 3 % 2);
                        break;
                    case 1:
                        // update wraps frame at 6 in this state, so the walk shows sprites 27 to
                        // 32, one per tick.
                        this.animation.setFrame(27 + this.frame);
                        break;
                    case 8:
                        this.animation.setFrame(33);
                        break;
                    case 9:
                        // Attack 1 loops sprites 13 to 16 and attack 2 loops 17 to 20, each pose
                        // held two ticks; any other attack value leaves the frame unchanged.
                        switch (this.attack) {
                            case 1:
                                this.animation.setFrame(13 + this.frame / 2 % 4);
                                break;

                            case 2:
                                this.animation.setFrame(17 + this.frame / 2 % 4);
                                break;
                        }
                        break;
                    case 13:
                        // Frame 4 is the stun after the wall hit, where update counts tick up to
                        // 19, so tick / 2 % 4 loops sprites 23 to 26 during it.
                        switch (this.frame) {
                            case 1:
                                this.animation.setFrame(17);
                                break;

                            case 2:
                                this.animation.setFrame(21);
                                break;

                            case 3:
                                this.animation.setFrame(22);
                                break;

                            case 4:
                                this.animation.setFrame(23 + this.tick / 2 % 4);
                                break;
                        }
                }
                break;
            case 2:
                switch (this.state) {
                    case 1:
                        // Form 2 walk loops sprites 10 to 12, two ticks each.
                        this.animation.setFrame(10 + this.frame / 2 % 3);
                        break;
                    case 8:
                        this.animation.setFrame(10);
                        break;
                    case 9:
                        // While tick is below 3 the cast poses 4 to 6 play; from tick 3 on the
                        // walk poses 10 to 12 show, which attack 2 reaches because it stays in
                        // state 9 until about tick 20.
                        if (this.tick < 3) {
                            this.animation.setFrame(4 + this.frame / 2 % 3);
                        } else {
                            this.animation.setFrame(10 + this.frame / 2 % 3);
                        }
                    default:
                        break;
                }
                break;
            case 3:
                switch (this.state) {
                    case 0:
                        // Idle loops sprites 79 to 82 at two ticks each; update wraps frame at 8,
                        // so one wrap is exactly one loop.
                        this.animation.setFrame(79 + this.frame / 2 % 4);
                        break;
                    case 1:
                        // frame / 4 is the quarter of the 16-frame walk: frames 0 to 11 show
                        // sprites 67 to 78, and frames 12 to 15 reuse 71 to 74 through 67 + frame
                        // - 8.
                        switch (this.frame / 4) {
                            case 0:
                            case 1:
                            case 2:
                                this.animation.setFrame(67 + this.frame);
                                break;

                            case 3:
                                this.animation.setFrame(67 + (this.frame - 8));
                                break;
                        }
                        break;
                    case 2:
                        // The first three jump frames show take-off sprites 63 to 65; from frame 3
                        // the idle poses repeat as 79 + frame % 4, so for example frame 9 shows
                        // 80.
                        if (this.frame < 3) {
                            this.animation.setFrame(63 + this.frame);
                        } else {
                            this.animation.setFrame(79 + this.frame % 4);
                        }
                        break;
                    case 8:
                        this.animation.setFrame(79);
                        break;
                    case 9:
                        // Frames 0 and 1 show 57 and 58; from frame 2 the index is frame / 2 + 1,
                        // so frames 2 and 3 show 59, 4 and 5 show 60, up to frame 9 showing 62,
                        // and update ends the strike at frame 10.
                        this.animation.setFrame(57 + (this.frame < 2 ? this.frame : this.frame / 2 + 1));
                        break;
                }
                break;
            case 4:
                switch (this.state) {
                    case 1:
                        // Form 4 walk loops sprites 54 to 56, two ticks each.
                        this.animation.setFrame(54 + this.frame / 2 % 3);
                        break;
                    case 8:
                        this.animation.setFrame(54);

                        break;
                    case 9:
                        // Tick 0 is the wind-up, looping sprites 35 to 39; at tick 1 the pose
                        // depends on attack, and attack 3 holds the idle sprite 54 while its
                        // falling effect plays.
                        switch (this.tick) {
                            case 0:
                                this.animation.setFrame(35 + this.frame / 2 % 5);
                                break;

                            case 1:
                                switch (this.attack) {
                                    case 1:
                                        this.animation.setFrame(40 + this.frame / 2 % 3);
                                        break;

                                    case 2:
                                        this.animation.setFrame(43 + this.frame / 2 % 4);
                                        break;

                                    case 3:
                                        this.animation.setFrame(54);
                                        break;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
        int drawX;
        int drawY;
        // transform 2 mirrors the frame
        int transform = 0;
        switch (this.form) {
            case 0:
            case 1:
            case 3:
                // When facing direction 0 the frame is mirrored and its anchor then lies width -
                // anchorX from the left edge; with width 60 and anchorX 20 the plain frame is
                // drawn at drawX - 20 and the mirrored one at drawX - 40, so the anchor column
                // lands on x either way.
                if (this.direction == 0) {
                    transform = 2;
                }
                drawX = this.x - cameraX;
                drawY = this.y - cameraY;
                this.animation.drawAt(this.direction == 0 ? drawX - (this.animation.getWidth() - this.animation.getAnchorX()) : drawX - this.animation.getAnchorX(), drawY - this.animation.getAnchorY(), transform, false);
                break;
            case 2:
                drawX = this.x - cameraX;
                drawY = this.y - cameraY;
                // Form 2 is drawn unmirrored whatever its direction.
                this.animation.drawAt(drawX - this.animation.getAnchorX(), drawY - this.animation.getAnchorY(), 0, false);
                break;
            case 4:
                drawX = this.x - cameraX;
                drawY = this.y - cameraY;
                // Form 4 is also never mirrored and treats x as its left edge; only anchorY is
                // subtracted.
                this.animation.drawAt(drawX, drawY - this.animation.getAnchorY(), 0, false);
        }

        switch (this.form) {
            case 0:
                if (this.projectile != null) {
                    switch (this.projectile.direction) {
                        case 1:
                            // An effect moving left is dropped once its right edge leaves the 240
                            // px wide view. The owner's attack only ends here when no projectiles array
                            // is still pending.
                            if (this.projectile.x - this.projectile.anchorX + this.projectile.width - cameraX < 0 && this.projectiles == null) {
                                this.projectile = null;
                                this.attacking = false;
                                this.tick = 0;
                            }
                            break;

                        case 0:
                            // For an effect moving right, x + anchorX - width is its left edge;
                            // with x 300, anchorX 10, width 40 and cameraX 0 that edge is at 270,
                            // past 240, so it is dropped.
                            if (this.projectile.x + this.projectile.anchorX - this.projectile.width - cameraX > 240 && this.projectiles == null) {
                                this.projectile = null;
                                this.attacking = false;
                                this.tick = 0;
                            }
                            break;
                    }

                    // Culling above may already have nulled the effect, so it is checked again
                    // before drawing.
                    if (this.projectile != null && this.projectile.alive) {
                        this.projectile.draw(graphics, cameraX, cameraY);
                    }
                }

                if (this.projectiles != null) {
                    int n;
                    // Each entry is culled on its own, by leaving the side it moves toward or by
                    // dropping too far below the view.
                    for (n = 0; n < this.projectiles.length; ++n) {
                        if (this.projectiles[n] != null) {
                            switch (this.projectiles[n].direction) {
                                case 1:
                                    if (this.projectiles[n].x - this.projectiles[n].anchorX + this.projectiles[n].width - cameraX < 0) {
                                        this.projectiles[n] = null;
                                    }
                                    break;

                                case 0:
                                    if (this.projectiles[n].x + this.projectiles[n].anchorX - this.projectiles[n].width - cameraX > 240) {
                                        this.projectiles[n] = null;
                                    }
                                    break;
                            }

                            // y - anchorY is the entry's top edge, so it goes once the whole
                            // sprite is more than 320 px below the camera.
                            if (this.projectiles[n] != null && this.projectiles[n].y - this.projectiles[n].anchorY - cameraY > 320) {
                                this.projectiles[n] = null;
                            }

                            if (this.projectiles[n] != null && this.projectiles[n].alive) {
                                this.projectiles[n].draw(graphics, cameraX, cameraY);
                            }
                        }
                    }

                    // projectilesDone stays true once set and is only set again while projectiles exist,
                    // so the check below can use a stale true after projectiles is nulled. The frame>4
                    // and attacking guards limit when that matters.
                    this.projectilesDone = true;

                    // Any non-null entry keeps projectilesDone false, while an array holding only
                    // nulls leaves it true.
                    for (n = 0; n < this.projectiles.length; ++n) {
                        if (this.projectiles[n] != null) {
                            this.projectilesDone = false;
                            break;
                        }
                    }
                }

                // Release happens only after the leap has passed frame 4, when the projectiles were
                // spawned, so an empty array from before the spawn cannot end the attack early.
                if (this.projectilesDone && this.attacking && this.frame > 4 && this.projectile == null) {
                    // Nulling the array here is also what lets the next leap build a new set of
                    // debris, since the leap only spawns when no array is left.
                    this.projectiles = null;
                    this.attacking = false;
                    this.tick = 0;
                }
                break;
            case 1:
                // Form 1's effect ends when its own frame reaches 5, which also releases attacking
                // and tick; an effect that is not alive is neither drawn nor removed here.
                if (this.projectile != null && this.projectile != null && this.projectile.alive) {
                    if (this.projectile.frame >= 5) {
                        this.projectile = null;
                        this.attacking = false;
                        this.tick = 0;
                    } else {
                        this.projectile.draw(graphics, cameraX, cameraY);
                    }
                }
                break;
            case 2:
                // In form 2 leaving the view only marks the single effect dead and keeps it in the
                // slot, so attack 2's spawn step in update still sees the slot as taken.
                if (this.projectile != null) {
                    switch (this.projectile.direction) {
                        case 1:
                            if (this.projectile.x - this.projectile.anchorX + this.projectile.width - cameraX < 0) {
                                this.projectile.alive = false;
                            }
                            break;

                        case 0:
                            if (this.projectile.x + this.projectile.anchorX - this.projectile.width - cameraX > 240) {
                                this.projectile.alive = false;
                            }
                            break;
                    }

                    if (this.projectile != null && this.projectile.alive) {
                        // Reaching y 304 removes the effect and returns at once, skipping the
                        // projectiles array for this frame.
                        if (this.projectile.y >= 304) {
                            this.projectile = null;
                            return;
                        } else {
                            this.projectile.draw(graphics, cameraX, cameraY);
                        }
                    }
                }

                if (this.projectiles != null) {
                    for (int n = 0; n < this.projectiles.length; ++n) {
                        if (this.projectiles[n] != null) {
                            switch (this.projectiles[n].direction) {
                                case 1:
                                    if (this.projectiles[n].x - this.projectiles[n].anchorX + this.projectiles[n].width - cameraX < 0) {
                                        this.projectiles[n] = null;
                                    }
                                    break;

                                case 0:
                                    if (this.projectiles[n].x + this.projectiles[n].anchorX - this.projectiles[n].width - cameraX > 240) {
                                        this.projectiles[n] = null;
                                    }
                                    break;
                            }

                            // Same bottom cull as form 0, based on the entry's top edge y -
                            // anchorY.
                            if (this.projectiles[n] != null && this.projectiles[n].y - this.projectiles[n].anchorY - cameraY > 320) {
                                this.projectiles[n] = null;
                            }

                            if (this.projectiles[n] != null && this.projectiles[n].alive) {
                                this.projectiles[n].draw(graphics, cameraX, cameraY);
                            }

                            // In attack 2 the projectiles live 10 frames each, whether or not they are
                            // on screen.
                            if (this.attack == 2 && this.projectiles[n] != null && this.projectiles[n].frame >= 10) {
                                this.projectiles[n] = null;
                            }
                        }
                    }

                    // The array is rescanned after culling, so entries dropped this frame already
                    // count as gone.
                    this.projectilesDone = true;

                    for (int k = 0; k < this.projectiles.length; ++k) {
                        if (this.projectiles[k] != null) {
                            this.projectilesDone = false;
                            break;
                        }
                    }
                }

                // Holding state 9 keeps the attacking flag even when every projectile is gone; the
                // release happens after update moves the state to 1.
                if (this.projectilesDone && this.attacking && this.state != 9) {
                    this.projectiles = null;
                    this.attacking = false;
                    this.tick = 0;
                }
                break;
            case 4:
                if (this.projectile != null) {
                    // Attack 3 ends when the projectile reaches frame 5 and returns before
                    // drawing the array. In attack 1 the projectile is drawn even when it is not alive.
                    if (this.attack == 3 && this.projectile.frame >= 5) {
                        this.projectile = null;
                        this.attacking = false;
                        this.tick = 0;
                        return;
                    } else if (this.projectile != null) {
                        if (this.attack == 3 && this.projectile.alive) {
                            this.projectile.draw(graphics, cameraX, cameraY);
                        } else if (this.attack == 1) {
                            this.projectile.draw(graphics, cameraX, cameraY);
                        }
                    }
                }

                if (this.projectiles != null) {
                    for (int n = 0; n < this.projectiles.length; ++n) {
                        if (this.projectiles[n] != null) {
                            // Form 4 entries are only culled below the view, and by y - cameraY
                            // without anchorY; they have no side culling.
                            if (this.projectiles[n] != null && this.projectiles[n].y - cameraY > 320) {
                                this.projectiles[n] = null;
                            }

                            if (this.projectiles[n] != null && this.projectiles[n].alive) {
                                this.projectiles[n].draw(graphics, cameraX, cameraY);
                            }
                        }
                    }

                    this.projectilesDone = true;

                    for (int k = 0; k < this.projectiles.length; ++k) {
                        // Entries past their frame 4 count as finished even while still drawn;
                        // releasing the attack then drops the whole array, so they disappear with
                        // it.
                        if (this.projectiles[k] != null && this.projectiles[k].frame <= 4) {
                            this.projectilesDone = false;
                            break;
                        }
                    }
                }

                // In form 4 only attack 2 fills the array, so this release is tied to attack 2 and
                // to update having already moved the state out of 9.
                if (this.projectilesDone && this.attacking && this.state != 9 && this.attack == 2) {
                    this.projectiles = null;
                    this.attacking = false;
                    this.tick = 0;
                }
        }
    }

    /**
     * Advances one game tick: runs the per-state logic, steps any attached projectiles, then rebuilds
     * the hit box from the new position and facing.
     */
    public final void update() {

        switch (this.form) {
            case 0:
                switch (this.state) {
                    case 0:
                        // The idle frame wraps at 6 to match the three-tick, two-pose cycle in
                        // render.
                        ++this.frame;
                        this.frame %= 6;
                        break;

                    case 2:
                        // Traced: case 0 sets velY to -35; case 1 rises 35; case 2 repeats, rising
                        // 30, 25, 20, 15 and 10 until velY is -5; case 3 rises 5 more; case 4
                        // moves by 0 and spawns debris; case 5 falls 5, 10 up to 35. Rise and fall
                        // are both 140 px, so the sprite lands at its start height after 14 steps
                        // of 10 px, 140 px to the side, and then turns around.
                        if (this.route == 2) {
                            switch (this.frame) {
                                case 0:
                                    this.velX = this.direction == 1 ? -10 : 10;
                                    this.velY = -35;
                                    ++this.frame;
                                    break;

                                case 1:
                                case 3:
                                    this.x += this.velX;
                                    this.y += this.velY;
                                    this.velY += 5;
                                    ++this.frame;
                                    break;

                                case 2:
                                    this.x += this.velX;
                                    this.y += this.velY;
                                    this.velY += 5;
                                    // velY steps by 5 from -30, so this holds only at -5, after
                                    // five passes through this case.
                                    if (this.velY < 0 && Math.abs(this.velY) <= 5) {
                                        ++this.frame;
                                    }
                                    break;

                                case 4:
                                    this.y += this.velY;
                                    this.velY += 5;
                                    // Debris is built only when no array is left over; render
                                    // clears the array once all its entries are gone and the leap
                                    // has passed frame 4.
                                    if (this.projectiles == null) {
                                        this.projectiles = new Projectile[3];
                                        this.projectiles[0] = new Projectile(this.animation, (byte) 6);
                                        this.projectiles[1] = new Projectile(this.animation, (byte) 5);
                                        this.projectiles[2] = new Projectile(this.animation, (byte) 6);
                                        // The three debris projectiles fan out left, down and right.
                                        // The x offset of 40 is used when facing direction 0, so
                                        // they spawn on the sprite's far side.
                                        this.projectiles[0].x = this.direction == 1 ? this.x - 23 : this.x + 40 - 23;
                                        this.projectiles[0].y = this.y - 20;
                                        this.projectiles[0].velX = -5;
                                        this.projectiles[0].velY = 10;
                                        this.projectiles[0].direction = 1;
                                        this.projectiles[0].loadFrameSize();
                                        this.projectiles[1].x = this.direction == 1 ? this.x : this.x + 40;
                                        this.projectiles[1].y = this.y - 20;
                                        this.projectiles[1].velX = 0;
                                        this.projectiles[1].velY = 10;
                                        this.projectiles[1].direction = 3;
                                        this.projectiles[1].loadFrameSize();
                                        this.projectiles[2].x = this.direction == 1 ? this.x : this.x + 40;
                                        this.projectiles[2].y = this.y - 20;
                                        this.projectiles[2].velX = 5;
                                        this.projectiles[2].velY = 10;
                                        this.projectiles[2].direction = 0;
                                        this.projectiles[2].loadFrameSize();
                                    }
                                    ++this.frame;
                                    break;

                                case 5:
                                    this.x += this.velX;
                                    this.y += this.velY;
                                    this.velY += 5;
                                    // The first velY above 35 comes right after the 35 px step,
                                    // when velY becomes 40; the sprite then idles facing the other
                                    // way.
                                    if (this.velY > 35) {
                                        this.velY = 0;
                                        this.frame = 0;
                                        this.state = 0;
                                        if (this.direction == 1) {
                                            this.direction = 0;
                                        } else {
                                            this.direction = 1;
                                        }
                                    }
                            }
                        } else if (this.frame < bobOffsets.length) {
                            if (this.route == 0) {
                                this.y += bobOffsets[this.frame];
                                ++this.frame;
                            } else {
                                // The reversed walk starts from the last entry: frame 0 subtracts
                                // 8, moving up 8 px, and the later steps subtract -5, -5, -10,
                                // -15, -20 and -25, moving down.
                                this.y -= bobOffsets[bobOffsets.length - 1 - this.frame];
                                ++this.frame;
                            }
                        } else {
                            this.frame = 0;
                            this.state = 0;
                        }
                        break;

                    case 8:
                        // State 8 only applies the stored velocity each tick; no code in this
                        // class moves the sprite out of it.
                        this.x += this.velX;
                        this.y += this.velY;
                        break;

                    case 9:
                        // The shot appears on the second update, 20 px above the origin, moving 10
                        // px per tick toward the facing side; the state goes back to idle after
                        // frame 7, but attacking stays set until render culls the shot off screen.
                        ++this.frame;
                        if (this.projectile == null && this.frame > 1) {
                            this.projectile = new Projectile(this.animation, (byte) 4);
                            this.projectile.tick = 0;
                            this.projectile.x = this.x;
                            this.projectile.y = this.y - 20;
                            this.projectile.velX = this.direction == 1 ? -10 : 10;
                            this.projectile.direction = this.direction;
                            this.projectile.loadFrameSize();
                        }

                        if (this.frame > 7) {
                            this.state = 0;
                            this.frame = 0;
                        }
                }

                // Effects are stepped every tick whatever the state, so a shot keeps flying after
                // the sprite has gone back to idle.
                if (this.projectile != null) {
                    this.projectile.update();
                }

                if (this.projectiles != null) {
                    for (int n = 0; n < this.projectiles.length; ++n) {
                        if (this.projectiles[n] != null) {
                            this.projectiles[n].update();
                        }
                    }
                }
                break;

            case 1:
                switch (this.state) {
                    case 0:
                        ++this.frame;
                        this.frame %= 6;
                        // tick keeps counting while idle or walking and is only reset when an
                        // attack or the dash ends.
                        ++this.tick;
                        break;

                    case 1:
                        ++this.frame;
                        this.frame %= 6;
                        this.x += this.velX;
                        ++this.tick;
                        break;

                    case 8:
                        this.x += this.velX;
                        this.y += this.velY;
                        break;

                    case 9:
                        switch (this.attack) {
                            case 1:
                                ++this.frame;
                                // Attack 1 lasts eight updates; the reset runs before the box
                                // step, so on the final update frame is back to 0 and no attack
                                // box is set.
                                if (this.frame >= 8) {
                                    this.frame = 0;
                                    this.tick = 0;
                                    this.state = 0;
                                    this.attacking = false;
                                }

                                if (this.frame > 1) {
                                    // The 30 px box sits just outside the body on the facing side
                                    // and is as tall as the sprite: left of x - anchorX when
                                    // facing 1, and right of x + anchorX, the mirrored right edge,
                                    // when facing 0.
                                    if (this.direction == 1) {
                                        this.setAttackBox(this.x - this.anchorX - 30, this.y - this.anchorY, 30, this.height);
                                    } else {
                                        this.setAttackBox(this.x + this.anchorX, this.y - this.anchorY, 30, this.height);
                                    }
                                }
                                break;

                            case 2:
                                // Attack 2 winds up for 8 frames, then at tick 1 spawns a falling
                                // effect on the first tick and returns to idle on the next. Both
                                // inner cases fall through to empty defaults.
                                switch (this.tick) {
                                    case 0:
                                        ++this.frame;
                                        if (this.frame >= 8) {
                                            this.frame = 0;
                                            ++this.tick;
                                        }
                                        break;

                                    case 1:
                                        // The effect is made on the first update at tick 1 and the
                                        // state returns to idle on the next; attacking stays set
                                        // until render sees the effect reach frame 5.
                                        if (this.projectile == null) {
                                            this.projectile = new Projectile(this.animation, (byte) 12, this.images);
                                            // The falling effect starts at the top of the map at
                                            // GameState.playerX and drops 20 px per tick.
                                            this.projectile.x = GameState.playerX;
                                            this.projectile.y = 0;
                                            this.projectile.velY = 20;
                                            this.projectile.loadFrameSize();
                                        } else {
                                            this.frame = 0;
                                            this.tick = 0;
                                            this.state = 0;
                                        }

                                    default:
                                }
                            default:
                        }
                        break;
                    case 13:
                        // The dash: frames 0 and 1 step through the default, frame 2 pauses, frame
                        // 3 charges at 20 px per tick until a wall, and frame 4 is the stun.
                        switch (this.frame) {
                            case 2:
                                ++this.tick;
                                // tick > 5 means six updates of pause; tick is reset here so the
                                // stun at frame 4 counts from 0.
                                if (this.tick > 5) {
                                    ++this.frame;
                                    this.tick = 0;
                                    this.velX = this.direction == 1 ? -20 : 20;
                                }
                                break;

                            case 3:
                                this.x += this.velX;
                                switch (this.direction) {
                                    case 1:
                                        // Hitting a side wall, at x 30 or at 312 minus 30, snaps x
                                        // to 40 or 272, stops the dash, sets GameScreen2.shaking
                                        // and drops a falling effect if none is active.
                                        if (this.x - 30 < 0) {
                                            ++this.frame;
                                            this.x = 40;
                                            this.velX = 0;
                                            if (this.projectile == null) {
                                                this.projectile = new Projectile(this.animation, (byte) 12, this.images);
                                                this.projectile.x = GameState.playerX;
                                                this.projectile.y = 0;
                                                this.projectile.velY = 20;
                                                this.projectile.loadFrameSize();
                                            }

                                            GameScreen2.shaking = true;
                                        }
                                        break;

                                    case 0:
                                        if (this.x + 30 > 312) {
                                            ++this.frame;
                                            this.x = 272;
                                            this.velX = 0;
                                            if (this.projectile == null) {
                                                this.projectile = new Projectile(this.animation, (byte) 12, this.images);
                                                this.projectile.x = GameState.playerX;
                                                this.projectile.y = 0;
                                                this.projectile.velY = 20;
                                                this.projectile.loadFrameSize();
                                            }

                                            GameScreen2.shaking = true;
                                        }
                                }
                                break;

                            case 4:
                                ++this.tick;
                                // The stun lasts 19 updates; the sprite then turns and is placed
                                // flush with the wall it hit: after turning to face 0 its mirrored
                                // left edge x + anchorX - width is exactly 7, and after turning to
                                // face 1 its right edge x - anchorX + width is exactly 305.
                                if (this.tick > 18) {
                                    switch (this.direction) {
                                        case 1:
                                            this.x = 7 + this.width - this.anchorX;
                                            this.direction = 0;
                                            break;

                                        case 0:
                                            this.x = 305 - this.width + this.anchorX;
                                            this.direction = 1;
                                    }

                                    this.state = 0;
                                    this.attacking = false;
                                    this.tick = 0;
                                }
                                break;

                            // Frames 0 and 1, and any frame above 4, just advance by one per
                            // update.
                            default:
                                ++this.frame;
                        }
                }

                if (this.projectile != null) {
                    this.projectile.update();
                }
                break;

            case 2:
                switch (this.state) {
                    case 1:
                        ++this.frame;
                        this.frame %= 6;
                        this.x += this.velX;
                        ++this.tick;
                        break;

                    case 8:
                        this.x += this.velX;
                        this.y += this.velY;
                        break;

                    case 9:
                        // frame wraps at 6 during both casts, feeding the three-pose loops in
                        // render.
                        ++this.frame;
                        this.frame %= 6;
                        switch (this.attack) {
                            case 1:
                                // Three effects leave one point at x + 45, y - 33 on the update
                                // where tick is 1, spreading left, down and right; their frames
                                // start at 0, 1 and 2 so they animate out of step.
                                if (this.projectiles == null && this.tick > 0) {
                                    this.projectiles = new Projectile[3];
                                    this.projectiles[0] = new Projectile(this.animation, (byte) 7, this.images);
                                    this.projectiles[1] = new Projectile(this.animation, (byte) 7, this.images);
                                    this.projectiles[2] = new Projectile(this.animation, (byte) 7, this.images);
                                    this.projectiles[0].x = this.x + 45;
                                    this.projectiles[0].y = this.y - 33;
                                    this.projectiles[0].velX = -5;
                                    this.projectiles[0].velY = 10;
                                    this.projectiles[0].direction = 1;
                                    this.projectiles[0].loadFrameSize();
                                    this.projectiles[0].frame = 0;
                                    this.projectiles[1].x = this.x + 45;
                                    this.projectiles[1].y = this.y - 33;
                                    this.projectiles[1].velX = 0;
                                    this.projectiles[1].velY = 10;
                                    this.projectiles[1].direction = 3;
                                    this.projectiles[1].loadFrameSize();
                                    this.projectiles[1].frame = 1;
                                    this.projectiles[2].x = this.x + 45;
                                    this.projectiles[2].y = this.y - 33;
                                    this.projectiles[2].velX = 5;
                                    this.projectiles[2].velY = 10;
                                    this.projectiles[2].direction = 0;
                                    this.projectiles[2].loadFrameSize();
                                    this.projectiles[2].frame = 2;
                                }

                                // tick is tested before it is incremented, so the state turns to 1
                                // on the fourth update of the cast, when tick is 3.
                                if (this.tick > 2) {
                                    this.state = 1;
                                }

                                ++this.tick;
                                break;

                            case 2:
                                // One effect falls straight down at 13 px per tick and is remade
                                // whenever the slot is empty while tick is 1 to 13.
                                if (this.tick > 0 && this.tick < 14 && this.projectile == null) {
                                    this.projectile = new Projectile(this.animation, (byte) 7, this.images);
                                    this.projectile.x = this.x + 45;
                                    this.projectile.y = this.y - 33;
                                    this.projectile.velY = 13;
                                    this.projectile.loadFrameSize();
                                }

                                if (this.projectiles == null) {
                                    this.projectiles = new Projectile[4];
                                }

                                for (int k = 0; k < this.projectiles.length; ++k) {
                                    // k << 1 is 2k, so the four entries appear on the updates
                                    // where tick is 14, 16, 18 and 20, all at x + 33 moving toward
                                    // direction 1; the state returns to 1 on the update the last
                                    // one appears.
                                    if (this.projectiles[k] == null && this.tick > 13 + (k << 1)) {
                                        this.projectiles[k] = new Projectile(this.animation, (byte) 8);
                                        this.projectiles[k].x = this.x + 33;
                                        this.projectiles[k].direction = 1;
                                        this.projectiles[k].loadFrameSize();
                                        this.projectiles[k].frame = 0;
                                        this.projectiles[k].facing = this.facing;
                                    }

                                    if (k == this.projectiles.length - 1 && this.projectiles[k] != null) {
                                        this.state = 1;
                                    }
                                }

                                ++this.tick;
                                break;
                        }
                }

                if (this.projectile != null) {
                    this.projectile.update();
                }

                if (this.projectiles != null) {
                    for (int n = 0; n < this.projectiles.length; ++n) {
                        if (this.projectiles[n] != null) {
                            this.projectiles[n].update();
                        }
                    }
                }
                break;

            case 3:
                switch (this.state) {
                    case 0:
                        ++this.frame;
                        // Form 3 idle wraps at 8, one full loop of the four two-tick poses in
                        // render.
                        this.frame %= 8;
                        ++this.tick;
                        break;

                    case 1:
                        ++this.frame;
                        // The walk moves only when frame % 4 is 0, so velX is applied once every
                        // four updates; with velX 6 the sprite covers 6 px per four ticks.
                        this.frame %= 16;
                        if (this.frame % 4 == 0) {
                            this.x += this.velX;
                        }
                        ++this.tick;
                        break;

                    case 2:
                        ++this.frame;
                        // frame is incremented before the lookup, so jumpOffsets[0] is never
                        // applied; frames 1 to 3 are crouch, frames 4 to 15 move 9 px sideways
                        // each, 108 px in all, and the jump ends and turns around when frame
                        // reaches 16.
                        if (this.frame == jumpOffsets.length) {
                            this.state = 0;
                            this.attacking = false;
                            this.tick = 0;
                            this.direction = (byte) (this.direction == 1 ? 0 : 1);
                        } else {
                            this.y += jumpOffsets[this.frame];
                            if (this.frame > 3) {
                                this.x += this.direction == 1 ? -9 : 9;
                            }
                        }
                        break;

                    case 8:
                        this.x += this.velX;
                        this.y += this.velY;
                        break;

                    case 9:
                        ++this.frame;
                        // The form 3 strike lasts ten updates and uses the same 30 px attack box
                        // as form 1's attack 1, set from frame 2 on.
                        if (this.frame >= 10) {
                            this.frame = 0;
                            this.tick = 0;
                            this.state = 0;
                            this.attacking = false;
                        }

                        if (this.frame > 1) {
                            if (this.direction == 1) {
                                this.setAttackBox(this.x - this.anchorX - 30, this.y - this.anchorY, 30, this.height);
                            } else {
                                this.setAttackBox(this.x + this.anchorX, this.y - this.anchorY, 30, this.height);
                            }
                        }
                }
                break;

            case 4:
                switch (this.state) {
                    case 1:
                        ++this.frame;
                        this.frame %= 6;
                        // Form 4 walks only in state 1; it has no state 0 case, so it has no idle
                        // step here.
                        this.x += this.velX;
                        ++this.tick;
                        break;

                    case 8:
                        this.x += this.velX;
                        this.y += this.velY;
                        break;

                    case 9:
                        switch (this.attack) {
                            case 1:
                                switch (this.tick) {
                                    case 0:
                                        ++this.frame;
                                        // Both attacks below first count 10 frames of wind-up at
                                        // tick 0. Attack 1 then turns to face by facing and slides
                                        // at 5 px per tick for 21 frames, carrying an effect 27 px
                                        // ahead.
                                        if (this.frame > 9) {
                                            this.frame = 0;
                                            ++this.tick;
                                            this.velX = this.facing == 1 ? -5 : 5;
                                            // facing 1 gives velX -5 and direction 1; any other
                                            // facing gives velX 5 and direction 0.
                                            if (this.velX > 0) {
                                                this.direction = 0;
                                            } else {
                                                this.direction = 1;
                                            }
                                        }
                                        break;

                                    case 1:
                                        this.x += this.velX;
                                        // The effect is made on the first slide update at x + 27,
                                        // y + 17 and then pinned to x + 27 each update; the slide
                                        // ends once frame passes 20, after 21 updates or 105 px,
                                        // and drops the effect with it.
                                        if (this.projectile == null) {
                                            this.projectile = new Projectile(this.animation, (byte) 9);
                                            this.projectile.x = this.x + 27;
                                            this.projectile.y = this.y + 17;
                                            this.projectile.loadFrameSize();
                                        } else {
                                            this.projectile.x = this.x + 27;
                                        }
                                        ++this.frame;
                                        if (this.frame > 20) {
                                            this.frame = 0;
                                            this.tick = 0;
                                            this.projectile = null;
                                            this.attacking = false;
                                            this.state = 1;
                                        }
                                }
                                break;

                            case 2:
                                switch (this.tick) {
                                    case 0:
                                        ++this.frame;
                                        if (this.frame > 9) {
                                            this.frame = 0;
                                            ++this.tick;
                                        }
                                        break;

                                    case 1:
                                        // frame is checked before it is incremented, so the two
                                        // effects appear on the seventh update at tick 1, at x +
                                        // 20 and x + 85 and 70 px above y, moving diagonally
                                        // down-left and down-right; the state returns to 1 after
                                        // the eighth update.
                                        if (this.projectiles == null && this.frame == 6) {
                                            this.projectiles = new Projectile[2];
                                            this.projectiles[0] = new Projectile(this.animation, (byte) 10, this.images);
                                            this.projectiles[1] = new Projectile(this.animation, (byte) 10, this.images);
                                            this.projectiles[0].x = this.x + 20;
                                            this.projectiles[0].y = this.y - 70;
                                            this.projectiles[0].velX = -10;
                                            this.projectiles[0].velY = 10;
                                            this.projectiles[0].direction = 1;
                                            this.projectiles[0].loadFrameSize();
                                            this.projectiles[1].x = this.x + 85;
                                            this.projectiles[1].y = this.y - 70;
                                            this.projectiles[1].velX = 10;
                                            this.projectiles[1].velY = 10;
                                            this.projectiles[1].direction = 0;
                                            this.projectiles[1].loadFrameSize();
                                        }

                                        ++this.frame;
                                        if (this.frame > 7) {
                                            this.frame = 0;
                                            this.tick = 0;
                                            this.state = 1;
                                        }
                                }
                                break;

                            case 3:
                                switch (this.tick) {
                                    case 0:
                                        ++this.frame;
                                        if (this.frame > 9) {
                                            this.frame = 0;
                                            ++this.tick;
                                        }
                                        break;

                                    case 1:
                                        // Same drop as form 1's attack 2, using effect type 11:
                                        // made at the top of the map at GameState.playerX on the
                                        // first tick-1 update, and the state returns to walking on
                                        // the next.
                                        if (this.projectile == null) {
                                            this.projectile = new Projectile(this.animation, (byte) 11, this.images);
                                            this.projectile.x = GameState.playerX;
                                            this.projectile.y = 0;
                                            this.projectile.velY = 20;
                                            this.projectile.loadFrameSize();
                                        } else {
                                            this.frame = 0;
                                            this.tick = 0;
                                            this.state = 1;
                                        }
                                }
                        }
                    // Every attack of state 9 falls through to this empty default.
                    default:
                }

                // Form 4 steps both effect slots every tick; form 3 has no effects to step.
                if (this.projectile != null) {
                    this.projectile.update();
                }

                if (this.projectiles != null) {
                    for (int n = 0; n < this.projectiles.length; ++n) {
                        if (this.projectiles[n] != null) {
                            this.projectiles[n].update();
                        }
                    }
                }
        }

        // Each mirrored box starts at x + anchorX - width, the same left edge the mirrored draw
        // uses, so the trimmed strip flips sides with the sprite.
        switch (this.form) {
            case 0:
                if (this.direction == 1) {
                    // With x 100, anchorX 20 and width 80, facing 1 draws over 80 to 160 and the
                    // box covers 110 to 160; facing 0 draws over 40 to 120 and the box covers 40
                    // to 90.
                    this.setHitBox(this.x - this.anchorX + 30, this.y - this.anchorY, this.width - 30, this.height);
                } else {

                    this.setHitBox(this.x + this.anchorX - this.width, this.y - this.anchorY, this.width - 30, this.height);
                }
                break;
            case 1:
                if (this.direction == 1) {
                    // Form 1 insets the box 15 px on each side and drops the top 40 px.
                    this.setHitBox(this.x - this.anchorX + 15, this.y - this.anchorY + 40, this.width - 30, this.height - 40);
                } else {
                    this.setHitBox(this.x + this.anchorX - this.width + 15, this.y - this.anchorY + 40, this.width - 30, this.height - 40);
                }
                break;

            case 2:
                this.setHitBox(this.x - this.anchorX, this.y - this.anchorY, this.width, this.height);
                break;

            case 3:
                if (this.direction == 1) {
                    // Form 3 trims 25 px from the side away from the mirrored anchor and 15 px
                    // from the bottom.
                    this.setHitBox(this.x - this.anchorX + 25, this.y - this.anchorY, this.width - 25, this.height - 15);
                } else {
                    this.setHitBox(this.x + this.anchorX - this.width, this.y - this.anchorY, this.width - 25, this.height - 15);
                }
                break;

            case 4:
                // Form 4 starts its box 30 px right of x - anchorX and drops 10 px of width and
                // the bottom 30 px, with no mirroring.
                this.setHitBox(this.x - this.anchorX + 30, this.y - this.anchorY, this.width - 10, this.height - 30);
                break;
        }
    }

    /**
     * Sets maxHealth for the current form. health is refilled when it is 0 or below, or at or
     * above the new maximum, so a partly damaged value below the cap is kept.
     */
    public final void resetHealth() {

        switch (this.form) {
            case 0:
                this.maxHealth = 30;
                break;

            case 1:
                this.maxHealth = 40;
                break;

            case 2:
                this.maxHealth = 50;
                break;

            case 3:
                this.maxHealth = 60;
                break;

            case 4:
                this.maxHealth = 100;
                break;
        }

        // In form 2, for example, health 20 is kept, 0 or -5 becomes 50, and 80 carried over from
        // form 4 is cut down to 50.
        if (this.health <= 0 || this.health >= this.maxHealth) {
            this.health = this.maxHealth;
        }

    }

    /**
     * Selects the idle sprite for the current form and copies its size and anchor into this
     * sprite; call it after setForm so width, height and anchors match the form used by update
     * and the hit box.
     */
    public final void loadBounds() {

        switch (this.form) {
            case 0:
                this.animation.setFrame(90);
                break;

            case 1:
                this.animation.setFrame(33);
                break;

            case 2:
                this.animation.setFrame(10);
                break;

            case 3:
                this.animation.setFrame(79);
                break;

            case 4:
                this.animation.setFrame(54);
                break;
        }

        // These values come from the idle frame only; render never updates them, so the hit box
        // keeps the idle size whichever frame is on screen.
        this.width = this.animation.getWidth();
        this.height = this.animation.getHeight();
        this.anchorX = this.animation.getAnchorX();
        this.anchorY = this.animation.getAnchorY();
    }

    public final int getForm() {
        return this.form;
    }

    /**
     * Only form changes here; size, anchors and health keep the old form's values until loadBounds
     * and resetHealth run.
     */
    public final void setForm(int form) {
        this.form = form;
    }

    /**
     * route is read on every update of form 0 state 2, so changing it mid-bob switches which table
     * direction the remaining steps use.
     */
    public final void setRoute(int route) {
        this.route = route;
    }

    public final int getAttack() {
        return this.attack;
    }

    /**
     * attack is read by both render and update on every tick, so changing it while in state 9
     * switches branches partway through the attack.
     */
    public final void setAttack(int attack) {
        this.attack = attack;
    }
}
