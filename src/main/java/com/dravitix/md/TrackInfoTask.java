package com.dravitix.md;

import android.os.AsyncTask;

/** A running track-info lookup, as a screen holds it to cancel it; a cancelled lookup calls back nothing. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
