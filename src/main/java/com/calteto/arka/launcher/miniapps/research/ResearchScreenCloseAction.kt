package com.calteto.arka.launcher.miniapps.research

/** Aksi tutup layar riset: memanggil [ResearchViewModel.close]. */
internal val ResearchViewModel.closeAction: () -> Unit get() = ::close
