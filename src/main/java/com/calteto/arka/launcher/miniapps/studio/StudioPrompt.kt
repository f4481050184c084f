package com.calteto.arka.launcher.miniapps.studio

import kotlin.random.Random

/**
 * The prompt the model actually sees: what the user typed plus a style
 * and a mood, turned into English appended to their own words.
 */
object StudioPrompt {
    const val MIN_STEPS = 4

    const val MAX_STEPS = 8

    const val MAX_VARIATIONS = 4

    val STYLES: List<StudioPreset> = listOf(
        StudioPreset("none", "Bebas", ""),
        StudioPreset("photo", "Foto", "professional photograph, natural light, sharp focus, high detail"),
        StudioPreset("cinematic", "Sinematik", "cinematic film still, dramatic composition, shallow depth of field"),
        StudioPreset("anime", "Anime", "anime illustration, clean line art, vibrant cel shading"),
        StudioPreset("watercolor", "Cat air", "watercolor painting, soft washes, paper texture"),
        StudioPreset("oil", "Lukisan minyak", "oil painting, visible brush strokes, rich colors"),
        StudioPreset("3d", "3D", "3d render, soft studio lighting, smooth materials"),
        StudioPreset("pixel", "Pixel art", "pixel art, 16-bit retro game style, crisp pixels"),
        StudioPreset("sketch", "Sketsa", "pencil sketch, graphite shading, hand-drawn on paper"),
        StudioPreset("flat", "Ilustrasi flat", "flat vector illustration, simple shapes, bold colors"),
        StudioPreset("batik", "Batik", "Indonesian batik art style, intricate traditional motifs"),
    )

    val MOODS: List<StudioPreset> = listOf(
        StudioPreset("none", "Bebas", ""),
        StudioPreset("golden", "Golden hour", "warm golden hour light"),
        StudioPreset("neon", "Malam neon", "night scene, glowing neon lights"),
        StudioPreset("dramatic", "Dramatis", "dramatic lighting, high contrast, moody atmosphere"),
        StudioPreset("soft", "Lembut", "soft pastel colors, gentle diffused light"),
        StudioPreset("bright", "Ceria", "bright cheerful colors, sunny day"),
    )

    /**
     * Unknown ids fall back to the first entry, which must stay the empty-suffix "none" so build
     * adds nothing.
     */
    fun style(id: String): StudioPreset = STYLES.firstOrNull { it.id == id } ?: STYLES[0]

    /**
     * Same fallback as style, so "none" must stay first here too.
     */
    fun mood(id: String): StudioPreset = MOODS.firstOrNull { it.id == id } ?: MOODS[0]

    /**
     * The text the model sees: the user's words (trailing punctuation
     * trimmed so nothing doubles up), then the mood and style hints.
     */
    fun build(base: String, styleId: String, moodId: String): String {
        // trim() removes surrounding whitespace first, then trailing commas, dots and spaces go,
        // so "a cat, ." becomes "a cat".
        val text = base.trim().trimEnd(',', '.', ' ')
        // Mood comes before style, and blank suffixes are dropped so "none" leaves no stray comma.
        // For example, "a cat." with anime and none gives "a cat, anime illustration, clean line
        // art, vibrant cel shading".
        return listOf(text, mood(moodId).suffix, style(styleId).suffix)
            .filter { it.isNotBlank() }
            .joinToString(", ")
    }

    /**
     * One seed per variation. With a locked seed every render after the
     * first starts from the next one, `seed + i`.
     */
    fun seeds(count: Int, locked: Long?, random: kotlin.random.Random = kotlin.random.Random.Default): List<Long> {
        // Out-of-range counts are clamped, so 0 yields one seed and 10 yields MAX_VARIATIONS
        // seeds.
        val n = count.coerceIn(1, MAX_VARIATIONS)
        // Random seeds span 0..Int.MAX_VALUE inclusive, as nextLong excludes its upper bound.
        // Locked 42 with three variations gives 42, 43, 44.
        return List(n) { i ->
            if (locked != null) locked + i else random.nextLong(0, Int.MAX_VALUE.toLong() + 1)
        }
    }

    /** A non-negative whole number, or null for anything else. */
    fun parseSeed(text: String): Long? = text.trim().toLongOrNull()?.takeIf { it >= 0 }

    /**
     * The request sent to the enhancer: asks for one short, dense English
     * line rather than a long description.
     */
    fun enhanceRequest(idea: String, styleId: String): String {
        // With "none" no style sentence is added; otherwise the shown label is named and art style
        // or medium is ruled out of the rewrite.
        val style = if (styleId == "none") ""
        else " The user already chose a ${style(styleId).label} style, so do not mention any art style or medium."
        return "Rewrite this image idea as one English prompt for a text-to-image model. " +
            "Keep everything the user asked for and add concrete visual details: the main subject, " +
            "setting, composition, colors and lighting.$style " +
            "Write one sentence of at most 50 words. " +
            "Reply with the prompt only, no quotes, no explanation.\n\nIdea: ${idea.trim()}"
    }

    /**
     * Pulls the prompt out of whatever the model returned: bold markers,
     * backticks, a leading label, surrounding quotes and any lines after
     * the first are dropped.
     */
    fun cleanEnhanced(raw: String): String? {
        // Null when nothing but markers or whitespace remains, or when the result is under eight
        // characters.
        val line = raw.trim()
            .replace("**", "")
            .replace("`", "")
            .lines()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: return null

        // "Prompt: a red fox..." -- drop the label, keep the prompt.
        val stripped = line.replace(Regex("""^(?i)(prompt|english prompt|improved prompt)\s*:\s*"""), "")
            .trim()
            .trim('"', '“', '”', '\'')
            .trim()

        // Anything that short cannot describe a scene.
        if (stripped.length < 8) return null

        // Long replies are cut at the last word break within 400 characters.
        return if (stripped.length > 400) stripped.take(400).substringBeforeLast(' ').trimEnd(',')
        else stripped
    }

    /**
     * Rough render time in seconds, for the wait screen. The two sizes
     * cost differently per step.
     */
    fun estimateSeconds(steps: Int, variations: Int = 1, size: Int = 256): Int =
        (if (size == 512) steps * 50 + 56 else steps * 16 + 38) * variations
}
