package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.HomeCategory

/**
 * Returns null for every category, so all chips share one content type.
 */
private object CategoryItemNullKey : Function1<HomeCategory, Any?> {
    override fun invoke(p1: HomeCategory): Any? = null   // default content type: none
}
