/*
 * Animates and draws one controllable character. update advances per-state counters, moves the
 * sprite, switches states and spawns projectiles. paint turns state, suit and frame into a frame
 * index in the SpriteCache and draws it, sometimes stacking an overlay frame. Because the cache
 * holds a single current frame whose size and anchor drawSprite reads, every setFrame call has to
 * come right before the draw it serves. Shots live in projectiles: update moves them and drops
 * spent ones, while paint culls those past the screen limits and, once none are left, clears the
 * array and can release attacking.
 */
package app.sprite;

import app.map.SpriteCache;
import javax.microedition.lcdui.Graphics;

/**
 * Player-like sprite whose state, suit and frame choose a frame index in the shared SpriteCache
 * before drawing; projectiles holds the shots it spawns.
 */
public final class Actor extends Sprite {
    /**
     * Offset into frame indices, e.g. standing uses frame 0+suit and state 3 uses 40+2*suit; in
     * state 9 it also chooses the attack.
     */
    public byte suit;

    /**
     * State 12 returns to state 0 once frame passes this count.
     */
    public int landingFrames;

    public int score;
    /**
     * Null while no shots exist; state 9 creates it with one slot more than the matching upgrade
     * level.
     */
    public Projectile[] projectiles;
    /**
     * Written only by paint, so it keeps its value from an earlier pass when projectiles is null.
     */
    private boolean finished;
    /**
     * Consumed by paint, which draws frame 53 over the body once and then clears it.
     */
    public boolean flashPending = false;
    public boolean hurt2 = false;
    public boolean onWall = false;
    public boolean wallJumped = false;
    public boolean stomping = false;
    public boolean stopped;
    public boolean dead;
    /**
     * busy is read in paint, where it keeps attacking set in state 5 after the last projectile is
     * gone.
     */
    public boolean doubleJumped, running, jumpQueued, jumpStarted, charged, chargeLost, ledgeHold, landed, fallTracked, busy;
    public int landingX, fallStartY;
    /**
     * Drained by one per update in state 11 and refilled by one per update while not gliding,
     * capped at 28.
     */
    private int energy;

    /**
     * The cache may be shared, so its current frame is only meaningful straight after a setFrame
     * call.
     */
    public Actor(SpriteCache animation){
        super();
        this.animation = animation;
    }

    /**
     * sX and sY are subtracted from world coordinates to get screen positions; the final
     * drawSprite after the switch draws whichever frame each case left current.
     */
    public final void paint(Graphics g,int sX,int sY){
        switch(state){
            case 0:
                // Standing frames are indexed 0 plus suit.
                animation.setFrame(0+suit);
                break;
            case 3:
            case 99:
                // Draws the body frame first, then frame 52 over it when airborne or stomping.
                animation.setFrame(40+(suit<<1));
                // Airborne or stomping draws the body now and frame 52 over it afterwards; on the
                // ground without stomping only the body is drawn.
                if(!onGround){
                    drawSprite(sX,sY);
                    animation.setFrame(52);
                }else if(stomping){
                    drawSprite(sX,sY);
                    animation.setFrame(52);
                }
                break;
            case 1:
                // Suit 0 uses frames 6 and up; higher suits start 6 frames apart from 10, e.g.
                // suit 2 gives 16 plus frame.
                animation.setFrame(6+(suit > 0 ? (suit-1)*6+4 : 0)+frame);
                break;
            case 2:
                // onWall is tested before wallJumped and stomping, so it wins when several are
                // set.
                if(onWall){
                    if(suit == 0)
                        animation.setFrame(68);
                    else
                        animation.setFrame(70);
                }else if(wallJumped){
                    if(suit == 0)
                        animation.setFrame(69);
                    else
                        animation.setFrame(71);
                }else if(stomping){
                    if(suit == 2)
                        animation.setFrame(139);
                    else
                        animation.setFrame(140);
                }else
                    animation.setFrame(41+(suit<<1));
                break;
            // frame%6 cycles six frames starting at 55 for suit 0, or at 61 for any other suit.
            case 4:
                if(suit == 0)
                    animation.setFrame(55+frame%6);
                else
                    animation.setFrame(61+frame%6);
                break;
            case 5:
                animation.setFrame(41+(suit<<1));
                break;
            case 6:
                // For suit 1, frames 0 and 1 give 75 and 77; after that even frames give 76 and
                // odd ones 77.
                if(frame < 2){
                    if(frame%2==0)
                        animation.setFrame(72+suit*3);
                    else
                        animation.setFrame(74+suit*3);
                }else{
                    if(frame%2==0)
                        animation.setFrame(73+suit*3);
                    else
                        animation.setFrame(74+suit*3);
                }
                break;
            case 7:
                // Ticks outside 1 to 4 set no frame, so the frame the cache already holds is
                // drawn.
                switch(tick){
                    case 1:
                        animation.setFrame(90);
                        break;
                    case 2:
                        animation.setFrame(91);
                        break;
                    case 3:
                        animation.setFrame(92);
                        break;
                    case 4:
                        // Draws the standing frame first, then frame 93 on top of it.
                        animation.setFrame(0+suit);
                        drawSprite(sX,sY);
                        animation.setFrame(93);
                        break;
                }
                break;
            case 8:
                animation.setFrame(73+suit*3);
                break;
            case 9:
                // Suit 2: frame 1 gives 94, frame 2 draws 95 with 96 over it, frame 3 draws 95
                // with 97, other frames draw 95 alone; suits without a case set no frame.
                switch(suit){
                    case 2:
                        if(frame == 1)
                            animation.setFrame(94);
                        else{
                            animation.setFrame(95);
                            if(frame == 2){
                                drawSprite(sX, sY);
                                animation.setFrame(96);
                            }else if(frame == 3){
                                drawSprite(sX, sY);
                                animation.setFrame(97);
                            }
                        }
                        break;
                    case 3:
                        if(frame == 1)
                            animation.setFrame(98);
                        else
                            animation.setFrame(99);
                        break;
                    case 4:
                        if(frame == 1)
                            animation.setFrame(101);
                        else
                            animation.setFrame(102);
                        break;
                }
                break;
            case 10:
                // Alternates every two update frames between the pair at 122 plus twice the suit.
                animation.setFrame(122+(suit<<1)+(frame/2)%2);
                break;
            // Only suits 1 and 3 have glide frames; other suits redraw the cache's current frame.
            case 11:
                switch(suit){
                    case 1:
                        animation.setFrame(134+(frame/2)%2);
                        break;
                    case 3:
                        animation.setFrame(136+(frame/2)%2);
                        break;
                }
                break;
            case 12:
                // Three frames per suit, e.g. suit 2 at frame 4 gives 104+6+1 = 111.
                animation.setFrame(104+suit*3+frame%3);
                break;
            default:
                return;
        }
        drawSprite(sX,sY);

        if(flashPending){
            animation.setFrame(53);
            drawSprite(sX,sY);
            flashPending = false;
        }
        if(projectiles != null){
            for(int i=0;i<projectiles.length;i++){
                if(projectiles[i] != null){
                    // drop projectiles that have left the screen
                    switch(projectiles[i].direction){
                        case 0:
                            // Direction 0 shots go once their left edge is more than 240 pixels
                            // right of sX; direction 1 shots go once their right edge is left of
                            // sX.
                            if(projectiles[i].x-projectiles[i].anchorX-sX > 240)
                                projectiles[i] = null;
                            break;
                        case 1:
                            if(projectiles[i].x+projectiles[i].anchorX-sX < 0)
                                projectiles[i] = null;
                    }
                    // Any shot more than 320 pixels below sY is dropped as well.
                    if(projectiles[i] != null &&
                            projectiles[i].y-projectiles[i].anchorY-sY > 320)
                        projectiles[i] = null;
                    if(projectiles[i] != null)
                        projectiles[i].draw(g,sX,sY);
                }
            }
            // finished stays true from an earlier pass when there are no projectiles, so the check
            // below still releases attacking.
            finished = true;
            // finished becomes true only when every slot is empty.
            for(int i=0;i<projectiles.length;i++){
                if(projectiles[i] != null){
                    finished = false;
                    break;
                }
            }
        }
        // State 9 keeps projectiles until it changes state itself, because it is still spawning them.
        if(finished&&(state != 9)){
            projectiles = null;
            // attacking is released only on the ground, in state 2, or in state 5 when not busy;
            // otherwise it stays set even though projectiles is cleared.
            if(onGround){
                attacking = false;
            }else if(state == 2){
                attacking = false;
            }else if((state == 5) && (!busy)){
                attacking = false;
            }
        }
    }

    /**
     * One step of the state machine; energy refill, the invincibility timer and projectile updates
     * then run for every state.
     */
    public final void update(){
        switch(state){
            case 0:
                break;
            case 3:
            case 99:
                    frame++;
                break;
            case 2:
                // stopped freezes only horizontal movement; velY still applies.
                if(!stopped)
                    x += velX;
                y += velY;
                // The stomp hit box is 5 pixels tall starting at y, placed on the facing edge:
                // x-anchorX when direction is 0, else ending at x+anchorX.
                if(stomping){
                    if(direction == 0)
                        setAttackBox(x-anchorX,y,
                                width,
                                5);
                    else
                        setAttackBox(x+anchorX-width,
                                y,
                                width,
                                5);
                }
                break;
            case 1:
                frame++;
                   // Walk cycle is 4 frames at suit 0 and 6 at other suits.
                   frame %= (suit == 0) ? 4 : 6;
                x += velX;
                y += velY;
                break;
            case 4:
                x += velX;
                y += velY;
                // Walk-style frames advance only while moving horizontally.
                if(velX != 0){
                    frame++;
                    frame %= 6;
                }
                break;
            case 5:
                x += velX;
                y += velY;
                frame++;
                break;
            case 6:
                frame++;
                break;
            case 8:
                // Frame is pinned to 0, so paint always shows 73+3*suit here.
                frame = 0;
                x += velX;
                y += velY;
                break;
            case 9:
                frame++;
                switch(suit){
                    case 2:
                        // Past frame 4 the attack ends, returning to state 0 and releasing
                        // attacking on the ground, or going to state 5 in the air.
                        if(frame > 4){
                            if(onGround){
                                state = 0;
                                attacking = false;
                            }else
                                state = 5;
                        }
                        // The hit box exists for frames 2 to 4: 20 by 40 pixels, from 43 above y;
                        // with direction 0 it starts at x-anchorX+35.
                        if((frame>1) && (frame <= 4)){
                            if(direction == 0)
                                setAttackBox(x-anchorX+55-20,
                                            y-43,
                                            20,40);
                            else
                                setAttackBox(x+anchorX-55,
                                            y-43,
                                            20,40);
                        }
                        break;
                    case 3:
                        // Active window grows with skill level, e.g. skill 2 keeps frames 2 to 8
                        // and allows 3 projectiles.
                        if((frame>1) && (frame <= (GameScreen2.upgradeLevels[3]<<1)+4)){
                            if(projectiles == null)
                                projectiles = new Projectile[GameScreen2.upgradeLevels[3]+1];
                            // spawn one projectile every second frame
                            for(int i=0; i<projectiles.length; i++){
                                // Projectile i appears once frame exceeds 2i+1, one new projectile every
                                // two frames.
                                if((projectiles[i] == null) && (frame>(i<<1)+1)){
                                    // In this branch suit is 3, so the type argument is always 3.
                                    projectiles[i] = new Projectile(animation,
                                            (suit==4) ? (byte) 2
                                                       : (byte) 3);
                                    // Shots start at the front edge, one sprite width in from the
                                    // anchored side, 30 pixels above y, moving 10 pixels outward
                                    // and 10 up per step.
                                    projectiles[i].x = (direction == 0)
                                            ? x-anchorX+width : x+anchorX-width;
                                    projectiles[i].y = y - 30;
                                    if(direction == 0){
                                        projectiles[i].direction = 0;
                                        projectiles[i].velX = 10;
                                    }else{
                                        projectiles[i].direction = 1;
                                        projectiles[i].velX = -10;
                                    }
                                    projectiles[i].velY = -10;
                                    // Called after the type is set, so the shot takes the size of
                                    // its own frame.
                                    projectiles[i].loadFrameSize();
                                }
                            }
                        }else if(frame > (GameScreen2.upgradeLevels[3]<<1)+4){
                            if(onGround){
                                state = 0;
                            }else
                                state = 5;
                        }
                        break;
                    case 4:
                        // Same scheme as suit 3 but timed by upgradeLevels[1], and the type
                        // argument here is always 2.
                        if((frame>1) && (frame <= (GameScreen2.upgradeLevels[1]<<1)+4)){
                            if(projectiles == null)
                                projectiles = new Projectile[GameScreen2.upgradeLevels[1]+1];
                            for(int i=0; i<projectiles.length; i++){
                                if((projectiles[i] == null) && (frame>(i<<1)+1)){
                                    projectiles[i] = new Projectile(animation,
                                            (suit==4) ? (byte) 2
                                                       : (byte) 3);
                                    projectiles[i].x = (direction == 0)
                                            ? x-anchorX+width : x+anchorX-width;
                                    projectiles[i].y = y - 30;
                                    if(direction == 0){
                                        projectiles[i].direction = 0;
                                        projectiles[i].velX = 10;
                                    }else{
                                        projectiles[i].direction = 1;
                                        projectiles[i].velX = -10;
                                    }
                                    projectiles[i].velY = -10;
                                    projectiles[i].loadFrameSize();
                                }
                            }
                        }else if(frame > (GameScreen2.upgradeLevels[1]<<1)+4){
                            if(onGround){
                                state = 0;
                            }else
                                state = 5;
                        }
                        break;
                }
                break;
            case 10:
                // Frame cycles 0 to 3; paint turns this into two images held for two updates each.
                frame++;
                frame %= 4;
                break;
            case 11:
                System.out.println("x === "+x);
                System.out.println("vx === "+velX);
                x += velX;
                frame++;
                frame %= 4;
                // When energy reaches zero the glide ends: state 5, gliding cleared and glideUsed
                // set.
                energy--;
                if(energy <= 0){
                    state = 5;
                    gliding = false;
                    glideUsed = true;
                }
                // tick is also the invincibility timer, so gliding during invincibility advances
                // it by two per update.
                tick++;
                break;
            case 12:
                x += velX;
                y += velY;
                frame++;
                // E.g. landingFrames 5 returns to state 0 on the update that takes frame to 6,
                // also clearing dead.
                if(frame > landingFrames){
                    state = 0;
                    dead = false;
                }
                break;
        }
        // Refills one point per update while not gliding, stopping at 28.
        if(!gliding && energy < 28)
            energy++;

        // Invincibility ends once tick passes 20; tick is not reset here.
        if(invincible){
            tick++;
            if(tick > 20)
                invincible = false;
        }

        if(projectiles != null)
            for(int i=0; i<projectiles.length; i++)
                if(projectiles[i] != null){
                    projectiles[i].update();
                    // Finished projectiles are kept for more than 5 ticks before they are dropped.
                    if(!projectiles[i].alive && projectiles[i].tick > 5)
                        projectiles[i] = null;
                }
    }

    /**
     * Uses the width and anchor of the cache's current frame: with x-sX 100, width 40 and anchorX
     * 10, the unflipped side draws at 90 and the mirrored side at 100-40+10 = 70 with transform 2.
     */
    private void drawSprite(int sX,int sY){
        // wallJumped swaps which direction gets transform 2 and which side the anchor measures from.
        if(wallJumped){
            int trans = 0;
            if(direction == 0)
                trans = 2;
            animation.drawAt((direction == 1)
                                    ? x-sX-animation.getAnchorX()
                                    : x-sX-animation.getWidth()+animation.getAnchorX(),
                              y-sY-animation.getAnchorY(),
                              trans,false);
        }else{
            int trans = 0;
            if(direction == 1)
                trans = 2;
            animation.drawAt((direction == 0)
                                        ? x-sX-animation.getAnchorX()
                                        : x-sX-animation.getWidth()+animation.getAnchorX(),
                              y-sY-animation.getAnchorY(),
                              trans,false);
        }
    }

    public final void setPosition(int newX, int newY){
        x = newX;
        y = newY;
    }

    /**
     * Copies the size and anchor of the standing frame for this suit into the sprite.
     */
    public final void loadMetrics(){
        switch(suit){
            case 0:
                animation.setFrame(0);
                break;
            default:
                animation.setFrame(0+suit);
        }

        // Must follow setFrame, because the cache getters report the current frame.
        width = animation.getWidth();
        height = animation.getHeight();
        anchorX = animation.getAnchorX();
        anchorY = animation.getAnchorY();
    }

    public final int getEnergy(){
        return energy;
    }

    public final void resetEnergy(int newEnergy){
        energy = 28;
    }
}
