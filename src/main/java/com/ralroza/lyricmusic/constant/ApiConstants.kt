/*
 * Declares an empty class with no members.
 */
package com.ralroza.lyricmusic.constant

class ApiConstants {
}
