package com.example.p83.widgets

import app.widget.BaseWidgetProvider

// BaseWidgetProvider picks each widget's list service and tap action by these class names.

class FavouriteWidget : BaseWidgetProvider()

class BusStopWidget : BaseWidgetProvider()

class NearbyWidget : BaseWidgetProvider()
