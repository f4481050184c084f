/*
 * Holds the help box content as two composable lambda values. The first lays out example
 * placeholder rows in a padded, evenly spaced column. The second shows HelpCard inside an
 * AnimatedVisibility scope.
 */
package com.calteto.arka.launcher.miniapps.promptlab

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.ui.text

// Isi kotak bantuan: contoh penulisan isian template.
internal val helpRowsContent: @Composable BoxScope.() -> Unit = {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    HelpRow("{{nama}}", "jadi kolom teks")
                    // The colon separates the field name from its choices, and | separates each
                    // choice, the same syntax the built-in templates use.
                    HelpRow("{{nada:formal|santai}}", "jadi pilihan formal / santai")
                    // These rows are fixed text only, so if the mapping from names to field types
                    // changes, they must be edited by hand.
                    HelpRow(
                        "{{teks}}, {{isi}}, {{pesan}}",
                        "jadi kotak paragraf (bisa tempel)"
                    )
                    HelpRow("{{jumlah}}, {{harga}}", "jadi kolom angka")
                    Text(
                        "Nama yang sama dipakai dua kali tetap satu kolom. " +
                            "Jenis dan label tiap isian bisa diubah di bawah.",
                        style = text(size = 12.sp, alpha = 0.65f)
                    )
                }
            }

internal val helpCardVisibilityContent: @Composable AnimatedVisibilityScope.() -> Unit = { HelpCard() }
