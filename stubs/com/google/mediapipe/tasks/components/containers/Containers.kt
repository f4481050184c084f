/*
 * Stand-in for MediaPipe's result containers (com.google.mediapipe.tasks.components.containers), which no registry
 * serves: a point in 0..1 image coordinates, and a detection's box and categories.
 */
package com.google.mediapipe.tasks.components.containers

import android.graphics.RectF

class NormalizedKeypoint private constructor(private val x: Float, private val y: Float) {
    fun x() = x
    fun y() = y

    companion object {
        @JvmStatic fun create(x: Float, y: Float) = NormalizedKeypoint(x, y)
    }
}

class Category(private val categoryName: String, private val score: Float) {
    fun categoryName() = categoryName
    fun score() = score
}

class Detection(private val categories: List<Category>, private val boundingBox: RectF) {
    fun categories() = categories
    fun boundingBox() = boundingBox
}
