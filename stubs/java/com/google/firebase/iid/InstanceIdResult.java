// Stand-in for firebase-iid's InstanceIdResult (served only as AndroidX builds): the result of getInstanceId.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
