package com.torrafen.eske;

import android.app.Application;

/**
 * Stand-in for the push-service application base: a plain Application, no push service.
 */
public class AirBopApplication extends Application {
}
