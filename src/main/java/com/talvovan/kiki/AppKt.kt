/*
 * Top-level mutable flags shared across the app, exposed through class AppKt.
 */
@file:JvmName("AppKt")

package com.talvovan.kiki

var isNeedShowNotice = true

var lastReloadAd = 0
