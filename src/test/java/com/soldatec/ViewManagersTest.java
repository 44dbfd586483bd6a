/*
 * Checks the two view-registering packages through the running app's instance manager: views are
 * built with a themed context around a started MainActivity, and the SoldaTec module is reached
 * through the React context, as JS would reach it.
 */
package com.soldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.taltalio.MainActivity;
import com.taltalio.MainApplication;
import com.zennorix.ZennoRixViewManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewManagersTest {
    private final ReactInstanceManager manager = ((MainApplication) RuntimeEnvironment.getApplication())
            .getReactNativeHost().getReactInstanceManager();
    private final ThemedReactContext themedContext = new ThemedReactContext(
            (ReactApplicationContext) manager.getCurrentReactContext(), Robolectric.setupActivity(MainActivity.class));

    /**
     * Finds a registered view manager by its getName; an absent name fails the test with an
     * AssertionError rather than returning null.
     */
    private ViewManager viewManager(String name) {
        for (ViewManager viewManager : manager.getViewManagers()) {
            if (viewManager.getName().equals(name)) {
                return viewManager;
            }
        }
        throw new AssertionError("No view manager " + name);
    }

    @Test
    public void soldaTecViewTakesItsColor() {
        SoldaTecViewManager soldaTec = (SoldaTecViewManager) viewManager("SoldaTecViewManager");
        View view = soldaTec.createViewInstance(themedContext);

        // A valid hex color becomes the view's ColorDrawable background; an unparsable string must
        // throw IllegalArgumentException.
        soldaTec.setColor(view, "#ff0000");
        assertEquals(Color.RED, ((ColorDrawable) view.getBackground()).getColor());
        assertThrows(IllegalArgumentException.class, () -> soldaTec.setColor(view, "not a colour"));
    }

    @Test
    public void soldaTecReportsNoLidar() {
        List<Object> resolved = new ArrayList<>();
        // Looked up as a native module, so this is the instance from createNativeModules, not the
        // view manager found above.
        SoldaTecViewManager module = (SoldaTecViewManager) manager.getCurrentReactContext()
                .getNativeModule("SoldaTecViewManager");
        // Must resolve exactly once, with false; a rejection fails the test.
        module.checkLidarAvailable(new Promise() {
            @Override
            public void resolve(Object value) {
                resolved.add(value);
            }

            @Override
            public void reject(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        assertEquals(List.of(false), resolved);
    }

    @Test
    public void zennoRixViewIsGray() {
        // A freshly created view already has a gray background, with no props set.
        View view = ((ZennoRixViewManager) viewManager("Tabeeb3dObjectView")).createViewInstance(themedContext);
        assertEquals(Color.GRAY, ((ColorDrawable) view.getBackground()).getColor());
    }
}
