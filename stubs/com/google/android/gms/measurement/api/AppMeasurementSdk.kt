// Stand-in for the analytics service's SDK object, which no registry here serves; the app only
// keeps it.
package com.google.android.gms.measurement.api

class AppMeasurementSdk
