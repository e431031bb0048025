/*
 * Chooses the location shown for equipment: localization unless it is null or blank, otherwise
 * costCenterName, which may itself be null.
 */
@file:JvmName("EquipmentKt")

package br.com.lorratia.mnt.sync.model

inline val Equipment.visualLocationText: String? get() = localization?.takeIf { it.isNotBlank() } ?: costCenterName
