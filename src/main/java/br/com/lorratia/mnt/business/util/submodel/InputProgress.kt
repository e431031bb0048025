/*
 * Mutable holder pairing an hours value with an integer percent.
 */
package br.com.lorratia.mnt.business.util.submodel

class InputProgress(var hours: Double, var percent: Int) {

}
