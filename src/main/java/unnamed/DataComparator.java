package unnamed;

import java.util.Comparator;

import pl.elnobex.lbx_android.model.LBData;

/**
 * Orders device readings by their position in the track.
 */
public final class DataComparator {
    public static final Comparator<LBData> COMPARATOR = (a, b) -> Integer.compare(a.positionId, b.positionId);
}
