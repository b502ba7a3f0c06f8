/*
 * Mutable fields for one row that FaqAdapter reads and renders.
 */
package com.talvovan.kiki

class FaqItem {
    var region = 0
    var state = 0
    var q = ""
    var a = ""
}
