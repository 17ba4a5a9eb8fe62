/*
 * Empty class with no fields or methods.
 */
package com.app.connectme.utils;

public class GCMUtils {
}
