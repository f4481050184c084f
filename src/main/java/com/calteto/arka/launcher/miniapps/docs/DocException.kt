package com.calteto.arka.launcher.miniapps.docs

/**
 * Error ekstraksi dokumen.
 */
class DocException(message: String) : Exception(message)
