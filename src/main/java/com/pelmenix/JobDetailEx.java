package com.pelmenix;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows job_detail_drc_ex and adds job_drc_menu items before the default menu handling.
 */
public class JobDetailEx extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.job_detail_drc_ex);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.job_drc_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

}
