/*
 * Simulates one shot or pickup from launch through flight or fall, then its explosion, and draws
 * whichever stage it is in. launch sets 8.8 fixed-point position and velocity from an angle, a
 * power and the global wind, and picks the image, lifetime, delay and owner by type. Each tick,
 * update either moves the object while frame is 0 or advances the explosion frame, applying area
 * damage and score at one fixed frame; draw shows the in-flight sprite or the explosion stage for
 * that frame. A type of -1 marks the instance inactive, so one instance can be reused by calling
 * launch again. It shares state through GameCanvas statics: the robot array, wind, terrain
 * queries, and the resultX, resultY and hitRobot values read after stepProjectile.
 */
package BrivoLia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile {

    /**
     * Nothing is set here and type starts at -1, so update returns false and draw does nothing
     * until launch has run.
     */
    Projectile() {
    }

    /**
     * Velocity is the lookup value scaled by power/300: power 300 gives the lookup value itself
     * and power 150 gives half of it. Negative velY is upward, because update adds gravity as
     * positive velY.
     */
    final void launch(int projectileType, int x, int y, int angle, int power, int delay) {
        // positions and velocities are kept in 8.8 fixed point
        this.fixedX = x << 8;
        this.fixedY = y << 8;
        // Wind is in 8.8 units per tick: wind 2 gives 10, about 1/25 pixel. It is added to velX
        // once here and, for every type but 0, again on each flight tick.
        this.windSpeed = GameCanvas.wind * 5;
        this.velX = (GameCanvas.sinLookup(angle) * power) / 300;
        this.velX += this.windSpeed;
        this.velY = (-GameCanvas.cosLookup(angle) * power) / 300;
        this.posX = this.fixedX >> 8;
        this.posY = this.fixedY >> 8;
        // By default the robot whose turn it is owns the shot. Types 4 and 7 clear the owner
        // below.
        this.owner = GameCanvas.robots[GameCanvas.currentRobot];
        this.hitTarget = null;
        this.frame = 0;
        this.type = projectileType;
        // lifetime is counted down only in the ballistic branch of update. With 15, a type 0 shot
        // moves on 14 ticks and is deactivated on the 15th if it has hit nothing.
        this.lifetime = 1200;
        // delayTicks and bouncesLeft are reset here because the instance may be reused from an
        // earlier launch.
        this.delayTicks = 0;
        this.bouncesLeft = 0;

        // Types 1, 2 and 6 keep the defaults and differ only in image and in how their explosion
        // is handled later. The image field is assigned only in these cases.
        switch (this.type) {
            case 0:
                this.lifetime = 15;
                this.delayTicks = delay;
                this.image = GameCanvas.projectileImages[0];
                break;
            case 1:
            case 2:
                this.image = GameCanvas.projectileImages[0];
                break;
            case 3:
                this.image = GameCanvas.projectileImages[3];
                break;
            case 4:
                this.image = GameCanvas.projectileImages[2];
                this.owner = null;
                break;
            case 5:
                this.bouncesLeft = 2;
                this.image = GameCanvas.projectileImages[0];
                break;
            case 6:
                this.image = GameCanvas.projectileImages[1];
                break;
            case 7:
                this.lifetime = 5;
                this.image = GameCanvas.projectileImages[4];
                this.owner = null;
        }

    }

    /**
     * Returns false when the object is or becomes inactive, and also when a falling pickup (type 4
     * or 7) is resting on the surface with its type unchanged. So false alone does not mean the
     * object is gone; it is still drawn and rechecked next tick.
     */
    final boolean update() {
        try {
            // Inactive instances do no work.
            if (this.type < 0) {
                return false;
            } else if (this.frame == 0) {
                // Type 0 holds still for delay ticks before it starts moving; delayTicks is nonzero
                // only for that type.
                if (this.delayTicks > 0) {
                    --this.delayTicks;
                    return true;
                } else if (this.type == 3) {
                    return true;
                } else {
                    if (this.type == 7) {
                        // Type 7 is a pickup. The first living robot (health 0 or more) inside the
                        // box dx -8..8, dy -4..16 collects it. For example, a pickup at (100,100)
                        // and a robot at (105,110) give dx 5 and dy 10, so it is collected.
                        for (int index = 0; index < GameCanvas.robotCount; index++) {
                            if (GameCanvas.robots[index].health >= 0) {
                                int dx = GameCanvas.robots[index].x - this.posX;
                                int dy = GameCanvas.robots[index].y - this.posY;
                                if (dx > -9 && dx < 9 && dy > -5 && dy < 17) {
                                    // The pickup is marked consumed before the reward is chosen,
                                    // so every outcome removes it. Case 6 then overrides the type
                                    // to 2.
                                    this.type = -1;
                                    GameCanvas.messageTimer = 7;
                                    Robot robot = GameCanvas.robots[index];
                                    // nextInt() % 7 lies in -6..6, so its absolute value is 0..6,
                                    // each about equally likely. Values 0 and 1 both reach the
                                    // default ammo reward, which makes that outcome about twice as
                                    // likely as each of the others.
                                    switch (Math.abs(GameCanvas.random.nextInt() % 7)) {
                                        case 2:
                                            GameCanvas.messageText = BrivoLia.strings[73];
                                            ++robot.ammo[2];
                                            return false;
                                        case 3:
                                            GameCanvas.messageText = BrivoLia.strings[74];
                                            ++robot.ammo[3];
                                            return false;
                                        case 4:
                                            GameCanvas.messageText = BrivoLia.strings[75];
                                            ++robot.ammo[6];
                                            return false;
                                        case 5: {
                                            GameCanvas.messageText = BrivoLia.strings[76];
                                            // The health gain is capped at 100: health 90 becomes
                                            // 115 and is then clamped to 100.
                                            int health = robot.getHealth();
                                            health += 25;
                                            if (health > 100) {
                                                health = 100;
                                            }

                                            robot.setHealth(health);
                                            return false;
                                        }
                                        case 6:
                                            GameCanvas.messageText = BrivoLia.strings[77];
                                            this.type = 2;
                                            this.frame = 1;
                                            GameCanvas.playExplosionSound();
                                            // This turns the pickup into a type 2 blast already at
                                            // frame 1. The recursive call advances it to frame 2,
                                            // so the 40/20/15 damage lands at frame 15. Owner is
                                            // null for type 7, so no robot gains score and damaged
                                            // robots get a null target.
                                            return this.update();
                                        default:
                                            GameCanvas.messageText = BrivoLia.strings[72];
                                            ++robot.ammo[1];
                                            return false;
                                    }
                                }
                            }
                        }

                        // With no robot in reach, the pickup falls toward the surface at most 4
                        // pixels a tick: from y 100 with the surface at 110 it goes to 104, then
                        // 108, then snaps to 110. A surface above the pickup is snapped to in one
                        // step.
                        int surfaceY = GameCanvas.findSurface(this.posX, this.posY);
                        if (surfaceY != this.posY) {
                            if (surfaceY > this.posY + 4) {
                                this.posY += 4;
                                return true;
                            }

                            this.posY = surfaceY;
                            return true;
                        }

                        // At rest the type stays 7, so the pickup keeps being drawn and can still
                        // be collected on later ticks.
                        return false;
                    } else if (this.type == 4) {
                        // Type 4 drops without an owner and explodes on the first living robot
                        // inside the box dx -7..7, dy -2..9. That robot becomes hitTarget and
                        // takes the direct-hit damage.
                        for (int index = 0; index < GameCanvas.robotCount; index++) {
                            if (GameCanvas.robots[index].health >= 0) {
                                int dx = GameCanvas.robots[index].x - this.posX;
                                int dy = GameCanvas.robots[index].y - this.posY;
                                if (dx > -8 && dx < 8 && dy > -3 && dy < 10) {
                                    this.hitTarget = GameCanvas.robots[index];
                                    this.frame = 1;
                                    GameCanvas.playExplosionSound();
                                    return true;
                                }
                            }
                        }

                        // Same settling rule as the type 7 pickup, but at most 3 pixels a tick.
                        int surfaceY = GameCanvas.findSurface(this.posX, this.posY);
                        if (surfaceY != this.posY) {
                            if (surfaceY > this.posY + 3) {
                                this.posY += 3;
                                return true;
                            }

                            this.posY = surfaceY;
                            return true;
                        }

                        return false;
                    } else {
                        // The counter is decremented before the test, so a lifetime of 1200 allows
                        // 1199 moves.
                        --this.lifetime;
                        if (this.lifetime <= 0) {
                            this.type = -1;
                            return false;
                        } else {
                            int prevX = this.posX;
                            int prevY = this.posY;
                            // The position uses the velocity from before this tick's wind and
                            // gravity, so those changes take effect from the next move. Type 0
                            // skips both, so it flies in a straight line after launch.
                            this.fixedX += this.velX;
                            if (this.type != 0) {
                                this.velX += this.windSpeed;
                            }

                            this.fixedY += this.velY;
                            // The arithmetic shift floors, so a fixed value of -1 gives pixel -1,
                            // not 0.
                            this.posX = this.fixedX >> 8;
                            this.posY = this.fixedY >> 8;
                            // Only the horizontal range 0..511 is bounded. A shot may rise above
                            // the top and fall back.
                            if (this.posX < 0) {
                                this.type = -1;
                                return false;
                            } else if (this.posX >= 512) {
                                this.type = -1;
                                return false;
                            } else {
                                if (this.type != 0) {
                                    // Gravity is 32 in 8.8 units, that is 1/8 pixel per tick added
                                    // to the downward speed.
                                    this.velY += 32;
                                }

                                int moveX = this.posX - prevX;
                                int moveY = this.posY - prevY;
                                // The whole segment from the previous pixel to the new one is
                                // tested, so a fast shot cannot pass through thin terrain or a
                                // robot. On contact, resultX and resultY give the stopping point,
                                // and hitRobot holds the struck robot's index or a negative value.
                                if (GameCanvas.stepProjectile(prevX, prevY, this.posX, this.posY)) {
                                    this.posX = GameCanvas.resultX;
                                    this.posY = GameCanvas.resultY;
                                    if (GameCanvas.hitRobot >= 0) {
                                        // A direct hit records the robot so that it takes the
                                        // larger direct damage and is left out of the area loop.
                                        this.hitTarget = GameCanvas.robots[GameCanvas.hitRobot];
                                        this.frame = 1;
                                        return true;
                                    }

                                    if (this.type == 5) {
                                        // Type 5 takes its new velocity from bounce and keeps four
                                        // fifths of it by truncating integer division: 100 becomes
                                        // 80, and -7 becomes -5. With bouncesLeft at 2 it bounces
                                        // twice, and the third contact detonates it.
                                        this.velX = GameCanvas.bounce(this.posX, this.posY, this.velX, this.velY);
                                        this.velY = GameCanvas.getResultY();
                                        this.velX *= 4;
                                        this.velX /= 5;
                                        this.velY *= 4;
                                        this.velY /= 5;
                                        if (this.bouncesLeft > 0) {
                                            --this.bouncesLeft;
                                            return true;
                                        }

                                        this.frame = 1;
                                        return true;
                                    }

                                    // Any other type explodes where it touched terrain.
                                    this.frame = 1;
                                }

                                return true;
                            }
                        }
                    }
                }
            } else {
                // Impact sets frame to 1 and the first explosion tick raises it to 2. Damage at
                // frame 7 therefore lands six updates after impact, frame 15 lands fourteen
                // updates after, and the object is removed at frame 11 or frame 21.
                ++this.frame;
                switch (this.type) {
                    case 0:
                        if (this.frame == 7) {
                            // Type 0 explodes at frame 7. Every other robot within Manhattan
                            // distance 5 takes 1 damage, and the directly hit robot also takes 1,
                            // handled separately so it is not counted twice.
                            GameCanvas.explode(this.posX, this.posY, 8);

                            for (int index = 0; index < GameCanvas.robotCount; ++index) {
                                if (GameCanvas.robots[index] != this.hitTarget) {
                                    int dx = GameCanvas.robots[index].x - this.posX;
                                    int dy = GameCanvas.robots[index].y - this.posY;
                                    if (dx < 0) {
                                        dx = -dx;
                                    }

                                    if (dy < 0) {
                                        dy = -dy;
                                    }

                                    // A robot at dx 3 and dy 2 (sum 5) is damaged; one at dx 3 and
                                    // dy 3 (sum 6) is not.
                                    if (dx + dy < 6) {
                                        if (this.owner != null) {
                                            // The owner's score rises once per robot damaged. A
                                            // null owner (types 4 and 7) skips this.
                                            ++this.owner.score;
                                        }

                                        GameCanvas.robots[index].damage(1);
                                        // Damaged robots are given the shooter as their target,
                                        // which may be null.
                                        GameCanvas.robots[index].setTarget(this.owner);
                                    }
                                }
                            }

                            // Direct-hit damage and score are applied after the area loop, which
                            // skips this robot.
                            if (this.hitTarget != null) {
                                this.hitTarget.damage(1);
                                this.hitTarget.setTarget(this.owner);
                                if (this.owner != null) {
                                    ++this.owner.score;
                                }
                            }
                        }

                        if (this.frame > 10) {
                            this.type = -1;
                            return false;
                        }

                        return true;
                    // Type 2, including a type 7 pickup turned into a blast, and type 3 deal the
                    // heavy blast at frame 15.
                    case 2:
                    case 3:
                        if (this.frame == 15) {
                            GameCanvas.explode(this.posX, this.posY, 3);

                            // No health check is made here, so robots with negative health are
                            // damaged too.
                            for (int index = 0; index < GameCanvas.robotCount; ++index) {
                                if (GameCanvas.robots[index] != this.hitTarget) {
                                    int dx = GameCanvas.robots[index].x - this.posX;
                                    int dy = GameCanvas.robots[index].y - this.posY;
                                    int falloff = 0;
                                    if (dx < 0) {
                                        dx = -dx;
                                    }

                                    if (dy < 0) {
                                        dy = -dy;
                                    }

                                    int distance = dx + dy;
                                    // Damage falls off by Manhattan distance: under 9 gives 40, 9
                                    // to 15 gives 20, and 16 to 23 gives 15. Each robot hit adds 2
                                    // to the owner's score.
                                    if (distance < 24) {
                                        if (distance < 16) {
                                            if (distance < 9) {
                                                if (this.owner != null) {
                                                    this.owner.score += 2;
                                                }

                                                GameCanvas.robots[index].damage(40);
                                                GameCanvas.robots[index].setTarget(this.owner);
                                            } else {
                                                if (this.owner != null) {
                                                    this.owner.score += 2;
                                                }

                                                GameCanvas.robots[index].damage(20);
                                                GameCanvas.robots[index].setTarget(this.owner);
                                            }
                                        } else {
                                            if (this.owner != null) {
                                                this.owner.score += 2;
                                            }

                                            GameCanvas.robots[index].damage(15);
                                            GameCanvas.robots[index].setTarget(this.owner);
                                        }
                                    }
                                }
                            }

                            // The directly hit robot always takes the top 40, whatever its
                            // distance from the blast point.
                            if (this.hitTarget != null) {
                                this.hitTarget.damage(40);
                                this.hitTarget.setTarget(this.owner);
                                if (this.owner != null) {
                                    this.owner.score += 2;
                                }
                            }
                        }

                        if (this.frame > 20) {
                            this.type = -1;
                            return false;
                        }

                        return true;
                    // Types 1, 4, 5 and 6 take this lighter blast. Within Manhattan distance 5 a
                    // robot takes 8, from 6 to 10 it takes 4, and from 11 to 16 it takes 2; each
                    // robot damaged adds 2 to the owner's score.
                    default:
                        if (this.frame == 15) {
                            GameCanvas.explode(this.posX, this.posY, 4);

                            for (int index = 0; index < GameCanvas.robotCount; ++index) {
                                if (GameCanvas.robots[index] != this.hitTarget) {
                                    int dx = GameCanvas.robots[index].x - this.posX;
                                    int dy = GameCanvas.robots[index].y - this.posY;
                                    int falloff = 0;
                                    if (dx < 0) {
                                        dx = -dx;
                                    }

                                    if (dy < 0) {
                                        dy = -dy;
                                    }

                                    // For example, dx 7 and dy -5 give distance 12, which falls in
                                    // the 11..16 band for 2 damage.
                                    int distance = dx + dy;
                                    if (distance < 17) {
                                        if (distance < 11) {
                                            if (distance < 6) {
                                                if (this.owner != null) {
                                                    this.owner.score += 2;
                                                }

                                                GameCanvas.robots[index].damage(8);
                                                GameCanvas.robots[index].setTarget(this.owner);
                                            } else {
                                                if (this.owner != null) {
                                                    this.owner.score += 2;
                                                }

                                                GameCanvas.robots[index].damage(4);
                                                GameCanvas.robots[index].setTarget(this.owner);
                                            }
                                        } else {
                                            if (this.owner != null) {
                                                this.owner.score += 2;
                                            }

                                            GameCanvas.robots[index].damage(2);
                                            GameCanvas.robots[index].setTarget(this.owner);
                                        }
                                    }
                                }
                            }

                            // A direct hit takes 16, twice the closest area damage.
                            if (this.hitTarget != null) {
                                this.hitTarget.damage(16);
                                this.hitTarget.setTarget(this.owner);
                                if (this.owner != null) {
                                    this.owner.score += 2;
                                }
                            }
                        }

                        // Between frame 15 and this removal, the object only keeps the animation
                        // running.
                        if (this.frame > 20) {
                            this.type = -1;
                            return false;
                        }
                        break;
                }

                return true;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Positions are world coordinates shifted by the camera offset. Images are anchored at their
     * top left, so positions are moved back by part of the sprite size to place the image around
     * the projectile.
     */
    final void draw(Graphics graphics, int offsetX, int offsetY) {
        // Inactive instances draw nothing.
        if (this.type < 0) {
            return;
        } else {
            int baseX;
            int baseY;
            byte size;
            byte spreadX;
            int spreadY;
            // In flight, each type is drawn with its own offset from the projectile point, taken
            // from spriteSize.
            if (this.frame == 0) {
                byte spriteSize;
                switch (this.type) {
                    case 0:
                        spriteSize = 2;
                        graphics.setColor(0);
                        // A line whose start and end are the same point draws a single black pixel
                        // one pixel up and left of the position.
                        graphics.drawLine(this.posX - spriteSize / 2 - offsetX, this.posY - spriteSize / 2 - offsetY, this.posX - spriteSize / 2 - offsetX, this.posY - spriteSize / 2 - offsetY);
                        break;
                    case 1:
                    case 2:
                    case 5:
                        spriteSize = 2;
                        graphics.drawImage(this.image, this.posX - spriteSize / 2 - offsetX, this.posY - spriteSize / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        spriteSize = 4;
                        // Type 3 is shifted 2 left and 4 up, which raises the sprite above the
                        // point it rests on.
                        graphics.drawImage(this.image, this.posX - spriteSize / 2 - offsetX, this.posY - spriteSize * 2 / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        spriteSize = 8;
                        // Type 4 is shifted 4 left and only 2 up, since 8/4 is 2.
                        graphics.drawImage(this.image, this.posX - spriteSize / 2 - offsetX, this.posY - spriteSize / 4 - offsetY, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 6:
                        spriteSize = 4;
                        // 4 * 3 / 4 is 3, so type 6 is drawn 2 left and 3 up.
                        graphics.drawImage(this.image, this.posX - spriteSize / 2 - offsetX, this.posY - spriteSize * 3 / 4 - offsetY, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 7:
                        spriteSize = 4;
                        graphics.drawImage(this.image, this.posX - spriteSize / 2 - offsetX, this.posY - spriteSize * 2 / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // During the explosion, stages are chosen by frame ranges. Each case draws only up
                // to frame 15, so the later frames before removal show nothing.
                switch (this.type) {
                    case 0:
                        if (this.frame <= 15) {
                            if (this.frame == 1) {
                                // The sound comes from draw only while frame is exactly 1, that
                                // is, when a draw happens between the impact tick and the next
                                // update.
                                GameCanvas.playExplosionSound();
                            }

                            // The 8-pixel effect is centred by moving it back half its size.
                            // Frames 1 to 3, 4 to 6 and 7 to 15 use effect images 0, 1 and 2.
                            size = 8;
                            if (this.frame < 4) {
                                graphics.drawImage(GameCanvas.effectImages[0], this.posX - size / 2 - offsetX, this.posY - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 7) {
                                graphics.drawImage(GameCanvas.effectImages[1], this.posX - size / 2 - offsetX, this.posY - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(GameCanvas.effectImages[2], this.posX - size / 2 - offsetX, this.posY - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        if (this.frame <= 15) {
                            if (this.frame == 1) {
                                GameCanvas.playExplosionSound();
                            }

                            // The 16-pixel explosion is centred by subtracting 8. Frames 1 to 3
                            // use image 0, 4 to 6 image 1, 7 to 9 image 2, 10 to 13 image 3, and
                            // 14 to 15 image 2 again.
                            size = 16;
                            if (this.frame < 4) {
                                graphics.drawImage(GameCanvas.explosionImages[0], this.posX - size / 2 - offsetX, this.posY - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 7) {
                                graphics.drawImage(GameCanvas.explosionImages[1], this.posX - size / 2 - offsetX, this.posY - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 10) {
                                graphics.drawImage(GameCanvas.explosionImages[2], this.posX - size / 2 - offsetX, this.posY - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 14) {
                                graphics.drawImage(GameCanvas.explosionImages[3], this.posX - size / 2 - offsetX, this.posY - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 16) {
                                graphics.drawImage(GameCanvas.explosionImages[2], this.posX - size / 2 - offsetX, this.posY - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 18) {
                                graphics.drawImage(GameCanvas.explosionImages[1], this.posX - size / 2 - offsetX, this.posY - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(GameCanvas.explosionImages[0], this.posX - size / 2 - offsetX, this.posY - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        if (this.frame <= 15) {
                            if (this.frame == 1) {
                                GameCanvas.playExplosionSound();
                            }

                            // The blast is a cluster. A centre image sits at the point moved back
                            // by 8, and side puffs are offset 6 to either side and 5 up or down.
                            baseX = this.posX - 8;
                            baseY = this.posY - 8;
                            spreadX = 6;
                            spreadY = 5;
                            if (this.frame < 4) {
                                // Frames 1 to 3 show only the centre puff.
                                graphics.drawImage(GameCanvas.explosionImages[0], baseX - offsetX, baseY - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 7) {
                                // Frames 4 to 6 add two puffs below the centre, 6 pixels to either
                                // side and 5 down.
                                graphics.drawImage(GameCanvas.explosionImages[0], baseX - spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[0], baseX + spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[1], baseX - offsetX, baseY - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 10) {
                                // Frames 7 to 9 fill all four corners, with the upper pair one
                                // image stage behind the lower pair.
                                graphics.drawImage(GameCanvas.explosionImages[0], baseX - spreadX - offsetX, baseY - spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[0], baseX + spreadX - offsetX, baseY - spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[1], baseX - spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[1], baseX + spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[2], baseX - offsetX, baseY - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 14) {
                                graphics.drawImage(GameCanvas.explosionImages[1], baseX - spreadX - offsetX, baseY - spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[1], baseX + spreadX - offsetX, baseY - spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[2], baseX - spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[2], baseX + spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[3], baseX - offsetX, baseY - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 16) {
                                // Frames 14 and 15 show all four corners at image 3, the last
                                // stage drawn before the frame limit of 15.
                                graphics.drawImage(GameCanvas.explosionImages[3], baseX - spreadX - offsetX, baseY - spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[3], baseX + spreadX - offsetX, baseY - spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[3], baseX - spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[3], baseX + spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[2], baseX - offsetX, baseY - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (this.frame < 18) {
                                graphics.drawImage(GameCanvas.explosionImages[2], baseX - spreadX - offsetX, baseY - spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[2], baseX + spreadX - offsetX, baseY - spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[2], baseX - spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[2], baseX + spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[1], baseX - offsetX, baseY - offsetY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(GameCanvas.explosionImages[1], baseX - spreadX - offsetX, baseY - spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[1], baseX + spreadX - offsetX, baseY - spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[1], baseX - spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[1], baseX + spreadX - offsetX, baseY + spreadY - offsetY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(GameCanvas.explosionImages[0], baseX - offsetX, baseY - offsetY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    // Other types, including 0 outside its cases, draw nothing while exploding.
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Set by launch from the type; cases 1 and 2 share image 0 with types 0 and 5.
     */
    Image image;

    /**
     * 0 while in flight or falling; 1 or more counts explosion ticks from impact.
     */
    int frame;
    /**
     * Bounces type 5 may still make before a contact detonates it.
     */
    int bouncesLeft;
    /**
     * Position in 8.8 fixed point, so 256 is one pixel.
     */
    int fixedX;
    int fixedY;
    /**
     * Whole-pixel position, usually fixedX and fixedY shifted right by 8. Contact results and
     * falling pickups overwrite it directly without changing the fixed values.
     */
    int posX;
    int posY;
    /**
     * Velocity in 8.8 units per tick; 256 moves one pixel per tick.
     */
    int velX;
    int velY;

    /**
     * Per-tick horizontal acceleration from the wind, fixed at launch as wind times 5.
     */
    int windSpeed;

    /**
     * -1 means inactive; 0 to 7 choose the behaviour. A type 7 pickup can become type 2 when it
     * turns into a blast.
     */
    int type = -1;
    /**
     * Remaining flight ticks for the ballistic types; reaching 0 deactivates the shot without an
     * explosion.
     */
    int lifetime;
    /**
     * Ticks to wait before moving; only type 0 gets a nonzero value.
     */
    int delayTicks;
    /**
     * This robot gains score for each hit, and damaged robots get it as their target. It is null
     * for types 4 and 7.
     */
    Robot owner;
    /**
     * The robot struck directly, or null for a terrain hit. It takes the direct-hit damage and is
     * skipped by the area loops, so it is never damaged twice by one blast.
     */
    Robot hitTarget;
}
