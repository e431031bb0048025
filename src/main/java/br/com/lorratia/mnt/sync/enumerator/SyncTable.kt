/*
 * Lists synchronized tables, each with a camel-case identifier and a three-character alias, both
 * fixed per constant.
 */
package br.com.lorratia.mnt.sync.enumerator

enum class SyncTable(val identifier: String, val alias: String) {

    COSTCENTER("costCenter", "CTT"),
    THIRDPART("thirdPart", "SA2"),
    PRODUCT("product", "SB1"),
    TOOL("tool", "SH4"),
    SERVICE("service", "ST4"),
    FAMILY("family", "ST6"),
    EQUIPMENT("equipment", "ST9"),
    AREA("area", "STD"),
    TYPE("type", "STE"),
    LOCATION("location", "TAF");
}
