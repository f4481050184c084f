package com.calteto.arka.launcher.miniapps.promptlab

/** Layar di dalam Prompt Lab. */
enum class LabScreen { LIST, RUN, EDIT }
