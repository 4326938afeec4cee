package ir.caltatix.app

/**
 * Start page loaded into the WebView when the activity is created.
 */
internal const val URL_versagasht = "https://online.travelbooking.example/gds/app"
