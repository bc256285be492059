package com.ralroza.lyricmusic.manager

class HandoffData<T> {

    private val handoffMap = HashMap<T, Node<T>>()

    constructor(list: List<T>) {
        var prev = -1
        var next = 1

        // Each element is linked to its neighbours, wrapping around at both ends
        list.forEach {
            // For [A, B, C]: A has next B and prev C, and C has next A and prev B.
            val node = Node<T>(list[if (next >= list.size) 0 else next], list[if (prev < 0) list.size - 1 else prev])
            handoffMap[it] = node
            prev++
            next++
        }
    }

    /**
     * Returns null for an element not in the list.
     */
    fun getNext(t: T): T? {
        return handoffMap[t]?.next
    }

    fun getPrev(t: T): T? {
        return handoffMap[t]?.prev
    }

}
