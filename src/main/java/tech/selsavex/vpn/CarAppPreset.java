/*
 * Keeps a fixed, ordered list of app package names and hands out editable copies, either alone or
 * merged with caller-supplied extras, rejecting any mode but "only" and merges over 200 entries.
 */
package tech.selsavex.vpn;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CarAppPreset {
    private static final Set<String> APPS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram",
        "com.google.android.youtube",
        "app.revanced.android.youtube",
        "app.morphe.android.youtube",
        "app.revanced.android.gms"
    )));
    private CarAppPreset() {
    }
    public static Set<String> defaults() {
        return new LinkedHashSet<>(APPS);
    }
    public static Set<String> merge(String mode, Set<String> extraApps) {
        // A null mode also fails here, since the literal is the receiver.
        if (!"only".equals(mode)) throw new IllegalArgumentException("CAR_PRESET_APP_MODE");
        // Extras keep their order ahead of the preset apps, and overlaps collapse, so 199 distinct
        // extras plus seven new presets give 206 and fail the limit.
        Set<String> merged = new LinkedHashSet<>(extraApps);
        merged.addAll(APPS);
        if (merged.size() > 200) throw new IllegalArgumentException("CAR_PRESET_LIMIT");
        return merged;
    }
}
