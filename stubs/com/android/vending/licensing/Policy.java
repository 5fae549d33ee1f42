/*
 * Stand-in for the licence library's policy type, only as LicenseChecker's constructor takes it.
 */
package com.android.vending.licensing;

public interface Policy {
}
