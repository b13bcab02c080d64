/*
 * Groups three lowercase style keys as compile-time string constants.
 */
package com.ic.c8557.com_97a.update

object KcStyle {
    const val RED = "red"
    const val BLUE = "blue"
    const val BLACK = "black"
}
