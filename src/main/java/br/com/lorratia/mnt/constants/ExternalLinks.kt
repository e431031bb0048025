/*
 * Holds fixed external Uris as lazy properties, so each is parsed only on first access and that
 * one parsed value is returned afterwards.
 */
package br.com.lorratia.mnt.constants

import android.net.Uri

object ExternalLinks {
    val INTEGRATE by lazy {
        Uri.parse("https://www.product.example")
    }
    val MNT_VIDEO by lazy {
        Uri.parse("https://www.youtube.com/watch?v=WqvuOLzfoFg")
    }
    val TDN_NO_BRANCHES by lazy {
        Uri.parse("http://docs.example/x/2BkWGw")
    }
    val TDN_INVALID_FOR_REQUEST_FEATURE by lazy {
        Uri.parse("http://docs.example/x/vXsWGw")
    }
    val TDN_INVALID_FOR_ORDER_FEATURE by lazy {
        Uri.parse("http://docs.example/x/03sWGw")
    }
}
