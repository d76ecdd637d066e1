/*
 * Holds the settings for a search as mutable fields with defaults, plus a nested builder that
 * copies its own private values into a new instance on build. Only the media type can be changed
 * through the builder; its other fields keep defaults that match the outer class's.
 */
package settings

import search.Limits
import search.Search

class SearchOptions {

    var mediaType: Search.MediaType = Search.MediaTypes.All
    var limit: Int = Limits.Default.value()
    var verified: Boolean = false
    var sortMode: Search.SortMode = Search.SortMode.Default
    var cached: Boolean = false
    var timeoutMillis: Long = 0L

    class Builder {
        private var mediaType: Search.MediaType = Search.MediaTypes.All
        private var cached: Boolean = false
        private var limit: Int = Limits.Default.value()
        private var verified: Boolean = false
        private var sortMode: Search.SortMode = Search.SortMode.Default
        private var timeoutMillis: Long = 0L

        fun withMediaType(mediaType: Search.MediaType): Builder {
            this.mediaType = mediaType
            return this
        }

        /**
         * Creates a fresh instance on each call, so later builder changes don't affect options
         * already built.
         */
        fun build(): SearchOptions {
            val options = SearchOptions()
            options.mediaType = mediaType
            options.limit = limit
            options.verified = verified
            options.sortMode = sortMode
            options.cached = cached
            options.timeoutMillis = timeoutMillis
            return options
        }
    }

}
