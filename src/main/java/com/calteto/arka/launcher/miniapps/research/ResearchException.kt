package com.calteto.arka.launcher.miniapps.research

/** A research step that cannot continue. */
class ResearchException(msg: String) : Exception(msg)
