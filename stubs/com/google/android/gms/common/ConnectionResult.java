// Stand-in for Play services (base), which no registry here serves: only members this project calls.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
