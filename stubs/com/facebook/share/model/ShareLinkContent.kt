// Stand-in for the Facebook SDK share model (not the real SDK): the link to share.
package com.facebook.share.model

import android.net.Uri

class ShareLinkContent private constructor(val contentUrl: Uri?) {
  class Builder {
    private var contentUrl: Uri? = null

    fun setContentUrl(contentUrl: Uri?) = apply { this.contentUrl = contentUrl }

    fun build() = ShareLinkContent(contentUrl)
  }
}
