package com.dalnetec.isptv.ui.details

/** Default contentType for list items: every item has the same (null) type. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * All items share one content type, so Compose may reuse any item's slot for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
