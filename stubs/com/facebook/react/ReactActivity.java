// Stand-in for React Native's ReactActivity: the activity that hosts the React Native app and
// tells the app's ReactInstanceManager of its life and results.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

public abstract class ReactActivity extends Activity {
    private ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
    }
}
