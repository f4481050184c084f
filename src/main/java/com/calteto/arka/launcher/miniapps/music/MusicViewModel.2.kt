package com.calteto.arka.launcher.miniapps.music

/** Genre presets: display label paired with a style description. */
internal val MUSIC_PRESETS = listOf(
    "Pop ceria" to "Upbeat Indonesian pop, bright acoustic guitar, warm bass, light drums, cheerful vocals, summer vibe",
    "Lo-fi santai" to "Chill lo-fi hip hop, mellow Rhodes piano, vinyl crackle, soft boom bap drums, relaxing late night mood",
    "Rock" to "Energetic rock, distorted electric guitars, punchy drums, driving bass, powerful vocals, anthemic chorus",
    "Dangdut" to "Modern dangdut, kendang percussion, suling flute, catchy melody, danceable groove, expressive vocals",
    "Akustik" to "Intimate acoustic ballad, fingerpicked guitar, soft piano, warm emotional vocals, gentle and heartfelt",
    "EDM" to "Festival EDM, punchy four-on-the-floor kick, bright supersaw synths, big build-up and drop, euphoric energy",
    "Orkestra" to "Cinematic orchestral score, sweeping strings, French horns, timpani, epic and emotional",
)
