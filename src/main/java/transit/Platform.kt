/*
 * Holds a stop's platform as parsed from JSON and builds a localized label from its type; equality
 * uses platformId only.
 */
package transit

import android.content.Context
import org.json.JSONObject
import com.example.p83.R

class Platform {

    val platformId: String
    var type: String = ""
    var label: String = ""
    var barrierFreeType: String = ""

    constructor(id: String) {
        this.platformId = id
    }

    constructor(json: JSONObject) : this(json.optString("id")) {
        this.type = json.optString("type")
        this.label = json.optString("label")
        // The default "NONE" is used only when the key is absent.
        this.barrierFreeType = json.optString("barrierFreeType", "NONE")
    }

    /**
     * STEIG takes the platform string and GLEIS the track string. Any other type leaves the prefix
     * empty, so the result starts with a space, for example " 4" for label "4".
     */
    fun getFullLabel(context: Context): String {
        var fullPlatformLabel = ""
        if (this.type == "STEIG") {
            fullPlatformLabel = context.getString(R.string.platform)
        } else if (this.type == "GLEIS") {
            fullPlatformLabel = context.getString(R.string.track)
        }
        fullPlatformLabel += " ${this.label}"
        return fullPlatformLabel
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Platform) return false

        if (this.platformId != other.platformId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = this.platformId.hashCode()
        return result
    }

    override fun toString(): String {
        return "Platform(id=${this.platformId})"
    }

}
