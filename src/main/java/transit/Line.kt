/*
 * Describes a transit line and picks the icon and size resources used to show it. The JSON
 * constructor reads the nested lineGroup shape, and the five-argument constructor takes VRN fields
 * that are already split out. Both end by calling applyIcons, which chooses resources from type.
 * Identity rests on lineId alone.
 */
package transit

import android.graphics.Color
import org.json.JSONObject
import com.example.p83.R

class Line {

    val lineId: String
    var type: String = ""
    var name: String = ""
    var subtitle: String? = null
    var label: String? = null
    var color: Int = 0
    var iconResId: Int = R.drawable.generic_bus
    var sizeResId: Int = R.dimen.large_size

    constructor(id: String) {
        this.lineId = id
    }

    constructor(json: JSONObject) : this(json.optString("id")) {
        // If lineGroup is missing, type and label both become empty strings rather than null.
        this.type = json.optJSONObject("lineGroup")?.optString("type") ?: ""
        this.label = json.optJSONObject("lineGroup")?.optString("label") ?: ""
        // The hex comes from lineGroup.style.primary, else from the top-level style.primary, else
        // the fallback color. A fallback applies only when an object in the chain is missing: an
        // object that is present but has no "hex" yields an empty string, and parseColor rejects
        // that with IllegalArgumentException.
        this.color = Color.parseColor(json.optJSONObject("lineGroup")?.optJSONObject("style")?.optJSONObject("primary")?.optString("hex") ?: json.optJSONObject("style")?.optJSONObject("primary")?.optString("hex") ?: "#D8D8D8")
        // Name and subtitle are not read from this shape, so name stays empty and subtitle stays
        // null.
        this.applyIcons(false)
    }

    constructor(id: String, name: String, type: String, label: String?, subtitle: String?) : this(id) {
        this.type = type
        this.name = name
        this.color = Color.parseColor("#9D9D9C")

        // The literal text "null" counts as an absent value and leaves the field null; the same
        // holds for subtitle below.
        if (label != null && label != "null") {
            this.label = label
        }

        if (subtitle != null && subtitle != "null") {
            this.subtitle = subtitle
        }

        this.applyIcons(true)
    }

    /**
     * Types not listed keep the defaults, the generic bus icon at large size. isVrn matters only
     * for ZUG, SBAHN and STADTBUS, where it picks the outline icon; for example, STADTBUS with
     * isVrn true gives generic_bus_outline at small size.
     */
    private fun applyIcons(isVrn: Boolean) {
        when(this.type) {
            "ZUG" -> {
                this.iconResId = if (isVrn == false) R.drawable.generic_train else R.drawable.generic_train_outline
                this.sizeResId = R.dimen.large_size
            }
            "BERGBAHN" -> {
                this.iconResId = R.drawable.generic_cablecar
                this.sizeResId = R.dimen.large_size
            }
            "FAEHRE" -> {
                this.iconResId = R.drawable.generic_ferry
                this.sizeResId = R.dimen.large_size
            }
            "STADTBUS" -> {
                this.iconResId = if (isVrn == false) R.drawable.generic_bus else R.drawable.generic_bus_outline
                this.sizeResId = R.dimen.small_size
            }
            "REGIOBUS" -> {
                this.iconResId = R.drawable.generic_bus_outline
                this.sizeResId = R.dimen.small_size
            }
            "RUFTAXI" -> {
                this.iconResId = R.drawable.generic_taxi
                this.sizeResId = R.dimen.large_size
            }
            "STRASSENBAHN" -> {
                this.iconResId = R.drawable.generic_tram
                this.sizeResId = R.dimen.large_size
            }
            "SBAHN" -> {
                this.iconResId = if (isVrn == false) R.drawable.generic_train else R.drawable.generic_train_outline
                this.sizeResId = R.dimen.large_size
            }
            "UNKNOWN" -> {
                this.iconResId = R.drawable.generic_train
                this.sizeResId = R.dimen.large_size
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Line) return false

        if (this.lineId != other.lineId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = this.lineId.hashCode()
        return result
    }

    override fun toString(): String {
        return "Line(id=${this.lineId})"
    }

}
