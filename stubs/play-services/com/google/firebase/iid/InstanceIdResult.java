/*
 * Stand-in for Firebase instance id (it needs the Play-services app, which is not on this
 * machine): own code written from the app's calls, with the library's public names.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
