/*
 * Mutable holder for one list entry's fields, each defaulting to empty or 0.
 */
package com.talvovan.kiki

class ListItem {
    var name = ""
    var action = ""
    var schema = ""
    var inapp: Int = 0
    var icon = ""
}
