/*
 * Top-level timestamp counters and two arrays of base URLs, exposed to Java through class
 * CommUrlApiKt.
 */
@file:JvmName("CommUrlApiKt")

package com.talvovan.kiki

var lastCheckToken=0
var lastGetUpdate=0
val default_random_domain = arrayOf(
    "https://www.api.example",
    "https://www.api.example",
)

val default_backup_domain = arrayOf(
    "https://www.api.example",
    "https://www.api.example",
)
