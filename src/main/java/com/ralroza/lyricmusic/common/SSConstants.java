/*
 * An empty class with no members or behavior.
 */
package com.ralroza.lyricmusic.common;

public class SSConstants {
}
