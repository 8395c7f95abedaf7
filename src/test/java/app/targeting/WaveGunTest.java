/*
 * Tests WaveGun through its package-visible counts, flags and danger methods against one fixed
 * situation: distance 400, bullet speed 14, lateral velocity 8. JUnit builds a fresh gun and
 * BattleState for each test. Tests then set preferFlat, useCombined and the hit counts by hand.
 * They check that danger is near 1 at guess factors with many waves and near 0 elsewhere. flat
 * mirrors the profile the gun returns before it models.
 */
package app.targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import robocode.TeamRobot;

public class WaveGunTest {
    // Stands in for the engine's robot: the gun only asks it for its width.
    static class TestRobot extends TeamRobot {
        public double getWidth() {
            return 36.0D;
        }
    }

    BattleState state = new BattleState();
    WaveGun gun = new WaveGun(new TestRobot(), this.state, 0, 10, true);

    /**
     * Same values as add passes to addWave, so every added wave matches this situation exactly.
     */
    Situation situation() {
        Situation situation = new Situation();
        situation.distance = 400.0D;
        situation.bulletSpeed = 14.0D;
        situation.angle = 90.0D;
        situation.velocity = 8.0D;
        situation.lateralVelocity = 8.0D;
        situation.lateralDistance = 8.0D * 400.0D / 14.0D;
        return situation;
    }

    // Adds waves whose values match situation(), ended at the given guess factor.
    void add(int count, double guessFactor, boolean hit, boolean real) {
        for (int index = 0; index < count; ++index) {
            // Argument order as WaveBot passes it: time, distance, velocity, heading, enemy
            // energy, lateral distance, advancing velocity, lateral velocity, bullet speed, guess
            // factor, hit, real.
            this.gun.addWave(0L, 400.0D, 8.0D, 90.0D, 100.0D, 8.0D * 400.0D / 14.0D, 0.0D, 8.0D, 14.0D, guessFactor, hit, real);
        }
    }

    /**
     * 1/(|g|+1)^2: 1 at 0, about 0.444 at ±0.5 and 0.25 at ±1.
     */
    double flat(double guessFactor) {
        return 1.0D / ((Math.abs(guessFactor) + 1.0D) * (Math.abs(guessFactor) + 1.0D));
    }

    @Test
    public void addWaveRecordsHitsAndRealWavesApartFromVirtualOnes() {
        // A hit wave counts as real even with its real flag false, and virtual danger stays flat.
        this.add(1, 0.5D, true, false);
        assertEquals(1, this.gun.realWaveCount);
        assertEquals(0, this.gun.virtualWaveCount);
        assertEquals(this.flat(0.5D), this.gun.getVirtualDanger(this.situation(), 0.5D), 0.0D);

        // One more real wave and three virtual ones make the counts 2 and 3.
        this.add(1, 0.5D, false, true);
        this.add(3, 0.5D, false, false);
        assertEquals(2, this.gun.realWaveCount);
        assertEquals(3, this.gun.virtualWaveCount);
    }

    @Test
    public void flatProfileUntilThereAreWavesToModel() {
        Situation situation = this.situation();
        assertEquals(1.0D, this.gun.getDanger(situation, 0.0D), 0.0D);
        // With no hit yet: 1 at 0, 1/1.5^2 at 0.5 and the same at -0.5.
        assertEquals(1.0D / 2.25D, this.gun.getDanger(situation, 0.5D), 1.0E-12D);
        assertEquals(this.gun.getDanger(situation, 0.5D), this.gun.getDanger(situation, -0.5D), 0.0D);
        assertEquals(this.flat(0.5D), this.gun.getRealDanger(situation, 0.5D), 0.0D);
        assertEquals(this.flat(0.5D), this.gun.getVirtualDanger(situation, 0.5D), 0.0D);

        // A hit without a real wave, or a real wave without a recorded hit, keeps the flat profile.
        this.add(1, 0.5D, false, false);
        this.state.hitCount = 1L;
        assertEquals(this.flat(0.5D), this.gun.getDanger(this.situation(), 0.5D), 0.0D);
        assertEquals(this.flat(0.5D), this.gun.getRealDanger(this.situation(), 0.5D), 0.0D);
        // A real wave with hitCount back at 0 keeps the flat profile too.
        this.add(1, 0.5D, false, true);
        this.state.hitCount = 0L;
        assertEquals(this.flat(0.5D), this.gun.getDanger(this.situation(), 0.5D), 0.0D);
    }

    @Test
    public void dangerPeaksWhereTheRecordedHitsWent() {
        // Five real hit waves at 0.6 and one recorded hit switch getDanger to the model, which
        // peaks there.
        this.add(5, 0.6D, true, true);
        this.state.hitCount = 1L;
        Situation situation = this.situation();
        assertTrue(this.gun.getDanger(situation, 0.6D) > 0.9D);
        assertTrue(this.gun.getDanger(situation, 0.0D) < 0.01D);
        assertTrue(this.gun.getDanger(situation, -0.6D) < 0.01D);
    }

    @Test
    public void wavesCloserToTheSituationWeighMore() {
        this.add(1, 0.6D, true, true);
        // A hit wave at twice the distance on the opposite side must weigh under a third of the
        // near one.
        this.gun.addWave(0L, 800.0D, 8.0D, 90.0D, 100.0D, 228.0D, 0.0D, 8.0D, 14.0D, -0.6D, true, true);
        this.state.hitCount = 1L;
        Situation situation = this.situation();
        assertTrue(this.gun.getDanger(situation, 0.6D) > 3.0D * this.gun.getDanger(situation, -0.6D));
    }

    @Test
    public void combinedDangerBlendsInVirtualWavesWhenTheModelIsPreferred() {
        this.gun.preferFlat = false;
        this.add(5, -0.6D, false, false);
        this.add(5, 0.6D, true, true);
        this.state.hitCount = 1L;
        Situation situation = this.situation();
        // Without useCombined the virtual waves at -0.6 add nothing; with it both peaks show while
        // 0 stays low.
        this.gun.useCombined = false;
        assertTrue(this.gun.getDanger(situation, -0.6D) < 0.01D);
        this.gun.useCombined = true;
        assertTrue(this.gun.getDanger(situation, -0.6D) > 0.9D);
        assertTrue(this.gun.getDanger(situation, 0.6D) > 0.9D);
        assertTrue(this.gun.getDanger(situation, 0.0D) < 0.01D);
    }

    @Test
    public void realAndVirtualDangerUseTheModelOnceThereAreWaves() {
        // A list with no weight, before the first real wave or virtual under preferFlat, adds 0.
        this.gun.preferFlat = false;
        this.add(5, -0.6D, false, false);
        assertTrue(this.gun.getVirtualDanger(this.situation(), -0.6D) > 0.9D);
        // Once real waves exist, real danger uses the model even under preferFlat.
        this.add(5, 0.6D, false, true);
        this.gun.preferFlat = true;
        assertTrue(this.gun.getRealDanger(this.situation(), 0.6D) > 0.9D);
        assertTrue(this.gun.getRealDanger(this.situation(), -0.6D) < 0.01D);
        // With preferFlat cleared, real danger also holds the virtual peak at -0.6.
        this.gun.preferFlat = false;
        Situation situation = this.situation();
        assertTrue(this.gun.getRealDanger(situation, 0.6D) > 0.9D);
        assertTrue(this.gun.getRealDanger(situation, -0.6D) > 0.9D);
        assertTrue(this.gun.getRealDanger(situation, 0.0D) < 0.01D);
        assertTrue(this.gun.getVirtualDanger(situation, -0.6D) > 0.9D);
        assertTrue(this.gun.getVirtualDanger(situation, 0.0D) < 0.01D);
    }

    @Test
    public void updateModelsRebuildsEarlierModelsOnlyWhenTheModelIsPreferred() {
        this.gun.preferFlat = false;
        this.add(5, -0.6D, false, false);
        this.add(5, -0.6D, false, true);
        Situation situation = this.situation();
        // Danger before the 0.6 waves, kept for comparison after updating.
        double before = this.gun.getRealDanger(situation, 0.6D);
        this.add(5, 0.6D, false, false);
        this.add(5, 0.6D, false, true);

        // Under preferFlat, updateModels leaves this earlier situation's model as it was.
        this.gun.preferFlat = true;
        this.gun.updateModels();
        assertEquals(before, this.gun.getRealDanger(situation, 0.6D), 0.0D);

        // Without it the model is rebuilt and matches one built for an equal but different
        // Situation object.
        this.gun.preferFlat = false;
        this.gun.updateModels();
        Situation fresh = this.situation();
        for (double guessFactor = -1.0D; guessFactor <= 1.0D; guessFactor += 0.1D) {
            assertEquals(this.gun.getRealDanger(fresh, guessFactor), this.gun.getRealDanger(situation, guessFactor), 1.0E-12D);
            assertEquals(this.gun.getDanger(fresh, guessFactor), this.gun.getDanger(situation, guessFactor), 1.0E-12D);
        }
        assertTrue(this.gun.getRealDanger(situation, 0.6D) > 0.9D);
    }

    @Test
    public void recentVirtualDangerTakesTheNewest500Waves() {
        this.gun.preferFlat = false;
        this.add(1, -0.9D, false, false);
        this.add(499, 0.5D, false, false);
        this.add(1, 0.5D, false, true);
        assertTrue(this.gun.getVirtualDanger(this.situation(), -0.9D) > 1.0E-3D);
    }

    @Test
    public void trimWavesKeepsTheNewestWaves() {
        // The oldest wave of each list ends far from the rest, and so does the oldest one kept.
        this.add(1, -0.9D, false, false);
        this.add(1, -0.5D, false, false);
        this.add(5999, 0.0D, false, false);
        this.add(1, 0.9D, false, true);
        this.add(1, 0.5D, false, true);
        this.add(999, 0.0D, false, true);
        this.gun.preferFlat = false;
        // Before trimming, both oldest factors still raise real danger.
        assertTrue(this.gun.getRealDanger(this.situation(), -0.9D) > 1.0E-5D);
        assertTrue(this.gun.getRealDanger(this.situation(), 0.9D) > 1.0E-5D);

        // 6001 virtual and 1001 real waves come down to 6000 and 1000, dropping the single oldest
        // of each.
        this.gun.trimWaves();
        assertEquals(6000, this.gun.virtualWaveCount);
        assertEquals(1000, this.gun.realWaveCount);
        // trimWaves has set preferFlat again, with no shots.
        this.gun.preferFlat = false;
        // The dropped waves' factors fall to zero while the next-oldest ones still count.
        assertEquals(0.0D, this.gun.getRealDanger(this.situation(), -0.9D), 1.0E-12D);
        assertEquals(0.0D, this.gun.getRealDanger(this.situation(), 0.9D), 1.0E-12D);
        assertTrue(this.gun.getRealDanger(this.situation(), -0.5D) > 1.0E-5D);
        assertTrue(this.gun.getRealDanger(this.situation(), 0.5D) > 1.0E-5D);
    }

    @Test
    public void updateHitRatesSetsTheFlagsFromTheThresholds() {
        // With no shots and no waves both flags come out true.
        this.gun.preferFlat = false;
        this.gun.enoughHits = false;
        this.gun.updateHitRates();
        assertTrue(this.gun.preferFlat);
        assertTrue(this.gun.enoughHits);

        // One hit at distance 270 adds 9; over 100 virtual waves that is 0.09, not below it.
        this.gun.addWave(0L, 270.0D, 8.0D, 90.0D, 100.0D, 228.0D, 0.0D, 8.0D, 14.0D, 0.0D, true, true);
        this.add(100, 0.0D, false, false);
        // Ten shots and one hit give a hit rate of 0.1, and both flags are cleared.
        this.state.shotCount = 10L;
        this.state.hitCount = 1L;
        this.gun.updateHitRates();
        assertFalse(this.gun.preferFlat);
        assertFalse(this.gun.enoughHits);

        // One more virtual wave makes the ratio 9/101 ≈ 0.089, a second hit makes the rate 0.2,
        // and both flags are set again.
        this.add(1, 0.0D, false, false);
        this.state.hitCount = 2L;
        this.gun.updateHitRates();
        assertTrue(this.gun.preferFlat);
        assertTrue(this.gun.enoughHits);
    }

    @Test
    public void normalizedMutualInfoLeavesOutRowAndColumnZero() {
        // Each row fixes its column, but column 1 holds two rows.
        int[][] following = {{50, 50, 50}, {50, 7, 0}, {0, 7, 0}, {0, 0, 7}};
        // Rows and column 0 are left out, so only the 7s count, and that gives 1.
        assertEquals(1.0D, this.gun.normalizedMutualInfo(following, 4, 3), 1.0E-9D);
        // Without row and column 0 the rows are {2, 2} and {3, 3}, the same split, so the
        // information is 0.
        int[][] independent = {{0, 50, 0}, {50, 2, 2}, {0, 3, 3}};
        assertEquals(0.0D, this.gun.normalizedMutualInfo(independent, 3, 3), 1.0E-9D);
        // An all-zero table gives 0 rather than NaN.
        assertEquals(0.0D, this.gun.normalizedMutualInfo(new int[3][3], 3, 3), 0.0D);
    }
}
