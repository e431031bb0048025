/*
 * Fixed list of ten key strings, created on first access.
 */
package br.com.lorratia.mnt.business.interactor

internal val filterKeys by lazy { listOf("ctt", "sA2", "sB1", "sH4", "sT4", "sT6", "sT9", "std", "ste", "taf") }
