/*
 * One cigarette's box position plus how far it is slid up.
 */
package app.callbacks;

public final class CigaretteSlot {
    public int left;
    public int top;
    public float offset;
}
