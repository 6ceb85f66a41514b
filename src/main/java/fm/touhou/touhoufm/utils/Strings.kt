/*
 * Prefixes the package name, for example "player" becomes "fm.touhou.touhoufm.player".
 */
package fm.touhou.touhoufm.utils

fun String.buildPkgString(): String = "fm.touhou.touhoufm.$this"
