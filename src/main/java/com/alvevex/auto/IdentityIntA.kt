/*
 * Returns its Int argument unchanged, wherever an (Int) -> Int function is required.
 */
package com.alvevex.auto

object IdentityIntA : (Int) -> Int { override fun invoke(value: Int) = value }
