/*
 * Single-method callback for the end of an animation.
 */
package com.syvavex.cribbage.game;

public interface AnimationListener {
    void onAnimationEnd();
}
