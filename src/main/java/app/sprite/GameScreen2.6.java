package app.sprite;

import app.game.GameState;
import app.engine.sound.SoundPlayer;
import app.engine.sound.SoundRequest;

public final class GameScreen2
{
    private Actor player;    //the information of the player
    private Actor2 enemies[];       //information of enemies
    private CharacterSprite boss;
    private boolean active2;
    public GameState world = null;

    private int counter;

    private boolean bouncing;
    private int bounceStartX;
    private int bounceY;
    private int bounceTimer;

    private int dragStartY;

    private int bossCount;

    private int score;

    private int actionType;

    private int actionStep;

    /**
     * Shared by all instances. Index 0 scales stomp and melee damage, and indexes 1 and 3 set how
     * many projectiles are checked.
     */
    public static byte[] cellCounts = new byte[4];

    private void checkEnemyCollisions()
    {
        // Nothing is checked while the player is in state 8 or in the bounce state 99.
        if (player.state == 8 || player.state == 99)
            return;
        // enemies is indexed in parallel with world.enemyActive, so it must be at least as long.
        // Inactive slots are skipped.
        for (int x = 0; x < world.enemyActive.length; x++)
        {
            if (world.enemyActive[x] == false)
                continue;
            enemies[x].updateBounds();
            if (player.touches(enemies[x]) == true)
            {
                if (enemies[x].getType() == 52)
                {
                    // A raised type 52 enemy ends the whole method with return, not continue, so
                    // enemies after it in the array are not checked this frame.
                    if (enemies[x].state != 8 && enemies[x].y - enemies[x].height > enemies[x].getGroundY())
                        return;        //it's up!
                }
                // Stomp test: the player is falling, or is not jumping and sits high enough on the
                // enemy. With height 30, enemies[x].y - player.y must be at least 20. Type 56 can
                // never be stomped.
                if (enemies[x].getType() != 56 &&    //missile can't be killed with jumping
                    enemies[x].state != 8 &&
                    (player.velocityY > 0 || player.velocityY <= 0 && player.jumping == false &&
                        enemies[x].y - player.y >= enemies[x].height * 2 / 3))
                {
                    // the player landed on the enemy
                    if (player.weaponActive == true && player.weaponType == 2)
                    {
                        // Stomp damage with weapon 2 is 4 + cellCounts[0]: 4, 5 or 6 for counts 0
                        // to 2. A count of 3 jumps to 8 instead of 7.
                        if (cellCounts[0] == 3)
                            enemies[x].hit(8);
                        else enemies[x].hit(4 + cellCounts[0]);
                    }
                    else if (actionType == 0 && (actionStep == 0 || actionStep == 1))
                        enemies[x].hit(enemies[x].boostDamage);        //enemy takes damages, same to the booster damage
                    else enemies[x].hit(2);
                    // Score and the popup are given only on the hit that moves the enemy into
                    // state 8. deathDirection is 1 when the player is to the enemy's right.
                    if (enemies[x].state == 8)
                    {
                        ((Actor2) enemies[x]).deathDirection = (byte) (player.x > enemies[x].x ? 1 : 0);
                        enemies[x].velocityY = -10;
                        showPopup(enemies[x].x, enemies[x].y);
                        score += enemies[x].getScore();
                    }

                    // bounce off the enemy's head
                    player.state = 99;
                    player.attackPhase = 0;
                    player.jumping = false;
                    player.airborne = true;
                    bouncing = true;
                    bounceStartX = player.x;
                    bounceY = enemies[x].y - enemies[x].height + 5;
                    bounceTimer = 0;
                    // The bounce height bounceY is 5 below the player's new y, which sits at
                    // enemies[x].y - height.
                    player.y = enemies[x].y - enemies[x].height;
                }
                else
                {
                    if (enemies[x].state != 8 &&
                        player.state != 6 &&
                        player.invincible == false &&
                        player.state != 7)
                    {
                        //player was damaged
                        player.stateTimer = 0;
                        player.attackPhase = 0;            //cancel all attacks/actions :
                        player.hit((enemies[x].getType() == 56 ? 2 : 1));
                        // State 8 after hit() gets a knockback of -10 up and 2 sideways, positive
                        // when direction is 1. Any other result puts the player in state 6.
                        if (player.state == 8)
                        {
                            player.velocityY = -10;
                            player.velocityX = (player.direction == 1 ? 2 : -2);
                            try
                            {
                                // A failing sound is only printed, so the collision pass still
                                // finishes.
                                SoundPlayer.play(new SoundRequest("06"), false);
                            }
                            catch (Exception e5)
                            {
                                System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                                e5.printStackTrace();
                            }
                        }
                        else player.state = 6;
                    }
                }
            }
            // The state 6 set by the touch branch above keeps this branch from hurting the player
            // again in the same pass.
            if (player.isHitBy(enemies[x]) == true &&
                enemies[x].state == 9 &&
                enemies[x].attackPhase > 1 &&
                player.state != 6 &&
                player.invincible == false &&
                player.state != 7)
            {
                //player was damaged
                player.stateTimer = 0;
                player.attackPhase = 0;            //cancel all attacks/actions :
                player.hit(2);
                if (player.state == 8)
                {
                    player.velocityY = -10;
                    player.velocityX = (player.direction == 1 ? 2 : -2);
                    try
                    {
                        SoundPlayer.play(new SoundRequest("06"), false);
                    }
                    catch (Exception e4)
                    {
                        System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                        e4.printStackTrace();
                    }
                }
                else player.state = 6;
            }
            if (enemies[x].shot != null)
            {
                if (player.isHitBy(enemies[x].shot) &&
                    enemies[x].shot.active == true &&
                    player.state != 6 &&
                    player.invincible == false &&
                    player.state != 7)
                {
                    //player was damaged
                    player.stateTimer = 0;
                    player.attackPhase = 0;            //cancel all attacks/actions :
                    // The shot is deactivated so it cannot damage the player again on later
                    // frames.
                    enemies[x].shot.active = false;
                    player.hit(2);

                    if (player.state == 8)
                    {
                        player.velocityY = -10;
                        player.velocityX = (player.direction == 1 ? 2 : -2);
                        try
                        {
                            SoundPlayer.play(new SoundRequest("06"), false);
                        }
                        catch (Exception e3)
                        {
                            System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                            e3.printStackTrace();
                        }
                    }
                    else player.state = 6;
                }
            }
            if (player.projectiles != null)
            {
                // As above, this return skips the remaining enemies for this frame, not just this
                // one.
                if (enemies[x].getType() == 52 &&
                    enemies[x].state != 8 &&
                    enemies[x].y - enemies[x].height > enemies[x].getGroundY())
                    return;        //it's up!
                int v2, v3;
                // The loop bound depends on the weapon: type 4 checks cellCounts[1] + 1 slots,
                // type 3 checks cellCounts[3] + 1, and any other weapon checks none. With
                // cellCounts[1] == 2, three projectiles are tested. projectiles must be at least
                // that long.
                for (v2 = 0; v2 < (player.weaponType == 4 ? cellCounts[1] + 1 : (player.weaponType == 3 ? cellCounts[3] + 1 : 0)); v2++)
                {
                    if (player.projectiles[v2] != null && player.projectiles[v2].attackHits(enemies[x]) == true && enemies[x].state != 8)
                    {
                        if (player.projectiles[v2].active == true)
                        {
                            enemies[x].stateTimer = 0;
                            // Records the hit at the first of 4 free mark slots, offset +10 in x
                            // and -10 in y from the projectile. If all four are in use, no mark is
                            // stored but the damage still applies.
                            for (v3 = 0; v3 < 4; v3++)
                            {
                                if (enemies[x].hitMarks[v3] == false)    //find the empty one
                                {
                                    enemies[x].hitMarks[v3] = true;
                                    enemies[x].hitMarkPositions[v3][0] = player.projectiles[v2].x + 10;
                                    enemies[x].hitMarkPositions[v3][1] = player.projectiles[v2].y - 10;
                                    break;
                                }
                            }
                            // During actionType 0, steps 0 and 1, the enemy takes its own
                            // boostDamage instead of 2.
                            if (actionType == 0 && (actionStep == 0 || actionStep == 1))
                                enemies[x].hit(enemies[x].boostDamage);        //enemy takes damages, same to the booster damage
                            else enemies[x].hit(2);
                            if (enemies[x].state == 8)
                            {
                                ((Actor2) enemies[x]).deathDirection = (byte) (player.x > enemies[x].x ? 1 : 0);
                                enemies[x].velocityY = -10;
                                showPopup(enemies[x].x, enemies[x].y);
                                score += enemies[x].getScore();
                            }
                            // Each projectile deals damage once: it is deactivated and sent upward
                            // with its timer reset.
                            player.projectiles[v2].active = false;
                            player.projectiles[v2].velocityY = -10;
                            player.projectiles[v2].stateTimer = 0;
                        }
                    }
                }
            }
            if (player.attackHits(enemies[x]) == true &&
                player.state == 9 &&
                enemies[x].state != 8)
            {
                // Same early return as above; the rest of the enemy loop is skipped.
                if (enemies[x].getType() == 52 &&
                    enemies[x].state != 8 &&
                    enemies[x].y - enemies[x].height > enemies[x].getGroundY())
                    return;        //it's up!
                enemies[x].stateTimer = 0;
                if (player.attackPhase == 2)
                {
                    // Melee damage is 2 + cellCounts[0] (2 to 4), with a count of 3 giving 6. Only
                    // attackPhase 2 deals damage; other phases just reset the enemy's stateTimer.
                    if (cellCounts[0] == 3)
                        enemies[x].hit(6);
                    else enemies[x].hit(2 + cellCounts[0]);
                }
                if (enemies[x].state == 8)
                {
                    ((Actor2) enemies[x]).deathDirection = (byte) (player.x > enemies[x].x ? 1 : 0);
                    enemies[x].velocityY = -10;
                    showPopup(enemies[x].x, enemies[x].y);
                    score += enemies[x].getScore();
                }
            }
        }
    }

    private void checkBossCollisions()
    {
        // Same guard as the enemy pass. boss must be non-null here.
        if (player.state == 8 || player.state == 99)
            return;
        if (player.touches(boss) == true &&
            player.state != 6 &&
            player.invincible == false &&
            player.state != 7)
        {
            //player was damaged
            player.stateTimer = 0;
            player.attackPhase = 0;                //cancel all attacks/actions :
            player.hit(1);
            if (player.state == 8)
            {
                player.velocityY = -10;
                player.velocityX = (player.direction == 1 ? 2 : -2);
                try
                {
                    SoundPlayer.play(new SoundRequest("06"), false);
                }
                catch (Exception e2)
                {
                    System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                    e2.printStackTrace();
                }
            }
            else player.state = 6;
        }
        if (player.attackHits(boss) == true)
        {
            // Unlike enemies, the boss takes melee damage only with weapon 2 in attackPhase 2.
            if (player.weaponType == 2 &&
                player.state == 9 &&
                boss.state != 8 &&
                player.attackPhase == 2)
            {
                if (cellCounts[0] == 3)
                    boss.hit(6);
                else boss.hit(2 + cellCounts[0]);
            }
        }

        if (player.isHitBy(boss) == true &&
            boss.state == 9 &&
            boss.attackPhase > 1 &&
            player.state != 6 &&
            player.invincible == false &&
            player.state != 7)
        {
            //player was damaged
            player.stateTimer = 0;
            player.attackPhase = 0;                //cancel all attacks/actions :
            player.hit(2);

            if (player.state == 8)
            {
                player.velocityY = -10;
                player.velocityX = (player.direction == 1 ? 2 : -2);
                try
                {
                    SoundPlayer.play(new SoundRequest("06"), false);
                }
                catch (Exception e1)
                {
                    System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                    e1.printStackTrace();
                }
            }
            else player.state = 6;
        }
        if (boss.mainShot != null)
        {
            if (player.isHitBy(boss.mainShot) &&
                boss.mainShot.active == true &&
                player.state != 6 &&
                player.invincible == false &&
                player.state != 7)
            {
                //player was damaged
                player.stateTimer = 0;
                player.attackPhase = 0;    //cancel all attacks/actions :
                boss.mainShot.active = false;
                player.hit(2);
                if (player.state == 8)
                {
                    player.velocityY = -10;
                    player.velocityX = (player.direction == 1 ? 2 : -2);
                    try
                    {
                        SoundPlayer.play(new SoundRequest("06"), false);
                    }
                    catch (Exception e)
                    {
                        System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                        e.printStackTrace();
                    }
                }
                else player.state = 6;
            }
        }
        if (boss.extraShots != null)
        {
            for (int j = 0; j < boss.extraShots.length; j++)
            {
                // Empty slots in extraShots are skipped.
                if (boss.extraShots[j] == null)
                    continue;
                if (player.isHitBy(boss.extraShots[j]) == true &&
                    boss.extraShots[j].active == true &&
                    player.state != 6 &&
                    player.invincible == false &&
                    player.state != 7)
                {
                    //player was damaged
                    player.stateTimer = 0;
                    player.attackPhase = 0;    //cancel all attacks/actions :
                    boss.extraShots[j].active = false;
                    player.hit(2);

                    if (player.state == 8)
                    {
                        player.velocityY = -10;
                        player.velocityX = (player.direction == 1 ? 2 : -2);
                        try
                        {
                            SoundPlayer.play(new SoundRequest("06"), false);
                        }
                        catch (Exception e)
                        {
                            System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                            e.printStackTrace();
                        }
                    }
                    else player.state = 6;
                }
            }
        }

        if (player.projectiles != null)
        {
            int v4, v5;
            for (v4 = 0; v4 < (player.weaponType == 4 ?
                cellCounts[1] + 1 : (player.weaponType == 3 ? cellCounts[3] + 1 : 0)); v4++)
            {
                if (player.projectiles[v4] != null && player.projectiles[v4].attackHits(boss) == true && boss.state != 8)
                {
                    if (player.projectiles[v4].active == true)
                    {
                        for (v5 = 0; v5 < 4; v5++)
                        {
                            if (boss.hitMarks[v5] == false)    //find the empty one
                            {
                                boss.hitMarks[v5] = true;
                                boss.hitMarkPositions[v5][0] = player.projectiles[v4].x + 10;
                                boss.hitMarkPositions[v5][1] = player.projectiles[v4].y - 10;
                                break;
                            }
                        }
                        boss.hit(2);
                        if (boss.state == 8)
                        {
                            ((CharacterSprite) boss).deathDirection = (byte) (player.x > boss.x ? 1 : 0);
                            // Clearing both shot fields makes the null guards skip shot checks
                            // from then on.
                            boss.velocityY = -10;
                            boss.mainShot = null;
                            boss.extraShots = null;
                        }
                        player.projectiles[v4].active = false;
                        player.projectiles[v4].velocityY = -10;
                        player.projectiles[v4].stateTimer = 0;
                    }
                }
            }
        }
    }
}
