/*
 * Passes any Int straight through unchanged, serving as an (Int) -> Int function.
 */
package com.alvevex.auto

object IdentityIntB : (Int) -> Int { override fun invoke(value: Int) = value }
