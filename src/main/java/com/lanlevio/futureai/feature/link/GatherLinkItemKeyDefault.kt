package com.lanlevio.futureai.feature.link

/** Default per-item lambda of the list's items call; always yields null. */
object GatherLinkItemKeyDefault : Function1<Any?, Nothing?> {
  /**
   * This always returns null, whatever the item, including a null item.
   */
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
