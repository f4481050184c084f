/* Stand-in for MediaPipe vision's running mode (com.google.mediapipe.tasks.vision.core), which no registry serves. */
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE }
