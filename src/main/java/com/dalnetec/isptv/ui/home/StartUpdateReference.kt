package com.dalnetec.isptv.ui.home

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callable bound to one HomeViewModel; each invocation calls that model's
 * startUpdate.
 */
internal class StartUpdateReference(
    receiver: HomeViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    HomeViewModel::class.java,
    "startUpdate",
    "startUpdate()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (this.receiver as HomeViewModel).startUpdate()
    }
}
