// Stand-in for the uni-app runtime's application base class, which no registry serves.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
