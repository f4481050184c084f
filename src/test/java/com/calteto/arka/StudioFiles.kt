package com.calteto.arka

import android.content.Context
import androidx.core.content.FileProvider
import com.calteto.arka.launcher.miniapps.music.MusicAssets
import com.calteto.arka.launcher.miniapps.music.MusicStore
import com.calteto.arka.launcher.miniapps.studio.BonsaiAssets
import com.calteto.arka.launcher.miniapps.studio.StudioPrompt
import com.calteto.arka.launcher.miniapps.studio.bonsai.QwenTokenizer
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/**
 * The files Studio Gambar downloads, at the exact sizes BonsaiAssets checks, into [dir] (the Hugging Face stand-in's
 * store, or the app's asset folder for a start that is already "downloaded"): a real byte-level BPE vocabulary and
 * merge list that spell the studio's preset words, the pipeline meta the pipeline stand-in reads, and the weights as
 * zeros (sparse files). Text files are padded with whitespace to their size.
 */
fun bonsaiFiles(dir: File, files: Map<String, Long> = BonsaiAssets.FILES_256 + BonsaiAssets.FILES_512) {
    val vocab = linkedMapOf<String, Int>()
    QwenTokenizer.BYTE_CHARS.forEach { vocab[it.toString()] = vocab.size }
    val merges = StringBuilder("#version: 0.2\n")
    (StudioPrompt.STYLES + StudioPrompt.MOODS).flatMap { it.suffix.lowercase().split(Regex("[^a-z]+")) }.forEach { w ->
        var acc = "Ġ"
        for (c in w) {
            if (vocab.putIfAbsent(acc + c, vocab.size) == null) merges.append("$acc $c\n")
            acc += c
        }
    }
    val text = mapOf(
        "pipeline_meta.json" to """{"text_encoder":"textenc_int4.tflite","max_tokens":256,""" +
            """"256":{"dit":"dit_256_int4b32.tflite","vae":"vae_dec_256_fp32.tflite"},""" +
            """"512":{"dit":"dit_int4b32.tflite","vae":"vae_dec_fp32.tflite"}}""",
        "tokenizer/vocab.json" to JSONObject(vocab as Map<*, *>).toString(),
        "tokenizer/merges.txt" to merges.toString(),
    )
    files.forEach { (name, size) -> sized(File(dir, name), text[name]?.toByteArray(), size) }
}

/** The four ACE-Step models MusicAssets downloads, as zeros of their exact sizes. */
fun aceStepFiles(dir: File) = MusicAssets.FILES.forEach { (name, size) -> sized(File(dir, name), null, size) }

private fun sized(f: File, text: ByteArray?, size: Long) {
    f.parentFile!!.mkdirs()
    RandomAccessFile(f, "rw").use {
        it.setLength(0)
        if (text != null) it.write(text + ByteArray((size - text.size).toInt()) { ' '.code.toByte() }) else it.setLength(size)
    }
}

/**
 * What the device does for Studio Musik: installs the ACE-Step tool stand-ins (stubs/acestep) where MusicService runs
 * them, the app's nativeLibraryDir, and plays its songs (MediaPlayer knows an MP3's length: frames of 417 bytes, 1152 samples at 44.1 kHz each).
 */
fun aceStepDevice(ctx: Context) {
    val lib = File(ctx.dataDir, "lib").apply { mkdirs() }
    ctx.applicationInfo.nativeLibraryDir = lib.path
    File("stubs/acestep").listFiles()!!.forEach { it.copyTo(File(lib, it.name), true).setExecutable(true) }
    ShadowMediaPlayer.setMediaInfoProvider { ds ->
        MusicStore.dir(ctx).listFiles()!!.first { DataSource.toDataSource(it.path) == ds }
            .let { MediaInfo((it.length() / 417 * 1152 * 1000 / 44100).toInt(), 0) }
    }
}

/** FileProvider keeps the folders of the first test that shares (a static cache), while each test has its own. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Both studios' repositories in the Hugging Face stand-in's store [root]. */
fun studioStore(root: File) {
    bonsaiFiles(File(root, "litert-community/Bonsai-Image-ternary-4B"))
    aceStepFiles(File(root, "Serveurperso/ACE-Step-1.5-GGUF"))
}
