package com.dalnetec.isptv.ui.grid

/**
 * Default content type of a list `items` call: null for every item.
 */
private object ListNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
