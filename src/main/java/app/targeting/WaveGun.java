/*
 * Estimates how dangerous each guess factor is by kernel density over recorded waves. addWave
 * pushes each wave onto the front of one of two singly linked lists, real or virtual, so both run
 * from newest to oldest. trimWaves cuts each list to its cap and calls updateHitRates, which
 * recomputes the preferFlat and enoughHits flags from lifetime totals. For each Situation, a
 * lazily created KernelModel weights every listed wave into guess-factor bins; those weights
 * reflect the lists only as of the model's creation or the last updateModels call. The danger
 * getters smooth the bins with a Gaussian kernel around the queried guess factor, or use a curve
 * of the guess factor alone when the list they need is empty.
 */
package app.targeting;

import java.util.HashMap;
import java.util.Iterator;

import robocode.Rules;
import robocode.TeamRobot;

public class WaveGun {
    TeamRobot robot;
    BattleState state;

    /**
     * The constructor overwrites this default with its own argument.
     */
    public int retryLimit = 10;

    boolean enabled = false;

    /**
     * Caps applied by trimWaves, which keeps the newest waves and drops the oldest.
     */
    private int maxVirtualWaves = 6000;
    private int maxRealWaves = 1000;

    /**
     * Current list lengths; trimWaves lowers them to the caps.
     */
    public int virtualWaveCount = 0;
    public int realWaveCount = 0;

    /**
     * The lists are read only from the newest end; an oldest pointer is assigned only when its
     * list goes from empty to one wave.
     */
    private WaveGun.Wave oldestVirtual;
    private WaveGun.Wave newestVirtual;
    private WaveGun.Wave oldestReal;
    private WaveGun.Wave newestReal;

    /**
     * One model per Situation key, created on the first danger query for that key and found again
     * through HashMap's equals and hashCode lookup.
     */
    public HashMap<Situation, WaveGun.KernelModel> modelsByTarget;

    /**
     * hitSum adds distance / 30 per hit wave, and virtualWaveTotal counts every virtual wave ever
     * added; trimming reduces neither, so updateHitRates compares lifetime totals.
     */
    private double hitSum = 0.0D;
    private double virtualWaveTotal = 0.0D;

    /**
     * While true, rebuild skips all virtual waves, updateModels does nothing and getDanger uses
     * realDanger only.
     */
    public boolean preferFlat = true;
    public boolean enoughHits = false;

    public boolean useCombined = true;
    public boolean useNeighbors = true;
    public boolean useSecondary = true;

    public double smoothing = 1.0D;

    public double scale = 1.0D;

    /**
     * Weight of the recent-window estimates against the full-history ones in blendedDanger; 0.5
     * weighs them equally.
     */
    public double mixWeight = 0.5D;
    public double priorWeight = 0.0D;
    public double rate = 0.0D;
    public double floor = 0.0D;

    public double initialValue = 0.0D;
    public double prior = 0.0D;

    public WaveGun(TeamRobot robot, BattleState state, int reserved, int retryLimit, boolean enabled) {
        this.robot = robot;
        this.state = state;
        this.modelsByTarget = new HashMap<Situation, WaveGun.KernelModel>();
        this.retryLimit = retryLimit;
        this.enabled = enabled;
        // When enabled, the flags are computed at once, so state must already hold its shot and
        // hit counts.
        if (this.enabled) {
            this.updateHitRates();
            this.onUpdate();
        }

    }

    public void addWave(long time, double distance, double velocity, double heading, double enemyEnergy, double lateralDistance, double advancingVelocity, double lateralVelocity, double bulletSpeed, double guessFactorBin, boolean hit, boolean real) {
        // Lateral velocity is clamped to [-500, 500], so 720 is stored as 500, and bullet speed is
        // stored as its magnitude.
        WaveGun.Wave wave = new WaveGun.Wave(time, distance, velocity, heading, enemyEnergy, lateralDistance, advancingVelocity, Math.min(500.0D, Math.max(-500.0D, lateralVelocity)), Math.abs(bulletSpeed), guessFactorBin);
        // A hit wave goes to the real list even when real is false; a hit at distance 600 adds 20
        // to hitSum.
        if (hit || real) {
            if (hit) {
                this.hitSum += distance / 30.0D;
            }

            if (this.realWaveCount == 0) {
                this.newestReal = wave;
                this.oldestReal = wave;
            } else {
                wave.next = this.newestReal;
                this.newestReal = wave;
            }

            ++this.realWaveCount;
        } else {
            ++this.virtualWaveTotal;
            if (this.virtualWaveCount == 0) {
                this.newestVirtual = wave;
                this.oldestVirtual = wave;
            } else {
                wave.next = this.newestVirtual;
                this.newestVirtual = wave;
            }

            ++this.virtualWaveCount;
        }

    }

    public void updateModels() {
        // Models keep their old weights until preferFlat turns false and this is called again.
        if (!this.preferFlat) {
            Iterator<WaveGun.KernelModel> models = this.modelsByTarget.values().iterator();

            while(models.hasNext()) {
                WaveGun.KernelModel model = models.next();
                model.rebuild();
            }
        }

    }

    public double getDanger(Situation situation, double guessFactor) {
        if (!this.modelsByTarget.containsKey(situation)) {
            this.modelsByTarget.put(situation, new WaveGun.KernelModel(situation));
        }

        WaveGun.KernelModel model = this.modelsByTarget.get(situation);
        // Both a real wave and a nonzero hit count in state are needed before the model is used.
        if (this.newestReal != null && this.state.hitCount != 0L) {
            // The blend is chosen only while virtual waves are being weighted and useCombined is
            // set.
            return !this.preferFlat && this.useCombined ? model.blendedDanger(guessFactor) : model.realDanger(guessFactor);
        } else {
            // This fallback depends only on the size of the guess factor, so 0.5 and -0.5 score
            // the same.
            return 1.0D / MathUtils.cost(Math.abs(guessFactor) + 1.0D);
        }
    }

    public double getRealDanger(Situation situation, double guessFactor) {
        if (!this.modelsByTarget.containsKey(situation)) {
            this.modelsByTarget.put(situation, new WaveGun.KernelModel(situation));
        }

        WaveGun.KernelModel model = this.modelsByTarget.get(situation);
        // overallDanger also adds the virtual estimate whenever virtual waves carry weight.
        return this.newestReal == null ? 1.0D / MathUtils.cost(Math.abs(guessFactor) + 1.0D) : model.overallDanger(guessFactor);
    }

    public double getVirtualDanger(Situation situation, double guessFactor) {
        if (!this.modelsByTarget.containsKey(situation)) {
            this.modelsByTarget.put(situation, new WaveGun.KernelModel(situation));
        }

        WaveGun.KernelModel model = this.modelsByTarget.get(situation);
        // recentDanger also adds the recent real estimate whenever it carries weight.
        return this.newestVirtual == null ? 1.0D / MathUtils.cost(Math.abs(guessFactor) + 1.0D) : model.recentDanger(guessFactor);
    }

    public void trimWaves() {
        this.updateHitRates();
        WaveGun.Wave wave;
        int index;
        // Walking maxVirtualWaves - 1 links from the head reaches the last wave to keep; with 6004
        // waves, 5999 steps land on the 6000th, and cutting its link drops the four oldest.
        if (this.virtualWaveCount > this.maxVirtualWaves) {
            wave = this.newestVirtual;

            for(index = 1; index < this.maxVirtualWaves; ++index) {
                wave = wave.next;
            }

            wave.next = null;
            this.virtualWaveCount = this.maxVirtualWaves;
        }

        if (this.realWaveCount > this.maxRealWaves) {
            wave = this.newestReal;

            for(index = 1; index < this.maxRealWaves; ++index) {
                wave = wave.next;
            }

            wave.next = null;
            this.realWaveCount = this.maxRealWaves;
        }

        // onUpdate has an empty body here.
        this.onUpdate();
    }

    public void updateHitRates() {
        // Before any shot, both flags default to true.
        if (this.state.shotCount == 0L) {
            this.preferFlat = true;
            this.enoughHits = true;
        } else {
            // For example, hitSum 90 over 1000 virtual waves gives exactly 0.09, which is not
            // below the threshold, so preferFlat becomes false.
            this.preferFlat = this.hitSum / this.virtualWaveTotal < 0.09D;
            // For example, 12 hits in 100 shots gives 0.12, above 0.1, so enoughHits becomes true.
            this.enoughHits = (double)this.state.hitCount / this.state.shotCount > 0.1D;
        }

    }

    public void onUpdate() {
    }

    // Maps a guess factor in [-1, 1] to a bin index in [0, binCount - 1].
    private int binIndex(double guessFactor, int binCount) {
        // With binCount 5: guess factor -1 maps to 0, 0 maps to 2, 0.2 maps to round(3.5) - 1 = 3,
        // and 1 maps to 5, which is clamped to 4.
        return Math.max(0, Math.min(binCount - 1, (int)Math.round((guessFactor + 1.0D) / 2.0D * binCount + 0.5D) - 1));
    }

    /**
     * Treats rows and columns as two variables and returns their mutual information divided by the
     * column entropy: near 1 when the row fixes the column, near 0 when they are independent.
     */
    public double normalizedMutualInfo(int[][] counts, int rows, int cols) {
        // Keeps the final division finite when the column entropy is zero, which happens when all
        // counts sit in one column; the result is then 0.
        double epsilon = 1.0E-30D;
        double total = 0.0D;
        double[] rowSums = new double[rows];
        double[] colSums = new double[cols];

        int row;
        int col;
        // Every loop starts at 1, so row 0 and column 0 of counts are never counted.
        for(row = 1; row < rows; ++row) {
            rowSums[row] = 0.0D;

            for(col = 1; col < cols; ++col) {
                rowSums[row] += counts[row][col];
                total += counts[row][col];
            }
        }

        for(col = 1; col < cols; ++col) {
            colSums[col] = 0.0D;

            for(row = 1; row < rows; ++row) {
                colSums[col] += counts[row][col];
            }
        }

        double rowEntropy = 0.0D;

        for(row = 1; row < rows; ++row) {
            // p is taken only for positive sums, so an all-zero table leaves every entropy at 0
            // and returns 0.
            if (rowSums[row] > 0.0D) {
                double p = rowSums[row] / total;
                rowEntropy -= p * Math.log(p);
            }
        }

        double colEntropy = 0.0D;

        for(col = 1; col < cols; ++col) {
            if (colSums[col] > 0.0D) {
                double p = colSums[col] / total;
                colEntropy -= p * Math.log(p);
            }
        }

        double jointEntropy = 0.0D;

        for(row = 1; row < rows; ++row) {
            for(col = 1; col < cols; ++col) {
                if (counts[row][col] > 0) {
                    double p = counts[row][col] / total;
                    jointEntropy -= p * Math.log(p);
                }
            }
        }

        // The conditional entropy of the column given the row, obtained as joint entropy minus row
        // entropy.
        double colGivenRow = jointEntropy - rowEntropy;
        // Diagonal counts of 5 and 5 give row, column and joint entropy all ln 2, so the result is
        // about 1; a uniform 2x2 table gives joint entropy 2 ln 2 and a result of 0.
        double colUncertainty = (colEntropy - colGivenRow) / (colEntropy + epsilon);
        return colUncertainty;
    }

    public class KernelModel {
        double maxEscapeAngle;

        double binWidth;
        int kernelRadius;
        int binCount;

        double[] virtualWeights;
        double[] virtualRecentWeights;
        double[] realWeights;
        double[] realRecentWeights;
        int[][] virtualHistogram;
        int[][] realHistogram;
        int[][] virtualRecentHistogram;
        int[][] realRecentHistogram;
        int[][] virtualGrid;
        int[][] realGrid;
        int[][] gridA;
        int[][] gridB;
        int[][] gridC;
        int[][] gridD;
        double virtualTotal = 0.0D;
        double virtualRecentTotal = 0.0D;
        double realTotal = 0.0D;
        double realRecentTotal = 0.0D;

        Situation situation;
        double velocity;
        double tableWidth;
        double hitSum;
        double lastDistance;

        double spare;

        public KernelModel(Situation situation) {
            this.situation = situation;
            this.rebuild();
        }

        // Weights every recorded wave by its similarity to the current situation.
        public void rebuild() {
            // With bullet speed 11, distance 400 and robot width 36: maxEscapeAngle is about
            // 0.814, binWidth is 0.09, kernelRadius is ceil(27.13) = 28 and binCount is 57.
            this.maxEscapeAngle = Math.asin(Rules.MAX_VELOCITY / this.situation.bulletSpeed);
            this.binWidth = WaveGun.this.robot.getWidth() / this.situation.distance;
            this.kernelRadius = (int)Math.ceil(3.0D * this.maxEscapeAngle / this.binWidth);
            this.binCount = this.kernelRadius * 2 + 1;
            this.virtualWeights = new double[this.binCount];
            this.realWeights = new double[this.binCount];
            this.virtualRecentWeights = new double[this.binCount];
            this.realRecentWeights = new double[this.binCount];
            // Arrays are reallocated and totals reset, so repeated rebuilds never accumulate onto
            // old weights.
            this.virtualTotal = this.virtualRecentTotal = this.realTotal = this.realRecentTotal = 0.0D;

            double realBandwidth = 100.0D;
            double virtualBandwidth = 100.0D;
            int count = 0;

            double cost;
            for(Wave realWave = WaveGun.this.newestReal; realWave != null; realWave = realWave.next) {
                // Each of the five terms compares one wave field with one situation field, scaled
                // by a fixed divisor and the bandwidth. The weight 1 / cost goes into the bin for
                // the wave's guess factor, and realTotal sums the same weights, so realWeights
                // divided by realTotal sums to 1.
                cost = 1.0D + MathUtils.cost(Math.abs(realWave.distance - this.situation.distance / this.situation.bulletSpeed) / 50.0D * realBandwidth) + MathUtils.cost(Math.abs(realWave.bulletSpeed - this.situation.angle) / 180.0D * realBandwidth) + MathUtils.cost(Math.abs(realWave.velocity - this.situation.velocity) / Rules.MAX_VELOCITY * realBandwidth) + MathUtils.cost(Math.abs(realWave.lateralDistance - this.situation.lateralDistance) / 100.0D * realBandwidth) + MathUtils.cost(Math.abs(realWave.lateralVelocity - this.situation.lateralVelocity) / 1000.0D * realBandwidth);
                this.realWeights[WaveGun.this.binIndex(realWave.guessFactorBin, this.binCount)] += 1.0D / cost;
                this.realTotal += 1.0D / cost;
                if (WaveGun.this.useSecondary) {
                    // Because the list runs newest first, the first 100 visited are the 100 newest
                    // real waves; count advances even when useSecondary is off.
                    if (count < 100) {
                        this.realRecentWeights[WaveGun.this.binIndex(realWave.guessFactorBin, this.binCount)] += 1.0D / cost;
                        this.realRecentTotal += 1.0D / cost;
                    }
                }

                ++count;
            }

            // count starts again at 0, so the recent virtual weights take the 500 newest virtual
            // waves.
            count = 0;

            for(WaveGun.Wave virtualWave = WaveGun.this.newestVirtual; virtualWave != null; virtualWave = virtualWave.next) {
                // With preferFlat set no virtual wave is visited, leaving the freshly allocated
                // virtual weights and the virtual totals at zero.
                if (WaveGun.this.preferFlat) {
                    break;
                }

                cost = 1.0D + MathUtils.cost(Math.abs(virtualWave.distance - this.situation.distance / this.situation.bulletSpeed) / 50.0D * virtualBandwidth) + MathUtils.cost(Math.abs(virtualWave.bulletSpeed - this.situation.angle) / 180.0D * virtualBandwidth) + MathUtils.cost(Math.abs(virtualWave.velocity - this.situation.velocity) / Rules.MAX_VELOCITY * virtualBandwidth) + MathUtils.cost(Math.abs(virtualWave.lateralDistance - this.situation.lateralDistance) / 100.0D * virtualBandwidth) + MathUtils.cost(Math.abs(virtualWave.lateralVelocity - this.situation.lateralVelocity) / 1000.0D * virtualBandwidth);
                this.virtualWeights[WaveGun.this.binIndex(virtualWave.guessFactorBin, this.binCount)] += 1.0D / cost;
                this.virtualTotal += 1.0D / cost;
                if (WaveGun.this.useSecondary) {
                    if (count < 500) {
                        this.virtualRecentWeights[WaveGun.this.binIndex(virtualWave.guessFactorBin, this.binCount)] += 1.0D / cost;
                        this.virtualRecentTotal += 1.0D / cost;
                    }
                }

                ++count;
            }

        }

        /**
         * Each bin's weight is scaled by exp(-d^2 / 3), where d is its distance from the queried
         * bin: d = 1 gives about 0.717, d = 2 about 0.264 and d = 3 about 0.050.
         */
        public double realDanger(double guessFactor) {
            double realSum = 0.0D;
            int center = WaveGun.this.binIndex(guessFactor, this.binCount);

            for(int bin = 0; bin < this.binCount; ++bin) {
                double exponent = Math.pow(bin - center, 2.0D) / -3.0D;
                double kernel = Math.exp(exponent);
                realSum += this.realWeights[bin] * kernel;
            }

            // getDanger reaches this only after at least one real wave exists, so realTotal holds
            // at least that wave's weight.
            return realSum / this.realTotal;
        }

        public double blendedDanger(double guessFactor) {
            double virtualSum = 0.0D;
            double realSum = 0.0D;
            double virtualRecentSum = 0.0D;
            double realRecentSum = 0.0D;
            int center = WaveGun.this.binIndex(guessFactor, this.binCount);

            for(int bin = 0; bin < this.binCount; ++bin) {
                double exponent = Math.pow(bin - center, 2.0D) / -3.0D;
                double kernel = Math.exp(exponent);
                virtualSum += this.virtualWeights[bin] * kernel;
                realSum += this.realWeights[bin] * kernel;
                virtualRecentSum += this.virtualRecentWeights[bin] * kernel;
                realRecentSum += this.realRecentWeights[bin] * kernel;
            }

            // With mixWeight 0.5, the result is half the sum of the full virtual and real
            // estimates plus half the sum of the two recent-window estimates.
            return (1.0D - WaveGun.this.mixWeight) * (virtualSum / this.virtualTotal + realSum / this.realTotal) + WaveGun.this.mixWeight * (virtualRecentSum / this.virtualRecentTotal + realRecentSum / this.realRecentTotal);
        }

        public double overallDanger(double guessFactor) {
            double virtualSum = 0.0D;
            double realSum = 0.0D;
            int center = WaveGun.this.binIndex(guessFactor, this.binCount);

            for(int bin = 0; bin < this.binCount; ++bin) {
                double exponent = Math.pow(bin - center, 2.0D) / -3.0D;
                double kernel = Math.exp(exponent);
                virtualSum += this.virtualWeights[bin] * kernel;
                realSum += this.realWeights[bin] * kernel;
            }

            // Sums the virtual and real estimates, each normalized by its own total; a list with no
            // weight (no waves, or virtual waves skipped under preferFlat) adds 0.
            return (this.virtualTotal == 0.0D ? 0.0D : virtualSum / this.virtualTotal) + (this.realTotal == 0.0D ? 0.0D : realSum / this.realTotal);
        }

        public double recentDanger(double guessFactor) {
            double virtualRecentSum = 0.0D;
            double realRecentSum = 0.0D;
            int center = WaveGun.this.binIndex(guessFactor, this.binCount);

            for(int bin = 0; bin < this.binCount; ++bin) {
                double exponent = Math.pow(bin - center, 2.0D) / -3.0D;
                double kernel = Math.exp(exponent);
                virtualRecentSum += this.virtualRecentWeights[bin] * kernel;
                realRecentSum += this.realRecentWeights[bin] * kernel;
            }

            // As in overallDanger, a recent window with no weight adds 0.
            return (this.virtualRecentTotal == 0.0D ? 0.0D : virtualRecentSum / this.virtualRecentTotal) + (this.realRecentTotal == 0.0D ? 0.0D : realRecentSum / this.realRecentTotal);
        }
    }

    /**
     * A list node; next points to the next older wave in the same list, and null marks the tail.
     */
    public class Wave {
        public long time;
        public double distance;
        public double velocity;
        public double heading;
        public double enemyEnergy;
        public double lateralDistance;
        public double advancingVelocity;
        public double lateralVelocity;
        public double bulletSpeed;
        /**
         * binIndex reads this as a guess factor in [-1, 1]; values outside that range fall into
         * the end bins.
         */
        public double guessFactorBin;
        public WaveGun.Wave next;

        public Wave(long time, double distance, double velocity, double heading, double enemyEnergy, double lateralDistance, double advancingVelocity, double lateralVelocity, double bulletSpeed, double guessFactorBin) {
            this.time = time;
            this.distance = distance;
            this.velocity = velocity;
            this.heading = heading;
            this.enemyEnergy = enemyEnergy;
            this.lateralDistance = lateralDistance;
            this.advancingVelocity = advancingVelocity;
            this.lateralVelocity = lateralVelocity;
            this.bulletSpeed = bulletSpeed;
            this.guessFactorBin = guessFactorBin;
        }
    }
}
