/*
 * Picker kinds, each with a one-letter protheusType code.
 */
package br.com.lorratia.mnt.ui.components.pickers.ocurrence

enum class Type(val protheusType: String) { CAUSE("C"), SOLUTION("S"), PROBLEM("P") }
