/*
 * Holds one grid entry: a name, which the add tile sets to "ImageAdd", and an image uri that must
 * be assigned before it is read.
 */
package com.talvovan.kiki

import android.net.Uri

class ImageItem {
    private var name = ""
    private var fileName = ""
    lateinit var uri: Uri


    fun setName(name: String) {
        this.name = name
    }

    fun getName(): String {
        return name
    }

    fun getFileName(): String {
        return fileName
    }
}
