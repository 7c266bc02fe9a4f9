@file:JvmName("a")

package kotlin

/**
 * Creates a new instance of the [Lazy] that uses the specified initialization function [initializer].
 */
public fun <T> a(initializer: () -> T): Lazy<T> = lazy(initializer)
