package model

/**
 * A station or VRN stop offered by the widget configuration. The adapters show place as the
 * description.
 */
class SettingsStation(
    val id: String,
    val name: String,
    val place: String,
    val platforms: List<SettingsPlatform>,
    val isVrn: Boolean
) {
    val description get() = place
}
