/**
 * Models one side's movement and charged action, either the player or the computer-controlled
 * opponent. update runs with the elapsed time. It grows a charge level while active and winds
 * momentum back down after a release. It moves target toward a goal through adjustToward, then
 * derives output and bound from target, momentum and limit. For the opponent it also chooses when
 * to trigger and release, reading the shared ball state in DCTable. trigger starts a charge, and
 * release turns the charge into momentum.
 */
public final class TempoController {
	public int cooldown = 0;
	public int lockTimer = 0;
	public int target = 0;
	public int limit = 0;
	public int baseTarget = 0;
	public int output = 0;
	public int bound = 0;
	public int level = 0;
	public int threshold = 0;
	public boolean active = false;
	public boolean recovering = false;
	/**
	 * Zero means idle. During recovery it counts down and is kept nonzero until it reaches -level.
	 */
	public int momentum = 0;
	public boolean isPlayer;
	public int agility = 0;
	public int strength = 0;
	public int skill = 0;
	public int aim = 0;
	public boolean upwardFlag = true;
	public boolean locked = true;
	/**
	 * 10000 is full. Movement and release drain it, and update keeps it at least 3333.
	 */
	public int efficiency = 0;
	public boolean fast = false;

	public TempoController(final boolean player) {
		isPlayer = player;
		reset();
	}

	public final void loadTable(final int i) {
		agility = GameData.playerSkills[i][0];
		skill = GameData.playerSkills[i][2];
		aim = GameData.playerSkills[i][3];
		strength = GameData.playerSkills[i][1];
		int stageIndex = 0;
		if (DCTable.careerMode == 1)
			stageIndex = DCTable.stageIndex;
		if (!isPlayer) {
			agility = agility + GameData.defenseTable[stageIndex][0];
			skill = skill + GameData.defenseTable[stageIndex][2];
			aim = aim + GameData.defenseTable[stageIndex][3];
			strength = strength + GameData.defenseTable[stageIndex][1];
		}
	}

	public final void reset() {
		efficiency = 10000;
		if (isPlayer) {
			target = 360000;
			limit = 1200000;
		} else {
			target = 240000;
			limit = -100000;
			upwardFlag = false;
		}
		baseTarget = 60000;
		active = false;
		level = 0;
		momentum = 0;
		recovering = false;
		threshold = 0;
		lockTimer = 0;
	}

	public final void update(final int elapsed) {
		final int playerLockTimer = DCTable.ball.pos;
		final int playerMomentum = DCTable.ball.steps;
		final int playerBaseTarget = DCTable.ball.target;
		final boolean playerUpward = DCTable.ball.reverse;
		if (cooldown > 0)
			cooldown = cooldown - elapsed;
		efficiency = Math.max(efficiency, 3333);
		if (active) {
			// Lower efficiency charges faster. With elapsed 40, efficiency 10000 gives 20 + 20 =
			// 40, and 3333 gives 20 + 33 = 53. The level is capped at 1200.
			final int gain = elapsed / 2 + elapsed / 2 * (20000 - efficiency) / 10000;
			level = Math.min(1200, level + gain);
		} else if (momentum > -level && recovering) {
			if (momentum <= 500 && momentum >= -500)
				momentum = momentum - 3 * elapsed;
			else
				momentum = momentum - 6 * elapsed;
			// Stepping past zero to -1 keeps momentum == 0 meaning idle until recovery ends.
			if (momentum == 0)
				momentum = -1;
			if (momentum <= -level) {
				momentum = 0;
				threshold = 0;
				active = false;
				recovering = false;
			}
		}
		if (lockTimer > 0) {
			lockTimer = lockTimer - elapsed;
			if (isPlayer && !playerUpward || !isPlayer && playerUpward)
				lockTimer = 0;
		}
		if (DCTable.ball.paused) {
			adjustToward(elapsed, 300000);
			if (active)
				release();
		} else if (playerUpward) {
			if (isPlayer) {
				if (active && level < 700 && playerMomentum < 0)
					release();
				if (level >= 1200 && active)
					release();
				adjustToward(elapsed, playerBaseTarget);
			} else
				adjustToward(elapsed, 300000);
		} else if (!playerUpward) {
			if (!isPlayer) {
				// The opponent considers a trigger only when idle, with the goal within 100000 of
				// its target and the ball's steps under 1200.
				if (Math.abs(playerBaseTarget - target) < 100000 && playerMomentum < 1200 && playerLockTimer > limit && !active && momentum == 0 && !recovering) {
					final int roll = DCTable.randomInt(1200);
					// Skill scales the roll: with roll 600 and skill 50, chance is 300 + 150 =
					// 450. That triggers only when 450 is above 3/4 of the ball's steps, that is,
					// when steps is under 600.
					final int chance = roll / 2 + skill * roll / 200;
					if (chance > 3 * playerMomentum / 4) {
						// The release level grows with the ball's steps, for example steps 0 gives
						// 600, then gets a skill-dependent random spread and a speed term, capped
						// at 1200.
						threshold = 6 * (500 + playerMomentum) / 5;
						final int spread = 100 - skill;
						threshold += -(spread + 10) * playerMomentum / 100 + DCTable.randomInt(spread * 2 + 20) * playerMomentum / 100;
						threshold += (1200 + DCTable.ball.speed) / 5;
						if (DCTable.ball.initial && Math.abs(DCTable.ball.speed) < 250)
							threshold = 500 + DCTable.randomInt(500);
						threshold = Math.min(1200, threshold);
						trigger();
					}
				} else if (level >= threshold && active)
					release();
				else if (active && Math.abs(playerBaseTarget - target) > 100000 && DCTable.ball.mode == 2)
					release();
				adjustToward(elapsed, playerBaseTarget);
			} else
				adjustToward(elapsed, 300000);
		} else
			adjustToward(elapsed, 300000);
		if (locked && isPlayer && recovering)
			output = target - 100000 * momentum / 4800;
		else if (isPlayer)
			output = target + 100000 * momentum / 4800;
		else
			output = target;
		if (isPlayer) {
			if (!DCTable.ball.initial) {
				// A higher level uses a smaller divisor: momentum 800 at level 950 adds 100000,
				// against 50000 at level 600.
				if (level > 900)
					bound = limit + 100000 * momentum / 800;
				else if (level > 700)
					bound = limit + 100000 * momentum / 1200;
				else
					bound = limit + 100000 * momentum / 1600;
			}
			bound = Math.max(limit, bound);
		} else {
			if (level > 900)
				bound = limit - 100000 * momentum / 800;
			else if (level > 700)
				bound = limit - 100000 * momentum / 1200;
			else
				bound = limit - 100000 * momentum / 1600;
			bound = Math.min(limit, bound);
		}
	}

	private void adjustToward(final int elapsed, final int goal) {
		if (DCTable.ball.skip && isPlayer)
			return;
		int speed = 0;
		speed = agility * GameData.tableTypes[DCTable.tableIndex][4] / 100;
		int stageIndex = 0;
		if (DCTable.careerMode == 1)
			stageIndex = DCTable.stageIndex;
		int grip = GameData.defenseTable[stageIndex][4];
		if (DCTable.careerMode == 0)
			grip = GameData.defenseTable[3][4];
		// grip percent of speed is fixed and the rest scales with efficiency. With grip 60, speed
		// 50 and efficiency 5000, that is 30 + 10 = 40.
		speed = grip * speed / 100 + (100 - grip) * speed * efficiency / 1000000;
		int step = elapsed;
		if (active)
			step = step / 2;
		else if (recovering && (isPlayer && DCTable.ball.reverse || !isPlayer && !DCTable.ball.reverse))
			step = step / 4;
		// Capping by the distance stops target overshooting the goal.
		int delta = Math.min(Math.abs(target - goal), 5 * step * speed);
		if (target > goal)
			target = target - delta;
		else
			target = target + delta;
		target = Math.max(0, target);
		target = Math.min(600000, target);
		// A move of 40000 costs 10 efficiency.
		efficiency = efficiency - delta / 4000;
		if (!active && momentum == 0)
			if (target > 300000 && cooldown <= 0) {
				if (!upwardFlag)
					cooldown = 300;
				upwardFlag = true;
			} else if (cooldown <= 0) {
				if (upwardFlag)
					cooldown = 300;
				upwardFlag = false;
			}
	}

	public final void trigger() {
		// A new charge waits until lockTimer runs out.
		if (lockTimer > 0)
			return;
		lockTimer = 2000;
		level = 500;
		active = true;
		if (!isPlayer && !DCTable.ball.initial)
			if (DCTable.ball.target > 300000) {
				locked = true;
				return;
			} else {
				locked = false;
				return;
			}
		locked = upwardFlag;
	}

	public final void release() {
		if (recovering || !active)
			return;
		active = false;
		recovering = true;
		if (isPlayer) {
			// The player's charge yields momentum of at least 500, while the opponent uses its
			// chosen threshold as both level and momentum.
			level = Math.max(500, level);
			momentum = level;
		} else
			momentum = level = threshold;
		fast = false;
		if (level < 700)
			fast = true;
		efficiency = efficiency - level / 3;
	}
}
