/*
 * Stand-in for the licence library's ServerManagedPolicy. The refusing LicenseChecker keeps no
 * licence responses, so this holds nothing.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
