/*
 * Defines the six ready-made prompt templates for Prompt Lab. Each body is Indonesian prompt text
 * with {{...}} placeholders. buildTemplate turns each body into a PromptTemplate whose params come
 * from TemplateEngine.sync over that same body.
 */
package com.calteto.arka.launcher.miniapps.promptlab

/**
 * Template contoh siap pakai.
 */
object BuiltInTemplates {
    
    /**
     * Gives every entry the same shape, so only id, texts, body and temperature differ. max falls
     * back to 512, and all six entries in ALL get 512 because none of them passes it.
     */
    private fun buildTemplate(
        id: String, title: String, desc: String, body: String, 
        temp: Float, max: Int = 512
    ): PromptTemplate {
        // params is not written by hand. TemplateEngine.sync builds it from the body's
        // placeholders, starting from an empty list.
        return PromptTemplate(
            id = id, 
            title = title, 
            description = desc,
            body = body, 
            params = TemplateEngine.sync(body, emptyList()),
            temperature = temp, 
            maxTokens = max
        )
    }

    /**
     * A placeholder with a colon, such as {{jumlah_poin:3|5|7}}, lists its choices after the
     * colon, separated by |. Temperatures run from 0.2 for translation and correction up to 0.9
     * for captions.
     */
    val ALL: List<PromptTemplate> = listOf(
        buildTemplate(
            "ringkas", "Ringkas teks", "Ringkasan berpoin dari teks panjang.",
            "Ringkas teks berikut dalam {{jumlah_poin:3|5|7}} poin singkat berbahasa Indonesia. Tulis poinnya saja.\n\nTeks:\n{{teks}}",
            0.3f
        ),
        buildTemplate(
            "nada", "Ubah nada tulisan", "Tulis ulang dengan gaya yang kamu pilih.",
            "Tulis ulang teks berikut dalam bahasa Indonesia dengan nada {{nada:formal|santai|ramah|tegas}}. Tulis hasilnya saja.\n\nTeks:\n{{teks}}",
            0.6f
        ),
        buildTemplate(
            "terjemah", "Terjemahkan", "Terjemahan ke bahasa pilihan.",
            "Terjemahkan teks berikut ke bahasa {{bahasa:Inggris|Indonesia|Jepang|Arab|Mandarin}}. Tulis terjemahannya saja.\n\nTeks:\n{{teks}}",
            0.2f
        ),
        buildTemplate(
            "email", "Email", "Email lengkap dengan subjek dari beberapa poin.",
            "Tulis email dengan nada {{nada:formal|santai}} untuk {{penerima}} tentang {{tujuan}}. Sertakan baris subjek.\n\nPoin penting:\n{{poin}}",
            0.6f
        ),
        buildTemplate(
            "caption", "Caption media sosial", "Beberapa pilihan caption plus tagar.",
            "Buat {{jumlah:3|5}} caption {{platform:Instagram|TikTok|LinkedIn}} untuk {{produk}}. Gaya bahasa: {{gaya:lucu|elegan|informatif}}. Setiap caption diakhiri 3 tagar.",
            0.9f
        ),
        buildTemplate(
            "perbaiki", "Perbaiki tulisan", "Ejaan dan tata bahasa, makna tetap.",
            "Perbaiki ejaan dan tata bahasa teks berikut tanpa mengubah maknanya. Tulis hasilnya saja.\n\nTeks:\n{{teks}}",
            0.2f
        )
    )
}
