/*
 * Renders an HttpUrl as its full string, as a plain function object.
 */
package com.galleza.common.brilador

import okhttp3.HttpUrl

object RequestUrlFormatter : (HttpUrl) -> CharSequence {
    override fun invoke(url: HttpUrl): CharSequence = url.toString()
}
