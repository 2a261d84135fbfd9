// Stand-in for the Spotlight library's SpotlightListener (not served): told when an intro is dismissed.
package com.wooplr.spotlight.utils;

public interface SpotlightListener {
    void onUserClicked(String usageId);
}
