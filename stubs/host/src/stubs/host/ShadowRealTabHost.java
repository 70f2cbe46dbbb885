// Host adaptation for Robolectric, not app code. See stubs/README.md.
package stubs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow only keeps an index and starts no tab. This one implements
 * nothing, so the real TabHost runs and starts each tab's activity as a device does.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
