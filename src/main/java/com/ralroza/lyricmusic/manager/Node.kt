/*
 * Holds a fixed next value and previous value of any type T.
 */
package com.ralroza.lyricmusic.manager

class Node<T>(val next: T, val prev: T)
