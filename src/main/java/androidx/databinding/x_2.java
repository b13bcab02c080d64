package androidx.databinding;

import androidx.lifecycle.v_2;
import java.lang.ref.ReferenceQueue;
import util.StageKeys;

public final class x_2 implements n_2 {
    public final int a;
    public final a0_2 b;

    /**
     * Every value of i2 builds the same a0_2, passing this instance.
     */
    public x_2(z_2 binding, int i, ReferenceQueue referenceQueue, final int i2) {
        this.a = i2;
        switch (i2) {
            case 1:
                this.b = new a0_2(binding, i, this, referenceQueue);
                return;
            default:
                this.b = new a0_2(binding, i, this, referenceQueue);
                return;
        }
    }

    private final void d(v_2 owner) {
    }

    private final void e(v_2 owner) {
    }

    @Override
    public final void a(v_2 owner) {
        int i = this.a;
        // Returns without acting on owner for any value of a.
        switch (i) {
            case 1:
                return;
            default:
                return;
        }
    }

    @Override
    public final void b(Object obj) {
        int i = this.a;
        // Always throws the exception StageKeys builds for obj.
        throw StageKeys.exceptionFor(obj);
    }

    @Override
    public final void c(Object obj) {
        int i = this.a;
        // Every value of a throws ClassCastException, so calls never return.
        switch (i) {
            case 0:
                throw new ClassCastException();
            default:
                throw new ClassCastException();
        }
    }
}
