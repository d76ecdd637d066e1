/*
 * Orders journeys by their stop's sortKey, with journeys that have no stop first.
 */
package transit

class JourneyTimeComparator: Comparator<Journey> {

    override fun compare(o1: Journey?, o2: Journey?): Int {
        return nullsFirst<Long>().compare(o1?.stop?.sortKey, o2?.stop?.sortKey)
    }
    
}
