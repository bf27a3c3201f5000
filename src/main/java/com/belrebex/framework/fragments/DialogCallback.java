/*
 * Callback contract FeralCommonDialog uses to report button presses to its owner.
 */
package com.belrebex.framework.fragments;

/**
 * Receives a FeralCommonDialog's button presses. Returning true keeps the dialog open.
 */
public interface DialogCallback {
    boolean onDialogResult(FeralCommonDialog dialog, int id, int which, Object[] state);
}
