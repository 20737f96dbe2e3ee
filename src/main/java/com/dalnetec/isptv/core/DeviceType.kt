package com.dalnetec.isptv.core

/** Tipo de dispositivo en runtime: TV o movil. */
enum class DeviceType { TV, MOBILE }
