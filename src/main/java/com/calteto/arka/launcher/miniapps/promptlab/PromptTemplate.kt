package com.calteto.arka.launcher.miniapps.promptlab

/**
 * params are derived from {{key}} placeholders in body by TemplateEngine.sync.
 */
data class PromptTemplate(
    val id: String,
    val title: String,
    val description: String = "",    // kapan pakai & untuk siapa
    val body: String,                // parameter ditulis sebagai {{kunci}}
    val params: List<ParamSpec> = emptyList(),
    val temperature: Float = 0.6f,
    val maxTokens: Int = 512,
    val lastUsed: Long = 0L
)
