/*
 * Unchecked, open exception type with a no-argument constructor and a message constructor.
 */
package com.dorratro.inapplibrary

open class IaException : RuntimeException {
  constructor() : super()

  constructor(message: String) : super(message)
}
