package com.calteto.arka.launcher.miniapps.money

/** Direction of money. */
enum class Flow { OUT, IN }
