package com.lanlevio.futureai.data.chat

import java.io.File

// Orders files by last modification time, newest first.
internal class FileChatSessionsLoadSortedByDescending<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Swapping the arguments sorts larger timestamps first. Elements that are not File throw
        // ClassCastException.
        return compareValues((second as File).lastModified(), (first as File).lastModified())
    }
}
