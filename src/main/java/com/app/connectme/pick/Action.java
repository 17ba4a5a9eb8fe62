/*
 * Two intent action names: picking one item or several.
 */
package com.app.connectme.pick;

public class Action {
    public static final String ACTION_PICK = "luminous.ACTION_PICK";
    public static final String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";
}
