package com.dalnetec.isptv.ui.settings

/**
 * Ignores its argument and always returns null for every item.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
