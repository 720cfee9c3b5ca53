/*
 * Holds one global static flag, false until some code sets it.
 */
package com.b.device;

public final class Settings2 {
    public static boolean enabled = false;
}
