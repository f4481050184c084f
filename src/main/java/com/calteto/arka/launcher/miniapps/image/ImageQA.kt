/*
 * One finished exchange: the displayed question and the trimmed model reply.
 */
package com.calteto.arka.launcher.miniapps.image

data class ImageQA(val question: String, val answer: String)
