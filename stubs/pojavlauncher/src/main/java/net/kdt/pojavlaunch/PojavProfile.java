// Stands in for PojavLauncher's PojavProfile: remembers the account in use.
package net.kdt.pojavlaunch;

import android.content.Context;

public final class PojavProfile {
    private PojavProfile() {}

    public static void setCurrentProfile(Context ctx, String accountName) {
        ctx.getSharedPreferences("pojav_profile", Context.MODE_PRIVATE).edit()
                .putString("currentProfile", accountName).apply();
    }
}
