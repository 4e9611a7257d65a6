/**
 * Simulates a body that travels along a main axis (pos) while drifting sideways (value), and
 * tracks a budget level that rises and falls over timed windows. update starts each pass: it sets
 * a new speed, aims the lateral slope at a projected end point, and sizes the window. advance
 * integrates position, slope and budget by a number of ticks. correct reacts to the budget
 * reaching zero, to crossings of 550000 and to the outer bounds, and may award points through
 * DCTable.scorePoint. All three methods share the public fields and DCTable's static state.
 */
public final class RateController {
    public int value;     // lateral position
    public int pos;       // position along the main axis
    public int prevPos;   // position before the last advance
    public int budget;    // level raised and lowered over each window, capped at 160000
    public int target;    // projected lateral position at the end of the current pass
    public int slope;     // lateral velocity per tick
    public int speed;     // velocity along pos
    public int savedA;    // value recorded when the budget reached zero in range
    public int savedB;    // pos recorded when the budget reached zero in range
    public int steps;     // ticks until pos reaches the bound it is heading for
    public int span;      // length of the current window in ticks
    public int elapsed;   // ticks elapsed in current window
    public int limit;     // budget peak for current window
    public boolean initial;  // true from reset until the first zero-budget event in range
    public boolean rising;   // true from update until the next zero-budget event in range
    public int mode;         // rate correction mode (0=off, 1=slowing, 2=speeding up)
    public int holdCount;    // counter for the current correction mode
    public int maxHold;      // maximum ticks a correction can last
    public boolean paused;   // budget drops by 250 per tick instead of following the window
    public boolean reverse;  // direction flag, flipped on each update
    public boolean skip;     // skip movement this frame
    public boolean settled;  // set when the speed after update is below the level threshold

    /**
     * setPosition runs last and zeroes budget, slope and speed, so those fields are not set above.
     */
    public RateController() {
        prevPos = 0;
        target = 0;
        span = 0;
        elapsed = 0;
        limit = 0;
        initial = false;
        rising = true;
        mode = 0;
        holdCount = 0;
        maxHold = 300;
        paused = false;
        reverse = false;
        skip = false;
        settled = false;
        setPosition(0, 0);
    }

    /**
     * Only placement and motion are cleared; window fields, flags and mode keep their values.
     */
    public final void setPosition(int aValue, int aPos) {
        value = aValue;
        pos = aPos;
        budget = 0;
        slope = 0;
        speed = 0;
    }

    /**
     * The side is chosen by the 550000 midpoint. For example, pos 300000 restarts at -99999 moving
     * forward, while the far side sets skip so advance does nothing until update clears it.
     */
    public final void reset() {
        mode = 0;
        budget = 60000;
        span = 2000;
        elapsed = 0;
        limit = 90000;
        rising = false;
        paused = false;
        if (pos < 550000) {
            pos = -99999;
            speed = 0;
            reverse = false;
            skip = false;
        } else {
            pos = 1199999;
            speed = 0;
            reverse = true;
            skip = true;
            slope = 0;
        }
        savedA = 0;
        savedB = 0;
        initial = true;
    }

    // Recomputes velocities and the budget window for a new pass.
    public final void update(int aPos, int aF1, int aF2, int aF3, int aF4, boolean aFlag, int aLevel) {
        skip = false;
        settled = false;
        // Used only in the final settled test: aLevel 50 gives a threshold of 950.
        int levelMargin = 200 - aLevel;
        int oldSpeed = speed;
        // Uses the direction and speed from before this pass, since both are recomputed below.
        if (reverse && speed > 1200) {
            if (value < 85714 || value > 514285) {
                DCTable.stats[0]++;
                DCTable.stats[1] = 1500;
            }
        }
        mode = 0;
        int spd = DCTable.angleBetween(0, 0, slope, Math.abs(speed));
        // aF1 of 1200 maps to a quarter of fullCircle; aFlag cuts it to a quarter of that.
        int v = (aF1 * DCTable.fullCircle / 4) / 1200;
        if (aFlag) {
            v /= 4;
        }
        int aim = spd - 2 * (aF3 * (v + aF4));
        aim = Math.max(DCTable.fullCircle / 12, aim);
        aim = Math.min(5 * DCTable.fullCircle / 12, aim);
        pos = aPos;
        if (!reverse && !initial) {
            // The angle's offset from a quarter circle grows with forward speed: at speed 1200 an
            // offset d becomes d + d/3.
            aim -= DCTable.fullCircle / 4;
            aim += (aim / 3) * speed / 1200;
            aim += DCTable.fullCircle / 4;
        }
        // Example with a table value of 0: old speed 900 and aF2 1200 give -300 + 800 = 500.
        speed = -speed / 3 + (2 * aF2) / 3 + (GameData.tableTypes[DCTable.tableIndex][2] * aF2) / 2 / 100;
        if (initial) {
            if (Math.abs(speed) < 900 || speed > 0) {
                speed = (3 * aF2) / 2;
            }
            aim = 5 * DCTable.fullCircle / 24 + DCTable.randomInt(DCTable.fullCircle / 12);
        }
        // Fast returns are boosted by a fifth: 1100 becomes 1320.
        if (Math.abs(speed) > 1050) {
            speed = 6 * speed / 5;
        }
        // Forces the sign to match the direction, with a magnitude of at least 800.
        if (reverse) {
            speed = Math.min(-800, speed);
        } else {
            speed = Math.max(800, speed);
        }
        int speedSum = (Math.abs(speed) + Math.abs(oldSpeed)) / 2 + Math.abs(aF2);
        // Ticks to reach 1200000 going forward or -100000 going back: speed 1000 from pos 200000
        // gives 1000. Setting the low bit keeps steps nonzero for the divisions below.
        if (speed > 0) {
            steps = (1200000 - pos) / speed;
        } else if (speed < 0) {
            steps = (pos + 100000) / -speed;
        } else {
            steps = 30000;
        }
        steps |= 1;
        slope = (Math.abs(speed / 2) * DCTable.cosFor(aim) / DCTable.sinFor(aim));
        // aim is reused from here on as the projected lateral position.
        aim = value + slope * steps;
        if (initial) {
            // Clamps to [-300000, 900000], then halves the distance from 300000, so 900000 becomes
            // 600000.
            aim = Math.min(900000, Math.max(-300000, aim));
            aim = 300000 + (aim - 300000) / 2;
        } else {
            // With a table column-3 value under 10, the bounds are [-200000, 800000].
            aim = Math.max(-600000 / (3 + GameData.tableTypes[DCTable.tableIndex][3] / 10), aim);
            aim = Math.min((4 + GameData.tableTypes[DCTable.tableIndex][3] / 10) * 600000 / (3 + GameData.tableTypes[DCTable.tableIndex][3] / 10), aim);
            int bias = DCTable.opponent.aim;
            if (reverse) {
                bias = DCTable.player.aim;
            }
            // Bias shrinks with the old speed: bias 40 at speed 1200 gives 20, which puts edge at
            // 240000 or 360000.
            int scaledBias = bias - bias / 2 * Math.abs(oldSpeed) / 1200;
            int edge = 300000 - 300000 * scaledBias / 100;
            if (aim > 300000) {
                edge = 300000 + 300000 * scaledBias / 100;
            }
            int weight = DCTable.randomInt(4);
            // Weight w pulls aim toward edge as (4*aim + w*edge)/(4+w); w of 0 leaves aim
            // unchanged.
            aim = (4 * aim + weight * edge) / (4 + weight);
            if (reverse) {
                aim = DCTable.aimX;
            }
        }
        // Slope is chosen so that value reaches aim in steps ticks.
        slope = (aim - value) / steps;
        span = 3 * steps / 4;
        elapsed = 0;
        // Example: speedSum 1200, level 0, value 300000 gives (1080 + 200) * 60000 / 1200 = 64000,
        // so limit is 124000.
        limit = 60000 + (9 * speedSum / 10 + aLevel * speedSum / 300
                + speedSum * (300000 - Math.abs(300000 - value)) / 1800000) * 60000 / 1200;
        if (initial) {
            limit = budget / 2;
            span = 2 * span / 5;
        }
        rising = true;
        // correct fires on a budget of zero or less, so a fresh pass never starts at zero.
        budget = Math.max(10, budget);
        savedA = 0;
        savedB = 0;
        // The checks below see the flipped direction, so !reverse means this pass moves toward
        // smaller pos.
        reverse = !reverse;
        int offset = (value - 300000) / 50;
        if (!reverse && speed < -1500) {
            if ((aim < 120000 && aim > -15000 - offset) || (aim > 480000 && aim < 615000 - offset)) {
                if (pos < 1320000) {
                    DCTable.stats[0]++;
                    DCTable.stats[2] = 1500;
                }
            }
        }
        if (!reverse && !initial) {
            // Speed is at most -800 here: -1250 gives 100, while -800 gives -125, which the
            // countdown in advance ignores.
            holdCount = (-speed - 1050) / 2;
        }
        if (Math.abs(speed) < 800 + levelMargin) {
            settled = true;
        }
    }

    // Advances position, lateral slope and budget by the given number of ticks.
    public final void advance(int aPos) {
        if (skip) {
            return;
        }
        // While paused the budget drains steadily. In the first half of the window it closes on
        // limit: budget 60000, limit 90000, span 2000 and one tick add 30 at the start. Later it
        // decays toward 0 if rising or initial, otherwise toward 60000.
        if (paused) {
            budget -= aPos * 250;
        } else if (elapsed < 5 * span / 10) {
            budget += (aPos * (limit - budget)) / Math.max(1, span / 2 - elapsed);
        } else if (rising || initial) {
            budget -= (aPos * budget) / Math.max(1, span - elapsed);
            budget = Math.max(budget, 0);
        } else {
            budget -= (aPos * (budget - 60000)) / Math.max(1, span - elapsed);
        }
        elapsed += aPos;
        Math.max(elapsed, span - 1);
        // A negative budget out of range is kept so correct can see it and cap it at -320000.
        if (budget > 160000) {
            budget = 160000;
        } else if (budget < 0 && isInRange()) {
            budget = 0;
        }
        prevPos = pos;
        pos += aPos * speed;
        // Same step formula as update; a zero speed also stops lateral drift.
        if (speed > 0) {
            steps = (1200000 - pos) / speed;
        } else if (speed < 0) {
            steps = (pos + 100000) / -speed;
        } else {
            steps = 30000;
            slope = 0;
        }
        steps |= 1;
        // The countdown runs only without a correction, and it is cleared whenever pos is below
        // 440000.
        if (mode == 0 && holdCount > 0) {
            holdCount -= aPos;
            if (pos < 440000) {
                holdCount = 0;
            }
        }
        // value moves with the slope from before this tick's adjustment.
        value += aPos * slope;
        // Mode 1 shrinks the slope's magnitude by one per tick until it crosses zero, then flips
        // it to ±20 in mode 2. Mode 2 grows the magnitude until holdCount passes maxHold. Both
        // apply only with more than 200 steps left and pos of at least 220000.
        if (mode != 0 && steps > 200 && pos >= 220000) {
            if (mode == 1) {
                if (slope >= 0) {
                    slope -= aPos;
                    if (slope <= 0) {
                        holdCount = 0;
                        mode = 2;
                        slope = -20;
                        DCTable.stats[14]++;
                    }
                } else if (slope < 0) {
                    slope += aPos;
                    if (slope >= 0) {
                        holdCount = 0;
                        mode = 2;
                        slope = 20;
                        DCTable.stats[14]++;
                    }
                }
            } else if (mode == 2) {
                holdCount += aPos;
                if (slope > 0) {
                    slope += aPos;
                } else {
                    slope -= aPos;
                }
                if (holdCount > maxHold) {
                    mode = 0;
                    holdCount = 0;
                }
            }
        } else {
            // Damping of aPos/2000 per tick: slope 4000 loses 2, and a slope under 2000 loses
            // nothing in one tick.
            slope -= aPos * slope / 20 / 100;
        }
        if (!paused && !initial) {
            target = value + slope * steps;
        } else {
            target = value;
        }
    }

    /**
     * Both ranges exclude their end points.
     */
    public final boolean isInRange() {
        if (value < 600000 && value > 0 && pos < 1100000 && pos > 0) {
            return true;
        }
        return false;
    }

    // Handles budget-zero events, the crossing at 550000 and the outer bounds.
    public final void correct() {
        // Out of range, speed drops to 9/10; in range after the first event, to 4/5; on the
        // initial event in range it is unchanged.
        if (budget <= 0) {
            if (initial || !isInRange()) {
                if (!isInRange()) {
                    speed = 9 * speed / 10;
                }
            } else {
                speed = 4 * speed / 5;
            }
            slope = 9 * slope / 10;
            mode = 0;
            if (isInRange()) {
                budget = 0;
            } else if (budget < -320000) {
                budget = -320000;
                speed = 0;
                slope = 0;
            }
            if (!paused) {
                if (isInRange()) {
                    savedA = value;
                    savedB = pos;
                }
                // Points the speed away from the midpoint, at a magnitude of at least 100.
                if (pos < 550000 && !initial) {
                    speed = Math.min(-100, speed);
                } else if (!initial) {
                    speed = Math.max(100, speed);
                }
            }
            // In range, the first event opens a short window and clears initial, and the next
            // while rising opens a long one. Otherwise scorePoint gets true exactly when reverse
            // equals rising.
            if (paused || isInRange()) {
                if (initial) {
                    span = 2 * steps / 3;
                    limit = 120000;
                    initial = false;
                } else if (rising) {
                    span = 3 * steps;
                    limit = 90000;
                    rising = false;
                }
            } else if (reverse && rising) {
                DCTable.scorePoint(true);
            } else if (reverse && !rising) {
                DCTable.scorePoint(false);
            } else if (!reverse && rising) {
                DCTable.scorePoint(false);
            } else if (!reverse && !rising) {
                DCTable.scorePoint(true);
            }
            elapsed = 0;
        }
        // prevPos comes from advance, so this detects a crossing in the direction of motion.
        if ((prevPos < 550000 && pos >= 550000 && speed > 0)
                || (prevPos > 550000 && pos <= 550000 && speed < 0)) {
            if (budget < 78000 && settled) {
                budget = 60000;
                mode = 0;
                // Example: speed 900 crossing upward becomes -225, placed back at 549999.
                speed = -speed / 4;
                slope = -slope / 3;
                pos = 549999;
                DCTable.stats[27] = 0;
                if (prevPos > 550000) {
                    pos = 550001;
                    DCTable.stats[27] = 200;
                }
                prevPos = 550000;
                if (speed < 0) {
                    DCTable.scorePoint(true);
                } else {
                    DCTable.scorePoint(false);
                }
                savedA = 0;
            }
        }
        // Scoring happens only when not paused. While pos stays past these bounds, each call
        // clamps it and shrinks both velocities by a fifth.
        if (pos >= 1430000 || pos <= -330000) {
            if (!paused) {
                if (pos >= 1320000) {
                    if (speed > 0 && !rising) {
                        DCTable.scorePoint(false);
                    } else if (speed > 0 && rising) {
                        DCTable.scorePoint(true);
                    }
                }
                if (pos <= -220000) {
                    if (speed < 0 && !rising) {
                        DCTable.scorePoint(true);
                    } else if (speed < 0 && rising) {
                        DCTable.scorePoint(false);
                    }
                }
            }
            pos = Math.max(-550000, pos);
            pos = Math.min(1650000, pos);
            speed = 4 * speed / 5;
            slope = 4 * slope / 5;
        }
    }
}
