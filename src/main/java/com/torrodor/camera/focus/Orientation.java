/*
 * Lists three orientation choices: landscape, portrait and sensor.
 */
package com.torrodor.camera.focus;

/**
 * 設備方向感應的枚舉
 */
public enum Orientation {
    ORIENTATION_LANDSCAPE,
    ORIENTATION_PORTRAIT,
    ORIENTATION_SENSOR
}
