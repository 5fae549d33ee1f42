/*
 * Stand-in for the licence library's AESObfuscator. The refusing LicenseChecker stores nothing, so
 * this holds nothing.
 */
package com.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
