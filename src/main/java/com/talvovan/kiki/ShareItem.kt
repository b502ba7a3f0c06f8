/*
 * Plain mutable holder with no logic, so any field that the JSON leaves out keeps its empty or
 * zero default.
 */
package com.talvovan.kiki

/**
 * One entry of the stored share_items list. Every field starts empty or zero, and ShareActivity
 * overwrites the ones its JSON object carries.
 */
class ShareItem {
    var inapp = 0
    var name = ""
    var text = ""
    var icon = ""
    var url = ""
    var action = ""
    var schema = ""
}
