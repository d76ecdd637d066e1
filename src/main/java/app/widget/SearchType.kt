package app.widget

/**
 * What the search screen lists: one station to pick, or lines or platforms to toggle.
 */
enum class SearchType {
    STATION,
    LINE,
    PLATFORM
}
