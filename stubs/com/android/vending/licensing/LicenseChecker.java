/*
 * Stand-in for the licence library's LicenseChecker, which asks the app store's licence server.
 * That server cannot be reached here, so this stand-in always refuses: every check ends in
 * dontAllow(). It checks no key and nothing passes it; the program's own handling of a refusal
 * (jaxb/Mlcc) decides what happens next.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }

    public synchronized void onDestroy() {
    }
}
