package androidx.databinding;

import java.lang.ref.ReferenceQueue;

public interface e_2 {
    /**
     * Returns an a0_2 built from binding, index i and referenceQueue.
     */
    a0_2 c(z_2 binding, int i, ReferenceQueue referenceQueue);
}
