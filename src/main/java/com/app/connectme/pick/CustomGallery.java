/*
 * One gallery item: path, file name and selection flag (initially false).
 */
package com.app.connectme.pick;

public class CustomGallery {
    public String sdcardPath;
	public boolean isSeleted = false;
	public String fileName;
}
