// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

public interface ProgressChangedListener {
    void onProgressChanged(int newProgress);
}
