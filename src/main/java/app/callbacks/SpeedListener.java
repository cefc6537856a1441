package app.callbacks;

/**
 * Marks the screen that CigaretteSmokeView reports to; MainActivity implements it.
 */
public interface SpeedListener {
}
