package app.widget2

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.example.p83.R
import transit.Journey

/**
 * Fills the journey views (widget_journey, included by widget_row, widget_header and
 * station_item_compact) of one widget row.
 */
object StationViewBinder {

    /**
     * fetchedAt is when the row's data was loaded; the relative time counts from it, or from now
     * when it is null.
     */
    fun bindJourney(rv: RemoteViews, j: Journey, ctx: Context, fetchedAt: Long?) {
        val line = j.line
        val stop = j.stop
        rv.setViewVisibility(R.id.line_icon, View.VISIBLE)
        rv.setImageViewResource(R.id.line_icon, line?.iconResId ?: R.drawable.generic_bus)
        rv.setTextViewText(R.id.line_label, line?.label ?: line?.name ?: "")
        rv.setInt(R.id.line_label, "setBackgroundColor", line?.color ?: 0)
        rv.setTextViewTextSize(R.id.line_label, TypedValue.COMPLEX_UNIT_PX,
            ctx.resources.getDimension(line?.sizeResId ?: R.dimen.large_size))
        rv.setTextViewText(R.id.destination, stop?.destination ?: "")
        rv.setTextViewText(R.id.platform_label, stop?.platform?.getFullLabel(ctx) ?: "")
        if (j.canceled) {
            rv.setTextViewText(R.id.departure_time, ctx.getString(R.string.cancelled))
            rv.setTextColor(R.id.departure_time, ctx.resources.getColor(R.color.p83_cancelled))
        } else {
            rv.setTextViewText(R.id.departure_time,
                stop?.formatRelativeTime(ctx, fetchedAt ?: System.currentTimeMillis()) ?: "")
            rv.setTextColor(R.id.departure_time, ctx.resources.getColor(R.color.p83_text))
        }
    }

    /**
     * Clears the journey views, for a row with no journey to show.
     */
    fun bindEmpty(rv: RemoteViews, ctx: Context) {
        rv.setViewVisibility(R.id.line_icon, View.INVISIBLE)
        rv.setTextViewText(R.id.line_label, "")
        rv.setInt(R.id.line_label, "setBackgroundColor", 0)
        rv.setTextViewText(R.id.destination, "")
        rv.setTextViewText(R.id.departure_time, "")
        rv.setTextViewText(R.id.platform_label, "")
    }

    /**
     * Clears the journey views and says that the station has no departures.
     */
    fun bindNoJourney(rv: RemoteViews, ctx: Context) {
        bindEmpty(rv, ctx)
        rv.setTextViewText(R.id.destination, ctx.getString(R.string.no_departures))
    }
}
