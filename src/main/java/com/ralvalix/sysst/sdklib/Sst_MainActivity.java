/*
 * Activity that only inflates the activity_sst_main layout in onCreate. It keeps no state and
 * calls no reporting methods.
 */
package com.ralvalix.sysst.sdklib;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Sst_MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sst_main);


    }

}
