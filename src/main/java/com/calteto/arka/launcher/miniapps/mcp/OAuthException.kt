/*
 * Declares an OAuth-specific exception that carries a message but no cause.
 */
package com.calteto.arka.launcher.miniapps.mcp

internal class OAuthException(message: String) : Exception(message)
