package com.lanlevio.futureai.data.chat

import java.io.File

// Orders files by last modification time, newest first.
internal class NewestModifiedFirst : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        // Swapping the arguments sorts larger timestamps first.
        return compareValues(second.lastModified(), first.lastModified())
    }
}
