// Host adaptation for Robolectric, not app code. See stubs/README.md.
package stubs.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * An activity that a LocalActivityManager embeds gets its parent from the framework; Robolectric's
 * shadow would only return one that a test set.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
    }
}
