/*
 * Runs a guess-factor gun against every non-teammate it scans. Each scan refreshes that enemy's
 * Situation and hands the gun the earlier waves that have now passed the enemy. It then fires if
 * the gun is cool and aimed, aims for the next scan and launches a new wave. Aiming and firing are
 * split across scans, so the firing check reads the turn the previous scan set. onBulletHit marks
 * the wave whose bullet hit before that wave reaches the gun.
 */
package app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.targeting.BattleState;
import app.targeting.Situation;
import app.targeting.WaveGun;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * The robot Robocode runs: it keeps a Situation for each enemy it scans, records the waves of
 * its scans with WaveGun and fires where WaveGun's danger is highest.
 */
public class WaveBot extends TeamRobot {
    /**
     * Also sets the speed of every wave, so waves without a shot travel as a real bullet would.
     */
    static final double POWER = 2.0D;

    BattleState state;
    WaveGun gun;
    /**
     * One Situation per enemy name, made on first scan and then updated in place, so WaveGun
     * always sees the same object for that enemy.
     */
    HashMap<String, Situation> situations = new HashMap<String, Situation>();
    /**
     * Waves of every scan, fired or not, kept until their enemy is seen past them.
     */
    ArrayList<WaveBot.Wave> waves = new ArrayList<WaveBot.Wave>();

    public void run() {
        this.state = new BattleState();
        this.gun = new WaveGun(this, this.state, 0, 10, true);
        this.setAdjustGunForRobotTurn(true);
        this.setAdjustRadarForGunTurn(true);
        while(true) {
            // With no radar turn left, as at the start or after the lock is lost, the radar spins
            // until a scan sets a finite turn.
            if (this.getRadarTurnRemainingRadians() == 0.0D) {
                this.setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
            }

            this.execute();
        }
    }

    public void onScannedRobot(ScannedRobotEvent event) {
        if (this.isTeammate(event.getName())) {
            return;
        }

        Situation situation = this.situations.get(event.getName());
        if (situation == null) {
            situation = new Situation();
            this.situations.put(event.getName(), situation);
        }

        double bearing = this.getHeadingRadians() + event.getBearingRadians();
        // The enemy's heading against the line from this robot, in [-PI, PI]; near PI/2 it crosses
        // the line clockwise.
        double relativeHeading = Utils.normalRelativeAngle(event.getHeadingRadians() - bearing);
        situation.distance = event.getDistance();
        situation.bulletSpeed = Rules.getBulletSpeed(POWER);
        situation.velocity = event.getVelocity();
        // Positive when the enemy moves clockwise around this robot; 8 at full speed straight
        // across the line.
        situation.lateralVelocity = event.getVelocity() * Math.sin(relativeHeading);
        situation.angle = Math.abs(Math.toDegrees(relativeHeading));
        // Sideways travel while a bullet crosses the distance, e.g. 8 * 400 / 14 ≈ 228.6.
        situation.lateralDistance = situation.lateralVelocity * situation.distance / situation.bulletSpeed;
        // Robocode angles run clockwise from north, so x takes the sine and y the cosine.
        double enemyX = this.getX() + Math.sin(bearing) * situation.distance;
        double enemyY = this.getY() + Math.cos(bearing) * situation.distance;

        // This enemy's waves that have passed it are handed to the gun with the guess factor it reached.
        Iterator<WaveBot.Wave> flying = this.waves.iterator();
        while(flying.hasNext()) {
            WaveBot.Wave wave = flying.next();
            // A wave has passed once the distance it has travelled since launch exceeds the
            // enemy's distance from its origin.
            if (wave.target.equals(event.getName()) && (this.getTime() - wave.time) * wave.bulletSpeed > Math.hypot(enemyX - wave.x, enemyY - wave.y)) {
                double offset = Utils.normalRelativeAngle(Math.atan2(enemyX - wave.x, enemyY - wave.y) - wave.bearing);
                // Signed by the direction at launch and scaled by the escape angle, then clamped
                // to [-1, 1]; at speed 14 that angle is asin(8/14) ≈ 0.608, so an offset of 0.3
                // gives about 0.49.
                double guessFactor = Math.max(-1.0D, Math.min(1.0D, wave.direction * offset / Math.asin(Rules.MAX_VELOCITY / wave.bulletSpeed)));
                this.gun.addWave(wave.time, wave.distance, wave.velocity, wave.heading, wave.enemyEnergy, wave.lateralDistance, wave.advancingVelocity, wave.lateralVelocity, wave.bulletSpeed, guessFactor, wave.hit, wave.bullet != null);
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                flying.remove();
            }
        }

        this.gun.trimWaves();
        this.gun.updateModels();

        // The gun was turned on the last scan: fire when it is cool and has got there.
        Bullet bullet = null;
        // The tolerance is the angle 18 pixels subtend at the enemy's distance, about 0.045 rad at
        // 400.
        if (this.getGunHeat() == 0.0D && Math.abs(this.getGunTurnRemainingRadians()) < Math.atan(18.0D / situation.distance)) {
            bullet = this.setFireBullet(POWER);
            // setFireBullet gives null when no bullet left, so only real shots are counted and
            // tied to a wave.
            if (bullet != null) {
                ++this.state.shotCount;
            }
        }

        // One guess factor a bin, as WaveGun's model lays its bins out for this situation.
        double direction = situation.lateralVelocity < 0.0D ? -1.0D : 1.0D;
        double maxEscapeAngle = Math.asin(Rules.MAX_VELOCITY / situation.bulletSpeed);
        // An odd count covering the escape angle three times per robot width: at 400, speed 14 and
        // width 36, ceil(20.3) = 21, so 43 bins.
        int binCount = 2 * (int)Math.ceil(3.0D * maxEscapeAngle * situation.distance / this.getWidth()) + 1;
        double bestFactor = 0.0D;
        double bestDanger = Double.NEGATIVE_INFINITY;
        for(int bin = 0; bin < binCount; ++bin) {
            // Bin centres over (-1, 1): with 43 bins, bin 0 is -42/43 and bin 21 is exactly 0.
            double guessFactor = (2.0D * bin + 1.0D) / binCount - 1.0D;
            double danger = this.gun.getDanger(situation, guessFactor);
            // The strict comparison keeps the lowest guess factor among equal dangers.
            if (danger > bestDanger) {
                bestDanger = danger;
                bestFactor = guessFactor;
            }
        }

        this.setTurnGunRightRadians(Utils.normalRelativeAngle(bearing + direction * bestFactor * maxEscapeAngle - this.getGunHeadingRadians()));
        // Twice the remaining angle overshoots the enemy, so the next sweep crosses it again and
        // keeps the lock.
        this.setTurnRadarRightRadians(2.0D * Utils.normalRelativeAngle(bearing - this.getRadarHeadingRadians()));

        WaveBot.Wave wave = new WaveBot.Wave();
        wave.target = event.getName();
        wave.time = this.getTime();
        wave.x = this.getX();
        wave.y = this.getY();
        wave.bearing = bearing;
        wave.direction = direction;
        wave.bullet = bullet;
        wave.distance = situation.distance;
        wave.velocity = situation.velocity;
        wave.heading = event.getHeading();
        wave.enemyEnergy = event.getEnergy();
        wave.lateralDistance = situation.lateralDistance;
        // Positive when the enemy closes in.
        wave.advancingVelocity = -event.getVelocity() * Math.cos(relativeHeading);
        wave.lateralVelocity = situation.lateralVelocity;
        wave.bulletSpeed = situation.bulletSpeed;
        this.waves.add(wave);
    }

    public void onBulletHit(BulletHitEvent event) {
        ++this.state.hitCount;
        for(WaveBot.Wave wave : this.waves) {
            // The hit flag reaches WaveGun only when this wave later passes the enemy.
            if (event.getBullet().equals(wave.bullet)) {
                wave.hit = true;
            }
        }
    }

    /**
     * A wave in flight from this robot, with the scan's values it hands to the gun.
     */
    static class Wave {
        /**
         * Matched against later scans, so a wave is settled only by its own enemy.
         */
        String target;
        long time;
        double x;
        double y;
        double bearing;
        double direction;
        /**
         * Null when no shot went with this wave.
         */
        Bullet bullet;
        boolean hit;
        double distance;
        double velocity;
        double heading;
        double enemyEnergy;
        double lateralDistance;
        double advancingVelocity;
        double lateralVelocity;
        double bulletSpeed;
    }
}
