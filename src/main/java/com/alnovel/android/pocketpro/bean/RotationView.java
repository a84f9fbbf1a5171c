/*
 * Pairs a View with an x and y move, a rotation and an animate flag, for code that moves or
 * rotates that view. Its three constructors take the view alone, the view with a rotation, or the
 * view with both moves and a rotation. Fields a constructor does not set stay 0 or false.
 */
package com.alnovel.android.pocketpro.bean;

import android.view.View;

public class RotationView {
    private View view;
    private int xMove;
    private int yMove;
    private int rotation;
    private boolean isAnimate;


    public RotationView(View view) {
        this.view = view;
    }

    public RotationView(View view, int rotation) {
        this.view = view;
        this.rotation = rotation;
        isAnimate = isAnimate;
    }

    /**
     * Sets both moves and the rotation; isAnimate stays false until setAnimate is called.
     */
    public RotationView(View view, int xMove, int yMove, int rotation) {
        this.view = view;
        this.xMove = xMove;
        this.yMove = yMove;
        this.rotation = rotation;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getxMove() {
        return xMove;
    }

    public void setxMove(int xMove) {
        this.xMove = xMove;
    }

    public int getyMove() {
        return yMove;
    }

    public void setyMove(int yMove) {
        this.yMove = yMove;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isAnimate() {
        return isAnimate;
    }

    public void setAnimate(boolean animate) {
        isAnimate = animate;
    }
}
