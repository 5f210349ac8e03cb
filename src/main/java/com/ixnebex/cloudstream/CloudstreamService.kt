package com.ixnebex.cloudstream

import android.app.Application

/** The CloudStream entry of the service registry, registered in MainApplication.onCreate. */
class CloudstreamService(val application: Application)
