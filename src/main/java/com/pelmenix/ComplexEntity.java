/*
 * Pairs a name and a path with an ImageView; it has no logic.
 */
package com.pelmenix;

import android.widget.ImageView;

public class ComplexEntity {
	public String Name = "";
	public String Path = "";
	public ImageView ImgView;

}
