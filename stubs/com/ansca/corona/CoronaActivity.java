// Stand-in for the Corona runtime: the activity that an app's Lua code runs in.
package com.ansca.corona;

import android.app.Activity;

public class CoronaActivity extends Activity {
}
