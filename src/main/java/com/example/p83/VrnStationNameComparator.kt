/*
 * Orders VRN stations by name, using compareValues on the name fields.
 */
package com.example.p83

import model.SettingsStation

class VrnStationNameComparator : Comparator<SettingsStation> {
    override fun compare(a: SettingsStation, b: SettingsStation): Int {
        return compareValues(a.name, b.name)
    }
}
