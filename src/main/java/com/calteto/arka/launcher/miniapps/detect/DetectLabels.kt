/*
 * Translates English COCO detection labels into Indonesian through a fixed lookup map, and builds
 * count summaries. The summary function does no translating: it counts identical strings
 * case-sensitively, orders them by count from highest to lowest and joins them as "<count>
 * <label>". For example, ["cat","dog","cat"] gives "2 cat, 1 dog". Labels with equal counts keep
 * the order in which they first appear, and an empty list gives an empty string.
 */
package com.calteto.arka.launcher.miniapps.detect

/** Label deteksi (bahasa Inggris, dataset COCO) jadi Indonesia. */
object DetectLabels {
    /**
     * Keys are lowercase and multi-word keys use spaces; some words map to themselves, such as
     * "bus" and "pizza".
     */
    private val ID = mapOf(
        "person" to "orang", "bicycle" to "sepeda", "car" to "mobil", "motorcycle" to "motor",
        "airplane" to "pesawat", "bus" to "bus", "train" to "kereta", "truck" to "truk", "boat" to "perahu",
        "traffic light" to "lampu lalu lintas", "fire hydrant" to "hidran", "stop sign" to "rambu stop",
        "parking meter" to "meteran parkir", "bench" to "bangku", "bird" to "burung", "cat" to "kucing",
        "dog" to "anjing", "horse" to "kuda", "sheep" to "domba", "cow" to "sapi", "elephant" to "gajah",
        "bear" to "beruang", "zebra" to "zebra", "giraffe" to "jerapah", "backpack" to "ransel",
        "umbrella" to "payung", "handbag" to "tas tangan", "tie" to "dasi", "suitcase" to "koper",
        "frisbee" to "frisbee", "skis" to "ski", "snowboard" to "papan seluncur salju", "sports ball" to "bola",
        "kite" to "layang-layang", "baseball bat" to "tongkat bisbol", "baseball glove" to "sarung tangan bisbol",
        "skateboard" to "skateboard", "surfboard" to "papan selancar", "tennis racket" to "raket tenis",
        "bottle" to "botol", "wine glass" to "gelas anggur", "cup" to "cangkir", "fork" to "garpu",
        "knife" to "pisau", "spoon" to "sendok", "bowl" to "mangkuk", "banana" to "pisang", "apple" to "apel",
        "sandwich" to "roti lapis", "orange" to "jeruk", "broccoli" to "brokoli", "carrot" to "wortel",
        "hot dog" to "hot dog", "pizza" to "pizza", "donut" to "donat", "cake" to "kue", "chair" to "kursi",
        "couch" to "sofa", "potted plant" to "tanaman pot", "bed" to "kasur", "dining table" to "meja makan",
        "toilet" to "toilet", "tv" to "TV", "laptop" to "laptop", "mouse" to "mouse", "remote" to "remote",
        "keyboard" to "keyboard", "cell phone" to "HP", "microwave" to "microwave", "oven" to "oven",
        "toaster" to "pemanggang roti", "sink" to "wastafel", "refrigerator" to "kulkas", "book" to "buku",
        "clock" to "jam", "vase" to "vas", "scissors" to "gunting", "teddy bear" to "boneka beruang",
        "hair drier" to "pengering rambut", "toothbrush" to "sikat gigi",
    )

    /**
     * The lookup lowercases its input, so "Person" gives "orang", but an unknown label comes back
     * unchanged in its original case, so "Lamp" stays "Lamp".
     */
    fun id(label: String): String = ID[label.lowercase()] ?: label

    /** Ringkasan "<jumlah> <label>" per label, terbanyak dulu. */
    fun summary(labels: List<String>): String =
        labels.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }
            .joinToString(", ") { "${it.value} ${it.key}" }
}
