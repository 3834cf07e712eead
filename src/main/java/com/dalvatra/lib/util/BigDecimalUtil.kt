/*
 * Decimal arithmetic without binary rounding errors.
 */
package com.dalvatra.lib.util

import java.math.BigDecimal
import java.math.RoundingMode

object BigDecimalUtil {

    /**
     * a / b rounded half up to scale decimals, e.g. div(4990000.0, 1000000.0, 2) is 4.99.
     */
    fun div(a: Double, b: Double, scale: Int): Double =
        BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).toDouble()
}
