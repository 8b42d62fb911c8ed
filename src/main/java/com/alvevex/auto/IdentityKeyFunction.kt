/*
 * Key function that returns each string unchanged, so a string is its own key.
 */
package com.alvevex.auto

internal object IdentityKeyFunction : (String) -> String { override fun invoke(it: String) = it }
