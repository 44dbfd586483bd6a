package com.taltalio;

import com.facebook.react.ReactActivity;

/**
 * The launcher activity that hosts the React Native app.
 */
public class MainActivity extends ReactActivity {
}
