/*
 * Stand-in for the licence library's obfuscator type, only as ServerManagedPolicy takes it.
 */
package com.android.vending.licensing;

public interface Obfuscator {
}
