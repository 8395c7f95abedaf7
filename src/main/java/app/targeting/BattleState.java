package app.targeting;

/**
 * The robot's own shooting record, read by WaveGun to choose between its flat profile and its model.
 */
public class BattleState {
    // Bullets this robot has fired.
    public long shotCount = 0L;
    // Bullets of those that hit.
    public long hitCount = 0L;
}
