/*
 * LEFT turns the disc by -40 degrees per step and RIGHT by +40.
 */
package com.ralroza.lyricmusic.view

enum class RotationDirection {
    LEFT,
    RIGHT
}
