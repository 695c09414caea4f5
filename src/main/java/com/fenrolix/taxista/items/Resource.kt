/*
 * Tags a result with one of four states: success holds data, error holds an Error, and empty and
 * loading hold neither. The private constructor means the companion factories are the only way to
 * build one.
 */
package com.fenrolix.taxista.items

import kotlin.jvm.JvmStatic

class Resource<T> private constructor(
  val status: Status,
  val data: T?,
  val error: Error?
) {

  data class Error(
    var message: String?,
    var code: Int,
    var errors: ArrayList<String>?
  ) {
    constructor(message: String?, code: Int) : this(message, code, null)
  }

  enum class Status {
    SUCCESS,
    ERROR,
    EMPTY,
    LOADING
  }

  companion object {
    @JvmStatic
    fun <T> success(data: T): Resource<T> {
      return Resource(
        Status.SUCCESS,
        data,
        null
      )
    }

    /**
     * The error argument may be null, which gives an ERROR resource with no details.
     */
    @JvmStatic
    fun <T> error(error: Error?): Resource<T> {
      return Resource(
        Status.ERROR,
        null,
        error
      )
    }

    @JvmStatic
    fun <T : Any?> empty(): Resource<T> {
      return Resource(
        Status.EMPTY,
        null,
        null
      )
    }

    fun <T : Any?> loading(): Resource<T> {
      return Resource(
        Status.LOADING,
        null,
        null
      )
    }
  }
}
