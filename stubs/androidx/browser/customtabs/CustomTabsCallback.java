// Stand-in for androidx.browser's Custom Tabs callback (androidx is not served by any registry
// here): the one member the app calls.
package androidx.browser.customtabs;

import android.net.Uri;
import android.os.Bundle;

public class CustomTabsCallback {
    public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {
    }
}
