/*
 * Holds fourteen string constants, one per screen, each value identical to its constant name, so
 * names stay unique only if new entries follow the same pattern.
 */
package br.com.lorratia.mnt.base.di

object Scopes {
    const val SPLASH_SCREEN = "SPLASH_SCREEN"
    const val ORDERS_LIST_SCREEN = "ORDERS_LIST_SCREEN"
    const val OCCURRENCES_SCREEN = "OCCURRENCES_SCREEN"
    const val CREATE_OCCURRENCE_SCREEN = "CREATE_OCCURRENCE_SCREEN"
    const val FINALIZATION_ORDER_SCREEN = "FINALIZATION_ORDER_SCREEN"
    const val CREATE_ORDER_SCREEN = "CREATE_ORDER_SCREEN"

    /**
     * These constants cover the request screens, apart from request creation, which is declared on
     * its own below.
     */
    const val REQUEST_LIST_SCREEN = "REQUEST_LIST_SCREEN"
    const val REQUEST_VIEW_SCREEN = "REQUEST_VIEW_SCREEN"
    const val REQUEST_DISTRIBUTE_SCREEN = "REQUEST_DISTRIBUTE_SCREEN"
    const val REQUEST_ORDERS_SCREEN = "REQUEST_ORDERS_SCREEN"
    const val REQUEST_IMAGES_SCREEN = "REQUEST_IMAGES_SCREEN"
    const val REQUEST_DOCS_SCREEN = "REQUEST_DOCS_SCREEN"
    const val REQUEST_FINISH_SCREEN = "REQUEST_FINISH_SCREEN"

    const val REQUEST_CREATE_SCREEN = "REQUEST_CREATE_SCREEN"
}
