package com.ic.app;

import com.ic.c8557.com_97a.update.UpdateInfo;

import g0.b1_2;

import kotlin.jvm.functions.Function1;

/**
 * Kind 0 handles received update info, and any other kind handles the shown dialog. Kind comes
 * first in this constructor, unlike the sibling classes.
 */
public final class UpdateInfoFunction implements Function1 {
    public final b1_2 first;
    public final int kind;
    public final b1_2 second;

    public UpdateInfoFunction(int kind, b1_2 first, b1_2 second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: return MainActivity.onUpdateInfoReceived(this.first, this.second, (UpdateInfo) value);
            default: return MainActivity.onUpdateDialogShown(this.first, this.second, (UpdateInfo) value);
        }
    }
}
