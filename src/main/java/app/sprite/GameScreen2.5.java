package app.sprite;

import app.game.GameState;
import app.map.SpriteCache;
import app.core.media.FrameBank;

// Movement, tile collision and on-screen checks for the player, the enemies and the items.
public final class GameScreen2 {
    private int direction = -1;
    private int frameCounter;
    private GameScreen engine;
    private byte phase;
    private boolean active = true;
    private boolean inIntro;
    private Actor player;
    private Actor2[] enemies;
    private int[] spawnX;
    private int[] spawnY;
    private Effect[] buttonList;
    private byte direction2;
    private boolean paused2;
    private boolean active2;
    private static final byte[] slotOrder = {5, 2, 4, 0, 1, 3};
    public SpriteCache spriteSheet = null;
    public FrameBank audioPlayer = null;
    public GameState world = null;
    private int cameraX;
    private int cameraY;
    private int cursorX;
    private int baseY;
    private int cursorSpeed;
    private int bounceTimer;
    private int battleTimer;
    private boolean alerted;
    private int bonusPoints;
    private int canvasOriginX = 64;
    private int canvasOriginY = 170;
    private boolean bonusA;
    private boolean bonusB;
    private int animStep;
    private int animCount;

    // Slope tiles (2-7) redirect the sprite's velocity along the slope it stands on.
    private void steerSprite(Sprite sprite) {
        // It stays -1 for tiles other than 2 to 7, and then no velocity is changed. The sprite's
        // direction picks which of the six slope cases applies.
        int slopeType = -1;
        switch (tileAt(tileIndexAt(sprite, 0, 0))) {
            case 2 -> slopeType = sprite.direction == 1 ? 2 : 1;
            case 3 -> slopeType = sprite.direction == 1 ? 4 : 3;
            case 4 -> slopeType = sprite.direction == 1 ? 6 : 1;
            case 5 -> slopeType = sprite.direction == 1 ? 2 : 5;
            case 6 -> slopeType = sprite.direction == 1 ? 5 : 3;
            case 7 -> slopeType = sprite.direction == 1 ? 4 : 6;
        }

        Sprite target = sprite;
        int slope = slopeType;
        GameScreen2 screen = this;
        // This writes the sprite's cell into world.eventTileX and world.eventRows as a side
        // effect, just as tileIndexAt does. Any later reader of those fields sees the last call's
        // values.
        screen.world.eventTileX = target.x / screen.world.sliceWidth;
        screen.world.eventRows = target.y / screen.world.sliceHeight;
        int cellLeft = screen.world.eventTileX * screen.world.sliceWidth;
        int cellTop = screen.world.eventRows * screen.world.sliceHeight;
        int speedX;
        int speedY;
        // The player (Actor) and any other sprite move 7 pixels per axis along a slope; Actor2
        // enemies move 2.
        if (target instanceof Actor) {
            speedX = 7;
            speedY = 7;
        } else if (target instanceof Actor2) {
            speedX = 2;
            speedY = 2;
        } else {
            speedX = 7;
            speedY = 7;
        }

        switch (slope) {
            case 1:
                cellTop += screen.world.sliceHeight;
                if (Math.abs(target.x - cellLeft) == Math.abs(target.y - cellTop)) {
                    target.velX = speedX;
                    target.velY = -speedY;
                } else if (Math.abs(target.x - cellLeft) > Math.abs(target.y - cellTop)) {
                    // The sprite is past the diagonal sideways, so the horizontal step shrinks by
                    // the excess to land back on it. With speed 7, dx 10 and dy 8, velX becomes 5
                    // and velY -7, giving dx 15 and dy 15 after the move.
                    target.velX = speedX - (Math.abs(target.x - cellLeft) - Math.abs(target.y - cellTop));
                    target.velY = -speedY;
                } else {
                    target.velX = speedX;
                    target.velY = Math.abs(target.y - cellTop) - Math.abs(target.x - cellLeft) - speedY;
                }

                // A step that would end exactly on a cell corner is pushed one more pixel, so the
                // sprite ends inside the next cell rather than on its boundary.
                if ((target.x + target.velX) % screen.world.sliceWidth == 0 && (target.y + target.velY) % screen.world.sliceHeight == 0) {
                    target.velX++;
                    target.velY--;
                }
                break;
            case 2:
                cellLeft += screen.world.sliceWidth;
                if (Math.abs(target.x - cellLeft) == Math.abs(target.y - cellTop)) {
                    target.velX = -speedX;
                    target.velY = speedY;
                } else if (Math.abs(target.x - cellLeft) > Math.abs(target.y - cellTop)) {
                    target.velX = Math.abs(target.x - cellLeft) - Math.abs(target.y - cellTop) - speedX;
                    target.velY = speedY;
                } else {
                    target.velX = -speedX;
                    target.velY = speedY - (Math.abs(target.y - cellTop) - Math.abs(target.x - cellLeft));
                }

                if ((target.x + target.velX) % screen.world.sliceWidth == 0 && (target.y + target.velY) % screen.world.sliceHeight == 0) {
                    target.velX--;
                    target.velY++;
                }
                break;
            case 3:
                if (Math.abs(target.x - cellLeft) == Math.abs(target.y - cellTop)) {
                    target.velX = speedX;
                    target.velY = speedY;
                } else if (Math.abs(target.x - cellLeft) > Math.abs(target.y - cellTop)) {
                    target.velX = speedX - (Math.abs(target.x - cellLeft) - Math.abs(target.y - cellTop));
                    target.velY = speedY;
                } else {
                    target.velX = speedX;
                    target.velY = speedY - (Math.abs(target.y - cellTop) - Math.abs(target.x - cellLeft));
                }
                break;
            case 4:
                cellLeft += screen.world.sliceWidth;
                cellTop += screen.world.sliceHeight;
                if (Math.abs(target.x - cellLeft) == Math.abs(target.y - cellTop)) {
                    target.velX = -speedX;
                    target.velY = -speedY;
                } else if (Math.abs(target.x - cellLeft) > Math.abs(target.y - cellTop)) {
                    target.velX = Math.abs(target.x - cellLeft) - Math.abs(target.y - cellTop) - speedX;
                    target.velY = -speedY;
                } else {
                    target.velX = -speedX;
                    target.velY = Math.abs(target.y - cellTop) - Math.abs(target.x - cellLeft) - speedY;
                }
                break;
            case 5:
                // Puts the sprite 8 pixels above the next tileHeight boundary, or 8 above its own
                // y when it already sits on one. Sprites that are neither Actor nor Actor2 get the
                // snap but keep their velocity.
                target.y = target.y % screen.world.tileHeight == 0 ? target.y - 8 : (target.y / screen.world.tileHeight + 1) * screen.world.tileHeight - 8;
                if (target instanceof Actor) {
                    target.velX = target.direction == 1 ? -10 : 10;
                    target.velY = 0;
                } else if (target instanceof Actor2) {
                    target.velX = target.direction == 1 ? -speedX : speedX;
                    target.velY = 0;
                }
                break;
            case 6:
                // Unlike case 5, a sprite exactly on a boundary is moved down a full tile, to 8
                // above the next boundary.
                target.y = target.y % screen.world.tileHeight == 0 ? target.y + screen.world.tileHeight - 8 : (target.y / screen.world.tileHeight + 1) * screen.world.tileHeight - 8;
                if (target instanceof Actor) {
                    target.velX = target.direction == 1 ? -10 : 10;
                    target.velY = 0;
                } else if (target instanceof Actor2) {
                    target.velX = target.direction == 1 ? -speedX : speedX;
                    target.velY = 0;
                }
        }
    }

    // Tile 99 is a wall: it blocks the player sideways and from above.
    private void resolvePlayerCollision() {
        int frontCol;
        // Direction 0 faces right. frontCol is the column of the leading edge after this frame's
        // horizontal move.
        if (this.player.direction == 0) {
            frontCol = (this.player.x - this.player.anchorX + this.player.velX + this.player.width) / world.sliceWidth;
        } else {
            frontCol = (this.player.x + this.player.anchorX + this.player.velX - this.player.width) / world.sliceWidth;
        }

        int bottomRow = this.player.y / world.sliceHeight;
        int topRow = (this.player.y - this.player.height) / world.sliceHeight;
        this.player.stopped = false;
        if (this.player.velY < 0) {
            int targetRow = (this.player.y - this.player.height + this.player.velY) / world.sliceHeight;

            int wallRow;
            // Finds the first wall (99) in the front column from head row to foot row; wallRow
            // ends past bottomRow when there is none.
            for (wallRow = topRow; wallRow <= bottomRow && tileAt(wallRow * world.sliceRows + frontCol) != 99; wallRow++) {
            }

            if (wallRow <= bottomRow) {
                // At level 0 velX is set so the leading edge stops flush with the wall, and the
                // player ducks once. At other levels the player is only marked stopped.
                if (this.player.level == 0) {
                    if (!this.player.ducking) {
                        if (this.player.direction == 0) {
                            this.player.velX = frontCol * world.sliceWidth - this.player.width + this.player.anchorX - this.player.x;
                        } else {
                            this.player.velX = (frontCol + 1) * world.sliceWidth + this.player.width - this.player.anchorX - this.player.x;
                        }

                        this.player.ducking = true;
                        this.player.tick = 0;
                        this.player.flipped2 = false;
                    }
                } else {
                    this.player.stopped = true;
                }
            }

            int anchorCol;
            int edgeCol;
            // While stopped or ducking the columns come from the current x, because velX no longer
            // carries the player forward.
            if (this.player.direction == 0) {
                if (!this.player.stopped && !this.player.ducking) {
                    anchorCol = (this.player.x - this.player.anchorX + this.player.velX) / world.sliceWidth;
                    edgeCol = (this.player.x - this.player.anchorX + this.player.velX + this.player.width) / world.sliceWidth;
                } else {
                    anchorCol = (this.player.x - this.player.anchorX) / world.sliceWidth;
                    edgeCol = (this.player.x - this.player.anchorX + this.player.width) / world.sliceWidth;
                }
            } else if (!this.player.stopped && !this.player.ducking) {
                anchorCol = (this.player.x + this.player.anchorX + this.player.velX) / world.sliceWidth;
                edgeCol = (this.player.x + this.player.anchorX + this.player.velX - this.player.width) / world.sliceWidth;
            } else {
                anchorCol = (this.player.x + this.player.anchorX) / world.sliceWidth;
                edgeCol = (this.player.x + this.player.anchorX - this.player.width) / world.sliceWidth;
            }

            for (int row = topRow; row >= targetRow; row--) {
                if (this.player.direction == 0) {
                    for (int col = anchorCol; col <= edgeCol; col++) {
                        if (tileAt(row * world.sliceRows + col) == 99) {
                            // Clamps the rise so the head stops at the bottom of the wall row. A
                            // positive result is zeroed, so a head already below that edge is
                            // never pushed down.
                            this.player.velY = (row + 1) * world.sliceHeight - (this.player.y - this.player.height);
                            if (this.player.velY > 0) {
                                this.player.velY = 0;
                            }
                            return;
                        }
                    }
                } else {
                    for (int col = edgeCol; col <= anchorCol; col++) {
                        if (tileAt(row * world.sliceRows + col) == 99) {
                            this.player.velY = (row + 1) * world.sliceHeight - (this.player.y - this.player.height);
                            if (this.player.velY > 0) {
                                this.player.velY = 0;
                            }
                            return;
                        }
                    }
                }
            }
        } else {
            int row = bottomRow;
            int targetRow = (this.player.y + this.player.velY) / world.sliceHeight;

            int wallRow;
            for (wallRow = topRow; wallRow <= bottomRow && tileAt(wallRow * world.sliceRows + frontCol) != 99; wallRow++) {
            }

            if (wallRow <= bottomRow) {
                if (this.player.level == 0) {
                    if (!this.player.ducking) {
                        if (this.player.direction == 0) {
                            this.player.velX = frontCol * world.sliceWidth - this.player.width + this.player.anchorX - this.player.x;
                        } else {
                            this.player.velX = (frontCol + 1) * world.sliceWidth + this.player.width - this.player.anchorX - this.player.x;
                        }

                        this.player.ducking = true;
                        this.player.tick = 0;
                        this.player.flipped2 = false;
                    }
                } else {
                    this.player.stopped = true;
                }
            }

            while (row <= targetRow) {
                if (isSolidTile(tileAt(row * world.sliceRows + (this.player.x + this.player.velX) / world.sliceWidth))) {
                    // Lands the feet 8 pixels above the bottom of the first solid row met: y +
                    // velY equals (row + 1) * sliceHeight - 8.
                    this.player.velY = (row + 1) * world.sliceHeight - 8 - this.player.y;
                    this.player.onGround = true;
                    this.player.ducking = false;
                    this.player.flipped2 = false;
                    // slotOrder is indexed by direction2, which must stay within 0..5.
                    if (bonusA && this.animStep == 2 && slotOrder[this.direction2] == 2) {
                        this.animStep--;
                        this.animCount = 0;
                    }
                    break;
                }

                if (this.player.ducking) {
                    int offsetX = this.player.direction == 0 ? 20 : -20;
                    int offsetY = (row - bottomRow) * world.sliceHeight - 30;
                    // Ducking ends once the cell 20 pixels ahead and 30 above this row reads -1.
                    if (tileAt(tileIndexAt(this.player, offsetX, offsetY)) == -1) {
                        this.player.ducking = false;
                    }
                } else {
                    int offsetY = (row - bottomRow) * world.sliceHeight - this.player.height - 10;
                    // Tile 31 a little above head height catches a level-0 player and ends the
                    // jump or fall in state 4.
                    if (tileAt(tileIndexAt(this.player, this.player.velX, offsetY)) == 31 && this.player.level == 0) {
                        this.player.velY = (row + 1) * world.sliceHeight - 8 - this.player.y;
                        this.player.state = 4;
                        this.player.jumping = false;
                        this.player.falling = false;
                        if (bonusB && this.animStep == 1 && slotOrder[this.direction2] == 0 && this.player.x >= 336) {
                            this.animStep++;
                            this.animCount = 0;
                        }
                        break;
                    }
                }

                row++;
            }

        }
    }

    private void settleOnGround(Sprite sprite) {
        int frontCol;
        if (sprite.direction == 0) {
            frontCol = sprite.x - sprite.anchorX + sprite.velX + sprite.width;
            frontCol /= world.sliceWidth;
        } else {
            frontCol = sprite.x + sprite.anchorX + sprite.velX - sprite.width;
            frontCol /= world.sliceWidth;
        }

        int bottomRow = sprite.y / world.sliceHeight;
        int topRow = (sprite.y - sprite.height) / world.sliceHeight;

        int row;
        // Same wall scan as for the player, but any other sprite simply loses its horizontal
        // speed.
        for (row = topRow; row <= bottomRow && tileAt(row * world.sliceRows + frontCol) != 99; row++) {
        }

        if (row <= bottomRow) {
            sprite.velX = 0;
        }

        row = bottomRow;
        int targetRow = (sprite.y + sprite.velY) / world.sliceHeight;

        // Rows are scanned from the feet down to the row reached after velY. The first solid tile
        // ends the fall 8 pixels above its row's bottom edge.
        while (row <= targetRow) {
            if (isSolidTile(tileAt(row * world.sliceRows + (sprite.x + sprite.velX) / world.sliceWidth))) {
                sprite.velY = (row + 1) * world.sliceHeight - 8 - sprite.y;
                sprite.onGround = true;
                sprite.jumping = false;
                sprite.falling = false;
                if (this.player.removed) {
                    this.player.removed = false;
                }

                if (this.player.blocking) {
                    this.player.blocking = false;
                    break;
                }
                break;
            }

            row++;
        }

    }

    private void snapToTileEdge() {
        int edgeOffset;
        switch (this.player.direction) {
            case 0:
                edgeOffset = this.player.width - this.player.anchorX;

                // Checks the leading edge from the feet upward, one slice per step, up to the
                // player's height.
                for (int offsetY = 0; Math.abs(offsetY) <= this.player.height; offsetY -= world.sliceHeight) {
                    if (tileAt(tileIndexAt(this.player, edgeOffset, offsetY)) == 99) {
                        // Moves the right edge to one pixel left of the wall's column. With
                        // sliceWidth 16, an edge at 37 ends at 31.
                        this.player.x = (this.player.x + edgeOffset) / world.sliceWidth * world.sliceWidth - edgeOffset - 1;
                        break;
                    }
                }

                if (this.player.state != 6) {
                    // State 11 also snaps back when any non-empty tile lies under the leading edge
                    // at foot level.
                    if (this.player.state != 11 || tileAt(tileIndexAt(this.player, edgeOffset, 0)) == -1) {
                        break;
                    }

                    this.player.x = (this.player.x + edgeOffset) / world.sliceWidth * world.sliceWidth - edgeOffset - 1;
                    break;
                }

                // In state 6 a trailing edge on anything but tile 1 or an empty (-1) cell pushes
                // the player so that edge sits on the start of the next column.
                if (tileAt(tileIndexAt(this.player, -this.player.anchorX, 0)) != 1 && tileAt(tileIndexAt(this.player, -this.player.anchorX, 0)) != -1) {
                    this.player.x = (this.player.x - this.player.anchorX) / world.sliceWidth * world.sliceWidth + world.sliceWidth + this.player.anchorX;
                }
                break;
            case 1:
                edgeOffset = this.player.anchorX - this.player.width;

                for (int offsetY = 0; Math.abs(offsetY) <= this.player.height; offsetY -= world.sliceHeight) {
                    if (tileAt(tileIndexAt(this.player, edgeOffset, offsetY)) == 99) {
                        // Mirror of the right-facing snap: the left edge is placed on the first
                        // pixel of the column after the wall.
                        this.player.x = (this.player.x + edgeOffset) / world.sliceWidth * world.sliceWidth + world.sliceWidth - edgeOffset;
                        break;
                    }
                }

                if (this.player.state != 6) {
                    if (this.player.state == 11 && tileAt(tileIndexAt(this.player, edgeOffset, 0)) != -1) {
                        this.player.x = (this.player.x + edgeOffset) / world.sliceWidth * world.sliceWidth + world.sliceWidth - edgeOffset;
                    }
                } else if (tileAt(tileIndexAt(this.player, this.player.anchorX, 0)) != 1 && tileAt(tileIndexAt(this.player, this.player.anchorX, 0)) != -1) {
                    this.player.x = (this.player.x + this.player.anchorX) / world.sliceWidth * world.sliceWidth - this.player.anchorX - 1;
                }
        }

    }

    // Map cell index under the sprite's point plus an offset, clamped to the map.
    private int tileIndexAt(Sprite sprite, int offsetX, int offsetY) {
        // Java division truncates toward zero, so offsets down to -(sliceWidth - 1) already give
        // column 0 before clamping. The clamp keeps the index inside the map, so tileAt never sees
        // an out-of-range index from here.
        world.eventTileX = (sprite.x + offsetX) / world.sliceWidth;
        world.eventRows = (sprite.y + offsetY) / world.sliceHeight;
        if (world.eventTileX < 0) {
            world.eventTileX = 0;
        } else if (world.eventTileX >= world.sliceRows) {
            world.eventTileX = world.sliceRows - 1;
        }

        if (world.eventRows < 0) {
            world.eventRows = 0;
        } else if (world.eventRows >= world.sliceCols) {
            world.eventRows = world.sliceCols - 1;
        }

        // Cells are stored row by row, sliceRows cells per row.
        return world.eventRows * world.sliceRows + world.eventTileX;
    }

    /**
     * Any index outside the map reads as -1.
     */
    private int tileAt(int index) {
        if (index < 0) {
            return -1;
        }
        if (index >= world.sliceRows * world.sliceCols) {
            return -1;
        }
        return world.tileFlags[index];
    }

    /**
     * The same -1 rule applies over the eventCellHeight * eventCellWidth overlay.
     */
    private int overlayAt(int index) {
        if (index < 0) {
            return -1;
        }
        if (index >= world.eventCellHeight * world.eventCellWidth) {
            return -1;
        }
        return world.eventMap[index];
    }

    /**
     * Slopes 2 to 7 count as ground for landing. Wall tile 99 does not; it only blocks sideways
     * and upward.
     */
    private static boolean isSolidTile(int tile) {
        switch (tile) {
            case 1, 2, 3, 4, 5, 6, 7, 97, 98 -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void updateEnemies() {
        // enemies, spawnX and spawnY must hold at least world.spriteCount entries. The visibility
        // flags are rebuilt from false every frame.
        for (int i = 0; i < world.spriteCount; i++) {
            world.spriteVisible[i] = false;

            // Enemies far enough from the player come back at their spawn point.
            if (!enemies[i].alive && Math.abs(player.x - enemies[i].x) > 480) {
                enemies[i].alive = true;
                enemies[i].x = spawnX[i];
                enemies[i].y = spawnY[i];
                enemies[i].state = 1;
                enemies[i].reset();
            }

            // Direction 1 puts the box's left edge at x - anchorX; otherwise anchorX marks the
            // right edge.
            int left = enemies[i].direction == 1 ? enemies[i].x - enemies[i].anchorX : enemies[i].x + enemies[i].anchorX - enemies[i].width;
            // Type 62 takes its top from getOriginY instead of the anchor.
            int top = enemies[i].getType() == 62 ? enemies[i].getOriginY() : enemies[i].y - enemies[i].anchorY;

            // Tests overlap with a 240 by 320 view at the scroll position. The comparisons are
            // strict, so a box that only touches an edge, or a dead enemy, is not visible.
            boolean visible = left < world.scrollX + 240 && world.scrollX < left + enemies[i].width
                    && top < world.scrollY + 320 && world.scrollY < top + enemies[i].height && enemies[i].alive;
            if (visible) {
                world.spriteVisible[i] = true;
            }
        }
    }

    private void updateItems() {
        // buttonList must hold at least world.bulletCount entries. Items use the same view test as
        // enemies, with no direction flip.
        for (int i = 0; i < world.bulletCount; i++) {
            world.spriteActive[i] = false;

            int left = buttonList[i].x - buttonList[i].anchorX;
            int top = buttonList[i].y - buttonList[i].anchorY;

            boolean visible = left < world.scrollX + 240 && world.scrollX < left + buttonList[i].width
                    && top < world.scrollY + 320 && world.scrollY < top + buttonList[i].height && buttonList[i].alive;
            if (visible) {
                world.spriteActive[i] = true;
            }
        }
    }

}
