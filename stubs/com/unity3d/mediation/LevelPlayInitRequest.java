// Stand-in for the LevelPlay ad SDK's init request (not served by any registry here).
package com.unity3d.mediation;

import java.util.List;

public final class LevelPlayInitRequest {
    public final String appKey;
    public final List<LevelPlay.AdFormat> legacyAdFormats;

    LevelPlayInitRequest(String appKey, List<LevelPlay.AdFormat> legacyAdFormats) {
        this.appKey = appKey;
        this.legacyAdFormats = legacyAdFormats;
    }

    public static final class Builder {
        private final String appKey;
        private List<LevelPlay.AdFormat> legacyAdFormats;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder withLegacyAdFormats(List<LevelPlay.AdFormat> formats) {
            this.legacyAdFormats = formats;
            return this;
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest(appKey, legacyAdFormats);
        }
    }
}
