// Stand-in for Capacitor's PermissionState: whether the app holds a plug-in's permission alias.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED
}
