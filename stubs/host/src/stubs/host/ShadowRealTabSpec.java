// Host adaptation for Robolectric, not app code. See stubs/README.md.
package stubs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabSpec keep its indicator and content, which the real TabHost reads. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
