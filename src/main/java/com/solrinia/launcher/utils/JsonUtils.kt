/*
 * Thin Gson wrappers; toListModel builds List<cls> as a runtime type because a plain Class cannot
 * carry the element type.
 */
package com.solrinia.launcher.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun Any.toStringJson(): String = Gson().toJson(this)

fun <T> String.toModel(cls: Class<T>): T = Gson().fromJson(this, cls)

fun <T> String.toListModel(cls: Class<T>): List<T> =
    Gson().fromJson(this, TypeToken.getParameterized(List::class.java, cls).type)
