/*
 * Single-method callback whose onClick takes no arguments and returns nothing.
 */
package com.obrerix.hicamera.utils;

public interface BmpClickListener {
    void onClick();
}
