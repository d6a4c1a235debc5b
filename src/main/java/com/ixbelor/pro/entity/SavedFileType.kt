/*
 * The kinds of saved files, each with the extension added to its title when its download path is
 * built.
 */
package com.ixbelor.pro.entity

enum class SavedFileType(val extension: String) {
    MUSIC(".m4a"),
    VIDEO(".mp4")
}
