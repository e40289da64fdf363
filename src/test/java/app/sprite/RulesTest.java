package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.core.canvas.CanvasPainter;
import app.core.canvas.GameDriver;
import app.core.res.FrameBank;
import app.game.GameState;
import app.map.SpriteCache;

/**
 * The rules the jobs rest on, in play on the free tutorial stage (map_1, set 0; ground on row 11,
 * feet at y 280): walls, slopes, edges, landing, a fall out of the map, the rank, the stage unlock
 * after a clear; the boss's health and the clip after its ground-cut effect; the save record layout;
 * the colour breaks of a TextBox.
 */
public class RulesTest {
    static int state() {
        return GameDriver.getInt(GameScreen.world, "state");
    }

    static Actor player() {
        return (Actor) GameDriver.get(GameScreen.world, "player");
    }

    static GameState map() {
        return (GameState) GameDriver.get(GameScreen.world, "world");
    }

    /** A first start into play on the tutorial, after its opening scene: the hero stands at (86, 280). */
    static GameDriver toPlay() {
        GameDriver d = GameDriver.fresh().start().press(-5).frames(20).press(-5).frames(5).press(-5);
        for (int i = 0; i < 400 && state() != 6; i++) d.frame();
        for (int i = 0; i < 300 && state() != 1; i++) d.press(53).frames(3);
        assertEquals(1, state());
        return d;
    }

    /** Sets attr cells of row, from column col on. */
    static void cells(int row, int col, int... values) {
        GameState m = map();
        // Row-major: cell (row, col) is at row * gridColumns + col. values run on to the right
        // with no bounds check, so a long list spills into the next row.
        for (int i = 0; i < values.length; i++) m.solidMap[row * m.gridColumns + col + i] = values[i];
    }

    /** Puts the hero at (x, y) facing right, standing (state 0) or falling (state 5). */
    static Actor place(int x, int y, boolean falling) {
        Actor p = player();
        p.x = x;
        p.y = y;
        p.direction = 0;
        p.velX = p.velY = 0;
        p.state = (byte) (falling ? 5 : 0);
        p.onGround = !falling;
        return p;
    }

    @Test
    public void wallsStopSlopesLiftEdgesDropAndOnlyGroundIsLandedOn() {
        GameDriver d = toPlay();
        Actor p = player();
        // a wall (99) in column 1, rows 9-10: walking left turns the hero and stops him flush at x 48
        cells(9, 1, 99);
        cells(10, 1, 99);
        d.hold(-3, 10);
        assertEquals(1, p.direction);
        assertEquals(48 + p.anchorX, p.x);
        // Each case puts its cells back, so the next one starts on the plain tutorial ground.
        cells(9, 1, -1);
        cells(10, 1, -1);

        // a slope (2) rising to the right: the hero walks up it 7 px per axis a frame
        place(86, 280, false);
        // Row 11 columns 4-5 and row 10 columns 5-6 form a 45° rise starting at x 96 = 4 * 24, the
        // origin of the check below.
        cells(11, 4, 2, 2);
        cells(10, 5, 2, 2);
        d.hold(-4, 7);
        // Seven frames at 7 px a frame allow up to 49 px per axis; at least 27 px up (280 - 253)
        // proves he climbed.
        assertTrue("climbed: y " + p.y, p.y <= 253);
        assertTrue("as far up as along: " + p.x + "," + p.y, Math.abs((p.x - 96) - (280 - p.y)) <= 8);
        cells(11, 4, 1, 1);
        cells(10, 5, -1, -1);

        // an edge (97) facing right slides the hero off into the pit beside it; he lands on row 13
        place(86, 280, false);
        // The edge sits in column 4 with columns 5-8 of row 11 emptied, so the only ground left is
        // row 13, columns 5-6.
        cells(11, 4, 97, -1, -1, -1, -1);
        cells(13, 5, 1, 1);
        d.hold(-4, 14);
        // 120 = 5 * 24, the right side of the edge cell, so he has left it.
        assertTrue(p.x > 120);
        // Feet rest at (groundRow + 1) * 24 - 8; for row 13 that is 328, and for row 11 it is the
        // usual 280.
        assertEquals(14 * 24 - 8, p.y);
        assertTrue(p.onGround);
        cells(11, 4, 1, 1, 1, 1, 1);
        cells(13, 5, -1, -1);

        // falling: a wall cell is no ground, a slope cell is
        place(86, 200, true);
        // The hero at x 86 is in column 3 (72..95) and falls from y 200. He passes the wall in row
        // 11 and lands on row 12 at 13 * 24 - 8 = 304.
        cells(11, 3, 99);
        cells(12, 3, 1);
        d.frames(8);
        assertEquals(13 * 24 - 8, p.y);
        place(86, 200, true);
        // Row 12 is emptied, so only the row 11 slope cell can stop him, at 12 * 24 - 8 = 280.
        cells(11, 3, 3);
        cells(12, 3, -1);
        d.frames(8);
        assertEquals(12 * 24 - 8, p.y);
        // the stage clock (seconds left) still runs from the stage start: nothing killed the hero
        assertTrue(GameDriver.getInt(GameScreen.world, "timeLeft") > 0);
        assertTrue(p.state != 8);
    }

    /** The stage rank (lastTime, 0..3) of the tally for a score, clock and the deaths so far. */
    static int rank(int score, int clock) throws Exception {
        // Score and clock are put back after the call, so the rank probe leaves the running stage
        // as it was.
        Object oldScore = GameDriver.get(GameScreen.world, "score"), oldClock = GameDriver.get(GameScreen.world, "timeLeft");
        GameDriver.set(GameScreen.world, "score", score);
        GameDriver.set(GameScreen.world, "timeLeft", clock);
        // updateRank is private, so it is called by reflection; it reads deathCount too, which is
        // why the same inputs rank lower after a death.
        Method tally = GameScreen2.class.getDeclaredMethod("updateRank");
        tally.setAccessible(true);
        tally.invoke(GameScreen.world);
        GameDriver.set(GameScreen.world, "score", oldScore);
        GameDriver.set(GameScreen.world, "timeLeft", oldClock);
        return GameDriver.getInt(GameScreen.world, "lastRank");
    }

    @Test
    public void aFallOutOfTheMapCostsALifeRespawnsOnTheCheckpointGroundAndADeathLowersTheRank() throws Exception {
        GameDriver d = toPlay();
        // With no deaths: 20000 points and 200 s rank 3, 10000 and 100 rank 2, and nothing at all
        // still ranks 1.
        assertEquals(3, rank(20000, 200));
        assertEquals(2, rank(10000, 100));
        assertEquals(1, rank(0, 0));
        // a pit under the hero: he falls below the view and dies
        cells(11, 4, -1, -1, -1);
        place(110, 280, true);
        // State 8 is dying; the 40-frame cap ends the wait if he never falls out.
        for (int i = 0; i < 40 && player().state != 8; i++) d.frame();
        assertEquals(8, player().state);
        int lives = GameDriver.getInt(GameScreen.world, "lives");
        // Waits until the lives counter changes, which marks the respawn; it is capped at 100
        // frames.
        for (int i = 0; i < 100 && GameDriver.getInt(GameScreen.world, "lives") == lives; i++) d.frame();
        // one life less, healed, on the checkpoint: x 86 on the ground 3 rows above the map bottom
        Actor p = player();
        assertEquals(lives - 1, GameDriver.getInt(GameScreen.world, "lives"));
        assertEquals(1, GameDriver.getInt(GameScreen.world, "deathCount"));
        assertEquals(1, state());
        assertEquals(86, p.x);
        assertEquals(280, p.y);
        assertEquals(p.maxHealth, p.health);
        // a death costs the rank its no-death third
        assertEquals(2, rank(20000, 200));
        assertEquals(0, rank(0, 0));
    }

    /**
     * The tutorial map played as stage 1/4, the furthest open one (world.tutorial off: not the tutorial):
     * its goal, tally and the load after it open world 2 and store the rank under 1/4.
     */
    @Test
    public void clearingTheLastOpenStageOfAWorldOpensTheNextWorldAndKeepsTheRankOfTheStageCleared() {
        GameDriver d = toPlay();
        GameScreen2 w = GameScreen.world;
        // Turns off the tutorial flag so the clear counts as a real stage and unlocks and ranks
        // are applied.
        map().tutorial = false;
        GameDriver.set(w, "worldIndex", 1);
        GameDriver.set(w, "stageIndex", 4);
        GameDriver.set(w, "unlockedWorld", 1);
        GameDriver.set(w, "unlockedStage", 4);
        // 6 * 24 - 8 = 136 puts his feet on row 5, near the goal at the map's right end.
        place(1900, 6 * 24 - 8, false); // the tutorial's last ground is row 5
        for (int i = 0; i < 400 && state() != 4; i++) {
            // Play walks right, the tally (state 9) is confirmed, and every other state just runs
            // frames until the stage select (4).
            if (state() == 1) d.holdFrame(-4);
            else if (state() == 9) d.press(-5).frames(3);
            else d.frame();
        }
        assertEquals(4, state());
        // Clearing the furthest open stage 1/4 moves the unlock on to world 2, stage 0.
        assertEquals(2, GameDriver.getInt(w, "unlockedWorld"));
        assertEquals(0, GameDriver.getInt(w, "unlockedStage"));
        byte[] ranks = (byte[]) GameDriver.get(w, "bestRanks");
        // bestRanks holds 5 entries per world: stage 1/4 is at 1 * 5 + 4 = 9, and world 2 starts
        // at 10, which stays unranked.
        assertEquals(GameDriver.getInt(w, "lastRank"), ranks[1 * 5 + 4]);
        assertTrue(ranks[9] > 0);
        assertEquals(0, ranks[2 * 5]);
    }

    /** The boss's ground-cut effect (Projectile kind 10) gives the full clip back to the sprites drawn after it. */
    @Test
    public void theGroundCutEffectRestoresTheClip() {
        GameDriver.fresh().start();
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        // Every painter target is the one offscreen Graphics, so the clip the effect leaves behind
        // is the clip read below.
        CanvasPainter.graphics = CanvasPainter.screenGraphics = CanvasPainter.canvasGraphics = g;
        Projectile cut = new Projectile(new SpriteCache("enemy", 159), (byte) 10, new FrameBank("enemy_pic", 258, 258));
        cut.x = 120;
        cut.y = 300;
        cut.draw(g, 0, 40);
        // The full 240x320 clip, top 0 and height 320, must be back after the effect's draw.
        assertEquals(0, g.getClipY());
        assertEquals(320, g.getClipHeight());
    }

    /** TextBox: a colour break (char 0) switches the colour at its own character on every line, past line feeds and wraps. */
    @Test
    public void textBoxColourBreaksSwitchAtTheirCharacterOnEveryLine() {
        GameDriver.fresh();
        final StringBuilder drawn = new StringBuilder();
        // A recording Graphics. Each non-empty string is logged with "C " when drawn in a non-zero
        // colour and "0 " in black, so empty segments between breaks leave no trace.
        CanvasPainter.graphics = new Graphics() {
            int color;
            public void setColor(int c) { color = c; }
            public void setFont(Font f) { }
            public void setClip(int x, int y, int w, int h) { }
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 240; }
            public int getClipHeight() { return 320; }
            public void drawString(String text, int x, int y, int anchor) {
                if (text.length() > 0) drawn.append(text).append(color == 0 ? "0 " : "C ");
            }
        };
        TextBox box = new TextBox();
        // The break colour; the text starts in it, and each break toggles between it and black.
        box.setColor(0xFF0000);
        // the second break ends the first line, which a line feed ends
        box.setText("a\0bc\0\nd\0e");
        box.wrapText(240, 320);
        box.paint(0, 0, null);
        assertEquals("aC bc0 dC e0 ", drawn.toString());
        // the second of two breaks ends a line wrapped at the width (204 px): the next line starts after both
        drawn.setLength(0);
        // The first "x" plus xs makes 204 / charWidth characters, exactly the width (with
        // charWidth 6: 1 + 33 = 34). The wrap therefore falls on the second break.
        String xs = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx".substring(0, 204 / CanvasPainter.font.charWidth('x') - 1);
        box.setText("x\0" + xs + "\0yy");
        box.wrapText(240, 320);
        box.paint(0, 0, null);
        assertEquals("xC " + xs + "0 yyC ", drawn.toString());
    }

    /** A boss starts with the health of its form (only resetHealth gives it any). */
    @Test
    public void aBossStartsWithTheHealthOfItsForm() throws Exception {
        GameDriver.fresh().start();
        GameScreen2 w = GameScreen.world;
        Method spawn = GameScreen2.class.getDeclaredMethod("spawnBoss");
        spawn.setAccessible(true);
        int[][] stages = { { 2, 4, 40 }, { 3, 4, 50 }, { 4, 2, 60 }, { 4, 4, 100 } };
        for (int[] st : stages) {
            GameDriver.set(w, "worldIndex", st[0]);
            GameDriver.set(w, "stageIndex", st[1]);
            // Cleared each round so spawnBoss builds a new boss for the world and stage set just
            // above.
            GameDriver.set(w, "boss", null);
            spawn.invoke(w);
            CharacterSprite boss = (CharacterSprite) GameDriver.get(w, "boss");
            assertEquals("boss of " + st[0] + "/" + st[1], st[2], boss.health);
            assertEquals(st[2], boss.maxHealth);
        }
    }

    @Test
    public void everySavedFieldKeepsItsPlaceInThe61ByteRecord() throws Exception {
        GameDriver.fresh().start();
        GameScreen2 w = GameScreen.world;
        GameDriver.set(w, "lives", 7);
        // 0x01020304 gives each of the four big-endian bytes (1..4) a distinct value, so a shifted
        // field shows at once.
        GameDriver.set(w, "totalScore", 0x01020304);
        GameDriver.set(w, "convertedScore", 20000);
        GameDriver.set(w, "coins", 345);
        GameDriver.set(w, "extra", -2);
        GameDriver.set(w, "unlockedWorld", 3);
        GameDriver.set(w, "unlockedStage", 4);
        // upgradeLevels is static, so it is set directly and must be cleared again before the
        // restart.
        GameScreen2.upgradeLevels[0] = 1;
        GameScreen2.upgradeLevels[3] = 3;
        boolean[] suits = (boolean[]) GameDriver.get(w, "suitUnlocked");
        suits[2] = true;
        boolean[] achievements = (boolean[]) GameDriver.get(w, "achievements");
        achievements[0] = achievements[19] = true;
        byte[] ranks = (byte[]) GameDriver.get(w, "bestRanks");
        ranks[0] = 3;
        ranks[24] = 2;
        boolean[] story = (boolean[]) GameDriver.get(w, "storySeen");
        story[6] = true;
        map().hintShown[10] = true;
        GameDriver.set(w, "tutorialDone", true);
        GameDriver.set(w, "firstPlay", false);
        Method save = GameScreen2.class.getDeclaredMethod("saveProgress");
        save.setAccessible(true);
        save.invoke(w);

        RecordStore rs = RecordStore.openRecordStore("save", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(61, r.length);
        // Layout shown: lives at 0; totalScore 1-4, convertedScore 5-8, coins 9-12 and extra 13-16
        // as big-endian ints; unlockedWorld 17; unlockedStage 18.
        assertEquals(7, r[0]);
        assertEquals(1, r[1]);
        assertEquals(4, r[4]);
        // 20000 = 0x4E20, so byte 7, the third of its int, is 0x4E = 78.
        assertEquals(20000 >> 8, r[7] & 255);
        assertEquals(345 & 255, r[12] & 255);
        // -2 is 0xFFFFFFFE: its top byte reads -1 at 13 and its low byte -2 at 16.
        assertEquals(-1, r[13]);
        assertEquals(-2, r[16]);
        assertEquals(3, r[17]);
        assertEquals(4, r[18]);
        // Upgrade levels pack 2 bits each into byte 19: level 0 in bits 0-1 and level 3 in bits
        // 6-7, so 1 | 3 << 6 = 193.
        assertEquals(1 | 3 << 6, r[19] & 255);
        // Bit 2 comes from suit 2.
        assertEquals(1 << 2 | 1 << 5, r[20]);
        assertEquals(1 << 3, r[22]); // bit 19 of the big-endian int at 21
        assertEquals(1, r[24]);
        assertEquals(3, r[25]);
        // bestRanks takes one byte per stage at 25-49, so ranks[24] lands at 25 + 24 = 49.
        assertEquals(2, r[49]);
        // Bit 6 of byte 50 is storySeen[6].
        assertEquals(1 << 6, r[50]);
        assertEquals(1 << 2, r[53]); // bit 10 of the int at 51
        assertEquals(1, r[55]);
        assertEquals(7, r[56]);
        assertEquals(1, r[57]);
        assertEquals(0, r[58]);

        // a restart reads every field back
        GameScreen2.upgradeLevels[0] = GameScreen2.upgradeLevels[3] = 0;
        new GameDriver().start();
        w = GameScreen.world;
        assertEquals(7, GameDriver.getInt(w, "lives"));
        assertEquals(0x01020304, GameDriver.getInt(w, "totalScore"));
        assertEquals(20000, GameDriver.getInt(w, "convertedScore"));
        assertEquals(345, GameDriver.getInt(w, "coins"));
        assertEquals(3, GameDriver.getInt(w, "unlockedWorld"));
        assertEquals(4, GameDriver.getInt(w, "unlockedStage"));
        assertEquals(1, GameScreen2.upgradeLevels[0]);
        assertEquals(3, GameScreen2.upgradeLevels[3]);
        assertTrue(((boolean[]) GameDriver.get(w, "suitUnlocked"))[2]);
        assertTrue(((boolean[]) GameDriver.get(w, "achievements"))[19]);
        assertEquals(2, ((byte[]) GameDriver.get(w, "bestRanks"))[24]);
        assertTrue(((boolean[]) GameDriver.get(w, "storySeen"))[6]);
        assertTrue(map().hintShown[10]);
        assertEquals(true, GameDriver.get(w, "tutorialDone"));
        assertEquals(false, GameDriver.get(w, "firstPlay"));
    }
}
