package com.calteto.arka.launcher.ui;

import androidx.compose.foundation.lazy.grid.LazyGridItemScope;
import androidx.compose.runtime.Composer;

import com.calteto.arka.launcher.AppEntry;
import com.calteto.arka.launcher.LauncherViewModel;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/**
 * Alphabet grid cell that draws each app as a DrawerIcon, flagged by membership in favs.
 */
public final class DrawerAlphabetGridItem implements Function4<LazyGridItemScope, Integer, Composer, Integer, Unit> {
    private final List<AppEntry> items;
    private final LauncherViewModel vm;
    private final Set<String> favs;

    public DrawerAlphabetGridItem(List<AppEntry> items, LauncherViewModel vm, Set<String> favs) {
        this.items = items;
        this.vm = vm;
        this.favs = favs;
    }

    @Override
    public Unit invoke(LazyGridItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyGridItemScope scope, int index, Composer composer, int changed) {
        // Bits 1-2 track the scope, bits 4-5 the index; skip when neither changed.
        int dirty = changed;
        // The composer is probed only when the caller left the scope state unknown.
        if ((changed & 6) == 0) {
            dirty |= composer.changed(scope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        if (!composer.shouldExecute((dirty & 0x93) != 0x92, dirty & 1)) {
            composer.skipToGroupEnd();
            return;
        }
        // index must lie within items, or get throws.
        AppEntry entry = items.get(index);
        composer.startReplaceGroup(-1150940497);
        // favs is checked against entry.getKey() on every run, so a missing key yields false.
        DrawerKt.DrawerIcon(entry, vm, favs.contains(entry.getKey()), composer, 0);
        composer.endReplaceGroup();
    }
}
