/*
 * Models one combatant in an artillery duel on a field 512 pixels wide. It holds the unit's spot
 * on the terrain, its barrel angle, health and per-weapon ammunition, and it draws the unit and
 * runs a computer opponent's turn. Movement and drawing ask GameCanvas about the terrain, and
 * firing hands projectiles to GameCanvas particles or shells. The AI is a state machine kept in
 * static fields that every Robot shares. chooseTarget resets it, think advances it one step per
 * call until it returns true, and fireBestShot then uses the angle, power or target that think
 * gathered. Screen coordinates apply, so a smaller y is higher up.
 */
package BrivoLia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Robot {
    Image imgLeft;
    Image imgRight;
    Image healthBar;
    Graphics healthBarGraphics;
    /**
     * Degrees measured from straight up: 0 points up, 90 is horizontal, and the sign is the
     * facing, with positive meaning right.
     */
    int angle;
    /**
     * Barrel tip offset: the sin lookup divided by 512 and rounded to nearest by adding 256 before
     * the shift. Every method here that changes angle recomputes this and dyLine.
     */
    int dxLine;
    int dyLine;
    int x;
    int y;
    int health;
    int mode;
    /**
     * Death animation counter, set to 11 when health first reaches zero and counted down once per
     * draw.
     */
    int flashTimer;
    int score;
    int index;
    /**
     * Rounds per weapon, indexed by mode. fire only decrements a positive count, so -1 stays -1.
     */
    int[] ammo;
    int targetIndex;

    // ---- AI state ----
    static int aiState;
    /**
     * Static, so one AI plan is shared by all robots and a second robot planning at the same time
     * would overwrite it.
     */
    static int stateCounter;
    static int bestError;
    static int bestAngle;
    static int bestPower;
    /**
     * The point the search aims at. scanTargets may replace it with the middle of a group, with
     * targetY set to 0.
     */
    static int targetX;
    static int targetY;

    boolean computerControlled;

    /**
     * n picks the sprite pair, frames 6+2n and 7+2n. Any load failure is swallowed.
     */
    Robot(int n) {
        angle = 45;
        ammo = new int[8];
        x = 10;
        y = 0;
        dxLine = 0;
        dyLine = 0;
        targetIndex = 0;
        try {
            imgLeft = BrivoLia.loadFrame(1, 6 + n * 2);
            imgRight = BrivoLia.loadFrame(1, 7 + n * 2);
            healthBar = Image.createImage(17, 3);
            healthBarGraphics = healthBar.getGraphics();
            score = 0;
        } catch (Exception ignored) {}
    }

    final void initLane(int lane) {
        // Lanes 0 to 3 give x = 64, 192, 320 and 448, spread evenly over the 512-pixel field. Odd
        // lanes start facing left.
        x = 128 * lane + 64;
        angle = (lane % 2 > 0) ? -45 : 45;
        y = GameCanvas.findSurface(x, 120);
        dxLine = (GameCanvas.sinLookup(angle) + 256) >> 9;
        dyLine = (GameCanvas.cosLookup(angle) + 256) >> 9;
        setHealth(100);
        mode = 1;
        // All slots are cleared first, so slot 7 stays at 0. Slots 0 and 5 get -1, which fire
        // never decrements.
        for (int k = 0; k < 8; k++) ammo[k] = 0;
        ammo[0] = -1;
        ammo[1] = 5;
        ammo[2] = 1;
        ammo[3] = 2;
        ammo[4] = 2;
        ammo[5] = -1;
        ammo[6] = 1;
        targetIndex = 0;
        flashTimer = 0;
        score = 0;
        // By the formula below, lane 2 gives 1 - 0 + 2 = 3 and lane 3 gives 1 - 1 + 2 = 2.
        index = lane;
        // Initial target is the paired robot of the neighbouring lane
        targetIndex = 1 - lane % 2 + lane / 2 * 2;
    }

    final void setHealth(int hp) {
        // The bonus and the death animation fire only when health goes from positive to zero or
        // below, so hitting a dead robot again does not repeat them.
        if (health > 0 && hp <= 0) {
            health = 0;
            GameCanvas.addBonusToRobots();
            flashTimer = 11;
        }
        if (hp < 0) hp = 0;
        health = hp;
        // Redraws the bar on a black background. The fill is red below 33, yellow from 33 and
        // green from 66, and its width is hp*15/100, so 100 gives 15 px and 50 gives 7 px.
        healthBarGraphics.setColor(0);
        healthBarGraphics.fillRect(0, 0, 17, 3);
        healthBarGraphics.setColor(16711680);
        if (hp >= 33) healthBarGraphics.setColor(16776960);
        if (hp >= 66) healthBarGraphics.setColor(65280);
        if (hp > 0) healthBarGraphics.fillRect(1, 1, hp * 15 / 100, 1);
    }

    final int getHealth() {
        return health;
    }

    final void damage(int amount) {
        // A negative amount heals.
        setHealth(getHealth() - amount);
    }

    final void setMode(int m) {
        mode = m;
    }

    /**
     * ox and oy are the view offset, subtracted from every world coordinate.
     */
    final void draw(Graphics g, int ox, int oy, int gameState) {
        // Once dead, flashTimer values 11 to 8 show the first death frame and 7 to 5 show the
        // second, 3 px lower. Values 4 to 1 show nothing while still counting down, and after that
        // nothing is drawn.
        if (health < 1) {
            if (flashTimer > 0) {
                if (flashTimer > 7) {
                    g.drawImage(angle > 0 ? GameCanvas.deathRightImage1 : GameCanvas.deathLeftImage1, x - 7 - ox, y - oy - 13, Graphics.TOP | Graphics.LEFT);
                } else if (flashTimer > 4) {
                    g.drawImage(angle > 0 ? GameCanvas.deathRightImage2 : GameCanvas.deathLeftImage2, x - 7 - ox, y - oy - 13 + 3, Graphics.TOP | Graphics.LEFT);
                }
                flashTimer--;
            }
            return;
        }
        int dx = dxLine;
        int dy = dyLine;
        // The barrel is two parallel lines one pixel apart, pivoting 9 px above the robot's feet.
        g.drawLine(x - ox, y - oy - 9, x + dx - ox, y - dy - oy - 9);
        g.drawLine(x - ox + 1, y - oy - 9, x + dx - ox + 1, y - dy - oy - 9);
        g.drawImage(angle < 0 ? imgLeft : imgRight, x - 7 - ox, y - oy - 13, Graphics.TOP | Graphics.LEFT);
        // The health bar appears only in game states 0 to 2, 5 and 6.
        if (gameState <= 2 || gameState == 6 || gameState == 5) {
            g.drawImage(healthBar, x - 7 - ox - 1, y - oy - 21, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moving against the facing first flips the angle. Take y = 100: ground found at 94 is a climb
     * of more than 4 px, so x stays put; ground at 103 is snapped to and returns true; ground at
     * 110 only drops y to 104 and returns false.
     */
    final boolean moveX(int dx) {
        if (dx < 0 && angle > 0) {
            angle = -angle;
            dxLine = (GameCanvas.sinLookup(angle) + 256) >> 9;
            dyLine = (GameCanvas.cosLookup(angle) + 256) >> 9;
        }
        if (dx > 0 && angle < 0) {
            angle = -angle;
            dxLine = (GameCanvas.sinLookup(angle) + 256) >> 9;
            dyLine = (GameCanvas.cosLookup(angle) + 256) >> 9;
        }
        int nx = x + dx;
        if (nx < 0) nx = 0;
        if (nx >= 512) nx = 511;
        int ny = GameCanvas.findSurface(nx, y);
        if (ny < y - 4) {
            // The step is refused, so the surface is measured again at the old column.
            ny = GameCanvas.findSurface(x, y);
        } else {
            x = nx;
        }
        if (ny <= y + 4) {
            y = ny;
            return true;
        }
        y += 4;
        return false;
    }

    /**
     * Unlike moveX, this moves both coordinates by the given delta and succeeds in the air.
     */
    final boolean step(int dx, int dy) {
        if (dx < 0 && angle > 0) {
            angle = -angle;
            dxLine = (GameCanvas.sinLookup(angle) + 256) >> 9;
            dyLine = (GameCanvas.cosLookup(angle) + 256) >> 9;
        }
        if (dx > 0 && angle < 0) {
            angle = -angle;
            dxLine = (GameCanvas.sinLookup(angle) + 256) >> 9;
            dyLine = (GameCanvas.cosLookup(angle) + 256) >> 9;
        }
        int nx = x + dx;
        int ny = y + dy;
        if (nx < 0) nx = 0;
        if (nx >= 512) nx = 511;
        int surf = GameCanvas.findSurface(nx, ny);
        // The ground lies below the new point, so the robot moves there freely.
        if (surf > ny) {
            x = nx;
            y = ny;
            return true;
        }
        // Ground more than 1 px above the new point blocks the move. Ground within 1 px is landed
        // on.
        if (surf < ny - 1) return false;
        x = nx;
        y = surf;
        return true;
    }

    final boolean isClear() {
        // Dead robots always report true. Otherwise the result is true when findSurface gives a y
        // at or above the robot's own y.
        if (health < 1) return true;
        int surf = GameCanvas.findSurface(x, y);
        return surf <= y;
    }

    /**
     * A positive d moves the angle toward vertical on either side: 45 becomes 35, and -45 becomes
     * -35. The clamps keep the sign, so rotating never changes facing.
     */
    final void rotate(int d) {
        if (angle > 0) {
            angle -= d;
            if (angle < 1) angle = 1;
            if (angle > 135) angle = 135;
        } else {
            angle += d;
            if (angle > -1) angle = -1;
            if (angle < -135) angle = -135;
        }
        dxLine = (GameCanvas.sinLookup(angle) + 256) >> 9;
        dyLine = (GameCanvas.cosLookup(angle) + 256) >> 9;
    }

    /**
     * Only the size is clamped, to 135. Unlike rotate, this can change the sign or reach 0.
     */
    final void setAngle(int a) {
        angle = a;
        if (angle < -135) angle = -135;
        if (angle > 135) angle = 135;
        dxLine = (GameCanvas.sinLookup(angle) + 256) >> 9;
        dyLine = (GameCanvas.cosLookup(angle) + 256) >> 9;
    }

    final int getAngle() {
        return angle;
    }

    // ---- Fire weapon based on current mode ----

    final void fire(int power) {
        if (health < 1) return;
        if (ammo[mode] > 0) ammo[mode]--;
        // The muzzle is the barrel tip, measured from the pivot 9 px above y.
        int px = x + dxLine;
        int py = y - dyLine - 9;
        switch (mode) {
            // Fifteen particles in slots 0 to 14 use the offsets -4, +8, 0, +4 and -8, each three
            // times. Range is fixed at 100, so power is ignored.
            case 0:
                int range = 100;
                GameCanvas.particles[0].launch(mode, px, py, angle - 4, range, 0);
                GameCanvas.particles[1].launch(mode, px, py, angle + 8, range, 1);
                GameCanvas.particles[2].launch(mode, px, py, angle, range, 2);
                GameCanvas.particles[3].launch(mode, px, py, angle + 4, range, 3);
                GameCanvas.particles[4].launch(mode, px, py, angle - 8, range, 4);
                GameCanvas.particles[5].launch(mode, px, py, angle - 4, range, 5);
                GameCanvas.particles[6].launch(mode, px, py, angle + 8, range, 6);
                GameCanvas.particles[7].launch(mode, px, py, angle, range, 7);
                GameCanvas.particles[8].launch(mode, px, py, angle + 4, range, 8);
                GameCanvas.particles[9].launch(mode, px, py, angle - 8, range, 9);
                GameCanvas.particles[10].launch(mode, px, py, angle - 4, range, 10);
                GameCanvas.particles[11].launch(mode, px, py, angle + 8, range, 11);
                GameCanvas.particles[12].launch(mode, px, py, angle, range, 12);
                GameCanvas.particles[13].launch(mode, px, py, angle + 4, range, 13);
                GameCanvas.particles[14].launch(mode, px, py, angle - 8, range, 14);
                break;
            case 1:
                GameCanvas.particles[0].launch(mode, px, py, angle, power, 0);
                break;
            case 2:
                GameCanvas.particles[0].launch(mode, px, py, angle, power, 0);
                break;
            case 4:
                // The shell is placed two barrel offsets ahead, at the robot's ground y. Modes
                // with no case here launch nothing.
                GameCanvas.addShell(x + 2 * dxLine, y);
                break;
            case 5:
                GameCanvas.particles[0].launch(mode, px, py, angle, power, 0);
                break;
        }
    }

    // ---- AI: simulate trajectory and return distance of the impact point from (tx, ty) ----

    final int shotError(int tx, int ty, int ang, int pow) {
        // Simulates the shot in 8.8 fixed point without touching the world. Wind adds wind*5 to vx
        // every step and is also folded into the starting velocity. Each step advances py with the
        // current vy before gravity adds 32, which is an eighth of a pixel.
        int sx = GameCanvas.sinLookup(ang) + 256 >> 9;
        int sy = GameCanvas.cosLookup(ang) + 256 >> 9;
        int px = (x + sx) << 8;
        int py = (y - sy - 9) << 8;
        int dx = GameCanvas.wind * 5;
        int vx = GameCanvas.sinLookup(ang) * pow / 300 + dx;
        int vy = -GameCanvas.cosLookup(ang) * pow / 300;
        int steps = 0;
        for (;;) {
            py += vy;
            vx += dx;
            px += vx;
            vy += 32;
            steps++;
            int tx2 = px >> 8;
            int ty2 = py >> 8;
            // 999999 equals the starting bestError and state 11 compares strictly, so a shot
            // leaving the 512-pixel field never becomes the best.
            if (tx2 < 0 || tx2 >= 512) return 999999;
            // The flight stops at the first solid pixel. An impact at (200,150) with the target at
            // (180,160) scores 20 + 10 = 30, a Manhattan distance.
            if (GameCanvas.isSolid(tx2, ty2)) break;
        }
        int ex = tx - (px >> 8);
        int ey = ty - (py >> 8);
        if (ex < 0) ex = -ex;
        if (ey < 0) ey = -ey;
        return ex + ey;
    }

    // ---- State machine ----

    final void setTarget(Robot t) {
        // A null argument or the robot itself is ignored. A robot not found in the array leaves
        // targetIndex unchanged.
        if (t == this) return;
        if (t == null) return;
        for (int k = 0; k < GameCanvas.robotCount; k++) {
            if (GameCanvas.robots[k] == t) {
                targetIndex = k;
            }
        }
    }

    final void chooseTarget() {
        // Resets the shared AI plan, so the state machine restarts at the shell check.
        aiState = 1;
        stateCounter = -2;
        bestError = 999999;
        int dx = 35;
        // Another live robot wins only if it is under 35 px away horizontally. If the current
        // target is dead or out of range, the threshold becomes 9999 and the nearest live robot is
        // taken.
        if (targetIndex >= GameCanvas.robotCount || GameCanvas.robots[targetIndex].health <= 0)
            dx = 9999;
        for (int k = 0; k < GameCanvas.robotCount; k++) {
            if (GameCanvas.robots[k] == this || GameCanvas.robots[k].health <= 0) continue;
            int dist = GameCanvas.robots[k].x - x;
            if (dist < 0) dist = -dist;
            // The comparison is strict, so on a tie the lower index is kept. With the target 50 px
            // away, a robot at 20 px takes over but one at 40 px does not.
            if (dist < dx) {
                targetIndex = k;
                dx = dist;
            }
        }
        targetX = GameCanvas.robots[targetIndex].x;
        targetY = GameCanvas.robots[targetIndex].y;
        // Face target
        if (targetX > x) {
            if (angle < 0) {
                angle = -angle;
                dxLine = (GameCanvas.sinLookup(angle) + 256) >> 9;
                dyLine = (GameCanvas.cosLookup(angle) + 256) >> 9;
            }
        } else if (angle > 0) {
            angle = -angle;
            dxLine = (GameCanvas.sinLookup(angle) + 256) >> 9;
            dyLine = (GameCanvas.cosLookup(angle) + 256) >> 9;
        }
        // AI weapon selection
        int choice = GameCanvas.random.nextInt() % 4;
        setMode(1);
        switch (choice) {
            case 0: setMode(1); break;
            case 1: setMode(2); break;
            case 2: setMode(5); break;
            default:
                // This is the horizontal gap corrected by wind*10. A gap of 120 with wind 4 gives
                // 80, which is within 90, so mode 2 is chosen.
                int diff = GameCanvas.robots[targetIndex].x - x - GameCanvas.wind * 10;
                if (diff >= -90 && diff <= 90)
                    setMode(2);
                else
                    setMode(1);
                break;
        }
        // Fall back when the chosen weapon's counter is used up
        if (mode == 2 && ammo[2] == 0) setMode(1);
        if (mode == 1 && ammo[1] == 0) setMode(5);
    }

    /**
     * Each call does one step and returns true once the plan is finished, or for any state not
     * listed. The parameter shadows the field, so case 12 names this.mode explicitly.
     */
    final boolean think(int mode) {
        // Search grid: state 11 divides each power by 5, giving 10 to 200.
        int[] powers = {50, 150, 300, 420, 550, 650, 800, 1000};
        int[] angles = {10, 25, 37, 45, 53, 67, 85, 100};
        switch (aiState) {
            case 1:
                // States 1 to 5 react to a type 7 shell less than 50 px away horizontally and less
                // than 80 px away vertically, after the halving. The robot moves one pixel toward
                // the shell's side, sometimes jumping, and each case with no such shell goes to
                // state 6.
                for (int k = 0; k < GameCanvas.shellCount; k++) {
                    if (GameCanvas.shells[k].type != 7) continue;
                    int sdx = GameCanvas.shells[k].posX - x;
                    int sdy = (GameCanvas.shells[k].posY - y) / 2;
                    if (sdx > -50 && sdx < 50 && sdy > -40 && sdy < 40) {
                        if (sdx > 0) {
                            if (sdx - sdy > 25) GameCanvas.jump(1);
                            moveX(1);
                            aiState = 3;
                        } else {
                            if (sdx + sdy < -25) GameCanvas.jump(-1);
                            moveX(-1);
                            aiState = 2;
                        }
                        return false;
                    }
                }
                stateCounter = -1;
                aiState = 6;
                break;
            case 2:
                // The robot keeps moving left while the shell stays left. If the shell is now to
                // the right, it steps right once and switches to 5, so it reverses only once. When
                // x does not change, it stops and goes to state 6.
                for (int k = 0; k < GameCanvas.shellCount; k++) {
                    if (GameCanvas.shells[k].type != 7) continue;
                    int sdx = GameCanvas.shells[k].posX - x;
                    int sdy = (GameCanvas.shells[k].posY - y) / 2;
                    if (sdx > -50 && sdx < 50 && sdy > -40 && sdy < 40) {
                        int prev = x;
                        if (sdx > 0) {
                            moveX(1);
                            aiState = 5;
                        } else {
                            if (sdx + sdy < -25) GameCanvas.jump(-1);
                            moveX(-1);
                        }
                        if (prev != x) return false;
                        break;
                    }
                }
                stateCounter = -1;
                aiState = 6;
                break;
            case 3:
                // This mirrors state 2, with a single reversal into state 4.
                for (int k = 0; k < GameCanvas.shellCount; k++) {
                    if (GameCanvas.shells[k].type != 7) continue;
                    int sdx = GameCanvas.shells[k].posX - x;
                    int sdy = (GameCanvas.shells[k].posY - y) / 2;
                    if (sdx > -50 && sdx < 50 && sdy > -40 && sdy < 40) {
                        int prev = x;
                        if (sdx > 0) {
                            if (sdx - sdy > 25) GameCanvas.jump(1);
                            moveX(1);
                        } else {
                            moveX(-1);
                            aiState = 4;
                        }
                        if (prev != x) return false;
                        break;
                    }
                }
                stateCounter = -1;
                aiState = 6;
                break;
            case 4:
                // States 4 and 5 only continue in one direction, so a shell on the other side
                // leaves x unchanged and ends the evasion.
                for (int k = 0; k < GameCanvas.shellCount; k++) {
                    if (GameCanvas.shells[k].type != 7) continue;
                    int sdx = GameCanvas.shells[k].posX - x;
                    int sdy = (GameCanvas.shells[k].posY - y) / 2;
                    if (sdx > -50 && sdx < 50 && sdy > -40 && sdy < 40) {
                        int prev = x;
                        if (sdx <= 0) moveX(-1);
                        if (prev != x) return false;
                        break;
                    }
                }
                stateCounter = -1;
                aiState = 6;
                break;
            case 5:
                for (int k = 0; k < GameCanvas.shellCount; k++) {
                    if (GameCanvas.shells[k].type != 7) continue;
                    int sdx = GameCanvas.shells[k].posX - x;
                    int sdy = (GameCanvas.shells[k].posY - y) / 2;
                    if (sdx > -50 && sdx < 50 && sdy > -40 && sdy < 40) {
                        int prev = x;
                        if (sdx > 0) moveX(1);
                        if (prev != x) return false;
                        break;
                    }
                }
                stateCounter = -1;
                aiState = 6;
                break;
            case 6:
                // A target within 38 px has its gap multiplied by -90, which flips the sign. A
                // target 10 px to the right gives -900, so the robot goes to state 7 and walks
                // left, away from it. A gap of 0 also leads to state 7.
                if (x < 40) GameCanvas.jump(1);
                if (x > 472) GameCanvas.jump(-1);
                int diff = targetX - x;
                if (diff < 38 && diff > -38) diff *= -90;
                if (diff > 0) aiState = 8;
                else aiState = 7;
                break;
            case 7:
                diff = targetX - x;
                if (diff < 38 && diff > -38) diff *= -90;
                // When the robot is lower than the target, half the height gap is added to the
                // distance it keeps. A gap of -90 with the robot 40 px lower becomes -110, so it
                // jumps and moves.
                int yoff = (y - targetY) / 2;
                if (yoff > 0) diff += diff > 0 ? yoff : -yoff;
                int prev = x;
                if (diff < -100) GameCanvas.jump(-1);
                if (diff < -80) moveX(-1);
                // The robot moves one pixel per call. Once x stops changing, because it is far
                // enough or blocked, the aim search begins.
                if (prev == x) {
                    stateCounter = 0;
                    aiState = 11;
                }
                break;
            case 8:
                diff = targetX - x;
                if (diff < 38 && diff > -38) diff *= -90;
                yoff = (y - targetY) / 2;
                if (yoff > 0) diff += diff > 0 ? yoff : -yoff;
                prev = x;
                if (diff > 100) GameCanvas.jump(1);
                if (diff > 80) moveX(1);
                if (prev == x) {
                    stateCounter = 0;
                    aiState = 11;
                }
                break;
            case 11:
                // Each call tests one of 64 candidates. A stateCounter of 19 tests angles[3] = 45
                // with powers[2]/5 = 60, signed toward the target, and the strict comparison keeps
                // the first best on ties.
                if (stateCounter < 64) {
                    int ang;
                    if (targetX > x)
                        ang = angles[stateCounter % 8];
                    else
                        ang = -angles[stateCounter % 8];
                    int pw = powers[stateCounter / 8] / 5;
                    int err = shotError(targetX, targetY, ang, pw);
                    if (err < bestError) {
                        bestError = err;
                        bestPower = pw;
                        bestAngle = ang;
                    }
                    stateCounter++;
                } else {
                    aiState = 13;
                }
                break;
            case 12:
                // The counter runs on from 64 to 71, giving angle indexes 0 to 7. Each step traces
                // a straight line eight barrel lengths long from the muzzle. A robot hit switches
                // to mode 0; the first hit takes that angle, and later hits average with it, so 25
                // then 37 gives 31.
                if (stateCounter < 72) {
                    int ang;
                    if (targetX > x)
                        ang = angles[stateCounter % 8];
                    else
                        ang = -angles[stateCounter % 8];
                    int sx = GameCanvas.sinLookup(ang) + 256 >> 9;
                    int sy = GameCanvas.cosLookup(ang) + 256 >> 9;
                    int px = x + sx;
                    int py = y - sy - 9;
                    GameCanvas.stepProjectile(px, py, px + sx * 8, py - sy * 8);
                    if (GameCanvas.hitRobot >= 0) {
                        if (this.mode == 0) bestAngle = (ang + bestAngle) / 2;
                        else bestAngle = ang;
                        setMode(0);
                    }
                    stateCounter++;
                } else {
                    // Planning ends here. State 20 then falls to the default case, which also
                    // returns true.
                    aiState = 20;
                    return true;
                }
                break;
            case 13:
                // Runs once between the two searches. A successful scanTargets has already
                // replaced targetX and targetY with a group's middle.
                if (ammo[6] != 0 && scanTargets() != 0) {
                    setMode(6);
                }
                stateCounter = 64;
                aiState = 12;
                break;
            default:
                return true;
        }
        return false;
    }

    /**
     * count is the number of live robots to the right minus those to the left, with dx 0 counting
     * as right. lMag holds the two nearest left offsets as negative numbers, nearest first, and
     * rMag holds the two nearest right offsets.
     */
    final int scanTargets() {
        int count = 0;
        int[] lDist = {-1, -1};
        int[] rDist = {-1, -1};
        int[] lMag = {-999, -999};
        int[] rMag = {999, 999};
        int best = -1;
        int bestMag = 999;
        for (int k = 0; k < GameCanvas.robotCount; k++) {
            if (GameCanvas.robots[k] == this || GameCanvas.robots[k].health <= 0) continue;
            int dx = GameCanvas.robots[k].x - x;
            if (dx < 0) {
                count--;
                if (dx > lMag[0]) {
                    lDist[1] = lDist[0];
                    lMag[1] = lMag[0];
                    lDist[0] = k;
                    lMag[0] = dx;
                } else if (dx > lMag[1]) {
                    lDist[1] = k;
                    lMag[1] = dx;
                }
                dx = -dx;
            } else {
                count++;
                if (dx < rMag[0]) {
                    rDist[1] = rDist[0];
                    rMag[1] = rMag[0];
                    rDist[0] = k;
                    rMag[0] = dx;
                } else if (dx < rMag[1]) {
                    rDist[1] = k;
                    rMag[1] = dx;
                }
            }
            if (bestMag < dx) {
                bestMag = dx;
                best = k;
            }
        }
        // Robots at +80 and +110 with none to the left give count 2, nearest 80 > 50 and spacing
        // 30 < 45. That aims at x + 95 and returns 1.
        if (count > 1 && rMag[0] > 50 && rMag[1] - rMag[0] < 45) {
            targetY = 0;
            targetX = x + (rMag[1] + rMag[0]) / 2;
            return 1;
        }
        // Robots at -60 and -90 give spacing -30 > -45, which aims at x - 75 and returns -1.
        if (count < -1 && lMag[0] < -50 && lMag[1] - lMag[0] > -45) {
            targetY = 0;
            targetX = x + (lMag[1] + lMag[0]) / 2;
            return -1;
        }
        return 0;
    }

    final int fireBestShot() {
        // Mode 6 fires nothing here. It sets the aim cursor to the group middle, spends one round
        // and returns -1.
        if (mode == 6) {
            GameCanvas.aimCursorX = targetX;
            GameCanvas.aimCursorY = targetY;
            if (ammo[6] > 0) ammo[6]--;
            return -1;
        }
        // For a positive turnDelay the jitter lies within plus or minus turnDelay - 1; a turnDelay
        // of 0 makes % throw ArithmeticException. The jitter stays in bestAngle and bestPower, and
        // setAngle clamps the angle to 135 either way.
        bestAngle += GameCanvas.random.nextInt() % GameCanvas.turnDelay;
        bestPower += GameCanvas.random.nextInt() % GameCanvas.turnDelay;
        setAngle(bestAngle);
        fire(bestPower);
        return 0;
    }
}
