/*
 * Projectile drives fifteen kinds of thrown or fired objects, chosen by the kind byte, through
 * matching switches in three methods. loadFrameSize reads width, height and anchors, either from
 * the shared SpriteCache at a reference frame or from a FrameBank image. update then moves the
 * object, advances frame and tick, and places the attack box using those sizes. draw picks the
 * cache frame or image for the current frame and draws it offset by the camera. update relies on
 * the sizes that loadFrameSize sets, so loadFrameSize has to run first; until then the sizes are
 * zero, the attack box is empty and attackHits reports no hit.
 */
package app.sprite;

import app.core.canvas.CanvasPainter;
import app.core.res.FrameBank;
import app.map.SpriteCache;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Sprite so that the attack box update sets can be tested with attackHits and isHitBy
 * against other sprites' hit boxes.
 */
public final class Projectile extends Sprite {
    /**
     * Selects the behaviour in update, loadFrameSize and draw. A value outside 0 to 14 matches no
     * case, so nothing moves or draws, and loadFrameSize falls through to read sizes from
     * animation.
     */
    private byte kind;
    /**
     * Absolute y positions for kind 8, one per pair of frames. update indexes it with frame / 2,
     * so with five entries only frames 0 to 9 are in range.
     */
    private short[] bobOffsets = new short[] {336, 320, 304, 320, 336};
   
    /**
     * Image source for kinds 7 and 10 to 14. Only the three-argument constructor sets it, so those
     * kinds need that constructor.
     */
    private FrameBank images;

    /**
     * Leaves animation and images null and kind at 0. loadFrameSize and draw read animation for
     * kind 0, so it has to be assigned before they run.
     */
    public Projectile() {
    }

    /**
     * For the kinds that are sized and drawn from the SpriteCache (0 to 6, 8 and 9); images stays
     * null.
     */
    public Projectile(SpriteCache anim, byte type) {
        this.animation = anim;
        this.kind = type;
    }

    public Projectile(SpriteCache anim, byte type, FrameBank images) {
        this.animation = anim;
        this.kind = type;
        this.images = images;
    }

    /**
     * Advances one tick for the current kind. Most kinds add velX and velY to the position, cycle
     * frame and rebuild the attack box around the new position, putting the box on the other side
     * of x when direction changes. Kinds 8 to 12 instead follow their own frame sequences.
     */
    public final void update() {
        switch (this.kind) {
            case 0: 
            case 1: {
                // The frame cycles 0, 1, 0, 1. This matches the two cache frames draw uses for
                // kind 0.
                this.frame++;
                this.frame = this.frame % 2;
                this.x = this.x + this.velX;
                this.tick++;
                if (this.direction == 0) {
                        // For direction 0 the box's right edge sits at x + anchorX; otherwise its
                        // left edge is at x - anchorX.
                        this.setAttackBox(this.x + this.anchorX - this.width, this.y - this.anchorY, this.width, this.height);
                } else {
                        this.setAttackBox(this.x - this.anchorX, this.y - this.anchorY, this.width, this.height);
                } return;
            }
            case 2: 
            case 3: {
                this.frame++;
                this.frame = this.frame % 3;
                this.x = this.x + this.velX;
                this.y = this.y + this.velY;
                // Gravity is applied after the move, so a throw with velY -20 rises 20, 15, 10, 5,
                // then 0, then falls 5, 10 and more each tick.
                this.velY = this.velY + 5;
                this.tick++;
                if (this.direction == 0) {
                        // This is the mirror of kinds 0 and 1: here direction 0 puts the left edge
                        // at x - anchorX.
                        this.setAttackBox(this.x - this.anchorX, this.y - this.anchorY, this.width, this.height);
                } else {
                        this.setAttackBox(this.x + this.anchorX - this.width, this.y - this.anchorY, this.width, this.height);
                } return;
            }
            case 4: {
                this.frame++;
                this.frame = this.frame % 2;
                this.x = this.x + this.velX;
                this.y = this.y + this.velY;
                this.tick++;
                if (this.direction == 0) {
                        // Uses a fixed 40 by 15 box instead of the loaded width and height.
                        this.setAttackBox(this.x + this.anchorX - 40, this.y - this.anchorY, 40, 15);
                } else {
                        this.setAttackBox(this.x - this.anchorX, this.y - this.anchorY, 40, 15);
                } return;
            }
            case 5: {
                this.frame++;
                this.frame = this.frame % 2;
                this.x = this.x + this.velX;
                this.y = this.y + this.velY;
                this.tick++;
                // A fixed 20 by 40 box ending at x and y, ignoring direction and anchors.
                this.setAttackBox(this.x - 20, this.y - 40, 20, 40);
                return;
            }
            case 6: {
                this.frame++;
                this.frame = this.frame % 2;
                this.x = this.x + this.velX;
                this.y = this.y + this.velY;
                this.tick++;
                if (this.direction == 0) {
                        // The same 20 by 40 box as kind 5, but its near edge is placed by anchorX
                        // and direction.
                        this.setAttackBox(this.x + this.anchorX - 20, this.y - 40, 20, 40);
                } else {
                        this.setAttackBox(this.x - this.anchorX, this.y - 40, 20, 40);
                } return;
            }
            case 7: {
                this.frame++;
                // A four-frame cycle, matching the four images draw selects with 4 + frame % 4.
                this.frame = this.frame % 4;
                this.x = this.x + this.velX;
                this.y = this.y + this.velY;
                this.tick++;
                this.setAttackBox(this.x - this.anchorX, this.y - this.anchorY, this.width, this.height);
                return;
            }
            case 8: {
                // steps sideways every second frame while following the height table
                if (this.frame > 1 && this.frame / 2 > (this.frame - 1) / 2) {
                        this.x = this.x + (this.facing == 1 ? -23 : 23);
                }
                // y is assigned, not added to. Frames 0 and 1 use 336, frames 2 and 3 use 320, and
                // so on.
                this.y = this.bobOffsets[this.frame / 2];
                this.setAttackBox(this.x - this.anchorX, this.y - this.anchorY, this.width, this.height);
                // Unlike the other kinds, frame advances after it is used, so the first update
                // reads frame 0.
                this.frame++; return;
            }
            case 9: {
                // Kind 9 does not move. Its box top is y itself, not y - anchorY, matching draw,
                // which also skips anchorY for this kind.
                this.frame++;
                this.setAttackBox(this.x - this.anchorX, this.y, this.width, this.height);
                return;
            }
            case 10: {
                // The position moves before the frame state is checked, so the edge and ground
                // tests see the new x and y.
                this.x = this.x + this.velX;
                this.y = this.y + this.velY;
                // frames 1-2 turn around at the screen edge, frames 3-4 play out after reaching the ground line
                switch (this.frame) {
                    case 0: {
                        switch (this.direction) {
                            case 0: {
                                // Crossing x + 32 > 240 only sets frame 1. The turn happens on the
                                // next tick, and only if the test still holds then.
                                if (this.x + 32 > 240) {
                                        this.frame = (this.frame + 1);
                                } break;
                            }
                            case 1: {
                                if (this.x - 32 < 0) {
                                        this.frame = (this.frame + 1);
                                } break;
                            }
                        }
                        // Checked after the edge test, so reaching the ground line on the same
                        // tick replaces frame 1 with 3.
                        if (this.y + 32 > 280) {
                                this.frame = 3;
                        } break;
                    }
                    case 1: {
                        switch (this.direction) {
                            case 0: {
                                if (this.x + 32 > 240) {
                                        // Snaps x to 240 and shifts y by the same distance: x 220,
                                        // y 100 becomes x 240, y 120. The object then moves left
                                        // at 10 per tick.
                                        this.y = (240 - this.x + this.y);
                                        this.x = 240;
                                        this.velX = -10;
                                        this.direction = 1;
                                        this.frame = (this.frame + 1);
                                } break;
                            }
                            case 1: {
                                if (this.x - 32 < 0) {
                                        // Mirror of the right edge: x 20, y 100 becomes x 0, y
                                        // 120, and the object then moves right at 10 per tick.
                                        this.y += this.x;
                                        this.x = 0;
                                        this.velX = 10;
                                        this.direction = 0;
                                        this.frame = (this.frame + 1);
                                } break;
                            }
                        } break;
                    }
                    case 2: {
                        // Frame 2 lasts one tick and then returns to the flying state 0.
                        this.frame = 0; break;
                    }
                    case 3: {
                        // Frames 3 and 4 each last one tick. Frame 5 has no case, so the frame
                        // stays there while velX and velY keep moving the position.
                        this.frame = (this.frame + 1); break;
                    }
                    case 4: {
                        this.frame = (this.frame + 1); break;
                    }
                }
                // Here x is an edge of the box: the left edge for direction 0 and the right edge
                // for direction 1.
                if (this.direction == 0) {
                        this.setAttackBox(this.x, this.y, this.width, this.height);
                } else {
                        this.setAttackBox(this.x - this.width, this.y, this.width, this.height);
                } return;
            }
            case 11: {
                this.y = this.y + this.velY;
                // Falls until y reaches 280, then holds y there and advances frame once per tick.
                // draw shows each image for two ticks through frame / 2.
                if (this.y >= 280) {
                        this.y = 280;
                        this.frame = (this.frame + 1);
                }
                this.setAttackBox(this.x - this.anchorX, this.y - this.anchorY, this.width, this.height);
                return;
            }
            case 12: {
                this.y = this.y + this.velY;
                // Same landing rule as kind 11, with a different run of images in draw.
                if (this.y >= 280) {
                        this.y = 280;
                        this.frame = (this.frame + 1);
                }
                this.setAttackBox(this.x - this.anchorX, this.y - this.anchorY, this.width, this.height);
                return;
            }
            case 13: {
                // Straight-line motion. loadFrameSize sets anchorX to half the width for kind 13,
                // so the box is centred on x.
                this.x = this.x + this.velX;
                this.y = this.y + this.velY;
                this.setAttackBox(this.x - this.anchorX, this.y - this.anchorY, this.width, this.height);
                return;
            }
            case 14: {
                // The box sits above y: direction 0 starts it at x and direction 1 ends it at x.
                // Frame and tick do not change for this kind.
                this.x = this.x + this.velX;
                this.y = this.y + this.velY;
                if (this.direction == 0) {
                        this.setAttackBox(this.x, this.y - this.height, this.width, this.height);
                } else {
                        this.setAttackBox(this.x - this.width, this.y - this.height, this.width, this.height);
                }
            }
        }
    }

    /**
     * Stores width, height and anchors for the current kind. Cache-backed kinds set a fixed
     * reference frame and break to the shared tail, which reads the SpriteCache. Image-backed
     * kinds read the selected FrameBank image and return early, with anchorY at the image's
     * height.
     */
    public final void loadFrameSize() {
        switch (this.kind) {
            case 0: {
                this.animation.setFrame(124);
                break;
            }
            case 1: {
                this.animation.setFrame(154);
                break;
            }
            case 2: {
                this.animation.setFrame(103);
                break;
            }
            case 3: {
                this.animation.setFrame(100);
                break;
            }
            case 4: {
                this.animation.setFrame(83);
                break;
            }
            case 5: {
                this.animation.setFrame(84);
                break;
            }
            case 6: {
                this.animation.setFrame(85);
                break;
            }
            case 7: {
                this.images.selectImage(4);
                this.width = this.images.image.getWidth();
                this.height = this.images.image.getHeight();
                // width >> 1 halves the width, so a width of 30 gives an anchorX of 15.
                this.anchorX = this.width >> 1;
                this.anchorY = this.height;
                return;
            }
            case 8: {
                this.animation.setFrame(7);
                break;
            }
            case 9: {
                this.animation.setFrame(53);
                break;
            }
            case 10: {
                this.images.selectImage(84);
                this.width = this.images.image.getWidth();
                this.height = this.images.image.getHeight();
                // Puts anchorX at the full width rather than half of it, unlike kinds 7 and 11 to
                // 13. Kind 14 does the same.
                this.anchorX = this.width;
                this.anchorY = this.height;
                return;
            }
            case 11: {
                this.images.selectImage(87);
                this.width = this.images.image.getWidth();
                this.height = this.images.image.getHeight();
                this.anchorX = this.width >> 1;
                this.anchorY = this.height;
                return;
            }
            case 12: {
                this.images.selectImage(44);
                this.width = this.images.image.getWidth();
                this.height = this.images.image.getHeight();
                this.anchorX = this.width >> 1;
                this.anchorY = this.height;
                return;
            }
            case 13: {
                this.images.selectImage(143);
                this.width = this.images.image.getWidth();
                this.height = this.images.image.getHeight();
                this.anchorX = this.width >> 1;
                this.anchorY = this.height;
                return;
            }
            case 14: {
                this.images.selectImage(144);
                this.width = this.images.image.getWidth();
                this.height = this.images.image.getHeight();
                this.anchorX = this.width;
                this.anchorY = this.height;
                return;
            }
        }
        // Reached only by the kinds that break, and by any kind outside 0 to 14. It reads whatever
        // frame the cache currently holds.
        this.width = this.animation.getWidth();
        this.height = this.animation.getHeight();
        this.anchorX = this.animation.getAnchorX();
        this.anchorY = this.animation.getAnchorY();
    }

    /**
     * Draws in two passes. The first switch picks the cache frame, or draws image-backed kinds
     * directly and returns. The second draws cache frames with a transform and an anchor offset
     * that depends on direction. Most kinds subtract the camera offsets from x and y to get screen
     * positions.
     */
    public final void draw(Graphics g, int iCamX, int iCamY) {
       
        switch (this.kind) {
            case 0: {
                this.animation.setFrame(124 + this.frame);
                break;
            }
            case 1: {
                this.animation.setFrame(154);
                break;
            }
            case 2: {
                this.animation.setFrame(103);
                break;
            }
            case 3: {
                this.animation.setFrame(100);
                break;
            }
            case 4: {
                this.animation.setFrame(83);
                break;
            }
            case 5: {
                this.animation.setFrame(84);
                break;
            }
            case 6: {
                this.animation.setFrame(85);
                break;
            }
            case 7: {
                this.images.selectImage(4 + this.frame % 4);
                g.drawImage(this.images.image, this.x, this.y, 33);
                return;
            }
            case 8: {
                this.animation.setFrame(7 + this.frame % 3);
                // Clips to a band 73 high starting at y 231, shifted by the camera. The clip is
                // restored at the end of draw.
                g.setClip(0 - iCamX, 231 - iCamY, 240, 73);
                break;
            }
            case 9: {
                // Frames 0 to 6 show cache frames 47 to 53. After that the frame alternates every
                // two frames: frames 7 and 8 give 52, 9 and 10 give 53, and 11 gives 52 again.
                if (this.frame > 6) {
                        this.animation.setFrame(52 + (this.frame - 7) / 2 % 2);
                } else {
                        this.animation.setFrame(47 + this.frame);
                } break;
            }
            case 10: {
                 // Frames 1 to 4 draw an edge or ground image. Frames 0 to 2 also draw the object
                 // itself, clipped above the ground line.
                 if (this.frame > 0) {
                        Image cutImg;
                        int cutClipX;
                        int cutClipY;
                        int cutClipW;
                        int cutTransform;
                        switch (this.frame) {
                                case 1: {
                                this.images.selectImage(78);
                                cutImg = this.images.image;
                                cutClipX = this.direction == 1 ? 0 : 240;
                                // Adds x for direction 1 and 240 - x for direction 0. This gives
                                // the y that update assigns when it snaps x to the edge on the
                                // following tick.
                                cutClipY = this.direction == 1 ? this.y - iCamY + this.x : this.y - iCamY + 240 - this.x;
                                cutClipW = this.direction == 1 ? 20 : 24;
                                cutTransform = 0;
                                CanvasPainter.drawFrame(cutImg, cutClipX, cutClipY, cutClipW, cutTransform);
                                break;
                            }
                            case 2: {
                                this.images.selectImage(77);
                                cutImg = this.images.image;
                                cutClipX = this.direction == 1 ? 240 : 0;
                                cutClipY = this.y - iCamY;
                                cutClipW = this.direction == 1 ? 20 : 24;
                                cutTransform = 0;
                                CanvasPainter.drawFrame(cutImg, cutClipX, cutClipY, cutClipW, cutTransform);
                                break;
                            }
                            case 3: {
                                this.images.selectImage(82);
                                // Drawn at the ground line, 32 to one side of x, with the side and
                                // transform chosen by direction.
                                CanvasPainter.drawFrame(this.images.image, this.direction == 1 ? this.x - 32 : this.x + 32, 280 - iCamY, this.direction == 1 ? 36 : 40, this.direction == 1 ? 2 : 0);
                                break;
                            }
                            case 4: {
                                this.images.selectImage(81);
                                cutImg = this.images.image;
                                cutClipX = this.direction == 1 ? this.x - 32 : this.x + 32;
                                cutClipY = 280 - iCamY;
                                cutClipW = this.direction == 1 ? 36 : 40;
                                cutTransform = this.direction == 1 ? 2 : 0;
                                CanvasPainter.drawFrame(cutImg, cutClipX, cutClipY, cutClipW, cutTransform);
                                break;
                            }
                        }
                        this.images.selectImage(78);
                    }
                    // From frame 3 on, once the ground line is reached, the object itself is no
                    // longer drawn.
                    if (this.frame < 3) {
                        // Clips off everything below 280 - iCamY, so the object is not drawn past
                        // the ground line.
                        g.setClip(0, 0, 240, 280 - iCamY);
                        this.images.selectImage(84);
                        CanvasPainter.drawFrame(this.images.image, this.x - iCamX, this.y - iCamY, this.direction == 1 ? 24 : 20, this.direction == 1 ? 2 : 0);
                    }    
                    break;
            }
            case 11: {
                this.images.selectImage(87 + this.frame / 2);
                g.drawImage(this.images.image, this.x - iCamX, this.y - iCamY, 33);
                return;
            }
            case 12: {
                this.images.selectImage(44 + this.frame / 2);
                g.drawImage(this.images.image, this.x - iCamX, this.y - iCamY, 33);
                return;
            }
            case 13: {
                this.images.selectImage(143);
                g.drawImage(this.images.image, this.x - iCamX, this.y - iCamY, 33);
                return;
            }
            case 14: {
                this.images.selectImage(144);
                CanvasPainter.drawFrame(this.images.image, this.x - iCamX, this.y - iCamY, this.direction == 1 ? 40 : 36, this.direction == 1 ? 2 : 0);
                return;
            }
        }
	// Only the cache-backed kinds that broke out of the first switch reach the drawing below. Kind
	// 10 matches nothing here.
	int transform = 0;
	switch (this.kind) {
        case 2: 
        case 3: {
            // the thrown sprite is rotated according to its frame
            if (this.direction == 1) {
                // For direction 1 the transform runs 2, 1, 7 over frames 0 to 2. For direction 0,
                // frame 0 keeps 0 and frames 1 and 2 use 3 and 6.
                switch (this.frame) {
                    case 0: {
                        transform = 2;
                        break;
                    }
                    case 1: {
                        transform = 1;
                        break;
                    }
                    case 2: {
                        transform = 7;
                    }
                }
            } else {
                switch (this.frame) {
                    case 1: {
                        transform = 3;
                        break;
                    }
                    case 2: {
                        transform = 6;
                    }
                }
            }
            // Direction 0 subtracts anchorX and direction 1 subtracts width - anchorX, so the
            // anchor stays on x when the transform changes.
            this.animation.drawAt(this.x - iCamX - (this.direction == 0 ? this.animation.getAnchorX() : this.animation.getWidth() - this.animation.getAnchorX()), this.y - iCamY - this.animation.getAnchorY(), transform, false);
            break;
        }
        case 0: 
        case 1: 
        case 4: 
        case 5: 
        case 6: {
            // The reverse of kinds 2 and 3: here direction 0 gets transform 2 and the width -
            // anchorX offset.
            if (this.direction == 0) {
                transform = 2;
            }
            this.animation.drawAt(this.x - iCamX - (this.direction == 1 ? this.animation.getAnchorX() : this.animation.getWidth() - this.animation.getAnchorX()), this.y - iCamY - this.animation.getAnchorY(), transform, false);
            break;
        }
        case 8: {
            this.animation.drawAt(this.x - iCamX - this.animation.getAnchorX(), this.y - iCamY - this.animation.getAnchorY(), transform, false);
            break;
        }
        case 9: {
            // No anchorY is subtracted, so y is the top edge, matching the attack box update sets
            // for kind 9.
            this.animation.drawAt(this.x - iCamX - this.animation.getAnchorX(), this.y - iCamY, transform, false);
            break;
        }
        }
        // Restores a full 240 by 320 clip after the two kinds that narrowed it.
        if (this.kind == 8 || this.kind == 10) {
            g.setClip(0, 0, 240, 320);
        }
    }
    
}
