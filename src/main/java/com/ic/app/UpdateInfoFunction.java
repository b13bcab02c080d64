/*
 * A Function1 that receives an UpdateInfo and passes it, after the visible and info holders, to
 * onUpdateInfoReceived for kind 0 or to onUpdateDialogShown for any other kind.
 */
package com.ic.app;

import com.ic.c8557.com_97a.update.UpdateInfo;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UpdateInfoFunction implements Function1 {
    public final MutableState visible;
    public final int kind;
    public final MutableState info;

    /**
     * kind comes first here, unlike the sibling adapters, where it is the last argument.
     */
    public UpdateInfoFunction(int kind, MutableState visible, MutableState info) {
        this.kind = kind;
        this.visible = visible;
        this.info = info;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: MainActivity.onUpdateInfoReceived(this.visible, this.info, (UpdateInfo) value);
                return Unit.INSTANCE;
            default: MainActivity.onUpdateDialogShown(this.visible, this.info, (UpdateInfo) value);
                return Unit.INSTANCE;
        }
    }
}
