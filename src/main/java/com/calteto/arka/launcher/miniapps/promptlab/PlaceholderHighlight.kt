/*
 * Styles each double-brace token with lime color, semibold weight and a faint lime background,
 * keeping the characters unchanged.
 */
package com.calteto.arka.launcher.miniapps.promptlab

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.calteto.arka.launcher.ui.Orbit

/**
 * Highlight `{{token}}` di editor prompt — tokennya dibedakan warna biar nggak ketukar sama teks biasa.
 * Visual transformation murni tampilan, `.text` nggak berubah.
 */
internal object PlaceholderHighlight : VisualTransformation {
    /**
     * The inner part excludes braces, so in {{{x}}} the match is {{x}}, starting at the second
     * brace.
     */
    private val TOKEN = Regex("""\{\{[^{}]*\}\}""")

    override fun filter(text: AnnotatedString): TransformedText {
        val out = buildAnnotatedString {
            append(text.text)
            // IntRange.last is inclusive while addStyle's end is exclusive, hence the +1.
            TOKEN.findAll(text.text).forEach { m ->
                addStyle(
                    SpanStyle(
                        color = Orbit.lime,
                        fontWeight = FontWeight.SemiBold,
                        background = Orbit.lime.copy(alpha = 0.10f),
                    ),
                    m.range.first,
                    m.range.last + 1,
                )
            }
        }
        // Identity mapping holds because no characters are added or removed, only styled.
        return TransformedText(out, OffsetMapping.Identity)
    }
}
