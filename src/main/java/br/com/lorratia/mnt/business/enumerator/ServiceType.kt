/*
 * Pairs each service type with an integer serviceValue, one or two.
 */
package br.com.lorratia.mnt.business.enumerator

enum class ServiceType(var serviceValue:Int) {

    Corrective(1),
    Preventive(2)
}
