/*
 * A mutable holder; callback stays null until something assigns it.
 */
package tabs;

import androidx.browser.customtabs.CustomTabsCallback;

/**
 * Holds the Custom Tabs callback that MicRecordingTask's mode 1 forwards a validation result to.
 */
public final class RelationshipCallbackHolder {
    public CustomTabsCallback callback;
}
