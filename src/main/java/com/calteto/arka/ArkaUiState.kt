package com.calteto.arka

/** Everything the UI needs in one immutable snapshot. */
data class ArkaUiState(
    val phase: AppPhase = AppPhase.BOOT,
    // Onboarding / lifecycle
    val model: GemmaModel? = null,
    val downloadedModels: Set<String> = emptySet(),
    val download: DownloadState? = null,
    val error: String = "",
    val deviceRamGb: Int = 0,
    // Listen loop
    val status: ArkaStatus = ArkaStatus.IDLE,
    val handsFree: Boolean = false,
    val wakeWord: Boolean = false,
    val waitingForWake: Boolean = false,
    val partial: String = "",
    val micLevel: Float = 0f,
    val voiceLevel: Float = 0f,
    // Data
    val messages: List<ArkaMessage> = emptyList(),
    val notice: String = "",
    val speechRate: Float = 1.0f,
    val ttsEngine: ArkaTtsEngine = ArkaTtsEngine.SUPERTONIC,
    val supertonicVoice: String = "F4",
    val supertonicStatus: SupertonicStatus = SupertonicStatus.NotInstalled,
    val metrics: ArkaMetrics = ArkaMetrics(),
    val facts: List<ArkaFact> = emptyList(),
    val todos: List<ArkaTodo> = emptyList(),
    val podcast: Boolean = false,
    val podcastStyle: PodcastStyle = PodcastStyle.GUE,
    val expressive: Boolean = false,
    val pendingAction: String? = null,
    val contextTokens: Int = 0,
    val contextMax: Int = 0,
    val summarizing: Boolean = false,
    val warming: Boolean = false,
    val widgets: List<ArkaWidget> = emptyList(),
    val widgetsEnabled: Boolean = true,
    val cpuOnly: Boolean = true,
)
