package com.dalnetec.isptv.ui.home

private const val ART_LIMIT = 8
