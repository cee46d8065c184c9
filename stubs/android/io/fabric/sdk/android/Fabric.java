// Stand-in for io.fabric.sdk.android.Fabric (Fabric, not served): the kits' start-up. As in Fabric, the first
// with(...) call sets the instance and later calls return it; the kits here report nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    public static Fabric with(Context context, Kit... kits) {
        return with(new Builder(context).kits(kits).build());
    }

    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            singleton = fabric;
        }
        return singleton;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            // The kits are ignored here; Fabric would start each one.
            return this;
        }

        public Builder debuggable(boolean enabled) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
