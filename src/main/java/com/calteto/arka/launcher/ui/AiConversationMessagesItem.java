package com.calteto.arka.launcher.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;

import com.calteto.arka.ArkaMessage;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/**
 * Renders one conversation message chosen by its role; onCopy reaches only ARKA bubbles.
 */
public final class AiConversationMessagesItem implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<ArkaMessage> items;
    private final Function1<String, Unit> onCopy;

    public AiConversationMessagesItem(List<ArkaMessage> items, Function1<String, Unit> onCopy) {
        this.items = items;
        this.onCopy = onCopy;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        // This boxed bridge throws if index or changed arrives null.
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        // Bits 1-2 track the scope, bits 4-5 the index; skip when neither changed.
        int dirty = changed;
        // Zero in these bits means the caller left scope unknown, so the composer is asked.
        if ((changed & 6) == 0) {
            dirty |= composer.changed(scope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Bit 0 forces execution even when the masked bits report no change.
        if (!composer.shouldExecute((dirty & 0x93) != 0x92, dirty & 1)) {
            composer.skipToGroupEnd();
            return;
        }
        // index must lie within items, or get throws.
        ArkaMessage message = items.get(index);
        // Each role opens its own keyed group, so a role change replaces content instead of
        // patching it.
        composer.startReplaceGroup(360957376);
        switch (message.getRole()) {
            case USER:
                composer.startReplaceGroup(842928923);
                AiConversationKt.UserBubble(message.getText(), composer, 0);
                composer.endReplaceGroup();
                break;
            case ARKA:
                composer.startReplaceGroup(842930339);
                AiConversationKt.ArkaBubble(message.getText(), onCopy, composer, 0);
                composer.endReplaceGroup();
                break;
            case TOOL:
                composer.startReplaceGroup(842931988);
                AiConversationKt.ToolChip(message, composer, 0);
                composer.endReplaceGroup();
                break;
            // SYSTEM draws nothing but still opens and closes a group to keep the group structure
            // balanced.
            case SYSTEM:
                composer.startReplaceGroup(361126263);
                composer.endReplaceGroup();
                break;
            default:
                composer.startReplaceGroup(842927779);
                composer.endReplaceGroup();
                // This is reached only for a role not listed above, and the group is closed before
                // throwing.
                throw new NoWhenBranchMatchedException();
        }
        composer.endReplaceGroup();
    }
}
