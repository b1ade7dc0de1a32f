// Stand-in for firebase-config's RemoteConfigComponent (not served); the perf wiring only names it.
package com.google.firebase.remoteconfig;

public class RemoteConfigComponent {
}
