/*
 * Three RemoteViewsServices, each returning a new factory for one widget list, built from the
 * application context and the intent the list was bound with.
 */
package com.example.p83.services

import android.content.Intent
import android.widget.RemoteViewsService
import app.nearby.widget.BusStopWidgetFactory
import app.nearby.widget.FavouriteWidgetFactory
import app.nearby.widget.NearbyStationsFactory

// The list services BaseWidgetProvider sets on each widget's station_list.

class BusStopWidgetService : RemoteViewsService() {
    /**
     * Passing applicationContext rather than this keeps the factory from holding on to the service
     * instance.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = BusStopWidgetFactory(applicationContext, intent)
}

class FavouriteWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = FavouriteWidgetFactory(applicationContext, intent)
}

class NearbyWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = NearbyStationsFactory(applicationContext, intent)
}
