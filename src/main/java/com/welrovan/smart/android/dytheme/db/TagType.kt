package com.welrovan.smart.android.dytheme.db

/** What a tag, colour or category row describes. */
enum class TagType {
    /**
     * Stored in tags.type by name, so renaming a constant makes existing rows unreachable.
     */
    Theme,
    Wallpaper
}
