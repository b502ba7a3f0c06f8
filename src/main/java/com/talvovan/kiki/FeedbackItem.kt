/*
 * Mutable holder for the one string FeedbackAdapter shows per tile.
 */
package com.talvovan.kiki

class FeedbackItem {
    var name = ""
}
