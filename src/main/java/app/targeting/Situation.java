/*
 * Plain public fields, rewritten by the owner on each scan.
 */
package app.targeting;

/**
 * The current values of one target, updated in place by its owner; WaveGun keeps one model per
 * Situation, so it keeps the identity equality of Object.
 */
public class Situation {
    public double distance;
    public double bulletSpeed;
    // The target's heading relative to the line from this robot, in degrees from 0 to 180.
    public double angle;
    public double velocity;
    /**
     * Lateral velocity times distance over bullet speed.
     */
    public double lateralDistance;
    public double lateralVelocity;
}
