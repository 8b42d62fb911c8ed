/*
 * A page-count provider for a pager that always reports three pages.
 */
package com.alvevex.auto

internal object PagerPageCount : () -> Int {
    override fun invoke(): Int = 3
}
