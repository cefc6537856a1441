// Stand-in for the LevelPlay ad SDK's init request (not served by any registry here): it carries
// nothing, since the stand-in's init needs nothing.
package com.unity3d.mediation;

import java.util.List;

public final class LevelPlayInitRequest {
    public static final class Builder {
        /**
         * The app key is ignored; the real builder keeps it for init.
         */
        public Builder(String appKey) {
        }

        public Builder withLegacyAdFormats(List<LevelPlay.AdFormat> formats) {
            return this;
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest();
        }
    }
}
