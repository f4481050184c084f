package com.calteto.arka.launcher.miniapps.studio.bonsai

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class QwenTokenizerTest {
    private val tok = QwenTokenizer(
        """{"h":0,"e":1,"l":2,"o":3,"Ġ":4,"w":5,"r":6,"d":7,"he":8,"ll":9,"hell":10,"hello":11,"Ġw":12,
            "1":13,"2":14,"'s":15,"it":16,"Ã©":17,"#":18,"##":19}""".byteInputStream(),
        "#version: 0.2\nh e\nl l\ne l\nhe ll\nhell o\nĠ w\ni t\n' s\nÃ ©\n# #\n".byteInputStream(),
    )

    @Test
    fun mergesEachPreTokensBytesInRankOrder() {
        // The space joins the next word as Ġ; "l l" ranks above "e l", so " ell" is Ġ·e·ll.
        assertArrayEquals(intArrayOf(11, 12, 3, 6, 2, 7, 4, 1, 9), tok.encode("hello world ell"))
        // A contraction stands apart, digits go one by one, and é is its two UTF-8 bytes merged.
        assertArrayEquals(intArrayOf(16, 15, 4, 13, 14, 17), tok.encode("it's 12é"))
        // Only the header line is skipped: a merge of "#" tokens counts like any other.
        assertArrayEquals(intArrayOf(19), tok.encode("##"))
    }
}
