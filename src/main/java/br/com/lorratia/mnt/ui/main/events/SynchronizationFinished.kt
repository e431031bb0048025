/*
 * Data class holding one outcome flag; instances with equal flags compare equal.
 */
package br.com.lorratia.mnt.ui.main.events

data class SynchronizationFinished(val withSuccess: Boolean)
