package com.pelmenix.entity;

import android.widget.CheckBox;
import android.widget.ImageView;

/**
 * The views of one picture grid cell, kept in the cell's tag so a recycled cell skips the lookups.
 */
public class ViewHolder {
    public ImageView imageview;
    public CheckBox checkbox;
    public int id;
}
