package com.pelmenix.entity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one upload queue row, kept in the row's tag so a recycled row skips the lookups.
 */
public class QueueHolder {
    public ImageView imageview;
    public TextView txtProject;
    public TextView txtAddress;
    public int id;
}
