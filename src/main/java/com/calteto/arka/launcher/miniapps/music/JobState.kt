package com.calteto.arka.launcher.miniapps.music

/** Lifecycle of a generation job. */
enum class JobState { RUNNING, DONE, FAILED, CANCELLED }
