package com.lanlevio.futureai.domain.link

/**
 * Returns the same instance unless active, so a discovery status arriving after the session ends
 * is dropped.
 */
internal fun GatherLinkState.withDiscoveryStatusIfActive(
    status: LinkDiscoveryStatus,
): GatherLinkState =
    if (isActive()) {
        copy(discoveryStatus = status)
    } else {
        this
    }
