package com.galnofen.hohodelhi.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galnofen.hohodelhi.R;

/**
 * Shown when the service gives no answer: says that the connection failed.
 */
public class InternetErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_error);
    }
}
