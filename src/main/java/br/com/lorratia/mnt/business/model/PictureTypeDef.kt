/*
 * Integer codes for picture kinds, and a runtime-retained annotation that marks fields holding
 * them.
 */
package br.com.lorratia.mnt.business.model

const val PROBLEM = 0x1
const val SOLUTION = 0x2
const val SIGNATURE = 0x3

@Retention(AnnotationRetention.RUNTIME)
annotation class PictureTypeDef
