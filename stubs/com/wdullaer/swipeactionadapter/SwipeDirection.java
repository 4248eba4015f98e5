/*
 * Stand-in for the SwipeActionAdapter list library's SwipeDirection, which no registry here
 * serves. It names the ways a list row can be swiped, as MainActivity compares and switches on them.
 */
package com.wdullaer.swipeactionadapter;

/**
 * The direction and reach of a row swipe: normal past a quarter of the list's width, far past
 * half of it.
 */
public enum SwipeDirection {
    DIRECTION_FAR_LEFT,
    DIRECTION_NORMAL_LEFT,
    DIRECTION_NEUTRAL,
    DIRECTION_NORMAL_RIGHT,
    DIRECTION_FAR_RIGHT;

    public boolean isLeft() {
        return this == DIRECTION_FAR_LEFT || this == DIRECTION_NORMAL_LEFT;
    }

    public boolean isRight() {
        return this == DIRECTION_FAR_RIGHT || this == DIRECTION_NORMAL_RIGHT;
    }
}
