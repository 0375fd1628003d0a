package com.melrolin.models.playerfm

/**
 * Represents [Tag] tagging.
 *
 */
data class Tagging(
    var tag: Tag? = null
)
