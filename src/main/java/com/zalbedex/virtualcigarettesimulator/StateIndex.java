/*
 * Subtracts one, so of(3) for the menu gives case 2, and a state of 0 would give -1.
 */
package com.zalbedex.virtualcigarettesimulator;

/**
 * Turns the app's 1-based states (screenState: 1 box, 2 smoking, 3 menu; boxState: 1 closed,
 * 2 opening, 3 open, 4 closing) into the 0-based cases that their switches use.
 */
public final class StateIndex {
    public static int of(int state) {
        return state - 1;
    }
}
