/*
 * Two-state situation flag with no data beyond its constant names.
 */
package br.com.lorratia.mnt.business.enumerator

enum class Situation {
    Released,
    Remaining,
}
