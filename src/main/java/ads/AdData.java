/*
 * Immutable value built by AdManager.loadAd from the server's JSON and copied by showAd into
 * InterstitialActivity's extras; the am and ss package names may be null.
 */
package ads;

/**
 * One house ad: the advertised app's packages, its image and the colour behind it.
 */
public final class AdData {
    public final String imageUrl;
    /**
     * An ARGB colour; loadAd uses opaque black, 0xFF000000, when the answer has no bckColor.
     */
    public final int backgroundColor;
    /** The Google Play package. */
    public final String adPackageName;
    public final String amPackageName;
    public final String ssPackageName;

    public AdData(String adId, String title, String imageUrl, String clickUrl, int backgroundColor,
                  String gpPackageName, String amPackageName, String ssPackageName, String cpPackageName) {
        this.imageUrl = imageUrl;
        this.backgroundColor = backgroundColor;
        this.adPackageName = gpPackageName;
        this.amPackageName = amPackageName;
        this.ssPackageName = ssPackageName;
    }
}
