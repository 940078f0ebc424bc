/*
 * Holds one application-wide lock object that the speed service synchronizes on.
 */
package jp.minolio.ics.soft.jig;

import android.app.Application;

public class MainApplication extends Application {
	public Object sync_ = new Object();
}
