/*
 * Data for one line row. childs is lateinit and must be set before it is read.
 */
package com.talvovan.kiki

import java.util.ArrayList

class LineItem {
    var id = 0
    var name = ""
    var cname = ""
    var cid = -1
    var isVip = 0
    var state = 0

    var region = -1
    var open = 0
    var enable = 0
    var enable_desc = ""
    lateinit var childs: ArrayList<LineItem>
}
