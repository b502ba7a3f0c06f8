/*
 * Holds one purchase option as a plain mutable record. The init block sets every string to empty.
 * Every number starts at zero except sale_time, which starts at 360000.
 */
package com.talvovan.kiki

class VipItem {
    var name: String
    var apiurl: String
    var id = 0
    var enable = 0
    var typeindex = 0
    var old_price = 0
    var sale_price = 0
    var sale_time = 360000
    var insale = 0
    var isprom =0
    var insale_left =0
    var level=0
    var insale_desc: String
    var mid_desc: String
    var right_desc: String
    var enable_desc: String
    var sku: String
    var symbol: String

    init {
        name = ""
        apiurl = ""
        insale_desc = ""
        mid_desc = ""
        right_desc =""
        enable_desc = ""
        sku = ""
        symbol = ""
    }
}
