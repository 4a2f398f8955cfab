package deeplink

/** The last deferred deep link: where it came from and what it opens. */
object DeepLinkData {
    var navFrom: String? = null
    var sectionId: String? = null
    var url: String? = null
    var referUrl: String? = null
}
