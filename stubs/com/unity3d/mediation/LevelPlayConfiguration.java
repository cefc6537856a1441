// Stand-in for the LevelPlay ad SDK's configuration (not served by any registry here).
package com.unity3d.mediation;

public final class LevelPlayConfiguration {
}
