package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy
    implements Entity
{

    /**
     * Frames spent in state 22 waiting to shoot (a shot goes out at 30), and for type 4 also its
     * state-4 cooldown count. drawType4 reads it to pick the aiming pose.
     */
    private int waitTicks;
    /**
     * Strike animation counter. The update routines add one per frame in an attack state and land
     * the hit at a set value (6, or 20 for type 4). drawBody, drawType4, drawType5 and drawType6
     * reset it to 0 once it passes its last frame, so the cycle repeats only while render keeps
     * being called.
     */
    public int animTick;
    /**
     * Direction code of the current strike, chosen when the strike begins. It selects the attack
     * sprite row or frame and the side the lunge frame is shifted toward.
     */
    public int attackSide;
    /**
     * Used by type 7 only: 0 when built on levelIndex 1, otherwise 1. In state 2, 1 gives the
     * five-shot stream and 0 the three-shot spread.
     */
    public int fireMode;
    public int health;
    /**
     * Type 7 counter. While walking it counts steps (an attack starts at 15 while the boss is
     * active); in state 2 it counts frames (blow at 30, back to walking at 80). drawType7 also
     * uses it to pick frames.
     */
    public int stateTimer;
    public Game game;
    /**
     * Subtracted from game.health each time a strike or the type 7 blow lands.
     */
    public int damage;
    /**
     * Counts frames in phase 3. render shows the death effect while it is 8 or less; update rolls
     * the drop when it reaches 8 and pushes it past 8 in the same call, so that happens once.
     */
    public int deathTimer = 0;
    /**
     * Direction code 0 to 3: 0 points toward larger y, 3 toward smaller y, 1 toward smaller x and
     * 2 toward larger x, so 3 - facing is the opposite direction. Sprite frames are picked from
     * it, mostly as facing * 3.
     */
    public int facing;
    /**
     * Raised by one each time a strike of this enemy puts the player, who was in state 0, into
     * state 6.
     */
    public int strikeCount;
    /**
     * Source rectangles {x, y, width, height} in the attack image for the lunge frame, indexed by
     * direction code in drawBody.
     */
    private static final int[][] frameRects = {
        {
            0, 0, 45, 39
        }, {
            45, 0, 47, 39
        }, {
            0, 48, 46, 40
        }, {
            52, 40, 40, 48
        }
    };
    /**
     * Frames type 2 has spent backing away in state 24; after 9 it turns round and aims.
     */
    public int stepCounter;
    public int maxHealth;
    /**
     * Identity matched against game.hitEnemyId, which holds the single enemy whose hit effect is
     * playing.
     */
    public int groupId = 0;
    public int spawnX;
    public int spawnY;
    /**
     * Shared by all enemies. Each use shifts nextInt() right by one unsigned place so the value is
     * non-negative before the modulo.
     */
    public static final Random random = new Random();
    public int scoreValue;
    /**
     * Used only after dividing by 16. It is the alignment tolerance in pixels: 32 gives 2, so the
     * player's row or column must differ by 0 or 1 px, and type 4's 16 gives 1, an exact match. It
     * is also the last argument to game.computeMove.
     */
    public int attackRange;
    public int height;
    public int type;
    public int width;
    public int x;
    public int y;
    /**
     * 0 while alive; 3 while dying and after, when the drop is shown. update and render both
     * switch on it.
     */
    public int phase;
    /**
     * Behaviour code: 1 walking, 2 melee strike, 4 short pause, 22 contact attack or aiming before
     * a shot, 23 closing in, 24 backing off, 26 type 4's melee strike. Which codes occur depends
     * on type.
     */
    public int state;
    /**
     * Column of goldIconImage drawn once dead; set by rollDrop.
     */
    public int dropType;
    public int animFrame;
    /**
     * Leash half-size in 16 px tiles, used by isWithinLeash and to build the min/max clamp box.
     */
    public int rangeX;
    public int rangeY;
    public int idleTimer;
    /**
     * Clamp box for tryMove, spawn plus or minus range * 16. tryMove keeps x below maxX - 16 and y
     * below maxY - 32.
     */
    public int maxX;
    public int minX;
    public int maxY;
    public int minY;

    /**
     * Stores the spawn point for the leash and the per-type settings; state starts at 1. facing,
     * the leash size and fireMode may be overridden per type below, and setSizeForType sets the
     * collision and sprite cell size.
     */
    public Enemy(Game game, int enemyType, int startX, int startY, int startFacing, int startHealth, int attackDamage, int killScore, 
            int enemyId)
    {
        strikeCount = 0;
        stepCounter = 0;
        stateTimer = 0;
        fireMode = 0;
        phase = 0;
        state = 1;
        attackSide = 0;
        idleTimer = 0;
        waitTicks = 0;
        this.game = game;
        type = enemyType;
        x = startX;
        y = startY;
        spawnX = startX;
        spawnY = startY;
        facing = startFacing;
        rangeX = 6;
        rangeY = 6;
        // With range 6 the box spans 96 px each way: startX 200 gives minX 104 and maxX 296.
        maxX = startX + rangeX * 16;
        minX = startX - rangeX * 16;
        maxY = startY + rangeY * 16;
        minY = startY - rangeY * 16;
        health = startHealth;
        damage = attackDamage;
        scoreValue = killScore;
        groupId = enemyId;
        // Types outside 1 to 8 match no case and keep attackRange, width and height at 0.
        switch(enemyType)
        {
        case 1:
            attackRange = 32;
            setSizeForType(enemyType);
            break;

        case 2:
            attackRange = 64;
            setSizeForType(enemyType);
            break;

        case 3:
            attackRange = 32;
            setSizeForType(enemyType);
            break;

        case 4:
            attackRange = 16;
            setSizeForType(enemyType);
            break;

        case 5:
            attackRange = 32;
            // Type 5 starts facing 1 whatever startFacing was.
            facing = 1;
            setSizeForType(enemyType);
            break;

        case 6:
            attackRange = 32;
            setSizeForType(enemyType);
            break;

        // Type 7 gets a smaller leash of 4 tiles (64 px each way), and its fire mode comes from
        // the level it is created on.
        case 7:
            attackRange = 32;
            facing = 2;
            rangeX = 4;
            rangeY = 4;
            maxX = startX + rangeX * 16;
            minX = startX - rangeX * 16;
            maxY = startY + rangeY * 16;
            minY = startY - rangeY * 16;
            if(game.levelIndex == 1)
            {
                fireMode = 0;
                setSizeForType(enemyType);
            } else
            {
                fireMode = 1;
                setSizeForType(enemyType);
            }
            break;

        case 8:
            attackRange = 32;
            setSizeForType(enemyType);
            break;
        }
        // Kept as the full value for the health bar's width ratio.
        maxHealth = startHealth;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so its negation overflows and it comes back
     * unchanged.
     */
    private static int abs(int value)
    {
        if(value >= 0)
            return value;
        else
            return -value;
    }

    /**
     * Type 2 AI. Inside the leash it blocks the player on contact and aims. When lined up on a row
     * or column it keeps a set distance: walk in beyond 72 px, stop and aim at 41 to 72, back off
     * at 40 or less. Aiming lasts 30 frames and ends in one projectile. Outside the leash it
     * wanders.
     */
    private void updateShooter(int targetX, int targetY)
    {
        applyPlayerHits();
        if(isWithinLeash(targetX, targetY))
        {
            // Contact: the enemy turns to the player and aims, and the flag for the player's move
            // toward this enemy is cleared. Vertical offset is tested before horizontal, so a
            // diagonal touch counts as along y.
            if(overlaps(targetX, targetY, 16, 32))
            {
                if(y < targetY - 16)
                {
                    Game.canMoveUp = false;
                    if(state != 22)
                    {
                        facing = 0;
                        state = 22;
                    }
                } else
                if(targetY < y - 16)
                {
                    Game.canMoveDown = false;
                    if(state != 22)
                    {
                        facing = 3;
                        state = 22;
                    }
                } else
                if(x < targetX)
                {
                    Game.canMoveLeft = false;
                    if(state != 22)
                    {
                        facing = 2;
                        state = 22;
                    }
                } else
                if(targetX < x)
                {
                    Game.canMoveRight = false;
                    if(state != 22)
                    {
                        facing = 1;
                        state = 22;
                    }
                }
            } else
            if(abs(y - targetY) < attackRange / 16 && state != 22)
            {
                int distance;
                // Example: 100 px away gives state 23 and a walk toward the player; 50 px gives
                // state 22 and aiming; 30 px gives state 24.
                if((distance = abs(targetX - x)) > 72)
                {
                    if(x <= targetX)
                        facing = 2;
                    else
                        facing = 1;
                    state = 23;
                } else
                if(distance > 40)
                {
                    animFrame = 0;
                    if(x <= targetX)
                        facing = 2;
                    else
                        facing = 1;
                    state = 22;
                } else
                {
                    // Backing off faces away from the player, the reverse of the two branches
                    // above.
                    state = 24;
                    if(x <= targetX)
                        facing = 1;
                    else
                        facing = 2;
                }
            } else
            if(abs(x - targetX) < attackRange / 16 && state != 22)
            {
                int distance;
                if((distance = abs(targetY - y)) > 72)
                {
                    if(y <= targetY)
                        facing = 0;
                    else
                        facing = 3;
                    state = 23;
                } else
                if(distance > 40)
                {
                    animFrame = 0;
                    if(y <= targetY)
                        facing = 0;
                    else
                        facing = 3;
                    state = 22;
                } else
                {
                    state = 24;
                    if(y <= targetY)
                        facing = 3;
                    else
                        facing = 0;
                }
            }
            // state 1 is included so a plain walk still moves and animates; animFrame loops 0, 1,
            // 2.
            if(state == 23 || state == 1)
            {
                animFrame = animFrame == 2 ? 0 : animFrame + 1;
                tryMove(facing, true);
            } else
            if(state == 22)
            {
                waitTicks++;
                // On the 30th frame the enemy goes back to walking and fires. If all 50 slots are
                // taken no shot is made, but the wait still restarts.
                if(waitTicks >= 30)
                {
                    waitTicks = 0;
                    state = 1;
                    for(int slot = 0; slot < 50; slot++)
                    {
                        if(game.projectiles[slot] != null)
                            continue;
                        // Entry layout as written here: [0] x, [1] y, [2] direction code, [3] 0,
                        // [4] 0 for this type. Type 4 writes 1 and type 7 writes 2 or 3.
                        game.projectiles[slot] = new int[5];
                        game.projectiles[slot][2] = facing;
                        game.projectiles[slot][4] = 0;
                        // Start offsets depend on the facing side, e.g. facing 3 starts 8 px above
                        // y and facing 1 starts 4 px left of x.
                        switch(facing)
                        {
                        case 0:
                            game.projectiles[slot][0] = x + 8;
                            game.projectiles[slot][1] = y + 4;
                            break;

                        case 1:
                            game.projectiles[slot][0] = x - 4;
                            game.projectiles[slot][1] = y + 8;
                            break;

                        case 2:
                            game.projectiles[slot][0] = x + 4;
                            game.projectiles[slot][1] = y + 8;
                            break;

                        case 3:
                            game.projectiles[slot][0] = x + 8;
                            game.projectiles[slot][1] = y - 8;
                            break;
                        }
                        game.projectiles[slot][3] = 0;
                        break;
                    }

                } else
                {
                    state = 22;
                }
            } else
            if(state == 24)
            {
                // After nine frames of retreat the facing flips back toward the player and it
                // aims.
                stepCounter++;
                if(stepCounter > 8)
                {
                    stepCounter = 0;
                    state = 22;
                    facing = 3 - facing;
                }
                animFrame = animFrame == 2 ? 0 : animFrame + 1;
                tryMove(facing, true);
            }
        } else
        {
            // Player outside the leash: wander, with tryMove picking a random facing when blocked.
            animFrame = animFrame == 2 ? 0 : animFrame + 1;
            tryMove(facing, true);
            state = 1;
        }
    }

    /**
     * Checks the player's current attack, chosen by playerState, against this enemy's box and, on
     * a hit, subtracts game.maxEnergy from health. The AI routines call it first, so damage is
     * applied before the enemy moves. States 1, 3, 7 and 9 have no once-per-swing limit: they hit
     * on every update the overlap lasts.
     */
    private void applyPlayerHits()
    {
        int inFront = 0;
        int hit = 0;
        // State 5 is a melee swing. It only counts on exactly skillFrame == 3, and only when
        // no other enemy is showing a hit effect (hitEnemyId == -1), so one swing damages a single
        // enemy once.
        if(game.playerState == 5)
        {
            // (playerFrame - 1) / 3 maps frames 1-3, 4-6, 7-9 and 10-12 to direction groups 0 to
            // 3, the same codes as facing. The 16x33 box is nudged 8 px toward that side.
            switch((Game.playerFrame - 1) / 3)
            {
            case 0:
                if(overlaps(game.playerX, game.playerY + 8, 16, 33))
                    inFront = 1;
                break;

            case 1:
                if(overlaps(game.playerX - 8, game.playerY, 16, 33))
                    inFront = 1;
                break;

            case 2:
                if(overlaps(game.playerX + 8, game.playerY, 16, 33))
                    inFront = 1;
                break;

            case 3:
                if(overlaps(game.playerX, game.playerY - 8, 16, 33))
                    inFront = 1;
                break;
            }
            if(inFront != 0 && game.skillFrame == 3 && game.hitEnemyId == -1)
            {
                // The enemy must also lie on the struck side: for group 2 only an enemy with x
                // greater than playerX counts.
                int facingEnemy = 0;
                switch((Game.playerFrame - 1) / 3)
                {
                case 0:
                    if(y > game.playerY)
                        facingEnemy = 1;
                    break;

                case 1:
                    if(x < game.playerX)
                        facingEnemy = 1;
                    break;

                case 2:
                    if(x > game.playerX)
                        facingEnemy = 1;
                    break;

                case 3:
                    if(y < game.playerY)
                        facingEnemy = 1;
                    break;
                }
                if(facingEnemy != 0)
                {
                    // These two fields make drawEffect play the hit effect on this enemy. While it
                    // plays, hitEnemyId is not -1, so no other melee hit registers.
                    game.attackCounter++;
                    game.hitEnemyId = groupId;
                    hit = 1;
                }
            }
        } else
        if(game.playerState == 1)
        {
            // A 20 px wide, 64 px long strip reaching out from the player in the group's
            // direction.
            switch((Game.playerFrame - 1) / 3)
            {
            case 0:
                if(overlaps(game.playerX - 10, game.playerY + 16, 20, 64))
                    hit = 1;
                break;

            case 1:
                if(overlaps(game.playerX - 64, game.playerY - 10, 64, 20))
                    hit = 1;
                break;

            case 2:
                if(overlaps(game.playerX, game.playerY - 10, 64, 20))
                    hit = 1;
                break;

            case 3:
                if(overlaps(game.playerX - 10, game.playerY - 80, 20, 64))
                    hit = 1;
                break;
            }
        } else
        if(game.playerState == 3)
        {
            // An 80x96 area around the player.
            if(overlaps(game.playerX - 32, game.playerY - 32, 80, 96))
                hit = 1;
        } else
        if(game.playerState == 7)
        {
            // A 144x160 area, active only once skillFrame passes 20.
            if(game.skillFrame > 20 && overlaps(game.playerX - 64, game.playerY - 64, 144, 160))
                hit = 1;
        } else
        if(game.playerState == 9)
        {
            // Three 50x180 columns side by side, offset from playerX - screenX and playerY -
            // screenY. Overlapping any of them counts as one hit.
            for(int column = 0; column < 3; column++)
                if(overlaps((game.playerX - game.screenX) + column * 50 + 20, (game.playerY - game.screenY) + 10, 50, 180))
                    hit = 1;

        }
        // Type 7 is not allowed to go below 2 * maxEnergy while it is active outside map 7, so
        // checkTriggers can run its defeat scene at that threshold. Inactive, it takes no damage.
        if(hit != 0)
            if(type == 7)
            {
                if(!game.bossActive || Game.levelId == 7 || health <= 2 * game.maxEnergy)
                {
                    if(game.bossActive && Game.levelId == 7)
                        health -= game.maxEnergy;
                    return;
                }
                health -= game.maxEnergy;
                if(health < 0)
                    health = 100;
            } else
            {
                health -= game.maxEnergy;
            }
    }

    /**
     * Type 7 AI. Until a trigger sets game.bossActive it only walks back and forth. Once active it
     * closes on the player and attacks from state 2, where a blow at frame 30 and a volley of
     * projectiles come before it returns to walking at frame 80.
     */
    private void updateSentry(int targetX, int targetY)
    {
        applyPlayerHits();
        // Only an active boss reacts to the player; otherwise nothing here changes state.
        if(game.bossActive)
        {
            if(overlaps(targetX, targetY, 16, 32))
            {
                if(y < targetY - 16)
                {
                    Game.canMoveUp = false;
                    state = 2;
                } else
                if(x < targetX)
                {
                    Game.canMoveLeft = false;
                    state = 2;
                } else
                if(targetX < x)
                {
                    Game.canMoveRight = false;
                    state = 2;
                }
            } else
            if(abs(x - targetX) < attackRange / 16)
                state = 2;
            else
            if(state != 2)
            {
                // Turns toward the player only inside the leash, and stateTimer restarts when
                // walking resumes from another state.
                if(isWithinLeash(targetX, targetY))
                    if(x < targetX)
                        facing = 2;
                    else
                        facing = 1;
                if(state != 1)
                    stateTimer = 0;
                state = 1;
            }
        }
        // A step is taken only when animFrame wraps to 0, so one step per three frames; a blocked
        // step reverses direction.
        if(state == 1)
        {
            animFrame = animFrame == 2 ? 0 : animFrame + 1;
            if(animFrame == 0)
            {
                stateTimer++;
                if(!tryMove(facing, false))
                    facing = 3 - facing;
                // checkTriggers sets stateTimer to 10 on activation, so the first attack comes
                // after 5 steps and later ones after 15.
                if(stateTimer == 15 && game.bossActive)
                {
                    state = 2;
                    stateTimer = 0;
                }
            }
        } else
        if(state == 2)
        {
            stateTimer++;
            if(stateTimer == 30)
            {
                // The player's health drops at frame 30 whatever state they are in; the knockback
                // below needs playerState 0.
                game.health -= damage;
                // Within 32 px vertically the player is knocked away from the boss along x.
                // Otherwise, if within twice its height along y and near its centre along x,
                // hitDirection is 0.
                if(game.playerState == 0)
                    if(abs(y - targetY) < 32)
                    {
                        game.playerState = 6;
                        game.hitKind = 71;
                        if(x < targetX)
                            game.hitDirection = 2;
                        else
                            game.hitDirection = 1;
                    } else
                    if(abs(y - targetY) < 2 * height && abs((x + width / 2) - targetX) < width && game.playerState == 0)
                    {
                        game.playerState = 6;
                        game.hitKind = 71;
                        game.hitDirection = 0;
                    }
            }
            // Mode 1: one shot every 5 frames from 29 to 49, up to five in all, each starting 60
            // px left of x with kind 3, then a return to walking at 80. The return skips the mode
            // 0 volley.
            if(fireMode != 0)
            {
                if(stateTimer == 29 || stateTimer == 34 || stateTimer == 39 || stateTimer == 44 || stateTimer == 49)
                {
                    for(int slot = 0; slot < 50; slot++)
                    {
                        if(game.projectiles[slot] != null)
                            continue;
                        game.projectiles[slot] = new int[6];
                        game.projectiles[slot][2] = 0;
                        game.projectiles[slot][4] = 3;
                        game.projectiles[slot][0] = x - 60;
                        game.projectiles[slot][1] = y + 8;
                        game.projectiles[slot][3] = 0;
                        game.projectiles[slot][5] = 0;
                        break;
                    }

                }
                if(stateTimer == 80)
                {
                    stateTimer = 0;
                    state = 1;
                }
                return;
            }
            // Mode 0: at frame 29 up to three kind 2 shots go into the first free slots.
            if(stateTimer == 29)
            {
                int spawned = 0;
                for(int slot = 0; slot < 50; slot++)
                {
                    if(game.projectiles[slot] != null)
                        continue;
                    game.projectiles[slot] = new int[6];
                    game.projectiles[slot][2] = 0;
                    game.projectiles[slot][4] = 2;
                    game.projectiles[slot][0] = x + 32 * spawned;
                    // spawned 0, 1, 2 gives x, x + 32, x + 64 and y + 4, y + 8, y + 4, a spread
                    // with the middle shot 4 px further along y.
                    game.projectiles[slot][1] = y + 4 * (2 - abs(spawned - 1));
                    game.projectiles[slot][3] = 0;
                    game.projectiles[slot][5] = 0;
                    if(++spawned > 2)
                        break;
                }

            }
            if(stateTimer == 80)
            {
                state = 1;
                stateTimer = 0;
            }
        } else
        {
            state = 1;
        }
    }

    /**
     * Strict inequalities, so boxes that only share an edge do not overlap. With x 100 and width
     * 31, a box starting at left 131 misses and one at 130 hits, given the y ranges overlap.
     */
    public final boolean overlaps(int left, int top, int boxWidth, int boxHeight)
    {
        return left + boxWidth > x && left < x + width && top + boxHeight > y && top < y + height;
    }

    /**
     * Type 5 AI. It patrols back and forth, reversing when blocked, and attacks only while
     * touching the player. It never chases and makes no leash test.
     */
    private void updateBasic(int targetX, int targetY)
    {
        applyPlayerHits();
        // On contact it blocks the player and enters state 22. A player more than 16 px further
        // along y leaves the current facing as it is.
        if(overlaps(targetX, targetY, 16, 32))
        {
            if(y < targetY - 16)
            {
                Game.canMoveUp = false;
                if(state != 22)
                    state = 22;
            } else
            if(x < targetX)
            {
                Game.canMoveLeft = false;
                if(state != 22)
                {
                    facing = 2;
                    state = 22;
                }
            } else
            if(targetX < x)
            {
                Game.canMoveRight = false;
                if(state != 22)
                {
                    facing = 1;
                    state = 22;
                }
            }
        } else
        {
            // Any frame without contact resets state to 1, so state 22 lasts only while touching.
            state = 1;
            if(!tryMove(facing, false))
                facing = 3 - facing;
        }
        // The blow lands when animTick reaches 6. drawType5 resets animTick after it passes 8, so
        // with one render per update, continued contact strikes every 9 frames.
        if(state == 22)
        {
            animTick++;
            if(animTick == 6)
            {
                game.health -= damage;
                if(game.playerState == 0)
                {
                    game.playerState = 6;
                    game.hitKind = 0;
                    game.hitDirection = facing;
                    strikeCount++;
                }
            }
        }
    }

    /**
     * Type 4 AI. Like updateWalker it closes in when touching or lined up, but it strikes in state
     * 26, and at 41 to 72 px along a line it stops and shoots after a 30-frame aim. After a strike
     * drawType4 puts it in state 4, which blocks engagement until the cooldown ends.
     */
    private void updateArcher(int targetX, int targetY)
    {
        applyPlayerHits();
        boolean engaged = false;
        // The contact box is 24 px wide here against 16 for the other types.
        if(overlaps(targetX, targetY, 24, 32) && isWithinLeash(targetX, targetY) && state != 4)
        {
            if(y < targetY - 16)
            {
                if(abs(x - targetX) < attackRange / 16)
                {
                    if(state != 26)
                    {
                        facing = 0;
                        state = 26;
                        attackSide = 0;
                    }
                } else
                {
                    // Player within 96 px of spawnX (less 16 on the right): step sideways toward
                    // the player's column. Otherwise keep facing the player along y.
                    if(targetX >= spawnX - 96 && targetX <= (spawnX + 96) - 16)
                    {
                        if(x < targetX)
                            facing = 2;
                        else
                            facing = 1;
                    } else
                    {
                        facing = 0;
                    }
                    state = 1;
                }
                Game.canMoveUp = false;
                engaged = true;
            } else
            if(targetY < y - 16)
            {
                if(abs(x - targetX) < attackRange / 16)
                {
                    if(state != 26)
                    {
                        facing = 3;
                        attackSide = 3;
                        state = 26;
                    }
                } else
                {
                    if(targetX >= spawnX - 96 && targetX <= (spawnX + 96) - 16)
                    {
                        if(x < targetX)
                            facing = 2;
                        else
                            facing = 1;
                    } else
                    {
                        facing = 3;
                    }
                    state = 1;
                }
                Game.canMoveDown = false;
                engaged = true;
            } else
            if(x < targetX)
            {
                if(abs(y - targetY) < attackRange / 16)
                {
                    if(state != 26)
                    {
                        facing = 2;
                        attackSide = 2;
                        state = 26;
                    }
                } else
                {
                    if(y < targetY)
                        facing = 0;
                    else
                        facing = 3;
                    state = 1;
                }
                Game.canMoveLeft = false;
                engaged = true;
            } else
            if(targetX < x)
            {
                if(abs(y - targetY) < attackRange / 16)
                {
                    if(state != 26)
                    {
                        facing = 1;
                        attackSide = 1;
                        state = 26;
                    }
                } else
                {
                    if(y < targetY)
                        facing = 0;
                    else
                        facing = 3;
                    state = 1;
                }
                Game.canMoveRight = false;
                engaged = true;
            }
        } else
        if(abs(y - targetY) < attackRange / 16 && isWithinLeash(targetX, targetY) && state != 4)
        {
            // Lined up exactly on a row (tolerance 1): beyond 72 px walk in, and at 41 to 72 aim
            // and shoot. At 40 or less the state is left unchanged, but the enemy still counts as
            // engaged.
            int distance;
            if((distance = abs(targetX - x)) > 72)
            {
                if(x <= targetX)
                    facing = 2;
                else
                    facing = 1;
                state = 1;
            } else
            if(distance > 40)
            {
                animFrame = 0;
                if(x <= targetX)
                    facing = 2;
                else
                    facing = 1;
                state = 22;
            }
            engaged = true;
        } else
        if(abs(x - targetX) < attackRange / 16 && isWithinLeash(targetX, targetY) && state != 4)
        {
            int distance;
            if((distance = abs(targetY - y)) > 72)
            {
                if(y <= targetY)
                    facing = 0;
                else
                    facing = 3;
                state = 1;
            } else
            if(distance > 40)
            {
                animFrame = 0;
                if(y <= targetY)
                    facing = 0;
                else
                    facing = 3;
                state = 22;
            }
            engaged = true;
        }
        // Engaged frames run the chosen state; without engagement the cooldown or a random wander
        // runs instead.
        if(engaged)
        {
            if(state == 1)
            {
                tryMove(facing, true);
            } else
            if(state == 22)
            {
                waitTicks++;
                // Same 30-frame aim and first-free-slot shot as updateShooter, with [4] set to 1.
                if(waitTicks >= 30)
                {
                    waitTicks = 0;
                    state = 1;
                    for(int slot = 0; slot < 50; slot++)
                    {
                        if(game.projectiles[slot] != null)
                            continue;
                        game.projectiles[slot] = new int[5];
                        game.projectiles[slot][2] = facing;
                        game.projectiles[slot][4] = 1;
                        switch(facing)
                        {
                        case 0:
                            game.projectiles[slot][0] = x + 8;
                            game.projectiles[slot][1] = y + 4;
                            break;

                        case 1:
                            game.projectiles[slot][0] = x - 4;
                            game.projectiles[slot][1] = y + 8;
                            break;

                        case 2:
                            game.projectiles[slot][0] = x + 4;
                            game.projectiles[slot][1] = y + 8;
                            break;

                        case 3:
                            game.projectiles[slot][0] = x + 8;
                            game.projectiles[slot][1] = y - 8;
                            break;
                        }
                        game.projectiles[slot][3] = 0;
                        break;
                    }

                } else
                {
                    state = 22;
                }
            } else
            if(state == 26)
            {
                // The blow lands at animTick 20; drawType4 resets it once it passes 20 and sets
                // state 4.
                animTick++;
                if(animTick == 20)
                {
                    game.health -= damage;
                    if(game.playerState == 0)
                    {
                        game.playerState = 6;
                        game.hitKind = 42;
                        game.hitDirection = facing;
                        strikeCount++;
                    }
                }
            }
        } else
        if(state == 4)
        {
            // Cooldown: 9 frames (waitTicks above 8) before walking again.
            waitTicks++;
            if(waitTicks > 8)
            {
                waitTicks = 0;
                state = 1;
            }
        } else
        {
            state = 1;
            tryMove(facing, true);
        }
    }

    /**
     * Melee sprite for types 1 and 3 (variant 1 or 3) in direction code direction. By animTick:
     * 0-2 draws the normal walk cell, 3-7 the lunge frame from the attack image, and 8 and up the
     * walk cell again. animTick returns to 0 after 8, and the walker's blow at 6 falls in the
     * lunge window.
     */
    private void drawBody(Graphics g, int direction, int variant)
    {
        Image image = null;
        if(variant == 1)
            image = Game.enemy1AttackImage;
        else
        if(variant == 3)
            image = Game.enemy3AttackImage;
        if(animTick < 3)
        {
            if(variant == 1)
                drawTiles(g, Game.enemy1Image, x, y, direction * 3);
            else
            if(variant == 3)
                drawTiles(g, Game.enemy3Image, x, y, direction * 3);
            return;
        }
        // Offsets line the larger lunge frames up with the 31x33 body, e.g. direction 3 is drawn 1
        // px left and 11 px up.
        if(animTick < 8)
        {
            if(direction == 0)
                drawFrameAt(g, image, (x - 8) - Game.cameraX, (y - Game.cameraY) + 0, frameRects[0]);
            else
            if(direction == 3)
                drawFrameAt(g, image, (x - 1) - Game.cameraX, (y - 11) - Game.cameraY, frameRects[3]);
            else
            if(direction == 1)
                drawFrameAt(g, image, (x - 6) - Game.cameraX, (y - 6) - Game.cameraY, frameRects[1]);
            else
            if(direction == 2)
                drawFrameAt(g, image, (x - 1) - Game.cameraX, (y - 5) - Game.cameraY, frameRects[2]);
        } else
        {
            if(variant == 1)
                drawTiles(g, Game.enemy1Image, x, y, direction * 3);
            else
            if(variant == 3)
                drawTiles(g, Game.enemy3Image, x, y, direction * 3);
            if(animTick > 8)
                animTick = 0;
        }
    }

    /**
     * Draws a 26x4 white frame 9 px above the sprite and a red fill of up to 24 px inside it,
     * clipped to a 176x208 area at the clip origin.
     */
    private void drawHealthBar(Graphics g, int drawX, int drawY)
    {
        g.setClip(Game.clipOriginX, Game.clipOriginY, 176, 208);
        g.setColor(0xffffff);
        // Centred on width * 14 / 24: width 31 gives 18, so the frame starts 5 px right of the
        // sprite's left edge.
        g.fillRect((drawX - Game.cameraX + (width * 14) / 24) - 13, (drawY - Game.cameraY - 5) - 4, 26, 4);
        g.setColor(0xff0000);
        // Fill width is health * 24 / maxHealth with integer division: 30 of 60 gives 12 px, and 1
        // of 60 gives 0.
        g.fillRect((drawX - Game.cameraX + (width * 14) / 24) - 12, (drawY - Game.cameraY - 5) - 3, (health * 24) / maxHealth, 2);
        g.setColor(0xffffff);
    }

    /**
     * Boss sprite in 48x55 cells of bossImage. Striking shows cells along y 60: stateTimer 0-14 at
     * x 48, 15-29 at x 96, and x 0 from 30 on. Walking uses row 0 at (2 - facing) * 96, plus 48
     * when stateTimer is odd, so facing 1 alternates x 96 and 144. It gets no health bar, since
     * drawRegion is used instead of drawTiles.
     */
    private void drawType7(Graphics g)
    {
        if(state == 2)
        {
            if(stateTimer >= 30)
            {
                drawRegion(g, Game.bossImage, x - Game.cameraX, y - Game.cameraY, 0, 60, 48, 55, 20);
            } else
            {
                drawRegion(g, Game.bossImage, x - Game.cameraX, y - Game.cameraY, 48 + (stateTimer / 15) * 48, 60, 48, 55, 20);
            }
        } else
        {
            drawRegion(g, Game.bossImage, x - Game.cameraX, y - Game.cameraY, (2 - facing) * 96 + 48 * (stateTimer % 2), 0, 48, 55, 20);
        }
    }

    /**
     * Draws cell frame of a sheet of width x height cells laid out row by row. It clips to the
     * enemy's cell on screen, then draws the whole sheet shifted so the wanted cell falls inside
     * the clip. Example: 31x33 cells in a 93 px wide sheet give 3 columns, and frame 4 is column
     * 1, row 1, source (31, 33). Each sprite drawn this way also gets a health bar.
     */
    private void drawTiles(Graphics g, Image image, int drawX, int drawY, int frame)
    {
        g.setClip(drawX - Game.cameraX, drawY - Game.cameraY, width, height);
        int columns = image.getWidth() / width;
        g.drawImage(image, (drawX - (frame % columns) * width) - Game.cameraX, (drawY - (frame / columns) * height) - Game.cameraY, 20);
        drawHealthBar(g, drawX, drawY);
    }

    private void drawFrameAt(Graphics g, Image image, int drawX, int drawY, int rect[])
    {
        drawRegion(g, image, drawX, drawY, rect[0], rect[1], rect[2], rect[3], 20);
    }

    private static void drawRegion(Graphics g, Image image, int drawX, int drawY, int srcX, int srcY, int regionWidth, int regionHeight, 
            int anchor)
    {
        // Clip to the target rectangle, shift the image so (srcX, srcY) lands at (drawX, drawY),
        // then reset the clip to 176x208 at the origin for later drawing.
        g.setClip(drawX, drawY, regionWidth, regionHeight);
        g.drawImage(image, drawX - srcX, drawY - srcY, anchor);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Type 5 sprite, in 46 px rows picked by (2 - facing): facing 2 is row 0 and facing 1 row 46.
     * In state 22 it shows the strike cell at x 68 for animTick 3-7 and resets animTick after 8.
     * Otherwise animFrame flips between cells 0 and 34 every third render. updateBasic never
     * changes animFrame, so this is the type's only walk animation.
     */
    private void drawType5(Graphics g)
    {
        if(state == 22)
        {
            if(animTick < 3)
            {
                drawRegion(g, Game.enemy5Image, x - Game.cameraX, y - Game.cameraY, 0, (2 - facing) * 46, 34, 46, 20);
            } else
            if(animTick < 8)
            {
                drawRegion(g, Game.enemy5Image, x - Game.cameraX, y - Game.cameraY, 68, (2 - facing) * 46, 34, 46, 20);
            } else
            {
                drawRegion(g, Game.enemy5Image, x - Game.cameraX, y - Game.cameraY, 0, (2 - facing) * 46, 34, 46, 20);
                if(animTick > 8)
                    animTick = 0;
            }
        } else
        {
            idleTimer = (idleTimer + 1) % 3;
            if(idleTimer == 0)
                animFrame = (animFrame + 1) % 2;
            drawRegion(g, Game.enemy5Image, x - Game.cameraX, y - Game.cameraY, animFrame * 34, (2 - facing) * 46, 34, 46, 20);
        }
    }

    /**
     * Type 4 sprite. In state 22 the still cell facing * 3 shows from waitTicks 10 on, and a walk
     * cell before that. In state 26 the walk cell shows until animTick 16, then for 16-19 the
     * strike cell (x 48, row attackSide * 32, shifted 16 px toward attackSide), then the walk cell
     * again. Once animTick passes 20 it resets to 0 and state becomes 4, the cooldown updateArcher
     * waits out.
     */
    private void drawType4(Graphics g)
    {
        if(state == 22)
            if(waitTicks >= 10)
                drawTiles(g, Game.enemy4Image, x, y, facing * 3);
            else
                drawTiles(g, Game.enemy4Image, x, y, 1 + (facing * 3 + animFrame));
        else
        if(state == 26)
            if(animTick < 16)
                drawTiles(g, Game.enemy4Image, x, y, 1 + (facing * 3 + animFrame));
            else
            if(animTick < 20)
                switch(attackSide)
                {
                case 0:
                    drawRegion(g, Game.enemy4Image, x - Game.cameraX, (y - Game.cameraY) + 16, 48, attackSide * 32, 24, 32, 20);
                    break;

                case 1:
                    drawRegion(g, Game.enemy4Image, (x - Game.cameraX) - 16, y - Game.cameraY, 48, attackSide * 32, 24, 32, 20);
                    break;

                case 2:
                    drawRegion(g, Game.enemy4Image, (x - Game.cameraX) + 16, y - Game.cameraY, 48, attackSide * 32, 24, 32, 20);
                    break;

                case 3:
                    drawRegion(g, Game.enemy4Image, x - Game.cameraX, (y - Game.cameraY) - 16, 48, attackSide * 32, 24, 32, 20);
                    break;
                }
            else
            {
                drawTiles(g, Game.enemy4Image, x, y, 1 + (facing * 3 + animFrame));
                if(animTick > 20)
                {
                    animTick = 0;
                    state = 4;
                }
            }
        else
        {
            // Outside attacks animFrame flips between 0 and 1 every second render, giving cells
            // facing * 3 + 1 and + 2.
            idleTimer = (idleTimer + 1) % 2;
            if(idleTimer == 0)
                animFrame = (animFrame + 1) % 2;
            drawTiles(g, Game.enemy4Image, x, y, 1 + (facing * 3 + animFrame));
        }
    }

    /**
     * Type 6. After a strike finishes, this draw call turns it around, sets state 24 and widens
     * attackRange to 96. updateSkirmisher restores 32 once the player is more than 48 px away.
     */
    private void drawType6(Graphics g)
    {
        // States 1, 4 and 24 share the walk cells; other states draw nothing here, and render
        // still adds the effect.
        switch(state)
        {
        case 1:
        case 4:
        case 24:
            drawTiles(g, Game.enemy6Image, x, y, facing * 3 + animFrame);
            break;

        case 2:
            // Strike: animTick 0-2 shows the cell at x 0, 3-7 the lunge cell at x 38 shifted 8 px
            // toward attackSide, then x 0 until animTick passes 8.
            if(animTick < 3)
            {
                drawRegion(g, Game.enemy6Image, x - Game.cameraX, y - Game.cameraY, 0, attackSide * 27, 19, 27, 20);
            } else
            if(animTick < 8)
            {
                switch(attackSide)
                {
                case 0:
                    drawRegion(g, Game.enemy6Image, x - Game.cameraX, (y - Game.cameraY) + 8, 38, attackSide * 27, 19, 27, 20);
                    break;

                case 1:
                    drawRegion(g, Game.enemy6Image, (x - Game.cameraX) - 8, y - Game.cameraY, 38, attackSide * 27, 19, 27, 20);
                    break;

                case 2:
                    drawRegion(g, Game.enemy6Image, (x - Game.cameraX) + 8, y - Game.cameraY, 38, attackSide * 27, 19, 27, 20);
                    break;

                case 3:
                    drawRegion(g, Game.enemy6Image, x - Game.cameraX, (y - Game.cameraY) - 8, 38, attackSide * 27, 19, 27, 20);
                    break;
                }
            } else
            {
                drawRegion(g, Game.enemy6Image, x - Game.cameraX, y - Game.cameraY, 0, attackSide * 27, 19, 27, 20);
                if(animTick > 8)
                {
                    animTick = 0;
                    state = 2;
                    facing = 3 - facing;
                    state = 24;
                    attackRange = 96;
                }
            }
            break;
        }
    }

    /**
     * Plays three 30x33 frames of the shared hit effect over this enemy while it is the one in
     * hitEnemyId, one frame per render. It then releases the slot so another melee hit can
     * register. The x shift of (32 - width) / 2 centres the effect: width 19 gives 6 px left.
     */
    private void drawEffect(Graphics g)
    {
        if(game.attackCounter != 0 && game.hitEnemyId == groupId)
        {
            drawRegion(g, Game.hitEffectImage, (x - Game.cameraX) - (32 - width) / 2, y - Game.cameraY, 30 * game.hitEffectFrame, 0, 30, 33, 20);
            // hitEffectFrame lives on game and advances only for the enemy matching hitEnemyId
            // while attackCounter is nonzero.
            game.hitEffectFrame++;
            if(game.hitEffectFrame > 2)
            {
                game.hitEffectFrame = 0;
                game.attackCounter--;
                game.hitEnemyId = -1;
                // A hit type 6 ends a retreat, with range 32 again, and turns to face the attacker:
                // the opposite of the player's direction group.
                if(type == 6)
                {
                    if(state == 24)
                    {
                        state = 1;
                        attackRange = 32;
                    }
                    facing = 3 - (Game.playerFrame - 1) / 3;
                }
            }
        }
    }

    /**
     * Same cell pattern as type 1 in render, with the enemy3 images.
     */
    private void drawType3(Graphics g)
    {
        switch(state)
        {
        default:
            break;

        case 1:
        case 4:
            drawTiles(g, Game.enemy3Image, x, y, facing * 3 + animFrame);
            break;

        case 2:
            drawBody(g, attackSide, 3);
            break;
        }
    }

    /**
     * Per-frame entry with the player's position. Triggers run first on every call, in any phase;
     * then phase 0 runs the AI for the type and phase 3 the death count.
     */
    public final void update(int targetX, int targetY)
    {
        checkTriggers(game.levelIndex);
        switch(phase)
        {
        case 0:
            // The switch to phase 3 comes on the update after health falls to 0 or below, and
            // returns before any AI runs. Type 8 is excluded, so it never enters phase 3.
            if(health <= 0 && type != 8)
            {
                phase = 3;
                return;
            }
            if(type == 1)
            {
                updateWalker(targetX, targetY);
                return;
            }
            if(type == 2)
            {
                updateShooter(targetX, targetY);
                return;
            }
            if(type == 5)
            {
                updateBasic(targetX, targetY);
                return;
            }
            if(type == 4)
            {
                updateArcher(targetX, targetY);
                return;
            }
            if(type == 3)
            {
                updateWalker(targetX, targetY);
                return;
            }
            if(type == 6)
            {
                updateSkirmisher(targetX, targetY);
                return;
            }
            if(type == 8)
            {
                checkTouch(targetX, targetY);
                return;
            }
            if(type == 7)
            {
                updateSentry(targetX, targetY);
                return;
            }
            break;

        // Death count: on the 8th frame it clears the shared hit effect, adds one to
        // game.skillCounter and rolls a drop.
        case 3:
            deathTimer++;
            if(deathTimer == 8)
            {
                game.hitEffectFrame = 0;
                game.hitEnemyId = -1;
                game.skillCounter++;
                rollDrop();
                // The extra increment moves deathTimer to 9 so the block above does not repeat,
                // and render draws the drop from then on.
                deathTimer++;
                return;
            }
            break;
        }
    }

    /**
     * Types 1 and 3. Inside the leash, when touching or lined up with the player, it walks into
     * striking position and strikes in state 2. Otherwise it wanders and pauses in state 4 after a
     * blocked step. While its own hit effect is playing it applies hits and then returns without
     * moving.
     */
    private void updateWalker(int targetX, int targetY)
    {
        applyPlayerHits();
        boolean engaged = false;
        if(game.attackCounter != 0 && game.hitEnemyId == groupId)
            return;
        // Touching: strike if lined up within attackRange / 16 on the axis across the offset,
        // otherwise sidestep. The player's move toward this enemy is blocked either way.
        if(overlaps(targetX, targetY, 16, 32) && isWithinLeash(targetX, targetY))
        {
            if(y < targetY - 16)
            {
                if(abs(x - targetX) < attackRange / 16)
                {
                    facing = 0;
                    attackSide = 0;
                    state = 2;
                } else
                {
                    if(targetX >= spawnX - 96 && targetX <= (spawnX + 96) - 16)
                    {
                        if(x < targetX)
                            facing = 2;
                        else
                            facing = 1;
                    } else
                    {
                        facing = 0;
                    }
                    state = 1;
                }
                Game.canMoveUp = false;
                engaged = true;
            } else
            if(targetY < y - 16)
            {
                if(abs(x - targetX) < attackRange / 16)
                {
                    facing = 3;
                    attackSide = 3;
                    state = 2;
                } else
                {
                    if(targetX >= spawnX - 96 && targetX <= (spawnX + 96) - 16)
                    {
                        if(x < targetX)
                            facing = 2;
                        else
                            facing = 1;
                    } else
                    {
                        facing = 3;
                    }
                    state = 1;
                }
                Game.canMoveDown = false;
                engaged = true;
            } else
            if(x < targetX)
            {
                if(abs(y - targetY) < attackRange / 16)
                {
                    facing = 2;
                    attackSide = 2;
                    state = 2;
                } else
                {
                    if(y < targetY)
                        facing = 0;
                    else
                        facing = 3;
                    state = 1;
                }
                Game.canMoveLeft = false;
                engaged = true;
            } else
            if(targetX < x)
            {
                if(abs(y - targetY) < attackRange / 16)
                {
                    facing = 1;
                    attackSide = 1;
                    state = 2;
                } else
                {
                    if(y < targetY)
                        facing = 0;
                    else
                        facing = 3;
                    state = 1;
                }
                Game.canMoveRight = false;
                engaged = true;
            }
        } else
        if(abs(y - targetY) < attackRange / 16 && isWithinLeash(targetX, targetY))
        {
            // Lined up on a row: compare 16 px tiles. Example: x 100 (tile 6) and targetX 140
            // (tile 8) gives 6 < 7, so walk on; at x 120 (tile 7) it strikes.
            if(x <= targetX)
            {
                if(x / 16 < targetX / 16 - 1)
                {
                    facing = 2;
                    state = 1;
                } else
                {
                    state = 2;
                    attackSide = 2;
                    Game.canMoveLeft = false;
                }
            } else
            if(x / 16 > targetX / 16)
            {
                facing = 1;
                state = 1;
            } else
            {
                state = 2;
                attackSide = 1;
                Game.canMoveRight = false;
            }
            engaged = true;
        } else
        if(abs(x - targetX) < attackRange / 16 && isWithinLeash(targetX, targetY))
        {
            // Column version: with larger y it strikes within one tile of the player, with smaller
            // y within two. E.g. y 100 (tile 6) and targetY 60 (tile 3) gives 6 > 4, so it walks
            // toward smaller y.
            if(y > targetY)
            {
                if(y / 16 > targetY / 16 + 1)
                {
                    facing = 3;
                    state = 1;
                } else
                {
                    state = 2;
                    attackSide = 3;
                    Game.canMoveDown = false;
                }
            } else
            if(y / 16 < targetY / 16 - 2)
            {
                facing = 0;
                state = 1;
            } else
            {
                state = 2;
                attackSide = 0;
                Game.canMoveUp = false;
            }
            engaged = true;
        }
        if(engaged)
        {
            if(state == 1)
            {
                animFrame = animFrame == 2 ? 0 : animFrame + 1;
                // Blocked step: try the rotated direction without a random flip, then the opposite
                // of that, where tryMove may pick a random facing.
                if(!tryMove(facing, false))
                {
                    facing = rotateDirection(facing, false);
                    if(!tryMove(facing, false))
                    {
                        facing = 3 - facing;
                        tryMove(facing, true);
                    }
                }
            } else
            if(state == 2)
            {
                // Blow at animTick 6; drawBody resets animTick after 8.
                animTick++;
                if(animTick == 6)
                {
                    game.health -= damage;
                    if(game.playerState == 0)
                    {
                        game.playerState = 6;
                        game.hitKind = 0;
                        game.hitDirection = facing;
                        strikeCount++;
                    }
                }
            }
        } else
        if(state == 4)
        {
            // Pause of 11 frames (idleTimer above 10) before walking again.
            idleTimer++;
            if(idleTimer > 10)
            {
                idleTimer = 0;
                state = 1;
            }
        } else
        {
            state = 1;
            idleTimer = (idleTimer + 1) % 2;
            animFrame = animFrame == 2 ? 0 : animFrame + 1;
            // A blocked wander step has already set a random facing inside tryMove; state 4 then
            // holds the enemy still.
            if(!tryMove(facing, true))
                state = 4;
        }
    }

    /**
     * Collision box used by overlaps and the cell size used by drawTiles and the health bar;
     * unknown types leave both at 0.
     */
    private void setSizeForType(int enemyType)
    {
        switch(enemyType)
        {
        case 1:
            width = 31;
            height = 33;
            return;

        case 2:
            width = 24;
            height = 27;
            return;

        case 3:
            width = 31;
            height = 33;
            return;

        case 4:
            width = 24;
            height = 32;
            return;

        case 5:
            width = 23;
            height = 46;
            return;

        case 6:
            width = 19;
            height = 27;
            return;

        case 7:
            width = 47;
            height = 51;
            return;

        case 8:
            width = 16;
            height = 32;
            return;
        }
    }

    /**
     * Turns 0 to 1, 1 to 3, 2 to 0 and 3 to 2, each a right angle. With allowFlip, half the time
     * it takes the opposite of that, which is still a right angle from the input but on the other
     * side.
     */
    private static int rotateDirection(int direction, boolean allowFlip)
    {
        int rotated = 0;
        switch(direction)
        {
        case 0:
            rotated = 1;
            break;

        case 1:
            rotated = 3;
            break;

        case 2:
            rotated = 0;
            break;

        case 3:
            rotated = 2;
            break;
        }
        if(allowFlip)
            if((random.nextInt() >>> 1) % 2 == 1)
                rotated = 3 - rotated;
        return rotated;
    }

    /**
     * Type 8 only blocks the player's move toward it. It never calls applyPlayerHits and never
     * attacks.
     */
    private void checkTouch(int targetX, int targetY)
    {
        if(overlaps(targetX, targetY, 16, 32))
        {
            if(y < targetY - 16)
            {
                Game.canMoveUp = false;
                return;
            }
            if(targetY < y - 16)
            {
                Game.canMoveDown = false;
                return;
            }
            if(x < targetX)
            {
                Game.canMoveLeft = false;
                return;
            }
            if(targetX < x)
                Game.canMoveRight = false;
        }
    }

    /**
     * Tests the player's point against the box spawn ± range * 16. The box has a left margin and a
     * top margin outside it (16 and 32 px) and strips of those widths inside its right and bottom
     * edges. A point in both an x strip and a y strip, one of the four corners, is rejected.
     * Example with spawnX 200, rangeX 6: px must be 89 to 295, and 90 lies in the left strip.
     */
    private boolean isWithinLeash(int px, int py)
    {
        if(px <= spawnX - rangeX * 16 - 16 || px >= spawnX + rangeX * 16 || py <= spawnY - rangeY * 16 - 32 || py >= spawnY + rangeY * 16)
            return false;
        if(px < spawnX - rangeX * 16 && py < spawnY - rangeY * 16)
            return false;
        if(px < spawnX - rangeX * 16 && py > (spawnY + rangeY * 16) - 32)
            return false;
        if(px > (spawnX + rangeX * 16) - 16 && py < spawnY - rangeY * 16)
            return false;
        return px <= (spawnX + rangeX * 16) - 16 || py <= (spawnY + rangeY * 16) - 32;
    }

    /**
     * Visible test on a 128x116 window starting at the camera position; used only by the level 1
     * boss triggers.
     */
    private boolean isOnScreen(int px, int py)
    {
        if(px < Game.cameraX || py < Game.cameraY)
            return false;
        return px < Game.cameraX + 128 && py < Game.cameraY + 116;
    }

    /**
     * Type 6: same approach and strike rules as updateWalker, including the early return while its
     * hit effect plays, but with a random side when turning after a block. In state 24, entered by
     * drawType6 after a strike, it ignores the player and keeps moving away; drawEffect ends that
     * state when the enemy is hit.
     */
    private void updateSkirmisher(int targetX, int targetY)
    {
        applyPlayerHits();
        boolean engaged = false;
        if(game.attackCounter != 0 && game.hitEnemyId == groupId)
            return;
        // state 24 fails all three engagement tests, so a retreating enemy falls through to the
        // movement at the end.
        if(overlaps(targetX, targetY, 16, 32) && isWithinLeash(targetX, targetY) && state != 24)
        {
            if(y < targetY - 16)
            {
                if(abs(x - targetX) < attackRange / 16)
                {
                    facing = 0;
                    attackSide = 0;
                    state = 2;
                } else
                {
                    if(targetX >= spawnX - 96 && targetX <= (spawnX + 96) - 16)
                    {
                        if(x < targetX)
                            facing = 2;
                        else
                            facing = 1;
                    } else
                    {
                        facing = 0;
                    }
                    state = 1;
                }
                Game.canMoveUp = false;
                engaged = true;
            } else
            if(targetY < y - 16)
            {
                if(abs(x - targetX) < attackRange / 16)
                {
                    facing = 3;
                    attackSide = 3;
                    state = 2;
                } else
                {
                    if(targetX >= spawnX - 96 && targetX <= (spawnX + 96) - 16)
                    {
                        if(x < targetX)
                            facing = 2;
                        else
                            facing = 1;
                    } else
                    {
                        facing = 3;
                    }
                    state = 1;
                }
                Game.canMoveDown = false;
                engaged = true;
            } else
            if(x < targetX)
            {
                if(abs(y - targetY) < attackRange / 16)
                {
                    facing = 2;
                    attackSide = 2;
                    state = 2;
                } else
                {
                    if(y < targetY)
                        facing = 0;
                    else
                        facing = 3;
                    state = 1;
                }
                Game.canMoveLeft = false;
                engaged = true;
            } else
            if(targetX < x)
            {
                if(abs(y - targetY) < attackRange / 16)
                {
                    facing = 1;
                    attackSide = 1;
                    state = 2;
                } else
                {
                    if(y < targetY)
                        facing = 0;
                    else
                        facing = 3;
                    state = 1;
                }
                Game.canMoveRight = false;
                engaged = true;
            }
        } else
        if(abs(y - targetY) < attackRange / 16 && isWithinLeash(targetX, targetY) && state != 24)
        {
            if(x <= targetX)
            {
                if(x / 16 < targetX / 16 - 1)
                {
                    facing = 2;
                    state = 1;
                } else
                {
                    state = 2;
                    attackSide = 2;
                    Game.canMoveLeft = false;
                }
            } else
            if(x / 16 > targetX / 16)
            {
                facing = 1;
                state = 1;
            } else
            {
                state = 2;
                attackSide = 1;
                Game.canMoveRight = false;
            }
            engaged = true;
        } else
        if(abs(x - targetX) < attackRange / 16 && isWithinLeash(targetX, targetY) && state != 24)
        {
            if(y > targetY)
            {
                if(y / 16 > targetY / 16 + 1)
                {
                    facing = 3;
                    state = 1;
                } else
                {
                    state = 2;
                    attackSide = 3;
                    Game.canMoveDown = false;
                }
            } else
            if(y / 16 < targetY / 16 - 2)
            {
                facing = 0;
                state = 1;
            } else
            {
                state = 2;
                attackSide = 0;
                Game.canMoveUp = false;
            }
            engaged = true;
        }
        if(engaged)
        {
            if(state == 1)
            {
                animFrame = animFrame == 2 ? 0 : animFrame + 1;
                if(!tryMove(facing, false))
                {
                    facing = rotateDirection(facing, true);
                    if(!tryMove(facing, false))
                    {
                        facing = 3 - facing;
                        tryMove(facing, true);
                    }
                }
            } else
            if(state == 2)
            {
                animTick++;
                if(animTick == 6)
                {
                    game.health -= damage;
                    if(game.playerState == 0)
                    {
                        game.playerState = 6;
                        game.hitKind = 0;
                        game.hitDirection = facing;
                        strikeCount++;
                    }
                }
            }
        } else
        if(state == 4)
        {
            idleTimer++;
            if(idleTimer > 10)
            {
                idleTimer = 0;
                state = 1;
            }
        } else
        {
            idleTimer = (idleTimer + 1) % 2;
            animFrame = animFrame == 2 ? 0 : animFrame + 1;
            // Retreat: the distance test runs only after a blocked first step. Once the Manhattan
            // distance to the player passes 48 (e.g. 30 + 20 = 50), it walks again with range 32.
            if(state == 24)
            {
                if(!tryMove(facing, false))
                {
                    facing = rotateDirection(facing, true);
                    if(!tryMove(facing, false))
                    {
                        facing = 3 - facing;
                        tryMove(facing, true);
                    }
                    if(abs(x - targetX) + abs(y - targetY) > 48)
                    {
                        state = 1;
                        attackRange = 32;
                    }
                }
            } else
            {
                state = 1;
                if(!tryMove(facing, true))
                    state = 4;
            }
        }
    }

    /**
     * Scripted one-shot events for the level index. Each game.triggerFired[level][i] flag is set
     * once, together with game.dialogIndex, and game.dialogReady is cleared. The else-if chains
     * let at most one event fire per call. Every enemy runs this on each update, so a test that
     * does not check type fires for whichever enemy meets it first. Boss events switch
     * game.bossActive, which updateSentry and applyPlayerHits read.
     */
    private void checkTriggers(int level)
    {
        if(level == 0)
        {
            // overlaps is given the player's position as a 32x48 box.
            if(!game.triggerFired[0][0] && overlaps(game.playerX, game.playerY, 32, 48))
            {
                game.triggerFired[0][0] = true;
                game.dialogIndex = 0;
                game.dialogReady = false;
            } else
            if(!game.triggerFired[0][1] && type == 8 && overlaps(game.playerX, game.playerY, 32, 48))
            {
                game.triggerFired[0][1] = true;
                game.dialogIndex = 1;
                game.dialogReady = false;
                game.figureSpawns[0] = false;
                game.levelOpen[0] = true;
            }
        } else
        if(level == 1)
        {
            // From level 1 on, the start event is tested with game.inStartZone, and on levels 1 to
            // 4 it also waits for dialogReady before firing.
            if(!game.triggerFired[1][0] && game.inStartZone(game.playerX, game.playerY, Game.levelId))
            {
                if(game.dialogReady)
                {
                    game.triggerFired[1][0] = true;
                    game.dialogIndex = 2;
                    game.dialogReady = false;
                    game.figureSpawns[1] = false;
                }
            } else
            if(!game.triggerFired[1][1] && overlaps(game.playerX, game.playerY, 32, 48))
            {
                if(game.dialogReady && !game.figureSpawns[1])
                {
                    game.triggerFired[1][1] = true;
                    game.dialogIndex = 3;
                    game.dialogReady = false;
                }
            } else
            if(!game.triggerFired[1][2] && type == 7 && isOnScreen(x, y) && state == 1)
            {
                // Activation needs the boss on screen and walking. stateTimer 10 shortens its
                // first walk before an attack to 5 steps.
                game.triggerFired[1][2] = true;
                game.dialogIndex = 4;
                game.dialogReady = false;
                game.bossActive = true;
                stateTimer = 10;
            } else
            if(!game.triggerFired[1][3] && type == 7 && isOnScreen(x, y) && health <= 2 * game.maxEnergy && state == 1)
            {
                // Defeat at 2 * maxEnergy, the level where applyPlayerHits stops taking health
                // off. It sets game.enemiesFrozen and deactivates the boss.
                game.triggerFired[1][3] = true;
                game.dialogIndex = 5;
                game.dialogReady = false;
                game.bossSpawns[1] = false;
                game.levelOpen[1] = true;
                game.enemiesFrozen = true;
                game.bossActive = false;
            }
        } else
        if(level == 2)
        {
            if(!game.triggerFired[2][0] && game.inStartZone(game.playerX, game.playerY, Game.levelId))
            {
                if(game.dialogReady)
                {
                    game.triggerFired[2][0] = true;
                    game.dialogIndex = 6;
                    game.dialogReady = false;
                }
            } else
            if(!game.triggerFired[2][1] && overlaps(game.playerX, game.playerY, 32, 48) && game.dialogReady)
            {
                game.triggerFired[2][1] = true;
                game.dialogIndex = 7;
                game.dialogReady = false;
            }
        } else
        if(level == 3)
        {
            if(!game.triggerFired[3][0] && game.inStartZone(game.playerX, game.playerY, Game.levelId))
            {
                if(game.dialogReady)
                {
                    game.triggerFired[3][0] = true;
                    game.dialogIndex = 8;
                    game.dialogReady = false;
                }
            } else
            if(!game.triggerFired[3][1] && overlaps(game.playerX, game.playerY, 32, 48) && game.dialogReady)
            {
                game.triggerFired[3][1] = true;
                game.dialogIndex = 9;
                game.dialogReady = false;
            }
        } else
        if(level == 4)
        {
            if(!game.triggerFired[4][0] && game.inStartZone(game.playerX, game.playerY, Game.levelId))
            {
                if(game.dialogReady)
                {
                    game.triggerFired[4][0] = true;
                    game.dialogIndex = 11;
                    game.dialogReady = false;
                }
            } else
            if(!game.triggerFired[4][1] && overlaps(game.playerX, game.playerY, 32, 48) && game.dialogReady)
            {
                game.triggerFired[4][1] = true;
                game.dialogIndex = 12;
                game.dialogReady = false;
                game.bossSpawns[4] = false;
                game.enemiesFrozen = true;
                game.bossActive = false;
            }
        } else
        if(level == 5)
        {
            // Here, as on levels 6 and 7, the start event fires without waiting for dialogReady.
            if(!game.triggerFired[5][0] && game.inStartZone(game.playerX, game.playerY, Game.levelId))
            {
                game.triggerFired[5][0] = true;
                game.dialogIndex = 14;
                game.dialogReady = false;
            } else
            if(!game.triggerFired[5][1] && type == 7 && overlaps(game.playerX, game.playerY, 32, 48) && state == 1)
            {
                game.triggerFired[5][1] = true;
                game.dialogIndex = 15;
                game.dialogReady = false;
                game.bossActive = true;
                stateTimer = 10;
            } else
            if(!game.triggerFired[5][2] && type == 7 && overlaps(game.playerX, game.playerY, 32, 48) && health <= 2 * game.maxEnergy && state == 1)
            {
                game.triggerFired[5][2] = true;
                game.dialogIndex = 16;
                game.dialogReady = false;
                game.bossSpawns[5] = false;
                game.enemiesFrozen = true;
                game.bossActive = false;
            }
        } else
        if(level == 6)
        {
            if(!game.triggerFired[6][0] && game.inStartZone(game.playerX, game.playerY, Game.levelId))
            {
                game.triggerFired[6][0] = true;
                game.dialogIndex = 18;
                game.dialogReady = false;
            }
        } else
        if(level == 7)
            if(!game.triggerFired[7][0] && game.inStartZone(game.playerX, game.playerY, Game.levelId))
            {
                game.triggerFired[7][0] = true;
                game.dialogIndex = 19;
                game.dialogReady = false;
            } else
            if(!game.triggerFired[7][1] && type == 7 && overlaps(game.playerX, game.playerY, 32, 48) && state == 1)
            {
                game.triggerFired[7][1] = true;
                game.dialogIndex = 20;
                game.dialogReady = false;
                game.bossActive = true;
                stateTimer = 10;
            } else
            if(!game.triggerFired[7][2] && type == 7 && health <= 0)
            {
                // On level 7 the boss keeps losing health in applyPlayerHits, so this event waits
                // for health 0 or below.
                game.triggerFired[7][2] = true;
                game.dialogIndex = 21;
                game.dialogReady = false;
            }
    }

    // Moves one step and clamps to the leash box; on a blocked move optionally picks a random new facing.
    private boolean tryMove(int direction, boolean randomizeOnBlock)
    {
        // computeMove returns the new x and y, and [2] equal to 1 is treated as blocked. The
        // position is then clamped to the leash box, and hitting the clamp also counts as blocked.
        int result[] = game.computeMove(x, y, direction, attackRange / 16);
        x = result[0];
        y = result[1];
        // Example with minX 104 and maxX 296: x stays within 104 to 279; y likewise stays within
        // minY to maxY - 33.
        if(x < minX)
        {
            x = minX;
            result[2] = 1;
        } else
        if(x >= maxX - 16)
        {
            x = (maxX - 16) - 1;
            result[2] = 1;
        }
        if(y < minY)
        {
            y = minY;
            result[2] = 1;
        } else
        if(y >= maxY - 32)
        {
            y = (maxY - 32) - 1;
            result[2] = 1;
        }
        // With randomizeOnBlock the new facing is any of 0 to 3, possibly the same one.
        if(randomizeOnBlock && result[2] == 1)
        {
            facing = (random.nextInt() >>> 1) % 4;
            return false;
        }
        return result[2] != 1;
    }

    /**
     * Draws by phase: phase 0 the type's sprite plus any hit effect, phase 3 the death effect for
     * deathTimer up to 8 and then the drop icon.
     */
    public final void render(Graphics g)
    {
        switch(phase)
        {
        case 0:
            switch(type)
            {
            default:
                break;

            // Type 1 is drawn inline: walk cells in states 1 and 4, the melee sprite in state 2,
            // and only the effect in other states.
            case 1:
                switch(state)
                {
                case 1:
                case 4:
                    drawTiles(g, Game.enemy1Image, x, y, facing * 3 + animFrame);
                    drawEffect(g);
                    return;

                case 2:
                    drawBody(g, attackSide, 1);
                    drawEffect(g);
                    return;
                }
                drawEffect(g);
                return;

            case 5:
                drawType5(g);
                break;

            case 4:
                drawType4(g);
                break;

            case 3:
                drawType3(g);
                break;

            case 2:
                if(state == 22)
                    drawRegion(g, Game.enemy2AttackImage, x - Game.cameraX, y - Game.cameraY, 0, facing * 25, 21, 25, 20);
                else
                    drawTiles(g, Game.enemy2Image, x, y, facing * 3 + animFrame);
                break;

            case 6:
                drawType6(g);
                break;

            case 7:
                drawType7(g);
                break;

            case 8:
                g.drawImage(Game.figureImage, x - Game.cameraX, y - Game.cameraY, 20);
                break;
            }
            drawEffect(g);
            return;

        case 3:
            if(deathTimer <= 8)
            {
                int drawX = x - Game.cameraX;
                int drawY = y - Game.cameraY;
                // Death frames step every 2 counts: deathTimer 5 uses source x 60.
                drawRegion(g, Game.hitEffectImage, drawX, drawY, (deathTimer / 2) * 30, 0, 30, 33, 20);
                return;
            }
            // Drops are drawn 8 px right and 16 px down from the enemy's corner.
            int dropX = (x - Game.cameraX) + 8;
            int dropY = (y - Game.cameraY) + 16;
            // A boss beaten on levelId 7 shows a fixed region of bossImage instead of a drop.
            if(type == 7 && Game.levelId == 7)
            {
                drawRegion(g, Game.bossImage, dropX, dropY, 143, 80, 45, 26, 20);
                return;
            }
            // Icons are 24x18 at column dropType * 24, so dropType 5 sits at x 120. Values 3 and
            // up are shown only while playerState is 0.
            if(dropType < 3)
                drawRegion(g, Game.goldIconImage, dropX, dropY, dropType * 24, 0, 24, 18, 20);
            else
            if(game.playerState == 0)
                drawRegion(g, Game.goldIconImage, dropX, dropY, dropType * 24, 0, 24, 18, 20);
            return;
        }
    }

    /**
     * Once killCount passes 3, 6, 9 or 12 (for itemCount 0-3), the kill gives drop 3.
     * While that one is still pending, later such kills give 5.
     */
    private void rollDrop()
    {
        // Example: itemCount 1 needs killCount above 6, so the 7th kill qualifies; itemCount 4 and
        // up skips this path.
        if(game.itemCount < 4 && game.killCount > 3 * (game.itemCount + 1))
        {
            if(game.pickupArmed)
            {
                dropType = 5;
                return;
            } else
            {
                dropType = 3;
                game.pickupArmed = true;
                return;
            }
        }
        // Uniform 0-7, so 0, 1 and 2 each come up with 1/8 chance. Anything higher, or any roll
        // while pendingAction is set, becomes 2 if the player is under a tenth of max health, otherwise
        // 5.
        dropType = (random.nextInt() >>> 1) % 800 / 100;
        if(dropType > 2 || game.pendingAction != 0)
            if(game.health < game.maxHealth / 10)
                dropType = 2;
            else
                dropType = 5;
    }
}
