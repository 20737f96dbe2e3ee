package com.dalnetec.isptv.ui.grid

/**
 * Default content type of a list `items` call: null for every item.
 */
private object ListNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
