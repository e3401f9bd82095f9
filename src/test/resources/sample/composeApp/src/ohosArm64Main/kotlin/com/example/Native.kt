/*
 * Exports a + b to C as the symbol add.
 */
package com.example

import kotlin.experimental.ExperimentalNativeApi
import kotlin.native.CName

@OptIn(ExperimentalNativeApi::class)
@CName("add")
fun add(a: Int, b: Int): Int = a + b
