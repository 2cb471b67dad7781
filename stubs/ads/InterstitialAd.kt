// Stand-in for an ad network's interstitial ad: the app is built without an ad SDK. It shows no ad;
// it only counts the ads that the app asked for.
package ads

object InterstitialAd {
    var shown = 0

    fun show() {
        shown++
    }
}
